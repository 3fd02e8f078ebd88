package com.lt.plugin.xprinter;

/** The JSON params of XPrinter.onDiscovery (read by Gson): USB, Bluetooth or Ethernet. */
public class DiscoveryRequest {
    public String portType;
}
