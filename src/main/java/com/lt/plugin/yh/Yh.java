/*
 * Connects a plugin host to one BLE device through a shared BleDataManager. connect checks the
 * address and builds the manager and its listeners on first use. It then registers the plugin with
 * the context and, on Android 12 and later, asks for BLUETOOTH_CONNECT before queueing a
 * connection. Link changes come back as "Connected" and "Disconnected" events. handleData turns
 * each incoming packet into a "Data_Available" event that carries its hex, its text and any
 * numbers parsed from it.
 */
package com.lt.plugin.yh;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import core.BasePlugin;
import core.PermissionCallback;
import core.PluginCallback;
import core.PluginContext;
import core.PluginHandler;
import core.DataListener;
import core.JsonUtil;
import core.ResultUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.ble.BleDataManager;
import app.ble.BleEventAdapter;

import model.ConnectParams;

import app.util.HexUtil;

import no.nordicsemi.android.ble.callback.FailCallback;
import no.nordicsemi.android.ble.callback.SuccessCallback;

public class Yh extends BasePlugin implements PluginHandler, DataListener<PluginContext> {
    /**
     * Built on the first connect and kept afterwards, so later connects reuse it and its
     * listeners. disconnect and onData do nothing while it is null.
     */
    private BleDataManager bleManager;

    public void connect(JSONObject argv, PluginContext context, PluginCallback callback) {
        // The whole argument object is mapped onto ConnectParams. A null result or an empty
        // address ends the call with an error event and sends no reply through callback.
        final ConnectParams params = JsonUtil.fromJson(argv.toString(), ConnectParams.class);
        if (params == null || TextUtils.isEmpty(params.address)) {
            JsonUtil.sendError(context, "缺少 address");
            return;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            JsonUtil.sendError(context, "系统缺少 BluetoothManager");
            return;
        }

        // Listeners are attached only when the manager is first built, so repeated connects never
        // stack them.
        if (bleManager == null) {
            bleManager = new BleDataManager(context.getApplicationContext());
            bleManager.setGattCallbacks(new BleEventAdapter() {
                @Override
                public void onDeviceDisconnected(BluetoothDevice device) {
                    sendEvent("Disconnected", new Object());
                }

                // The library reports a dropped link here rather than as a disconnect.
                @Override
                public void onLinkLossOccurred(BluetoothDevice device) {
                    sendEvent("Disconnected", new Object());
                }

                @Override
                public void onDeviceConnecting(BluetoothDevice device) {
                    super.onDeviceConnecting(device);
                }
            });
            bleManager.setDataListener(new DataListener<byte[]>() {
                @Override
                public void onData(byte[] data) {
                    handleData(data);
                }
            });
        }
        // Registration comes before the device lookup, so it stays in place even when the address
        // then turns out to be malformed.
        context.register(this);
        final BluetoothDevice device;
        try {
            device = bluetoothManager.getAdapter().getRemoteDevice(params.address);
        } catch (RuntimeException e) {
            // A malformed address, or no adapter: an error event, as for a missing address.
            JsonUtil.sendError(context, e.toString());
            return;
        }
        // From API 31, connecting needs the BLUETOOTH_CONNECT runtime permission, so the reply
        // waits for the user's answer. Below that level the reply is sent at once. A reply of 0
        // means only that the connection was queued; the outcome arrives later as a "Connected"
        // event or an error event.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.askPermissions(new PermissionCallback<Boolean, Boolean>() {
                @Override
                public void onResult(Boolean ok, Boolean never) {

                    int result = 0;
                    String msg = "";
                    if (ok) {
                        connectDevice(context, device);
                    } else {
                        // On denial the message goes out twice: as an error event and as the reply
                        // with result 1.
                        msg = "缺少 BLUETOOTH_CONNECT 权限";
                        result = 1;
                        JsonUtil.sendError(context, msg);
                    }
                    ResultUtil.reply(result, msg, callback);
                }
            }, new String[]{Manifest.permission.BLUETOOTH_CONNECT});
        }else{
            connectDevice(context, device);
            ResultUtil.reply(0, "", callback);
        }
    }

    private void connectDevice(final PluginContext context, BluetoothDevice device) {
        // Asks the library for up to three retries, with autoConnect set so the system can finish
        // the link when the device becomes reachable. Success emits "Connected"; a final failure
        // emits an error event holding the library's error code.
        bleManager.connect(device)
                .retry(3)
                .useAutoConnect(true)
                .done(new SuccessCallback() {
                    @Override
                    public void onRequestCompleted(BluetoothDevice device) {
                        sendEvent("Connected", new Object());
                    }
                })
                .fail(new FailCallback() {
                    @Override
                    public void onRequestFailed(BluetoothDevice device, int errorCode) {
                        JsonUtil.sendError(context, "连接失败: " + errorCode);
                    }
                })
                .enqueue();
    }

    /**
     * Emits one event per call, even for null bytes; in that case hex and txt are empty strings
     * and val is null.
     */
    private void handleData(byte[] bytes) {
        String hex = "";
        String txt = "";
        List<Float> data = null;
        if (bytes != null) {
            hex = HexUtil.toHex(bytes);
            txt = new String(bytes);
            if (!TextUtils.isEmpty(txt)) {
                String[] split = txt.split("=");
                // Text with no '=' gives one piece, so val stays null. "=52.1=03.2" splits into
                // "", "52.1" and "03.2"; the empty leading piece is skipped, which gives val
                // [1.25, 2.3]. "=abc" gives an empty list.
                if (split.length > 1) {
                    data = new ArrayList<>(split.length - 1);
                    for (String piece : split) {
                        if (!TextUtils.isEmpty(piece)) {
                            // Each '='-separated piece is parsed after reversing its characters,
                            // so "52.1" is read as 1.25; a piece that is not a number after
                            // reversal is skipped.
                            try {
                                data.add(Float.parseFloat(new StringBuffer(piece).reverse().toString()));
                            } catch (NumberFormatException e) {
                            }
                        }
                    }

                }
            }
        }
        Object obj = JsonUtil.mapBuilder(3)
                .put("hex", hex)
                .put("txt", txt)
                .put("val", data)
                .build();
        sendEvent("Data_Available", obj);
    }


    /**
     * Replies 0 at once, whether or not a manager exists and before the queued disconnect has run.
     */
    public void disconnect(JSONObject argv, PluginContext context, PluginCallback callback) {
        if (bleManager != null) {
            bleManager.disconnect().enqueue();
        }
        ResultUtil.reply(0, "", callback);
    }

    /**
     * Replies with result 1 and a fixed message and touches no Bluetooth state; stopScan and write
     * do the same.
     */
    public void startScan(JSONObject argv, PluginContext context, PluginCallback callback) {
        ResultUtil.reply(1, "not implementation", callback);
    }

    public void stopScan(JSONObject argv, PluginContext context, PluginCallback callback) {
        ResultUtil.reply(1, "not implementation", callback);
    }

    public void write(JSONObject argv, PluginContext context, PluginCallback callback) {
        ResultUtil.reply(1, "not implementation", callback);
    }

    /**
     * Receives the context this plugin registered with in connect, and queues a disconnect on the
     * shared manager if one was built.
     */
    @Override
    public void onData(PluginContext context) {
        if (bleManager != null) {
            bleManager.disconnect().enqueue();
        }
    }
}
