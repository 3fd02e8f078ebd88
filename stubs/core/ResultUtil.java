// Stand-in for the web-app host's API (see README): every answer goes through result(...).
package core;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONTokener;

import java.util.List;

public final class ResultUtil {
    /** The paid features enabled for this app: none here (a purchase check; see README). */
    private static int enabledFeatures = 0;

    private ResultUtil() {
    }

    public static void result(int code, Object data, PluginCallback callback, boolean keep) {
        if (callback == null) {
            return;
        }
        if (callback.messageListener != null) {
            callback.messageListener.onValue(String.valueOf(data));
        }
        callback.onResult(code, data, keep);
    }

    public static void result(int code, String msg, PluginCallback callback) {
        result(code, msg, callback, false);
    }

    public static void resultKeep(int code, String msg, PluginCallback callback, boolean keep) {
        result(code, msg, callback, keep);
    }

    public static void sendResult(int code, String msg, PluginCallback callback) {
        result(code, msg, callback, false);
    }

    public static void sendResultKeep(int code, String msg, PluginCallback callback, boolean keep) {
        result(code, msg, callback, keep);
    }

    public static void reply(int code, String msg, PluginCallback callback) {
        result(code, msg, callback, false);
    }

    public static void error(int code, String msg, PluginCallback callback) {
        result(code, msg, callback, false);
    }

    public static void success(String msg, PluginCallback callback) {
        result(0, msg, callback, false);
    }

    public static void successInt(int value, PluginCallback callback) {
        result(0, value, callback, false);
    }

    public static void successBool(boolean value, PluginCallback callback) {
        result(0, value, callback, false);
    }

    public static void sendValue(String value, PluginCallback callback) {
        result(0, value, callback, false);
    }

    /** The data is the JSON value itself, not its text. */
    public static void resultJson(String json, PluginCallback callback) {
        Object data;
        try {
            data = new JSONTokener(json).nextValue();
        } catch (Exception e) {
            data = json;
        }
        result(0, data, callback, false);
    }

    public static void sendList(List<String> list, PluginCallback callback) {
        result(0, new JSONArray(list), callback, false);
    }

    /** An event on a kept callback: {"event": name, "data": data} as JSON text. */
    public static void sendEvent(String event, Object data, PluginCallback callback) {
        result(0, JsonUtil.toJson(JsonUtil.mapBuilder(2).put("event", event).put("data", data).build()), callback, true);
    }

    public static int newViewId() {
        return View.generateViewId();
    }

    public static boolean isSupported(int feature) {
        return (enabledFeatures & feature) == feature;
    }
}
