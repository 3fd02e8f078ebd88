/*
 * Robolectric tests of the Renmedex plug-in together with the SDK's SPP and BLE services. They
 * cover mode setting, device listing with the location-permission check, connecting by address,
 * sending commands and reporting a dropped link. The call helper runs plug-in methods by
 * reflection. post imitates service messages on EventBus. until polls the main looper, because the
 * services report back on other threads. The answers in a come from direct calls, while l holds
 * the listener's events, which stay open for more.
 */
package com.lt.plugin.renmedex;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.*;
import android.content.Intent;
import android.os.Looper;

import com.renmedex.netumsdk.*;
import com.renmedex.netumsdk.callback.RenmedexSdkMessage;

import core.*;

import java.util.Set;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RenmedexTest {
    final Application app = RuntimeEnvironment.getApplication();
    final PluginContext ctx = Robolectric.buildActivity(PluginContext.class).setup().get();
    final BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
    final BluetoothDevice dev = ad.getRemoteDevice("00:11:22:33:44:55");
    final Renmedex r = new Renmedex();
    final Answers a = new Answers(), l = new Answers();

    void call(String method, String json, Answers cb) throws Exception {
        Renmedex.class.getMethod(method, JSONObject.class, PluginContext.class, PluginCallback.class)
                .invoke(r, new JSONObject(json), ctx, cb);
    }

    // waits for an answer holding the text (' for ")
    static void until(Answers cb, String text) throws Exception {
        // Lets expected JSON be written with single quotes instead of escaped double quotes.
        text = text.replace('\'', '"');
        // Up to 300 rounds of 10 ms, about 3 s, idling the main looper each time so that posted
        // callbacks run.
        for (int i = 0; i < 300 && !cb.data.toString().contains(text); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(text, cb.data.toString().contains(text));
    }

    static void post(int type, byte[] s) {
        // msg is left null; the type decides which listener event is sent.
        EventBus.getDefault().post(RenmedexSdkMessage.getInstance(null, type, s));
    }

    @Test
    public void initializeAndSetMode() throws Exception {
        r.initialize(app);
        // initialize sets the mode to 5 before any setMode call.
        assertEquals(5, SdkValue.MODE_STYLE);
        call("setMode", "{mode:3}", a);
        assertEquals("[0] 3", a.codes + " " + SdkValue.MODE_STYLE);
    }

    @Test
    public void getBlueToothList() throws Exception {
        r.initialize(app);
        shadowOf(ad).setBondedDevices(Set.of(dev));
        call("getBlueToothList", "{}", a);
        ctx.onRequestPermissionsResult(1, new String[]{ACCESS_COARSE_LOCATION}, new int[]{-1});
        // The location permission is refused through request code 1, so the call answers code 1
        // with the SDK's no-location-permission text.
        assertEquals("[1][没有定位权限]", a.codes + "" + a.data);

        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        call("getBlueToothList", "{}", l);
        BluetoothDevice found = ad.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(found).setName("S1");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        String paired = "{'uuid':'00:11:22:33:44:55','name':'','rssi':0}";
        // The listener first gets the paired device alone, then both devices once discovery finds
        // S1.
        until(l, "[[" + paired + "], [" + paired + ",{'uuid':'66:77:88:99:AA:BB','name':'S1','rssi':0}]]");
        // Both answers are kept, so the callback stays open after each list.
        assertEquals("[true, true]", l.keeps.toString());
    }

    @Test
    public void connectSppBlueToothTellsModeSendsCommandsAndReportsLinkDrop() throws Exception {
        r.initialize(app);
        call("setListener", "{}", l);
        call("setMode", "{mode:2}", new Answers());
        call("connectSppBlueTooth", "{}", a);
        call("connectSppBlueTooth", "{uuid:'00:11:22:33:44:55'}", a);
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        shadowOf(ad).setBondedDevices(Set.of(dev));
        call("getBlueToothList", "{}", new Answers());
        call("connectSppBlueTooth", "{uuid:'00:00:00:00:00:09'}", a);
        call("connectSppBlueTooth", "{uuid:'00:11:22:33:44:55'}", a);
        // The codes are: 1 for no uuid, 2 for an address given before any listing, 3 for an
        // address not in the list, and 0 for the listed paired device.
        assertEquals("[1, 2, 3, 0]", a.codes.toString());

        // Bluetooth off: no socket (107); on: connected (106)
        var sc = Robolectric.buildService(SppBlueToothServce.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The adapter is off, so no socket can open and the service reports 107,
        // BluetoothConnectFail.
        until(l, "BluetoothConnectFail");
        shadowOf(ad).setEnabled(true);
        // With the adapter on, a second start connects and reports 106, BluetoothConnectSuccess.
        sc.startCommand(0, 2);
        until(l, "BluetoothConnectSuccess");
        // Reads the service's private socket by field name, so renaming that field breaks the
        // test.
        BluetoothSocket so = ReflectionHelpers.getField(sc.get(), "bluetoothSocket");
        var feeder = shadowOf(so).getInputStreamFeeder();
        feeder.write("hello".getBytes());
        until(l, "{'event':'DataReceive','data':{'dataStr':'hello','dataHex':'68656C6C6F'}}");
        // A shorter read after "hello" reports only "ok", with no bytes left over from the earlier
        // read.
        feeder.write("ok".getBytes()); // a shorter read after a longer one: only its own bytes
        until(l, "{'dataStr':'ok','dataHex':'6F6B'}");

        call("sendCommand", "{cmd:'AB'}", a);
        // 20 bytes is room enough for "MODE2\r\n" plus "AB".
        byte[] sent = new byte[20];
        int n = shadowOf(so).getOutputStreamSink().read(sent);
        assertEquals("MODE2\r\nAB", new String(sent, 0, n)); // the mode once the link is up, then the command
        until(l, "'DataSend','data':{'dataStr':'AB'");

        // the link drops: the blocked read throws
        ReflectionHelpers.<Thread>getField(sc.get(), "readThread").interrupt();
        until(l, "SppBluetoothDisconnect");
        assertFalse(EventBus.getDefault().isRegistered(sc.get()));
    }

    @Test
    public void setListenerNamesEachTypeUntilRemoveListener() throws Exception {
        r.initialize(app);
        call("setListener", "{}", l);
        // Types 101 to 107 each map to one event; 108 sends nothing.
        for (int type = 101; type <= 108; type++) post(type, "A".getBytes());
        call("removeListener", "{}", a);
        // After removeListener, this USB message reaches no one.
        post(105, null);
        String data = "','data':{'dataStr':'A','dataHex':'41'}}";
        // The first, empty answer is setListener's own; the rest follow types 101 to 107 in order.
        assertEquals(("[, {@DataReceive" + data + ", {@DataSend" + data + ", {@SppBluetoothDisconnect'}, "
                + "{@BleBluetoothDisconnect'}, {@UsbConnect'}, {@BluetoothConnectSuccess'}, {@BluetoothConnectFail'}]")
                .replace("@", "'event':'").replace('\'', '"'), l.data.toString());
        // removeListener answers code 0.
        assertEquals("[0]", a.codes.toString());
    }

    static UUID uuid(String id) {
        // Puts a 16-bit id on the Bluetooth base UUID, for example "fff0" becomes
        // 0000fff0-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    @Test
    public void leScannerConnectsThroughBleServiceUntilLinkDrops() throws Exception {
        r.initialize(app);
        call("setListener", "{}", l);
        // An LE device type makes conectSppBlueTooth start the BLE service instead of the SPP one.
        shadowOf(dev).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        shadowOf(ad).setBondedDevices(Set.of(dev));
        call("getBlueToothList", "{}", new Answers());
        call("connectSppBlueTooth", "{uuid:'00:11:22:33:44:55'}", a);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BleBlueToothServce.class.getName(), started.getComponent().getClassName());
        var s = Robolectric.buildService(BleBlueToothServce.class, started).create().startCommand(0, 1).get();
        // looked up by address: toString() is redacted since Android 14
        BluetoothDevice found = ReflectionHelpers.getField(s, "mbluetoothDevice");
        assertEquals(dev.getAddress(), found.getAddress());

        BluetoothGatt g = shadowOf(found).getBluetoothGatts().get(0);
        BluetoothGattService sv = new BluetoothGattService(uuid("fff0"), 0);
        // fff1 can be read and notifies (2|16), and its 2902 descriptor is where notifications are
        // switched on.
        BluetoothGattCharacteristic rd = new BluetoothGattCharacteristic(uuid("fff1"), 2 | 16, 1);
        rd.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), 16));
        rd.setValue("1".getBytes());
        sv.addCharacteristic(rd);
        sv.addCharacteristic(new BluetoothGattCharacteristic(uuid("fff2"), 8, 0)); // read, notify; write
        shadowOf(g).addDiscoverableService(sv);
        shadowOf(g).notifyConnection(dev.getAddress());
        // notifications switched on at the device, then the mode
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, rd.getDescriptor(uuid("2902")).getValue());
        // 5 is the mode initialize set, since this test never calls setMode.
        assertArrayEquals(RenmedexUtil.getCommandBtye(5), shadowOf(g).getLatestWrittenBytes());

        // A change on fff1 with value "1" reaches the listener as DataReceive with hex 31.
        shadowOf(g).getGattCallback().onCharacteristicChanged(g, rd);
        call("sendCommand", "{cmd:'AB'}", a);
        // The command is written to the GATT as its plain bytes, without the mode prefix.
        assertEquals("AB", new String(shadowOf(g).getLatestWrittenBytes()));
        shadowOf(g).notifyDisconnection(dev.getAddress());
        // A dropped link closes the GATT.
        assertTrue(shadowOf(g).isClosed());
        // (Robolectric's disconnect() calls back once more while the link still counts as up: a second event)
        until(l, "[, {'event':'BluetoothConnectSuccess'}, {'event':'DataReceive','data':{'dataStr':'1','dataHex':'31'}}, "
                + "{'event':'DataSend','data':{'dataStr':'AB','dataHex':'4142'}}, {'event':'BleBluetoothDisconnect'}");
    }
}
