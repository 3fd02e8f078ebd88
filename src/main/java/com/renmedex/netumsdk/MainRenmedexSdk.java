/*
 * Keeps one SDK object, created by initSdk and handed out by getInstence, that holds the
 * Application and works with Bluetooth devices for the rest of the package. getBlueToothList
 * reports the paired devices first, then listens for classic discovery broadcasts and reports the
 * list again each time a new device shows up. The `receiver` field is the state those calls share:
 * at most one receiver is registered, and it is removed when discovery finishes or a new listing
 * starts. conectSppBlueTooth starts a service chosen by the device's type, and sendCommand reaches
 * that service only through an EventBus message. initSdk must run before getInstence, which
 * otherwise returns null.
 */
package com.renmedex.netumsdk;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.renmedex.netumsdk.callback.DicoverBuetoothCallback;
import com.renmedex.netumsdk.callback.RenmedexSdkMessage;

import org.greenrobot.eventbus.EventBus;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MainRenmedexSdk implements MainRenmedexInterface {
    /**
     * Null until initSdk runs; each later initSdk call replaces it with a new object.
     */
    private static MainRenmedexSdk instence;

    private final Application application;
    // 正在接收设备发现广播的接收器
    private BroadcastReceiver receiver;

    private MainRenmedexSdk(Application application) {
        this.application = application;
    }

    // 初始化 sdk
    public static void initSdk(Application application) {
        instence = new MainRenmedexSdk(application);
    }

    public static MainRenmedexSdk getInstence() {
        return instence;
    }

    // 设置设备类型
    public void setModel(int mode) {
        SdkValue.MODE_STYLE = mode;
    }

    // 获取蓝牙设备列表：先回调已配对设备，之后经典蓝牙每发现一台新设备再回调一次
    public void getBlueToothList(final DicoverBuetoothCallback callback, Context context) {
        // The callback gets this same list object on every call, so a caller that keeps the
        // reference sees later additions in it.
        final List<BluetoothDevice> list = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no Bluetooth adapter, the callback runs once with an empty list and no discovery is
        // started.
        if (adapter == null) {
            callback.findCallback(list);
            return;
        }
        list.addAll(adapter.getBondedDevices());
        callback.findCallback(list);

        // Unregisters the receiver of an earlier listing, so two listings never feed the callback
        // at once.
        stopDiscovery();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // The check compares against the paired devices too, so a paired device that
                    // is found again is not added twice and gives no extra callback.
                    if (device != null && !list.contains(device)) {
                        list.add(device);
                        callback.findCallback(list);
                    }
                } else {
                    // The filter allows only one other action, ACTION_DISCOVERY_FINISHED, so the
                    // receiver removes itself when the scan ends.
                    stopDiscovery();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        application.registerReceiver(receiver, filter);
        // Cancelling first makes a discovery that is already running start over with this receiver
        // in place.
        adapter.cancelDiscovery();
        adapter.startDiscovery();
    }

    private void stopDiscovery() {
        if (receiver != null) {
            application.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    // 启动服务连接设备（低功耗蓝牙设备用 BLE 服务，其余用 SPP 服务），服务启动了返回 true
    public boolean conectSppBlueTooth(BluetoothDevice device) {
        // The device must not be null, because getType is called on it. Only DEVICE_TYPE_LE picks
        // the BLE service; classic, dual and unknown types all go to the SPP service.
        Intent intent = new Intent(application, device.getType() == BluetoothDevice.DEVICE_TYPE_LE
                ? BleBlueToothServce.class : SppBlueToothServce.class);
        intent.putExtra("bluetoothDevice", device);
        try {
            // startService returns null when no matching service exists, and throws when the start
            // is not allowed; both cases answer false.
            return application.startService(intent) != null;
        } catch (IllegalStateException | SecurityException e) {
            return false;
        }
    }

    // 发送指令：由正在运行的服务写给设备
    @Override
    public void sendCommand(String command) {
        if (command == null) {
            return;
        }
        // Type 102 is the send-command message; the UTF-8 bytes of the command ride in data and
        // the text in msg. A null command posts nothing.
        EventBus.getDefault().post(RenmedexSdkMessage.getInstance(command, 102, command.getBytes(StandardCharsets.UTF_8)));
    }
}
