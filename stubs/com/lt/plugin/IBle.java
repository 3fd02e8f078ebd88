// Stand-in for the web-app host's API (see README): the host's BLE plug-in type.
package com.lt.plugin;

import core.PluginCallback;
import core.PluginContext;

import org.json.JSONObject;

public interface IBle {
    void scan(JSONObject params, PluginContext ctx, PluginCallback callback);
}
