// Stand-in for the printer maker's SDK (net.posprinter), written from XPrinter's calls.
package net.posprinter.posprinterface;

import java.util.List;

/** Hands the binder the blocks to send, when it sends them. */
public interface ProcessData {
    List<byte[]> processDataBeforeSend();
}
