// Stand-in for the web-app host's API (see README): the host's code-scanner type.
package com.lt.plugin;

import android.content.Context;
import android.graphics.Bitmap;

import core.PermissionLauncher;
import core.PluginContext;
import core.StringCallback;

import scansupport.ScanCall;

public interface IScan {
    void startScan(PluginContext context, ScanCall call, StringCallback<String> callback,
                   PermissionLauncher<PluginContext, StringCallback<String>> launcher);

    String decodeBitmap(Context context, Bitmap bitmap);
}
