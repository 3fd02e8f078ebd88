package com.lt.plugin.xprinter;

/** The JSON params of XPrinter.write (read by Gson). */
public class WriteRequest {
    /** The bytes to send, as hex text. */
    public String data;
}
