/*
 * Robolectric tests that call the Ble plug-in's public methods by reflection with JSON params,
 * against shadowed Bluetooth adapter, scanner and GATT objects. Each call collects its replies in
 * an Answers, which r turns into "code:value" text, where code 0 marks success and 1 an error.
 * setUp grants the Bluetooth and location permissions, reports BLE support and turns the adapter
 * on, so each test starts from a working adapter. The tests cover adapter queries, state codes,
 * scanning with its 30 s limit, the GATT read, write and notify jobs, and the order in which
 * errors are checked.
 */
package com.lt.plugin.ble;

import static android.Manifest.permission.*;
import static android.bluetooth.BluetoothAdapter.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.bluetooth.le.*;
import android.os.Looper;

import core.*;

import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    /**
     * U is an open JSON prefix "{uuid:'…'" that tests extend with more params; DEV closes it into
     * a complete object.
     */
    static final String A = "00:11:22:33:AA:BB", U = "{uuid:'" + A + "'", DEV = U + "}", LE = "android.hardware.bluetooth_le";
    PluginContext ctx = Robolectric.buildActivity(PluginContext.class).setup().get();
    BluetoothAdapter ad = getDefaultAdapter();
    Ble ble = new Ble();

    @Before
    public void setUp() {
        shadowOf(ctx.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION,
                BLUETOOTH, BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE, BLUETOOTH_SCAN);
        shadowOf(ctx.getPackageManager()).setSystemFeature(LE, true);
        shadowOf(ad).setEnabled(true);
    }

    /**
     * Looks up a public method by name taking (JSONObject, PluginContext, PluginCallback), so a
     * renamed plug-in method fails here at run time with NoSuchMethodException.
     */
    Answers call(String method, String json) throws Exception {
        Answers a = new Answers();
        Ble.class.getMethod(method, JSONObject.class, PluginContext.class, PluginCallback.class)
                .invoke(ble, new JSONObject(json), ctx, a);
        return a;
    }

    static String r(Answers a) {
        return a.lastCode() + ":" + a.last();
    }

    String ask(String method, String json) throws Exception {
        return r(call(method, json));
    }

    /**
     * Parses the last answer as a JSON object and returns its "value" field, which for read and
     * write is hex text.
     */
    String value(String method, String json) throws Exception {
        return new JSONObject(call(method, json).last()).getString("value");
    }

    @Test
    public void adapterCalls() throws Exception {
        ad.setName("Phone");
        shadowOf(ad).setBondedDevices(Collections.singleton(ad.getRemoteDevice(A)));
        assertEquals("0:Phone", ask("getName", "{}"));
        // A paired device that was never scanned is listed with an empty name and rssi 0.
        assertEquals("0:[{\"uuid\":\"" + A + "\",\"name\":\"\",\"rssi\":0}]", ask("getBondedDevices", "{}"));
        assertEquals("0:true", ask("requestPermission", "{}"));
        assertEquals("0:true", ask("requestEnable", "{}"));
        shadowOf(ad).setEnabled(false);
        // With the adapter off, requestEnable answers false and starts the ACTION_REQUEST_ENABLE
        // activity.
        assertEquals("0:false", ask("requestEnable", "{}"));
        assertEquals(ACTION_REQUEST_ENABLE, shadowOf(ctx).getNextStartedActivity().getAction());
    }

    @Test
    public void getStateChecksPermissionBeforeSupport() throws Exception {
        shadowOf(ctx.getPackageManager()).setSystemFeature(LE, false);
        shadowOf(ctx.getApplication()).denyPermissions(BLUETOOTH_SCAN);
        // With no BLE feature and no BLUETOOTH_SCAN permission the answer is 4, not 6, so the
        // permission check runs before the support check.
        assertEquals("0:4", ask("getState", "{}"));
        shadowOf(ctx.getApplication()).grantPermissions(BLUETOOTH_SCAN);
        // With the permission granted, the missing BLE feature gives 6.
        assertEquals("0:6", ask("getState", "{}"));
        // A fresh plug-in, so nothing from the calls above carries over into the state checks.
        ble = new Ble();
        shadowOf(ctx.getPackageManager()).setSystemFeature(LE, true);
        // Pairs of adapter state and expected answer: on gives 1, off gives 2, and turning on or
        // off both give 3.
        int[] states = {STATE_ON, 1, STATE_OFF, 2, STATE_TURNING_ON, 3, STATE_TURNING_OFF, 3};
        for (int i = 0; i < states.length; i += 2) {
            shadowOf(ad).setState(states[i]);
            assertEquals("0:" + states[i + 1], ask("getState", "{}"));
        }
    }

    @Test
    public void scanAnswersDevicesAndStopsAfter30s() throws Exception {
        // The AD structures are flags (length 2, type 1), short name "B" (type 8), complete name
        // "Ble" (type 9), and a last length 9 with no bytes after it, which runs past the end and
        // is dropped. The complete name wins, so the answer shows "Ble".
        byte[] rec = {2, 1, 6, 2, 8, 'B', 4, 9, 'B', 'l', 'e', 9};// flags, short and complete name, cut one
        shadowOf(ad.getBluetoothLeScanner()).addScanResult(
                new ScanResult(ad.getRemoteDevice(A), ScanRecord.parseFromBytes(rec), -50, 0));
        Answers s = call("scan", "{}");
        String list = "0:[{\"uuid\":\"" + A + "\",\"name\":\"Ble\",\"rssi\":-50}]";
        // keeps.get(0) is true, meaning the scan callback stays open for more results.
        assertTrue(r(s).equals(list) && s.keeps.get(0));
        assertEquals("0:true", ask("isScanning", "{}"));
        assertEquals(list, ask("getPeripheral", "{}"));
        // After 29 s the scan still runs; one more second reaches 30 s and stops it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals("0:true", ask("isScanning", "{}"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("0:false", ask("isScanning", "{}"));
        call("scan", "{}");
        // With the adapter off and scan-always-available off there is no scanner. stopScan still
        // answers true, and a new scan fails with "device is not available".
        shadowOf(ad).setEnabled(false); // Bluetooth off mid-scan: no scanner left
        shadowOf(ad).setBleScanAlwaysAvailable(false);
        assertEquals("0:true", ask("stopScan", "{}"));
        assertEquals("0:false", ask("isScanning", "{}"));
        assertEquals("1:device is not available", ask("scan", "{}"));
    }

    @Test
    public void gattJobs() throws Exception {
        Answers c = call("connect", DEV);
        BluetoothGatt g = shadowOf(ad.getRemoteDevice(A)).getBluetoothGatts().get(0);
        ShadowBluetoothGatt sg = shadowOf(g);
        sg.notifyConnection(A);
        // connect answers only after the shadow reports the connection, with code 0 and an empty
        // value.
        assertEquals("0:", r(c));
        assertEquals("0:true", ask("isConnected", DEV));
        // D is the 16-bit descriptor 0x2902 on the Bluetooth base UUID; setNotify writes its
        // enable value there.
        UUID S = UUID.randomUUID(), C = UUID.randomUUID(), I = UUID.randomUUID(), D = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        BluetoothGattService svc = new BluetoothGattService(S, 0);
        // Properties 2|8|16 are read, write and notify; permissions 1|16 are read and write.
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(C, 2 | 8 | 16, 1 | 16);
        ch.addDescriptor(new BluetoothGattDescriptor(D, 1 | 16));
        // Properties 2|32 are read and indicate, with no notify, for the indication path below.
        BluetoothGattCharacteristic ind = new BluetoothGattCharacteristic(I, 2 | 32, 1);
        ind.addDescriptor(new BluetoothGattDescriptor(D, 1 | 16));
        svc.addCharacteristic(ch);
        svc.addCharacteristic(ind);
        sg.addDiscoverableService(svc);
        assertEquals("0:[\"" + S + "\"]", ask("discoverServices", DEV));
        String chs = U + ",serviceUUID:'" + S + "',characteristicUUID:'" + C + "'", ds = chs + ",descriptorUUID:'" + D + "'";
        // 26 is 2 + 8 + 16, listed as read,write,notify.
        assertTrue(ask("discoverCharacteristics", chs + "}").contains("26:read,write,notify"));
        assertTrue(ask("discoverDescriptors", chs + "}").contains("descriptorUUID"));
        // The MTU reply carries the requested 247 and GATT status 0.
        assertEquals("0:{\"mtu\":247,\"status\":0}", ask("requestMtu", U + ",mtu:247}"));
        ch.setValue(new byte[]{1, (byte) 0xAB});
        assertEquals("01AB", value("read", chs + "}"));
        // Mixed-case hex "0a0B" is accepted, echoed in upper case, and written as bytes 10 and 11.
        assertEquals("0A0B", value("write", chs + ",value:'0a0B'}"));
        assertArrayEquals(new byte[]{10, 11}, sg.getLatestWrittenBytes());
        // Adding descriptorUUID makes write and read work on that descriptor instead of the
        // characteristic.
        assertEquals("0200", value("write", ds + ",value:'0200'}"));
        assertEquals("0200", value("read", ds + "}"));
        sg.allowCharacteristicNotification(ch);
        Answers n = call("setNotify", chs + "}");
        // setNotify writes ENABLE_NOTIFICATION_VALUE to the descriptor, and later changes come
        // back as hex on the kept callback.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, sg.getLatestWrittenBytes());
        ch.setValue(new byte[]{5});
        sg.getGattCallback().onCharacteristicChanged(g, ch, ch.getValue());
        assertTrue(n.last().contains("\"value\":\"05\"") && n.keeps.get(0));
        sg.allowCharacteristicNotification(ind); // read + indicate, no notify
        Answers i = call("setNotify", U + ",serviceUUID:'" + S + "',characteristicUUID:'" + I + "'}");
        // A characteristic that can only indicate gets ENABLE_INDICATION_VALUE instead.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, sg.getLatestWrittenBytes());
        ind.setValue(new byte[]{6});
        sg.getGattCallback().onCharacteristicChanged(g, ind, ind.getValue());
        assertTrue(i.last().contains("\"value\":\"06\"") && i.keeps.get(0));
        assertEquals("0:", ask("disconnect", DEV));
        // disconnect closes the GATT, after which isConnected answers false.
        assertTrue(sg.isClosed() && ask("isConnected", DEV).equals("0:false"));
    }

    @Test
    public void errorPaths() throws Exception {
        // 's' and 'c' are not real UUIDs, which is enough for the checks that run before any
        // lookup.
        String chs = U + ",serviceUUID:'s',characteristicUUID:'c'";
        // Missing params are reported in order: device uuid, then serviceUUID, then
        // characteristicUUID, then value.
        assertEquals("1:missing device uuid (mac) address", ask("connect", "{}"));
        assertEquals("1:missing serviceUUID", ask("discoverCharacteristics", DEV));
        assertEquals("1:missing characteristicUUID", ask("read", U + ",serviceUUID:'s'}"));
        assertEquals("1:missing value", ask("write", chs + "}"));
        // A non-hex digit ("0g") and an odd length ("012") both fail as hex.
        assertTrue(ask("write", chs + ",value:'0g'}").startsWith("1:failed to parse hex"));
        assertTrue(ask("write", chs + ",value:'012'}").startsWith("1:failed to parse hex"));
        // Valid hex with no connection fails on the connection check, so hex parsing comes first.
        assertEquals("1:" + A + " device not connected", ask("write", chs + ",value:'01'}"));
        Answers c = call("connect", DEV);
        BluetoothGatt g = shadowOf(ad.getRemoteDevice(A)).getBluetoothGatts().get(0);
        shadowOf(g).notifyConnection(A);
        // Connected but with no services discovered, a lookup fails with "'s services not exist".
        assertTrue(ask("discoverDescriptors", chs + "}").startsWith("1:" + A + " 's services not exist"));
        // the device drops the link (a failed status): an error, and no longer connected
        shadowOf(g).getGattCallback().onConnectionStateChange(g, 8, BluetoothProfile.STATE_DISCONNECTED);
        // A disconnect with status 8 turns the still-open connect callback into the error "connect
        // status:8".
        assertEquals("1:" + A + " connect status:8", r(c));
        assertEquals("0:false", ask("isConnected", DEV));
    }
}
