/*
 * Connects to a BLE device through the Nordic BleManager, finds one fixed service and
 * characteristic during service discovery, and hands each notified byte array to a single
 * DataListener. isRequiredServiceSupported looks up and stores the characteristic, and initialize
 * later uses that stored value to register the notification callback and enqueue the enable
 * request. The listener field is shared by both delivery paths and may be null, in which case
 * incoming data is dropped.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import core.DataListener;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.data.Data;

public class BleDataManager extends BleManager {
    /**
     * Read afresh on every notification, so it can be set or replaced at any time; while null,
     * received values are discarded.
     */
    private DataListener<byte[]> dataListener;

    public BleDataManager(Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return new BleGattCallback();
    }

    @Override
    public void log(int priority, String message) {
        Log.println(priority, "MyBleManager", message);
    }

    public void setDataListener(DataListener<byte[]> listener) {
        this.dataListener = listener;
    }

    private class BleGattCallback extends BleManagerGattCallback {

        // Set during service discovery; null when the device lacks the expected service.
        private BluetoothGattCharacteristic dataCharacteristic;
        /**
         * Only looked up inside the service identified by serviceUuid, so a device exposing this
         * characteristic under another service is not supported.
         */
        private final UUID characteristicUuid = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

        private final UUID serviceUuid = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");

        private BleGattCallback() {
            super();
        }

        @Override
        protected void onServicesInvalidated() {
        }

        @Override
        protected void initialize() {
            Log.d("YM-YH", "BleManagerGattCallback initialize: " + this.dataCharacteristic);
            // Relies on isRequiredServiceSupported having stored the characteristic; when it is
            // null no callback is registered and notifications stay off.
            if (this.dataCharacteristic != null) {
                BleDataManager.this.setNotificationCallback(this.dataCharacteristic).with(new DataReceivedCallback() {
                    @Override
                    public void onDataReceived(BluetoothDevice bluetoothDevice, Data data) {
                        Log.d("YM-YH", "DataReceivedCallback");
                        if (BleDataManager.this.dataListener != null) {
                            BleDataManager.this.dataListener.onData(data.getValue());
                        }
                    }
                });
                // The callback is attached before notifications are enabled, so the first notified
                // value already has a handler.
                BleDataManager.this.enableNotifications(this.dataCharacteristic).enqueue();
            }
        }

        @Override
        protected boolean isRequiredServiceSupported(BluetoothGatt bluetoothGatt) {
            BluetoothGattService service;
            // Cleared first so a characteristic kept from an earlier connection cannot make a
            // device without the service look supported.
            this.dataCharacteristic = null;
            BluetoothGattService dataService = bluetoothGatt.getService(this.serviceUuid);
            if (dataService != null) {
                this.dataCharacteristic = dataService.getCharacteristic(this.characteristicUuid);
            }
            // The loop below only logs every service and characteristic UUID; it does not affect
            // the result.
            List<BluetoothGattService> services = bluetoothGatt.getServices();
            Log.d("YM-YH", "BleManagerGattCallback service count: " + services.size());
            Iterator<BluetoothGattService> serviceIterator = services.iterator();
            while (serviceIterator.hasNext()) {
                service = serviceIterator.next();
                Log.d("YM-YH", "service: " + service.getUuid().toString());
                Iterator<BluetoothGattCharacteristic> characteristicIterator = service.getCharacteristics().iterator();
                while (characteristicIterator.hasNext()) {
                    Log.d("YM-YH", "Characteristic: " + characteristicIterator.next().getUuid().toString());
                }
            }
            // Returning false makes the library treat the device as not supported.
            boolean supported = this.dataCharacteristic != null;
            Log.d("YM-YH", "BleManagerGattCallback isRequiredServiceSupported: " + supported);
            return supported;
        }

        @Override
        protected void onCharacteristicNotified(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
            // A second delivery path that reads the characteristic's current value rather than a
            // Data object.
            Log.d("YM-YH", "onCharacteristicNotified");
            if (BleDataManager.this.dataListener != null) {
                BleDataManager.this.dataListener.onData(bluetoothGattCharacteristic.getValue());
            }
        }
    }
}
