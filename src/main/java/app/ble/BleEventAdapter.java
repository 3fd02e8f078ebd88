package app.ble;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.BleManagerCallbacks;

/**
 * Callback adapter whose overrides either do nothing or defer to the interface defaults, so events
 * that are not handled here are ignored.
 */
public class BleEventAdapter implements BleManagerCallbacks {
    @Override
    public void onBatteryValueReceived(BluetoothDevice bluetoothDevice, int i) {
        // The battery callbacks keep the interface's default behaviour.
        BleManagerCallbacks.super.onBatteryValueReceived(bluetoothDevice, i);
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice bluetoothDevice, boolean z) {
    }

    @Override
    public void ʼ(BluetoothDevice bluetoothDevice) {
    }

    @Override
    public boolean shouldEnableBatteryLevelNotifications(BluetoothDevice bluetoothDevice) {
        return BleManagerCallbacks.super.shouldEnableBatteryLevelNotifications(bluetoothDevice);
    }

    /**
     * Errors are swallowed here and are not reported anywhere else.
     */
    @Override
    public void onError(BluetoothDevice bluetoothDevice, String str, int i) {
    }

    @Override
    public void ˈ(BluetoothDevice bluetoothDevice) {
    }

    @Override
    public void ˉ(BluetoothDevice bluetoothDevice) {
    }

    @Override
    public void ˊ(BluetoothDevice bluetoothDevice) {
    }

    @Override
    public void ˋ(BluetoothDevice bluetoothDevice) {
    }

    @Override
    public void ˎ(BluetoothDevice bluetoothDevice) {
    }

    @Override
    public void ˏ(BluetoothDevice bluetoothDevice) {
    }

    @Override
    public void ˑ(BluetoothDevice bluetoothDevice) {
    }

    @Override
    public void י(BluetoothDevice bluetoothDevice) {
    }
}
