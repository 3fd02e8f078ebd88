// Stand-in for the printer maker's SDK (net.posprinter), written from XPrinter's calls.
package net.posprinter.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.TaskCallback;
import net.posprinter.utils.PosPrinterDev.PortType;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A bound service holding one printer port (Bluetooth RFCOMM, TCP or USB bulk out). Its binder runs
 * each task on one I/O thread, in call order, and answers on the main thread.
 */
public class PosprinterService extends Service {
    private static final String TAG = "PosprinterService";
    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final IBinder binder = new MyBinder();
    // the open port, touched on the I/O thread only
    private Closeable port;
    private OutputStream out;
    private PortType type;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        io.execute(this::close);
        io.shutdown();
        super.onDestroy();
    }

    private interface Task {
        void run() throws Exception;
    }

    private void run(final TaskCallback callback, final Task task) {
        io.execute(() -> {
            boolean ok = false;
            try {
                task.run();
                ok = true;
            } catch (Exception e) {
                Log.w(TAG, e);
            }
            final boolean done = ok;
            main.post(() -> {
                if (done) {
                    callback.OnSucceed();
                } else {
                    callback.OnFailed();
                }
            });
        });
    }

    private void open(Closeable port, OutputStream out, PortType type) {
        this.port = port;
        this.out = out;
        this.type = type;
    }

    private void close() {
        if (port != null) {
            try {
                port.close();
            } catch (IOException e) {
                Log.w(TAG, e);
            }
        }
        open(null, null, null);
    }

    private void send(List<byte[]> data) throws IOException {
        if (out == null) {
            throw new IOException("no port open");
        }
        for (byte[] bytes : data) {
            out.write(bytes);
        }
        out.flush();
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private Set<BluetoothDevice> bondedDevices() {
        return adapter() == null ? Collections.emptySet() : adapter().getBondedDevices();
    }

    /** A USB printer's bulk OUT endpoint as a stream. */
    private static final class UsbStream extends OutputStream {
        private final UsbDeviceConnection connection;
        private final UsbInterface intf;
        private final UsbEndpoint endpoint;

        UsbStream(UsbDeviceConnection connection, UsbInterface intf, UsbEndpoint endpoint) {
            this.connection = connection;
            this.intf = intf;
            this.endpoint = endpoint;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            while (len > 0) {
                int n = connection.bulkTransfer(endpoint, b, off, Math.min(len, 16384), 5000);
                if (n <= 0) {
                    throw new IOException("USB transfer failed");
                }
                off += n;
                len -= n;
            }
        }

        @Override
        public void close() {
            connection.releaseInterface(intf);
            connection.close();
        }
    }

    private class MyBinder extends Binder implements IMyBinder {
        @Override
        public void ConnectBtPort(String address, TaskCallback callback) {
            run(callback, () -> {
                close();
                BluetoothSocket socket = adapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP);
                try {
                    socket.connect();
                } catch (IOException e) {
                    socket.close();
                    throw e;
                }
                open(socket, socket.getOutputStream(), PortType.Bluetooth);
            });
        }

        @Override
        public void ConnectNetPort(String address, int port, TaskCallback callback) {
            run(callback, () -> {
                close();
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(address, port), 5000);
                } catch (IOException e) {
                    socket.close();
                    throw e;
                }
                open(socket, socket.getOutputStream(), PortType.Ethernet);
            });
        }

        @Override
        public void ConnectUsbPort(Context context, String deviceName, TaskCallback callback) {
            run(callback, () -> {
                close();
                UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                UsbDevice device = manager.getDeviceList().get(deviceName);
                if (device == null) {
                    throw new IOException("no USB device " + deviceName);
                }
                // the first interface with a bulk OUT endpoint is the printer's
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    UsbInterface intf = device.getInterface(i);
                    for (int j = 0; j < intf.getEndpointCount(); j++) {
                        UsbEndpoint endpoint = intf.getEndpoint(j);
                        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                                && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            UsbDeviceConnection connection = manager.openDevice(device);
                            if (connection == null) {
                                throw new IOException("cannot open " + deviceName);
                            }
                            if (!connection.claimInterface(intf, true)) {
                                connection.close();
                                throw new IOException("cannot claim " + deviceName);
                            }
                            UsbStream stream = new UsbStream(connection, intf, endpoint);
                            open(stream, stream, PortType.USB);
                            return;
                        }
                    }
                }
                throw new IOException(deviceName + " has no bulk OUT endpoint");
            });
        }

        @Override
        public void DisconnectCurrentPort(TaskCallback callback) {
            run(callback, () -> {
                if (port == null) {
                    throw new IOException("no port open");
                }
                close();
            });
        }

        @Override
        public void DisconnetNetPort(TaskCallback callback) {
            run(callback, () -> {
                if (type != PortType.Ethernet) {
                    throw new IOException("no network port open");
                }
                close();
            });
        }

        @Override
        public void CheckLinkedState(TaskCallback callback) {
            run(callback, () -> {
                if (port == null) {
                    throw new IOException("no port open");
                }
            });
        }

        @Override
        public void Write(byte[] data, TaskCallback callback) {
            run(callback, () -> send(Collections.singletonList(data)));
        }

        @Override
        public void WriteSendData(TaskCallback callback, ProcessData data) {
            run(callback, () -> send(data.processDataBeforeSend()));
        }

        @Override
        public void writeDataByUSB(TaskCallback callback, ProcessData data) {
            run(callback, () -> {
                if (type != PortType.USB) {
                    throw new IOException("no USB port open");
                }
                send(data.processDataBeforeSend());
            });
        }

        @Override
        public List<Map<String, String>> getBtAvailableDevice() {
            List<Map<String, String>> list = new ArrayList<>();
            for (BluetoothDevice device : bondedDevices()) {
                Map<String, String> map = new LinkedHashMap<>();
                map.put("name", device.getName());
                map.put("address", device.getAddress());
                list.add(map);
            }
            return list;
        }

        @Override
        public List<String> OnDiscovery(PortType portType, Context context) {
            List<String> list = new ArrayList<>();
            if (portType == PortType.USB) {
                list.addAll(((UsbManager) context.getSystemService(Context.USB_SERVICE)).getDeviceList().keySet());
            } else if (portType == PortType.Bluetooth) {
                for (BluetoothDevice device : bondedDevices()) {
                    list.add(device.getAddress());
                }
            }
            return list;
        }
    }
}
