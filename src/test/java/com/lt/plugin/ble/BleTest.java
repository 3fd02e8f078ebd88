package com.lt.plugin.ble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.*;
import android.bluetooth.le.*;
import android.content.pm.PackageManager;
import android.os.Looper;

import core.*;

import java.time.Duration;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    static final String A = "00:11:22:33:AA:BB";
    PluginContext ctx;
    BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
    Ble ble = new Ble();

    @Before
    public void setUp() {
        ctx = Robolectric.buildActivity(PluginContext.class).setup().get();
        shadowOf(ctx.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(ad).setEnabled(true);
    }

    Answers call(String method, String json) throws Exception {
        Answers a = new Answers();
        Ble.class.getMethod(method, JSONObject.class, PluginContext.class, PluginCallback.class)
                .invoke(ble, new JSONObject(json), ctx, a);
        return a;
    }

    @Test
    public void scan() throws Exception {
        BluetoothLeScanner sc = ad.getBluetoothLeScanner();
        byte[] rec = {2, 1, 6, 4, 8, 'B', 'l', 'e'};
        shadowOf(sc).addScanResult(new ScanResult(ad.getRemoteDevice(A), ScanRecord.parseFromBytes(rec), -50, 0));
        Answers s = call("scan", "{}");
        System.out.println(s.codes + " " + s.data + s.keeps);
        System.out.println(call("isScanning", "{}").data);
        System.out.println(call("getPeripheral", "{}").data);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        System.out.println(call("isScanning", "{}").data + " " + shadowOf(sc).getScanCallbacks());
    }

    @Test
    public void gatt() throws Exception {
        String dev = "{uuid:'" + A + "'}";
        Answers c = call("connect", dev);
        BluetoothGatt g = shadowOf(ad.getRemoteDevice(A)).getBluetoothGatts().get(0);
        ShadowBluetoothGatt sg = shadowOf(g);
        sg.notifyConnection(A);
        System.out.println(c.codes + " " + c.data + c.keeps + call("isConnected", dev).data);
        UUID S = UUID.randomUUID(), C = UUID.randomUUID(), D = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        BluetoothGattService svc = new BluetoothGattService(S, 0);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(C, 2 | 8 | 16, 1 | 16);
        ch.addDescriptor(new BluetoothGattDescriptor(D, 1 | 16));
        svc.addCharacteristic(ch);
        sg.addDiscoverableService(svc);
        System.out.println(call("discoverServices", dev).data);
        String chs = "{uuid:'" + A + "',serviceUUID:'" + S + "',characteristicUUID:'" + C + "'";
        System.out.println(call("discoverCharacteristics", chs + "}").data);
        System.out.println(call("discoverDescriptors", chs + "}").data);
        System.out.println(call("requestMtu", "{uuid:'" + A + "',mtu:247}").data);
        ch.setValue(new byte[]{1, (byte) 0xAB});
        System.out.println(call("read", chs + "}").data);
        System.out.println(call("write", chs + ",value:'0a0B'}").data);
        System.out.println(java.util.Arrays.toString(sg.getLatestWrittenBytes()));
        System.out.println(call("write", chs + ",descriptorUUID:'" + D + "',value:'0100'}").data);
        System.out.println(call("read", chs + ",descriptorUUID:'" + D + "'}").data);
        sg.allowCharacteristicNotification(ch);
        Answers n = call("setNotify", chs + "}");
        byte[] v = {5};
        ch.setValue(v);
        sg.getGattCallback().onCharacteristicChanged(g, ch, v);
        System.out.println(n.codes + " " + n.data + n.keeps);
        sg.notifyDisconnection(A);
        System.out.println(c.codes + " " + c.data + c.keeps + call("isConnected", dev).data);
        System.out.println(call("disconnect", dev).data);
    }
}
