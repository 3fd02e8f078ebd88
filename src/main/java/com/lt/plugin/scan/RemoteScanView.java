/*
 * Embeds the HMS RemoteView camera scanner in a FrameLayout so it can be shown as a plugin view.
 * The two-argument constructor builds a continuously scanning RemoteView limited to a given
 * rectangle and makes it fill this layout. Every scan control and lifecycle callback is passed
 * straight through to it, so the owner must call them in order: start and resume, then pause, stop
 * and destroy.
 */
package com.lt.plugin.scan;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;

import core.PluginContext;
import core.PluginView;

class RemoteScanView extends FrameLayout implements PluginView {
    /**
     * Only the two-argument constructor sets this, and every method below dereferences it.
     */
    private RemoteView remoteView;

    public RemoteScanView(Context context) {
        super(context);
    }

    public RemoteScanView(PluginContext context, Rect rect) {
        this(context);
        initRemoteView(rect);
    }

    private void initRemoteView(Rect rect) {
        // getContext() returns the context given to the constructor, and the cast means it must be
        // an Activity. The bounding box limits where codes are recognised, while the view itself
        // still fills this layout.
        RemoteView remoteView = new RemoteView.Builder()
                .setContext((Activity) getContext())
                .setBoundingBox(rect)
                .setContinuouslyScan(true)
                .setFormat(8191)
                .enableReturnBitmap()
                .build();
        // onCreate runs here with no saved state, so callers only need to follow with onStart and
        // onResume.
        remoteView.onCreate(null);
        this.remoteView = remoteView;
        addView(remoteView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    boolean isLightOn() {
        return remoteView.getLightStatus();
    }

    void pauseScan() {
        remoteView.pauseContinuouslyScan();
    }

    void resumeScan() {
        remoteView.resumeContinuouslyScan();
    }

    void setResultCallback(OnResultCallback callback) {
        remoteView.setOnResultCallback(callback);
    }

    void toggleLight() {
        remoteView.switchLight();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onDestroy() {
        remoteView.onDestroy();
    }

    @Override
    public void onPause() {
        remoteView.onPause();
    }

    @Override
    public void onResume() {
        remoteView.onResume();
    }

    @Override
    public void onStart() {
        remoteView.onStart();
    }

    @Override
    public void onStop() {
        remoteView.onStop();
    }

}
