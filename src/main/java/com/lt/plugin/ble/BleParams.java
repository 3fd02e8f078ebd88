package com.lt.plugin.ble;

/** The JSON params of the Ble calls (read by Gson). */
public class BleParams {
    /** The device's address. */
    public String uuid;
    public String serviceUUID;
    public String characteristicUUID;
    public int mtu;
}
