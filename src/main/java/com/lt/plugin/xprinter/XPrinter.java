/*
 * Bridges plugin calls to a bound printer service. init binds the service and stores its binder, a
 * connect method marks the instance connected once its task succeeds, and the write methods send
 * raw bytes or bytes built from named commands. Command lists are matched by reflection to static
 * methods of a helper class, and their arguments are converted to the parameter types. The results
 * are sent as one batch. Nearly every call needs init to have finished, and most writes also need
 * a connection. Results reach the callback with code 0 for success, 1 for bad input or a failed
 * command, and 2 for missing state or a failed task.
 */
package com.lt.plugin.xprinter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import core.PluginCallback;
import core.PluginContext;
import core.PluginHandler;
import core.JsonUtil;
import core.ResultUtil;

import app.util.HexUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.TaskCallback;
import net.posprinter.service.PosprinterService;
import net.posprinter.utils.BitmapToByteData;
import net.posprinter.utils.DataForSendToPrinterPos58;
import net.posprinter.utils.DataForSendToPrinterPos76;
import net.posprinter.utils.DataForSendToPrinterPos80;
import net.posprinter.utils.DataForSendToPrinterTSC;
import net.posprinter.utils.PosPrinterDev;
import net.posprinter.utils.StringUtils;

import org.json.JSONObject;

public class XPrinter implements PluginHandler {

    private PluginCallback listener;
    /**
     * Null until onServiceConnected stores it. checkInitialized tests this field, and init returns
     * early once it is set.
     */
    private IMyBinder binder;
    /**
     * Only a successful connect task sets this to true, through createCallback with assignState
     * true; a disconnect clears it. Every write except writeDataByUSB checks it.
     */
    private boolean connected = false;
    /**
     * These arrays are filled lazily by the matching write method on first use, so each helper
     * class is scanned by reflection once per instance.
     */
    private Method[] tscMethods = null;
    private Method[] pos58Methods = null;
    private Method[] pos76Methods = null;
    private Method[] pos80Methods = null;

    /**
     * invokeCommands compares these by identity against each parameter type to pick a conversion
     * for that argument.
     */
    private Class<?> intType = int.class;
    private Class<?> doubleType = double.class;
    private Class<?> bitmapType = Bitmap.class;
    private Class<?> stringType = String.class;
    private Class<?> bmpTypeClass = BitmapToByteData.BmpType.class;
    private Class<?> alignTypeClass = BitmapToByteData.AlignType.class;
    private Class<?> byteArrayType = byte[].class;

    /**
     * Each command is checked, matched to a method by name and argument count, converted and
     * invoked, and its bytes are collected in order. A null item, empty name, missing method,
     * failed conversion or failed invocation reports code 1 and returns before anything is
     * sent. Only after every item is handled does the whole list go to sendData.
     */
    private void invokeCommands(Method[] methods, final PluginCallback callback, CmdRequest request, boolean isPos) {
        final ArrayList<byte[]> srcList = new ArrayList<>(request.cmds.size());
        for (CmdRequest.CmdItem item : request.cmds) {
            if (item == null) {
                ResultUtil.result(1, "不应存在 null 参数", callback);
                return;
            }
            if (TextUtils.isEmpty(item.cmd)) {
                ResultUtil.result(1, "指令名称不能为空", callback);
                return;
            }
            // A null arg array counts as zero arguments, so it can only match a method with no
            // parameters.
            int count = item.arg == null ? 0 : item.arg.length;

            // For the POS command sets, a one-argument "text" command skips reflection and is
            // encoded by StringUtils.strTobytes. writeTSC passes isPos false, so there "text" goes
            // through the normal method lookup.
            if (isPos && count == 1 && "text".equals(item.cmd)) {
                srcList.add(StringUtils.strTobytes(item.arg[0].toString()));
                continue;
            }

            Method method = null;
            Class<?>[] paramsType = null;
            // The first method whose name matches exactly and whose parameter count equals count
            // is used. Overloads with the same count but different types are not told apart, and
            // getDeclaredMethods returns methods in no fixed order.
            for (Method candidate : methods) {
                if (item.cmd.equals(candidate.getName())) {
                    paramsType = candidate.getParameterTypes();
                    if (paramsType.length == count) {
                        method = candidate;
                        break;
                    }
                }
            }
            if (method == null) {
                ResultUtil.result(1, "包含 " + count + " 个参数的 " + item.cmd + " 指令不存在，请注意区分大小写。", callback);
                return;
            }

            // Converted values are written back into item.arg, so the invoke below receives the
            // typed values and not the raw JSON ones.
            for (int i = 0; i < paramsType.length; ++i) {
                Class<?> type = paramsType[i];
                Object obj = item.arg[i];
                try {
                    if (type == intType) {
                        // A JSON number such as 3.7 arrives as a Double and becomes 3, because
                        // intValue truncates. The string "12" parses to 12. The string "12.5"
                        // makes parseInt throw, which is reported as a conversion error.
                        obj = obj instanceof Double ? ((Double) obj).intValue() : obj instanceof Float ? ((Float) obj).intValue() : Integer.parseInt("" + obj);
                    } else if (type == doubleType) {
                        obj = obj instanceof Double ? obj : Double.parseDouble("" + obj);
                    } else if (type == stringType) {
                        obj = "" + obj;
                    } else if (type == bitmapType) {
                        // A bitmap argument is expected as Base64 text of encoded image bytes,
                        // which are decoded into a Bitmap here.
                        byte[] data = Base64.decode(obj.toString(), Base64.DEFAULT);
                        obj = BitmapFactory.decodeByteArray(data, 0, data.length);
                    } else if (type == byteArrayType) {
                        obj = HexUtil.fromHex(obj.toString());
                    } else if (type == bmpTypeClass) {
                        // The comparison is case-sensitive, and any other value falls back to
                        // Threshold. For example, "grey" gives Threshold.
                        if ("Dithering".equals(obj)) {
                            obj = BitmapToByteData.BmpType.Dithering;
                        } else if ("Grey".equals(obj)) {
                            obj = BitmapToByteData.BmpType.Grey;
                        } else {
                            obj = BitmapToByteData.BmpType.Threshold;
                        }
                    } else if (type == alignTypeClass) {
                        // Any value other than "Center" or "Right" falls back to Left. A null
                        // value also gives Left.
                        if ("Center".equals(obj)) {
                            obj = BitmapToByteData.AlignType.Center;
                        } else if ("Right".equals(obj)) {
                            obj = BitmapToByteData.AlignType.Right;
                        } else {
                            obj = BitmapToByteData.AlignType.Left;
                        }
                    } else {
                        // Any other parameter type needs an object that is already that type.
                        // Otherwise cast throws ClassCastException, which the catch below reports
                        // as a conversion error.
                        obj = type.cast(obj);
                    }
                    item.arg[i] = obj;
                } catch (Exception e) {
                    e.printStackTrace();
                    ResultUtil.result(1, item.cmd + " 指令的参数 " + obj + " 转换为 " + type + " 出错", callback);
                    return;
                }
            }
            try {
                // The null target works only for static methods. The cast expects each command
                // method to return byte[].
                byte[] result = (paramsType.length > 0) ? (byte[]) method.invoke(null, item.arg) : (byte[]) method.invoke(null);
                srcList.add(result);
            } catch (Exception e) {
                e.printStackTrace();
                ResultUtil.result(1, item.cmd + " 指令执行出错：" + e.getLocalizedMessage(), callback);
                return;
            }
        }
        // srcList holds the output of every command, in request order.
        sendData(srcList, callback);
    }

    /**
     * The return value is inverted: true means not connected, that code 2 has already been
     * reported, and that the caller must stop.
     */
    private boolean checkConnected(PluginCallback callback) {
        if (!connected) {
            ResultUtil.result(2, "没有成功连接设备", callback);
            return true;
        }
        return false;
    }

    /**
     * Returns true, after reporting code 2, when init has not yet produced a binder. Callers
     * return at once on true.
     */
    private boolean checkInitialized(PluginCallback callback) {
        if (binder == null) {
            ResultUtil.result(2, "没有成功调用 init 初始化", callback);
            return true;
        }
        return false;
    }

    /**
     * Adapts the library's task callback to a plugin result. Only the connect methods pass
     * assignState true, so only their success sets connected. Any failure reports code 2 with the
     * text "failed".
     */
    private TaskCallback createCallback(final PluginCallback callback, final boolean assignState) {
        return new TaskCallback() {
            @Override
            public void OnSucceed() {
                if (assignState) {
                    connected = true;
                }
                ResultUtil.result(0, "", callback);
            }

            @Override
            public void OnFailed() {
                ResultUtil.result(2, "failed", callback);
            }
        };
    }

    /**
     * The caller must have checked binder. The list is handed over through ProcessData, which the
     * library asks for when it sends.
     */
    private void sendData(final List<byte[]> data, PluginCallback callback) {
        binder.WriteSendData(createCallback(callback, false), new ProcessData() {
            @Override
            public List<byte[]> processDataBeforeSend() {
                return data;
            }
        });
    }

    /**
     * The result comes only from the task callback, and this call never changes connected.
     */
    public void checkLinkedState(JSONObject params, PluginContext context, final PluginCallback callback) {
        if (checkInitialized(callback)) {
            return;
        }
        binder.CheckLinkedState(createCallback(callback, false));
    }

    public void connectBtPort(JSONObject params, PluginContext context, final PluginCallback callback) {
        if (checkInitialized(callback)) {
            return;
        }
        // If parsing gives null, the method returns without sending any result to the callback.
        BtPortRequest request = JsonUtil.fromJson(params.toString(), BtPortRequest.class);
        if (request == null) {
            return;
        }
        binder.ConnectBtPort(request.address, createCallback(callback, true));
    }

    public void connectNetPort(JSONObject params, PluginContext context, final PluginCallback callback) {
        if (checkInitialized(callback)) {
            return;
        }
        NetPortRequest request = JsonUtil.fromJson(params.toString(), NetPortRequest.class);
        if (request == null) {
            return;
        }
        binder.ConnectNetPort(request.address, request.port, createCallback(callback, true));
    }

    public void connectUsbPort(JSONObject params, PluginContext context, final PluginCallback callback) {
        if (checkInitialized(callback)) {
            return;
        }
        // Reuses BtPortRequest only for its address field, which identifies the USB device.
        BtPortRequest request = JsonUtil.fromJson(params.toString(), BtPortRequest.class);
        if (request == null) {
            return;
        }
        // The PluginContext is passed as the Android context the USB connection needs.
        binder.ConnectUsbPort(context, request.address, createCallback(callback, true));
    }

    public void disconnectCurrentPort(JSONObject params, PluginContext context, final PluginCallback callback) {
        if (checkInitialized(callback)) {
            return;
        }
        connected = false;
        binder.DisconnectCurrentPort(createCallback(callback, false));
    }

    public void disconnectNetPort(JSONObject params, PluginContext context, final PluginCallback callback) {
        if (checkInitialized(callback)) {
            return;
        }
        connected = false;
        binder.DisconnetNetPort(createCallback(callback, false));
    }

    public void getBtAvailableDevice(JSONObject params, PluginContext context, PluginCallback callback) {
        if (checkInitialized(callback)) {
            return;
        }
        // Answers at once with the device list as JSON, without a task callback. Only the init
        // check runs here.
        ResultUtil.resultJson(JsonUtil.toJson(binder.getBtAvailableDevice()), callback);
    }

    public void init(JSONObject params, PluginContext context, final PluginCallback callback) {
        // Once a binder is held, repeated init calls report success right away and do not bind
        // again.
        if (binder != null) {
            ResultUtil.result(0, "", callback);
            return;
        }
        // Every binding event reports to the same init callback. For example, if the service
        // connects and later disconnects, that callback first gets code 0 and then code 1.
        ServiceConnection serviceConnection = new ServiceConnection() {

            @Override
            public void onBindingDied(ComponentName name) {
                ResultUtil.result(1, "binding died", callback);
                Log.e("XPrinter", "onBindingDied");
            }

            @Override
            public void onNullBinding(ComponentName name) {
                ResultUtil.result(1, "null binding", callback);
                Log.e("XPrinter", "onNullBinding");
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast expects the service's binder to implement IMyBinder. From this point
                // on, every method that checks for init is allowed to proceed.
                binder = (IMyBinder) service;
                ResultUtil.result(0, "", callback);
                Log.d("XPrinter", "onServiceConnected");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                ResultUtil.result(1, "service disconnected", callback);
                Log.e("XPrinter", "onServiceDisconnected");
            }
        };
        // The Intent constructor and bindService need a Context, so PluginContext is used directly
        // as one.
        Intent intent = new Intent(context, PosprinterService.class);
        // Binding is asynchronous, so init's result comes from the ServiceConnection callbacks and
        // not from this call. BIND_AUTO_CREATE starts the service if it is not already running.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void onDiscovery(JSONObject params, PluginContext context, PluginCallback callback) {
        if (checkInitialized(callback)) {
            return;
        }
        DiscoveryRequest request = JsonUtil.fromJson(params.toString(), DiscoveryRequest.class);
        if (request == null) {
            return;
        }
        PosPrinterDev.PortType portType;
        // The port type is matched case-sensitively. Anything else, including a missing value,
        // becomes Unknown.
        if ("USB".equals(request.portType)) {
            portType = PosPrinterDev.PortType.USB;
        } else if ("Bluetooth".equals(request.portType)) {
            portType = PosPrinterDev.PortType.Bluetooth;
        } else if ("Ethernet".equals(request.portType)) {
            portType = PosPrinterDev.PortType.Ethernet;
        } else {
            portType = PosPrinterDev.PortType.Unknown;
        }

        // The discovery result is serialized and returned at once, without waiting on a task
        // callback.
        ResultUtil.resultJson(JsonUtil.toJson(binder.OnDiscovery(portType, context)), callback);
    }

    public void removeListener(JSONObject params, PluginContext context, PluginCallback callback) {
        listener = null;
        ResultUtil.result(0, "", callback);
    }

    public void setListener(JSONObject params, PluginContext context, PluginCallback callback) {
        listener = callback;
        ResultUtil.resultKeep(0, "", callback, true);
    }

    public void write(JSONObject params, PluginContext context, final PluginCallback callback) {
        if (checkInitialized(callback)) {
            return;
        }
        if (checkConnected(callback)) {
            return;
        }
        // The request data is turned into bytes by HexUtil.fromHex and written in a single call.
        // The task callback reports the outcome.
        WriteRequest request = JsonUtil.fromJson(params.toString(), WriteRequest.class);
        if (request == null) {
            return;
        }
        byte[] bytes = HexUtil.fromHex(request.data);
        binder.Write(bytes, createCallback(callback, false));
    }

    public void writeDataByUSB(JSONObject params, PluginContext context, PluginCallback callback) {
        if (checkInitialized(callback)) {
            return;
        }
        final SendDataRequest request = JsonUtil.fromJson(params.toString(), SendDataRequest.class);
        if (request == null) {
            return;
        }
        // Unlike the other writes, this one checks only for init and not for connected. The
        // request's data list is supplied when the library asks for it.
        binder.writeDataByUSB(createCallback(callback, false), new ProcessData() {
            @Override
            public List<byte[]> processDataBeforeSend() {
                return request.getDataList();
            }
        });
    }

    public void writePos58(JSONObject params, PluginContext context, final PluginCallback callback) {
        if (checkInitialized(callback)) {
            return;
        }
        if (checkConnected(callback)) {
            return;
        }
        CmdRequest request = JsonUtil.fromJson(params.toString(), CmdRequest.class);
        // A missing or empty command list ends the call with no result sent to the callback.
        if (request == null || request.cmds == null || request.cmds.size() == 0) {
            return;
        }
        // Fills the cache on first use, so later writePos58 calls reuse the same Method array.
        if (pos58Methods == null) {
            pos58Methods = DataForSendToPrinterPos58.class.getDeclaredMethods();
        }
        // Passing true enables the "text" shortcut in invokeCommands for this command set.
        invokeCommands(pos58Methods, callback, request, true);
    }

    public void writePos76(JSONObject params, PluginContext context, PluginCallback callback) {
        if (checkInitialized(callback)) {
            return;
        }
        if (checkConnected(callback)) {
            return;
        }
        CmdRequest request = JsonUtil.fromJson(params.toString(), CmdRequest.class);
        if (request == null || request.cmds == null || request.cmds.size() == 0) {
            return;
        }
        if (pos76Methods == null) {
            pos76Methods = DataForSendToPrinterPos76.class.getDeclaredMethods();
        }
        invokeCommands(pos76Methods, callback, request, true);
    }

    public void writePos80(JSONObject params, PluginContext context, PluginCallback callback) {
        if (checkInitialized(callback)) {
            return;
        }
        if (checkConnected(callback)) {
            return;
        }
        CmdRequest request = JsonUtil.fromJson(params.toString(), CmdRequest.class);
        if (request == null || request.cmds == null || request.cmds.size() == 0) {
            return;
        }
        if (pos80Methods == null) {
            pos80Methods = DataForSendToPrinterPos80.class.getDeclaredMethods();
        }
        invokeCommands(pos80Methods, callback, request, true);
    }

    public void writeSendData(JSONObject params, PluginContext context, PluginCallback callback) {
        if (checkInitialized(callback)) {
            return;
        }
        if (checkConnected(callback)) {
            return;
        }
        SendDataRequest request = JsonUtil.fromJson(params.toString(), SendDataRequest.class);
        if (request == null) {
            return;
        }
        // The request's byte arrays are sent as given, with no command conversion.
        sendData(request.getDataList(), callback);
    }

    public void writeTSC(JSONObject params, PluginContext context, PluginCallback callback) {
        if (checkInitialized(callback)) {
            return;
        }
        if (checkConnected(callback)) {
            return;
        }
        CmdRequest request = JsonUtil.fromJson(params.toString(), CmdRequest.class);
        if (request == null || request.cmds == null || request.cmds.size() == 0) {
            return;
        }
        if (tscMethods == null) {
            tscMethods = DataForSendToPrinterTSC.class.getDeclaredMethods();
        }
        // Passing false means a "text" command must match a method in the TSC helper class, just
        // like any other command.
        invokeCommands(tscMethods, callback, request, false);
    }
}
