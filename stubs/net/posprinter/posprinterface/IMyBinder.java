// Stand-in for the printer maker's SDK (net.posprinter), written from XPrinter's calls.
package net.posprinter.posprinterface;

import android.content.Context;

import net.posprinter.utils.PosPrinterDev;

import java.util.List;
import java.util.Map;

/** The printer service's binder: one open port at a time; tasks answer through a TaskCallback. */
public interface IMyBinder {
    void ConnectBtPort(String address, TaskCallback callback);

    void ConnectNetPort(String address, int port, TaskCallback callback);

    /** deviceName: the USB device's name, as OnDiscovery(USB) lists it. */
    void ConnectUsbPort(Context context, String deviceName, TaskCallback callback);

    void DisconnectCurrentPort(TaskCallback callback);

    void DisconnetNetPort(TaskCallback callback);

    void CheckLinkedState(TaskCallback callback);

    void Write(byte[] data, TaskCallback callback);

    void WriteSendData(TaskCallback callback, ProcessData data);

    /** Like WriteSendData, on an open USB port only. */
    void writeDataByUSB(TaskCallback callback, ProcessData data);

    /** The paired Bluetooth devices: name and address of each. */
    List<Map<String, String>> getBtAvailableDevice();

    /** The printers that can be connected on that port type: USB device names, Bluetooth addresses. */
    List<String> OnDiscovery(PosPrinterDev.PortType portType, Context context);
}
