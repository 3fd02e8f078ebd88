/*
 * Bridges plugin calls to the Renmedex SDK. initialize sets up the SDK singleton at application
 * start in mode 5, after which callers discover devices, connect, send commands and receive SDK
 * events. getBlueToothList asks for coarse location, runs a discovery and stores the returned
 * devices. connectSppBlueTooth then looks up a device by address in that stored list, so discovery
 * must happen first. setListener stores the callback and registers with EventBus; onEventBus turns
 * SDK message codes into named events for that callback, and removeListener undoes both.
 */
package com.lt.plugin.renmedex;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import app.util.HexUtil;

import com.lt.plugin.IPluginApplicationInit;
import com.renmedex.netumsdk.MainRenmedexSdk;
import com.renmedex.netumsdk.callback.DicoverBuetoothCallback;
import com.renmedex.netumsdk.callback.RenmedexSdkMessage;

import core.PluginCallback;
import core.PluginContext;
import core.ResultUtil;
import core.JsonUtil;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import params.CommandParams;
import params.ConnectParams;
import params.ModeParams;

import permission.PermissionOptions;

public class Renmedex implements IPluginApplicationInit {
    /**
     * Holds the most recent discovery result and is replaced wholesale on each discovery callback.
     */
    private List<BluetoothDevice> devices = null;

    /**
     * Only the most recently set callback receives SDK events; null means events are dropped.
     */
    private PluginCallback listener;

    /**
     * Assigned in initialize; every action that calls into the SDK depends on that having run.
     */
    private MainRenmedexSdk sdk;

    // 连接蓝牙设备
    public void connectSppBlueTooth(JSONObject params, PluginContext context, PluginCallback callback) {
        final ConnectParams o = JsonUtil.fromJson(params.toString(), ConnectParams.class);

        // When the parameters cannot be parsed the method returns without replying to the
        // callback.
        if (o == null) {
            return;
        }

        if (TextUtils.isEmpty(o.uuid)) {
            ResultUtil.sendResult(1, "请提供蓝牙设备 uuid 地址", callback);

            return;
        }

        // Result codes: 1 for a missing address, 2 when no discovery list is stored yet, 3 when
        // the address is not in it, and 9 when the SDK connect returns false.
        if (devices == null || devices.size() == 0) {
            ResultUtil.sendResult(2, "请先调用 getBlueToothList 接口获取蓝牙设备列表", callback);

            return;
        }

        BluetoothDevice device = null;
        for (BluetoothDevice d : devices) {
            // Matching is an exact, case-sensitive comparison with the device address string.
            if (d != null && o.uuid.equals(d.getAddress())) {
                device = d;
                break;
            }
        }

        if (device == null) {
            ResultUtil.sendResult(3, "没找到蓝牙设备 " + o.uuid, callback);

            return;
        }

        boolean result = sdk.conectSppBlueTooth(device);

        ResultUtil.sendResult(result ? 0 : 9, result ? "" : "连接失败", callback);
    }

    // 获取一次蓝牙设备列表
    public void getBlueToothList(JSONObject params, PluginContext context, PluginCallback callback) {
        context.requestPermissions(new PluginContext.PermissionCallback() {
            @Override
            public void onResult(boolean allow) {
                if (allow) {
                    sdk.getBlueToothList(new DicoverBuetoothCallback() {
                        @Override
                        public void findCallback(java.util.List<BluetoothDevice> list) {
                            // Stored even when null or empty, in which case a later connect
                            // replies with code 2.
                            devices = list;

                            JSONArray deviceArr = new JSONArray();

                            if (list != null && list.size() > 0) {
                                try {
                                    for (BluetoothDevice device : list) {
                                        if (device == null) {
                                            continue;
                                        }

                                        final JSONObject itemObj = new JSONObject();

                                        itemObj.put("uuid", device.getAddress());
                                        String  name = device.getName();
                                        if (name == null) {
                                            name = "";
                                        }
                                        itemObj.put("name", name);
                                        // The discovery list carries no signal strength, so rssi
                                        // is always 0, keeping the same fields as the BLE scan
                                        // output.
                                        itemObj.put("rssi", 0);

                                        deviceArr.put(itemObj);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Replies with sendResultKeep and true, the same call BleScanCallback
                            // uses for repeated list updates, even when the list is empty.
                            ResultUtil.sendResultKeep(0, deviceArr.toString(), callback, true);
                        }
                    },   context);
                } else {
                    // A refused location permission replies with code 1 and no discovery is
                    // started.
                    ResultUtil.sendResult(1, "没有定位权限", callback);
                }
            }
        }, PermissionOptions.DEFAULT, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    // 接收 sdk 消息
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBus(RenmedexSdkMessage message) {
        // Messages arriving after removeListener, or before setListener, are ignored.
        if (listener == null) {
            return;
        }

        String event = null;
        Map<String, Object> data = null;
        // Codes 101 and 102 carry payloads sent as both UTF-8 text and hex. Codes 103 to 107 send
        // an event with null data, and any other code leaves event null so nothing is sent.
        switch (message.type) {
            // 数据通信消息
            case 101:
            case 102:
                try {
                    data = JsonUtil.mapBuilder(2)
                            .put("dataStr", new String(message.data, "UTF-8"))
                            .put("dataHex", HexUtil.toHex(message.data))
                            .build();

                    // If decoding throws, event stays null and the data message is dropped.
                    event = message.type == 101 ? "DataReceive" : "DataSend";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 103:
                // 蓝牙断开
                event = "SppBluetoothDisconnect";
                break;
            case 104:
                // 蓝牙断开
                event = "BleBluetoothDisconnect";
                break;
            case 105:
                // Usb 连接
                event = "UsbConnect";
                break;
            case 106:
                // 蓝牙连接成功
                event = "BluetoothConnectSuccess";
                break;
            case 107:
                // 蓝牙连接失败
                event = "BluetoothConnectFail";
                break;
        }

        if (!TextUtils.isEmpty(event)) {
            ResultUtil.sendEvent(event, data, listener);
        }
    }

    // 取消监听 sdk 消息
    public void removeListener(JSONObject params, PluginContext context, PluginCallback callback) {
        listener = null;

        // Checking registration first lets removeListener be called repeatedly or before
        // setListener.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        ResultUtil.sendResult(0, "", callback);
    }

    // 发送指令
    public void sendCommand(JSONObject params, PluginContext context, PluginCallback callback) {
        final CommandParams o = JsonUtil.fromJson(params.toString(), CommandParams.class);

        if (o == null) {
            return;
        }

        sdk.sendCommand(o.cmd);

        ResultUtil.sendResult(0, "", callback);
    }

    // 监听 sdk 消息
    public void setListener(JSONObject params, PluginContext context, PluginCallback callback) {
        // Replaces any earlier listener, so a second setListener silently takes over event
        // delivery.
        listener = callback;

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // The registration reply uses the keep form, the same call used for repeated updates
        // elsewhere.
        ResultUtil.sendResultKeep(0, "", callback, true);
    }

    // 设置设别类型
    public void setMode(JSONObject params, PluginContext context, PluginCallback callback) {
        final ModeParams o = JsonUtil.fromJson(params.toString(), ModeParams.class);

        if (o == null) {
            return;
        }

        sdk.setModel(o.mode);

        ResultUtil.sendResult(0, "", callback);
    }

    @Override
    public void initialize(Application application) {
        MainRenmedexSdk.initSdk(application);

        sdk = MainRenmedexSdk.getInstence();

        // Mode 5 is the default until a caller changes it through setMode.
        sdk.setModel(5);
    }
}
