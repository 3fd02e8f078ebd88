// Stand-in for the printer maker's SDK (net.posprinter), written from XPrinter's calls.
package net.posprinter.utils;

public class PosPrinterDev {
    public enum PortType {
        USB, Bluetooth, Ethernet, Unknown
    }
}
