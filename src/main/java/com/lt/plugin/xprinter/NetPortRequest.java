package com.lt.plugin.xprinter;

/** The JSON params of XPrinter.connectNetPort (read by Gson). */
public class NetPortRequest {
    public String address;
    public int port;
}
