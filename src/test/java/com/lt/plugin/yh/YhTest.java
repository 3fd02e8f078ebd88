/*
 * Robolectric tests of the Yh Bluetooth LE plug-in, which reports to the page as JSON events
 * {event, data} through ctx.page and answers each call through cb. A connect to address A opens a
 * GATT client. The shadow GATT then offers a service holding the notify characteristic ch, and the
 * plug-in is expected to enable notifications through its 2902 descriptor. Notifications are
 * pushed by calling the captured GATT callback directly. After each step the main looper is idled
 * 5 s so that posted and delayed work, such as a connection retry, runs.
 */
package com.lt.plugin.yh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.content.pm.PackageManager;
import android.os.Looper;

import core.Answers;
import core.PluginContext;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class YhTest {
    /**
     * A is the device address used throughout; P is the runtime permission connect asks for.
     */
    static final String A = "00:11:22:33:AA:BB", P = "android.permission.BLUETOOTH_CONNECT";
    /**
     * Field initialisers run per test, so every test gets a new activity, plug-in and
     * characteristic.
     */
    ActivityController<PluginContext> ac = Robolectric.buildActivity(PluginContext.class).setup();
    PluginContext ctx = ac.get();
    Answers page = new Answers(), cb = new Answers();
    Yh yh = new Yh();
    BluetoothGatt gatt;
    /**
     * The notify characteristic ffe1 whose values become Data_Available events; setUp adds its
     * 2902 descriptor.
     */
    BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid("ffe1"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);

    static UUID uuid(String s) {
        // Puts a 16-bit value into the Bluetooth base UUID; ffe0 gives
        // 0000ffe0-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + s + "-0000-1000-8000-00805f9b34fb");
    }

    static String ev(String name, String data) {
        // data is inserted as raw JSON, so a string must come already quoted.
        return "{\"event\":\"" + name + "\",\"data\":" + data + "}";
    }

    @Before
    public void setUp() {
        ctx.page = page;
        yh.attach(ctx);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(ctx.getApplication()).grantPermissions(P);
        ch.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    BluetoothGatt open() {
        yh.connect(new JSONObject(Map.of("address", A)), ctx, cb);
        idle();
        // Each connect adds a GATT object to the device, so the last one is the one just opened.
        var g = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(A)).getBluetoothGatts();
        return gatt = g.get(g.size() - 1);
    }

    // the device comes up offering this service
    void connect(String service) {
        BluetoothGattService s = new BluetoothGattService(uuid(service), 0);
        s.addCharacteristic(ch);
        shadowOf(open()).addDiscoverableService(s);
        // Reporting the connection lets the plug-in discover services and subscribe, which the
        // following idle runs.
        shadowOf(gatt).notifyConnection(A);
        idle();
    }

    String notify(String v) {
        ch.setValue(v.getBytes());
        // Calling the callback directly stands in for a notification arriving from the device.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
        idle();
        return page.last();
    }

    @Test
    public void connect() {
        connect("ffe0");
        assertEquals(0, cb.lastCode());
        assertEquals(ev("Connected", "{}"), page.last());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ch.getDescriptor(uuid("2902")).getValue());
        assertEquals(ev("Data_Available", "{\"hex\":\"3D35322E31\",\"txt\":\"\\u003d52.1\",\"val\":[1.25]}"), notify("=52.1"));
        shadowOf(gatt).notifyDisconnection(A);
        idle();
        assertEquals(ev("Disconnected", "{}"), page.last());
    }

    @Test
    public void disconnectAndPageClose() {
        // A disconnect before any connection still answers 0, the first of the four codes checked
        // below.
        yh.disconnect(null, ctx, cb);
        connect("ffe0");
        yh.disconnect(null, ctx, cb);
        idle();
        assertEquals(ev("Disconnected", "{}"), page.last());
        connect("ffe0");
        // Destroying the host activity also disconnects and tells the page, adding nothing to cb.
        ac.pause().stop().destroy();
        idle();
        assertEquals(ev("Disconnected", "{}"), page.last());
        assertEquals("[0, 0, 0, 0]", cb.codes.toString());
    }

    @Test
    public void notImplemented() {
        yh.startScan(null, ctx, cb);
        yh.stopScan(null, ctx, cb);
        yh.write(null, ctx, cb);
        assertEquals("[1, 1, 1][not implementation, not implementation, not implementation]", "" + cb.codes + cb.data);
    }

    @Test
    public void connectErrors() {
        yh.connect(new JSONObject(), ctx, cb);
        // A missing address only gets a page error; cb's codes below hold just the permission
        // failure.
        assertEquals(ev("error", "\"缺少 address\""), page.last());
        shadowOf(ctx.getApplication()).denyPermissions(P);
        yh.connect(new JSONObject(Map.of("address", A)), ctx, cb);
        ctx.onRequestPermissionsResult(shadowOf(ctx).getLastRequestedPermission().requestCode,
                new String[]{P}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("[1][缺少 BLUETOOTH_CONNECT 权限]", "" + cb.codes + cb.data);
        assertEquals(ev("error", "\"缺少 BLUETOOTH_CONNECT 权限\""), page.last());
        // a failed connect is retried; the retry's failure is reported
        shadowOf(ctx.getApplication()).grantPermissions(P);
        BluetoothGattCallback g = shadowOf(open()).getGattCallback();
        // The first failure with status 133 is retried, so no event is added; page still holds
        // only the two earlier errors.
        g.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals(2, page.data.size());
        g.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals(ev("error", "\"连接失败: 133\""), page.last());
    }

    @Test
    public void handleData() {
        connect("ffe0");
        // Without = the data has no val field.
        assertEquals(ev("Data_Available", "{\"hex\":\"35322E31\",\"txt\":\"52.1\"}"), notify("52.1"));
        // The empty piece between == adds nothing, and 3 becomes 3.0.
        assertTrue(notify("=52.1==3").endsWith("\"val\":[1.25,3.0]}}"));
        assertTrue(notify("=52.1=gk").endsWith("\"val\":[1.25]}}")); // a piece that is no number is skipped
    }

    @Test
    public void isRequiredServiceSupported() {
        connect("ffe0");
        yh.disconnect(null, ctx, cb);
        idle();
        // without the service (and nothing left from the last connection)
        connect("180f");
        // A device offering 180f instead of ffe0 fails the connect with -2.
        assertEquals(ev("error", "\"连接失败: -2\""), page.last());
        // Connected was sent only once, for the first connection.
        assertEquals(1, page.data.stream().filter(ev("Connected", "{}")::equals).count());
    }
}
