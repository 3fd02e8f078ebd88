/*
 * Implements BleManagerCallbacks with empty bodies for the connection, bonding, error and
 * readiness events. The two battery hooks defer to the interface's default methods. A subclass can
 * override only the events it needs.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.BleManagerCallbacks;

public class BleEventAdapter implements BleManagerCallbacks {
    @Override
    public void onBatteryValueReceived(BluetoothDevice bluetoothDevice, int value) {
        // Defers to the interface default, so battery handling follows the library's behaviour.
        BleManagerCallbacks.super.onBatteryValueReceived(bluetoothDevice, value);
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice bluetoothDevice, boolean optionalServicesFound) {
    }

    @Override
    public void onDeviceConnecting(BluetoothDevice bluetoothDevice) {
    }

    @Override
    public boolean shouldEnableBatteryLevelNotifications(BluetoothDevice bluetoothDevice) {
        // Whether battery notifications are enabled is left to the interface default.
        return BleManagerCallbacks.super.shouldEnableBatteryLevelNotifications(bluetoothDevice);
    }

    @Override
    public void onError(BluetoothDevice bluetoothDevice, String message, int errorCode) {
    }

    @Override
    public void onDeviceConnected(BluetoothDevice bluetoothDevice) {
    }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice bluetoothDevice) {
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice bluetoothDevice) {
    }

    @Override
    public void onLinkLossOccurred(BluetoothDevice bluetoothDevice) {
    }

    @Override
    public void onDeviceReady(BluetoothDevice bluetoothDevice) {
    }

    @Override
    public void onBondingRequired(BluetoothDevice bluetoothDevice) {
    }

    @Override
    public void onBonded(BluetoothDevice bluetoothDevice) {
    }

    @Override
    public void onBondingFailed(BluetoothDevice bluetoothDevice) {
    }

    /**
     * Reached when the required service check fails; nothing happens here.
     */
    @Override
    public void onDeviceNotSupported(BluetoothDevice bluetoothDevice) {
    }
}
