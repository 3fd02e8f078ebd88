/*
 * Serves scan requests in two ways: a full-screen HMS scan activity whose result comes back
 * through an activity-result listener, or a scan view embedded in the plugin's scan container.
 * startScan first checks support and requests permissions, then onCameraPermission picks the path.
 * The embedded view, the paused flag and its lifecycle registration are shared by handleCommand,
 * the lifecycle forwarders and ScanResultCallback. While the view exists, the container's other
 * children get a margin so they sit clear of the scan band, and removing the view resets those
 * margins. decodeBitmap is a separate synchronous decode of one image.
 */
package com.lt.plugin.scan;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.lt.plugin.IScan;
import com.lt.plugin.R;

import core.ResultUtil;
import core.PluginContext;
import core.PermissionLauncher;
import core.StringCallback;
import core.JsonUtil;
import core.PluginScanner;

import scansupport.PermissionStrings;
import scansupport.ScanCall;

public class Scan implements IScan, PluginScanner {
    /**
     * Set only by the "pause" and "resume" commands, so the automatic pause after each result does
     * not change it, and the "status" reply and the delayed resume both read it.
     */
    private boolean paused;//扫描是否被暂停
    /**
     * Null when no embedded scanner is shown; the empty-command path creates it and "remove"
     * clears it.
     */
    private RemoteScanView scanView = null;

    /**
     * An empty command creates the embedded view, or reuses it and only swaps the result callback;
     * any other command is ignored until the view exists, and unknown commands do nothing.
     */
    private void handleCommand(PluginContext context, ScanCall call, StringCallback<String> callback) {
        if (TextUtils.isEmpty(call.command)) {
            var scanContainer = context.getScanContainer();
            if (scanContainer == null) {
                return;
            }
            if (scanView == null) {
                // Any position other than "bottom", including null, puts the band at the top.
                var atTop = !"bottom".equals(call.position);
                var metrics = context.getResources().getDisplayMetrics();
                // Example: if dpToPx gives 400, the band is 399 px; at the top the rect spans 0 to
                // 399, and at the bottom of a 2000 px screen it spans 1601 to 2000.
                var bandHeight = JsonUtil.dpToPx(context, call.size) - 1;
                var top = atTop ? 0 : metrics.heightPixels - bandHeight;
                var bottomEdge = atTop ? bandHeight : metrics.heightPixels;
                Rect scanRect = new Rect(0, top, metrics.widthPixels, bottomEdge);
                scanView = new RemoteScanView(context, scanRect);
                scanView.setId(ResultUtil.newViewId());
                paused = false;
                context.addLifecycleListener(this);
                var params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Index 0 draws the scanner beneath the other children, which applyMargins then
                // pushes off the band.
                scanContainer.addView(scanView, 0, params);
                applyMargins(scanContainer, atTop ? bandHeight : 0, !atTop ? bandHeight : 0);
                // The view is added after the host is already running, so start and resume are
                // driven here by hand; later events arrive through the lifecycle listener.
                scanView.onStart();
                scanView.onResume();
            }
            // A repeated call keeps the existing geometry and replaces only the callback and
            // delay.
            scanView.setResultCallback(new ScanResultCallback(callback, call.delay));
            return;
        }

        if (scanView == null) {
            return;
        }
        switch (call.command) {
            case "light": {//切换手电筒
                scanView.toggleLight();
                break;
            }
            case "pause": {
                paused = true;
                scanView.pauseScan();
                break;
            }
            case "resume": {
                paused = false;
                scanView.resumeScan();
                break;
            }
            // Teardown runs pause, stop, destroy, then unregisters before detaching, so no later
            // lifecycle event reaches a destroyed view. If the container is gone, nothing is torn
            // down.
            case "remove": {
                var scanContainer = context.getScanContainer();
                if (scanContainer != null) {
                    scanView.onPause();
                    scanView.onStop();
                    scanView.onDestroy();
                    context.removeLifecycleListener(this);
                    scanContainer.removeView(scanView);
                    scanView = null;
                    applyMargins(scanContainer, 0, 0);
                }
                break;
            }
            // Replies with a two-key JSON object; with no callback, nothing is sent.
            case "status": {
                if (callback != null) {
                    var builder = JsonUtil.mapBuilder(2)
                            .put("scanning", !paused)
                            .put("light", scanView.isLightOn());
                    callback.accept(JsonUtil.toJson(builder.build()));
                }
                break;
            }
        }
    }

    private void startHmsScan(PluginContext context, StringCallback<String> callback, PermissionLauncher<PluginContext, StringCallback<String>> launcher) {
        // The listener captures this callback and is cleared again once the matching result
        // arrives.
        context.setActivityResultListener((requestCode, resultCode, data) -> onScanResult(context, callback, requestCode, resultCode, data));
        var options = new HmsScanAnalyzerOptions.Creator()
                .setHmsScanTypes(8191)
                .create();
        ScanUtil.startScan(context, 0x321, options);
    }

    private static void onScanResult(PluginContext context, StringCallback<String> callback, int requestCode, int resultCode, Intent data) {
        // Results for other request codes belong to someone else and leave the listener in place.
        if (requestCode != 0x321) {
            return;
        }
        context.setActivityResultListener(null);
        if (callback != null) {
            String res = null;
            // A cancelled scan or a missing SCAN_RESULT extra is reported as an empty string.
            if (resultCode == Activity.RESULT_OK) {
                HmsScan obj = data.getParcelableExtra("SCAN_RESULT");
                if (obj != null) {
                    res = obj.originalValue;
                }
            }
            callback.accept(res == null ? "" : res);
        }
    }

    /**
     * 调整容器内除扫码 View 外各子 View 的边距
     *
     * @param scanContainer 扫码 View 容器
     * @param top           顶部边距
     * @param bottom        底部边距
     */
    private void applyMargins(ViewGroup scanContainer, int top, int bottom) {
        for (int i = 0, size = scanContainer.getChildCount(); i < size; i++) {
            var child = scanContainer.getChildAt(i);
            // The scanner itself fills the container and keeps no margins.
            if (child instanceof RemoteScanView) {//跳过扫码 View
                continue;
            }
            var lp = child.getLayoutParams();
            if (!(lp instanceof ViewGroup.MarginLayoutParams)) {
                continue;
            }
            var mLp = (ViewGroup.MarginLayoutParams) lp;
            mLp.topMargin = top;
            mLp.bottomMargin = bottom;
            // Setting the params again requests a relayout; both margins are overwritten, so
            // earlier values on these children are lost.
            child.setLayoutParams(mLp);
        }
    }

    private void onCameraPermission(PluginContext context, ScanCall call, StringCallback<String> callback, PermissionLauncher<PluginContext, StringCallback<String>> launcher, boolean granted) {
        // The granted argument is ignored; the camera permission is checked directly.
        if (context.hasPermission(Manifest.permission.CAMERA)) {
            // No call, or an empty command with no positive size, opens the full-screen scan
            // activity; every other call, including a command with size 0, goes to handleCommand.
            if (call == null || (TextUtils.isEmpty(call.command) && call.size <= 0)) {
                startHmsScan(context, callback, launcher);
            } else {
                handleCommand(context, call, callback);
            }
        } else {
            // On denial, the callback still gets an empty string so the caller is not left
            // waiting.
            JsonUtil.showMessage(context, PermissionStrings.cameraDenied);
            if (callback != null) {
                callback.accept("");
            }
        }
    }

    @Override
    public void onStop(PluginContext context) {
        if (scanView != null) {
            scanView.onStop();
        }
    }

    @Override
    public void onPause(PluginContext context) {
        if (scanView != null) {
            scanView.onPause();
        }
    }

    @Override
    public void startScan(PluginContext context, ScanCall call, StringCallback<String> callback, PermissionLauncher<PluginContext, StringCallback<String>> launcher) {
        // When unsupported, a message is sent and the callback is never invoked.
        if (!ResultUtil.isSupported(8)) {
            JsonUtil.replyMessage(context, "", "scan");
            return;
        }
        // A resource flag decides whether storage read permission is requested along with the
        // camera.
        var permissions = context.getResources().getBoolean(R.bool.scan_request_storage) ? new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE
        } : new String[]{Manifest.permission.CAMERA};
        context.requestPermissions(granted -> onCameraPermission(context, call, callback, launcher, granted), 0, permissions);
    }

    @Override
    public void onResume(PluginContext context) {
        if (scanView != null) {
            scanView.onResume();
        }
    }

    @Override
    public void onStart(PluginContext context) {
        if (scanView != null) {
            scanView.onStart();
        }
    }

    @Override
    public void onDestroy(PluginContext context) {
        if (scanView != null) {
            scanView.onDestroy();
        }
    }

    @Override
    public String decodeBitmap(Context context, Bitmap bitmap) {
        // Returns an empty string when unsupported or when nothing is found; with several codes,
        // only the first is returned.
        if (!ResultUtil.isSupported(8)) {
            JsonUtil.replyMessage(context, "", "scan");
            return "";
        }
        var options = new HmsScanAnalyzerOptions.Creator()
                .setHmsScanTypes(8191)
                .create();
        var result = ScanUtil.decodeWithBitmap(context, bitmap, options);
        if (result != null && result.length > 0) {
            return result[0].originalValue;
        }
        return "";
    }

    /**
     * A non-static inner class, so it reads the enclosing scanView and paused fields at run time.
     */
    private class ScanResultCallback implements OnResultCallback {
        private final int delayMillis;
        private final StringCallback<String> callback;
        private final Handler handler;
        private final Runnable resumeTask = new Runnable() {
            @Override
            public void run() {
                // Both checks stop a delayed resume from undoing a "pause" or "remove" issued
                // during the wait.
                if (scanView != null && !paused) {
                    scanView.resumeScan();
                }
            }
        };

        ScanResultCallback(StringCallback<String> callback, int delayMillis) {
            this.callback = callback;
            this.handler = new Handler(Looper.getMainLooper());
            // Example: 150 becomes 1000 ms, while 500 stays 500 ms.
            this.delayMillis = (delayMillis < 200) ? 1000/*如果延迟时间太短，默认为 1s*/ : delayMillis;
        }

        @Override
        public void onResult(HmsScan[] result) {
            if (result != null && result.length > 0) {
                if (callback != null) {
                    callback.accept(result[0].originalValue);
                }
                // Scanning stops after each hit so the same code is not reported over and over,
                // and it restarts after the delay on the main thread.
                scanView.pauseScan();
                handler.postDelayed(resumeTask, delayMillis);
            }
        }
    }
}
