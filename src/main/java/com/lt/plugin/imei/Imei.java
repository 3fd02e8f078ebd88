/*
 * Answers plugin requests for the device IMEI and OAID, delegating the lookups to ImeiHelper and
 * OaidHelper. The imei action replies with result code 0, while the oaid action sends a bare
 * value. The OAID is cached in the instance after the first lookup so later fetchOaid calls answer
 * immediately; the IMEI is looked up anew each time.
 */
package com.lt.plugin.imei;

import android.content.Context;

import core.DeviceIdProvider;
import core.PluginCallback;
import core.PluginContext;
import core.ResultUtil;
import core.ValueCallback;

import org.json.JSONObject;

import deviceinfo.ImeiHelper;

import oaid.OaidHelper;

public class Imei implements DeviceIdProvider {
    private String cachedOaid = null;

    private static void replyWithImei(PluginCallback callback, String imei) {
        ResultUtil.sendResult(0, imei, callback);
    }

    private static void replyWithOaid(PluginCallback callback, String oaid) {
        ResultUtil.sendValue(oaid, callback);
    }

    private void cacheAndNotify(ValueCallback<String> callback, String oaid) {
        cachedOaid = oaid;
        // The callback is optional for callers that only want the cache filled.
        if (callback != null) {
            callback.onValue(oaid);
        }
    }

    // 获取 imei
    public void imei(JSONObject params, PluginContext context, PluginCallback callback) {
        requestImei(context, imei -> replyWithImei(callback, imei));
    }

    public void oaid(JSONObject params, PluginContext context, PluginCallback callback) {
        fetchOaid(context, oaid -> replyWithOaid(callback, oaid));
    }

    public void requestImei(PluginContext context, ValueCallback<String> callback) {
        ImeiHelper.getImei(context, callback);
    }

    public void fetchOaid(Context context, ValueCallback<String> callback) {
        // The cache is set only when the helper calls back, so calls made before that each start
        // their own lookup, and a null result leaves the cache empty for a retry.
        if (cachedOaid != null) {
            if (callback != null) {
                callback.onValue(cachedOaid);
            }
        } else {
            OaidHelper.getOaid(context, oaid -> cacheAndNotify(callback, oaid));
        }
    }
}
