/*
 * Runs a started, unbound Android service that keeps a GATT connection to one BLE device and talks
 * to the app only through EventBus RenmedexSdkMessage posts. onStartCommand resolves the device
 * from the intent, subscribes the service and opens the connection. The GATT callbacks then chain
 * discovery, a characteristic read, a notification-enable descriptor write and a mode command
 * write, one step per callback. Notified values go out as type 101, a connection as sticky type
 * 106 and a dropped link as type 104. The service also receives its own posts: type 104 tears it
 * down and type 102 writes bytes to the device.
 */
package com.renmedex.netumsdk;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.renmedex.netumsdk.callback.RenmedexSdkMessage;

import java.util.Arrays;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BleBlueToothServce extends Service {

    BluetoothDevice bluetoothDevice;
    BluetoothDevice mbluetoothDevice;
    BluetoothAdapter bluetoothAdapter;
    /**
     * The current GATT client, set from connectGatt's return and again in setupServices.
     * sendCommand writes through it and closes it.
     */
    BluetoothGatt gatt;
    BluetoothGattService bluetoothGattService;
    /**
     * fff1, whose notifications carry the device's data; fff2 below takes commands. Both stay null
     * until services are discovered.
     */
    BluetoothGattCharacteristic read_bluetoothGattCharacteristic;
    BluetoothGattCharacteristic write_bluetoothGattCharacteristic;

    public BleBlueToothServce() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is driven only by start intents and
        // EventBus messages.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        bluetoothDevice = intent.getParcelableExtra("bluetoothDevice");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The device is looked up again by its address through the default adapter; a missing
        // "bluetoothDevice" extra throws here.
        mbluetoothDevice = bluetoothAdapter.getRemoteDevice(bluetoothDevice.getAddress());
        Log.d("tag","dadas");
        // EventBus throws on registering the same subscriber twice, so a repeated start checks
        // first. Each start still opens a new GATT connection through connectBlueDevce.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        connectBlueDevce();
        // START_NOT_STICKY: if the system kills the process, the service is not recreated without
        // a new intent, so nothing reconnects on its own.
        return START_NOT_STICKY;
    }

    private void connectBlueDevce() {
        // autoConnect is true, so the attempt waits for the device to become reachable instead of
        // failing after a short direct-connect timeout.
        gatt = mbluetoothDevice.connectGatt(getApplicationContext(), true, new BluetoothGattCallback() {

            private void setupServices(BluetoothGatt gatt, int status) {

                BleBlueToothServce.this.gatt = gatt;
                // The three UUIDs are the 16-bit IDs 0xFFF0, 0xFFF1 and 0xFFF2 on the Bluetooth
                // base UUID: one service, its notified characteristic and its written
                // characteristic.
                bluetoothGattService = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
                read_bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
                write_bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
                write_bluetoothGattCharacteristic.setValue(RenmedexUtil.getCommandBtye(SdkValue.MODE_STYLE));
                // Only routes incoming notifications to onCharacteristicChanged on the phone side;
                // the peer is told through the descriptor written in onCharacteristicRead.
                gatt.setCharacteristicNotification(read_bluetoothGattCharacteristic, true);
                // Android GATT runs one operation at a time: the descriptor write waits for the
                // read's answer (or follows at once when the read is refused), the mode command
                // for the descriptor write's.
                if (!gatt.readCharacteristic(read_bluetoothGattCharacteristic))
                    onCharacteristicRead(gatt, read_bluetoothGattCharacteristic, BluetoothGatt.GATT_READ_NOT_PERMITTED);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                // Each notification's raw bytes are posted as type 101 with an empty string; this
                // service's own sendCommand ignores type 101.
                EventBus.getDefault().post(RenmedexSdkMessage.getInstance("",101,characteristic.getValue()));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic,
                                             int status) {
                super.onCharacteristicRead(gatt,
                        characteristic,
                        status);
                // The device sends notifications only once its client configuration says so.
                BluetoothGattDescriptor config = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(config);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic,
                                              int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt,
                                                int status,
                                                int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                if (newState == BluetoothProfile.STATE_CONNECTED) {//连接上
                    //开始扫描服务
                    Log.e("tag", "设备连接上 开始扫描服务");
                    // Posted sticky, so a subscriber that registers after the connection still
                    // gets type 106 when it registers.
                    EventBus.getDefault().postSticky(RenmedexSdkMessage.getInstance(null,106,null));
                    gatt.discoverServices();//扫描
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // The link dropped: type 104 tells the page and closes this service.
                    EventBus.getDefault().post(RenmedexSdkMessage.getInstance(null, 104, null));
                }
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt,
                                         BluetoothGattDescriptor descriptor,
                                         int status) {
                super.onDescriptorRead(gatt, descriptor, status);
                Log.d("tag", Arrays.toString(descriptor.getValue()));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt,
                                          BluetoothGattDescriptor descriptor,
                                          int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                //设置回调回调下什么模式
                //命令操作
                write_bluetoothGattCharacteristic.setValue(RenmedexUtil.getCommandBtye(SdkValue.MODE_STYLE));
                write_bluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                gatt.writeCharacteristic(write_bluetoothGattCharacteristic);
            }

            @Override
            public void onPhyUpdate(BluetoothGatt gatt,
                                    int txPhy,
                                    int rxPhy,
                                    int status) {
                super.onPhyUpdate(gatt, txPhy, rxPhy, status);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt,
                                             int status) {
                // 发现服务 开始服务
                //扫描服务发现
                super.onServicesDiscovered(gatt, status);
                setupServices(gatt, status);
            }

        });
    }

    //接收发送过来的指令
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void sendCommand(RenmedexSdkMessage renmedexSdkMessage) {
        // ThreadMode.MAIN delivers here on the main thread, so a 104 posted from a GATT callback
        // thread is handled there. Types other than 104 and 102, including the 101 and 106 this
        // service posts itself, fall through with no effect.
        switch (renmedexSdkMessage.type) {
            // Type 104 unsubscribes, disconnects and closes the GATT, then stops the service.
            case 104:
                //断开蓝牙
                Log.d("tag","bledis");
                // Unregistering first means further messages, including any later 104, are no
                // longer delivered to the stopping service.
                EventBus.getDefault().unregister(this);
                gatt.disconnect();
                // close releases the client after the disconnect request; a closed BluetoothGatt
                // cannot be reused, so a new start has to call connectGatt again.
                gatt.close();
                stopSelf();
                break;
            case 102:
                // Commands that arrive before discovery has set the write characteristic are
                // dropped; otherwise the message's data is written with response.
                if (write_bluetoothGattCharacteristic!=null) {
                    write_bluetoothGattCharacteristic.setValue(renmedexSdkMessage.data);
                    write_bluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    gatt.writeCharacteristic(write_bluetoothGattCharacteristic);
                }
                break;
        }
    }
}
