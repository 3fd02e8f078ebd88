package bluetooth;

import android.bluetooth.BluetoothDevice;

/** A device found by a BLE scan, with its signal strength and advertised local name. */
public class BleDevice {
    private final BluetoothDevice device;
    private final int rssi;
    public String advertisedName;

    public BleDevice(BluetoothDevice device, int rssi, String advertisedName) {
        this.device = device;
        this.rssi = rssi;
        this.advertisedName = advertisedName;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }
}
