package com.lt.plugin.xprinter;

/** The JSON params of XPrinter.connectBtPort and connectUsbPort (read by Gson). */
public class BtPortRequest {
    /** The Bluetooth address, or the USB device's name. */
    public String address;
}
