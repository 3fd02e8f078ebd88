// Stand-in for the phone maker's scan kit (see README): a camera preview that reads codes in its frames.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.huawei.hms.ml.scan.HmsScan;

import java.io.IOException;

/**
 * Opens the back camera on onStart, previews between onResume and onPause, releases it on onStop.
 * Each preview frame (NV21) is read inside the bounding box; codes found go to the result callback,
 * after which a view that does not scan continuously stops until resumeContinuouslyScan.
 */
public class RemoteView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final Rect boundingBox;
    private final boolean continuouslyScan;
    private final int scanTypes;
    private final boolean returnBitmap;
    private Camera camera;
    private int frameWidth;
    private int frameHeight;
    private SurfaceHolder surface;
    private boolean scanning = true;
    private boolean light;
    private OnResultCallback callback;

    private RemoteView(Builder builder) {
        super(builder.context);
        boundingBox = builder.boundingBox;
        continuouslyScan = builder.continuouslyScan;
        scanTypes = builder.scanTypes;
        returnBitmap = builder.returnBitmap;
    }

    public static class Builder {
        private Activity context;
        private Rect boundingBox;
        private boolean continuouslyScan;
        private int scanTypes;
        private boolean returnBitmap;

        public Builder setContext(Activity context) {
            this.context = context;
            return this;
        }

        /** The part of the screen (in its pixels) to read codes in; unset: the whole frame. */
        public Builder setBoundingBox(Rect boundingBox) {
            this.boundingBox = boundingBox;
            return this;
        }

        public Builder setContinuouslyScan(boolean continuouslyScan) {
            this.continuouslyScan = continuouslyScan;
            return this;
        }

        /** The code types, bits as in ScanUtil; 0 reads every type. */
        public Builder setFormat(int scanTypes) {
            this.scanTypes = scanTypes;
            return this;
        }

        /** Each code found carries the frame (grey, half size) as originalBitmap. */
        public Builder enableReturnBitmap() {
            this.returnBitmap = true;
            return this;
        }

        public RemoteView build() {
            return new RemoteView(this);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        var preview = new SurfaceView(getContext());
        preview.getHolder().addCallback(this);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Opens the back camera; with none (or when it is refused) nothing is scanned. */
    public void onStart() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            return;
        }
        if (camera == null) {
            return;
        }
        var size = camera.getParameters().getPreviewSize();
        frameWidth = size.width;
        frameHeight = size.height;
        // a phone's back camera lies a quarter turn from the portrait screen
        camera.setDisplayOrientation(isPortrait() ? 90 : 0);
        camera.setPreviewCallback(this);
        applyLight();
    }

    public void onResume() {
        startPreview();
    }

    public void onPause() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    public void onStop() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public void onDestroy() {
        onStop();
    }

    public void setOnResultCallback(OnResultCallback callback) {
        this.callback = callback;
    }

    public void pauseContinuouslyScan() {
        scanning = false;
    }

    public void resumeContinuouslyScan() {
        scanning = true;
    }

    /** Whether the torch is on. */
    public boolean getLightStatus() {
        return light;
    }

    public void switchLight() {
        light = !light;
        applyLight();
    }

    private void applyLight() {
        if (camera == null) {
            return;
        }
        var params = camera.getParameters();
        params.setFlashMode(light ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        try {
            camera.setParameters(params);
        } catch (RuntimeException e) {
            light = false; // no torch on this camera
        }
    }

    private void startPreview() {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(surface);
        } catch (IOException e) {
            return;
        }
        camera.startPreview();
    }

    private boolean isPortrait() {
        var metrics = getResources().getDisplayMetrics();
        return metrics.heightPixels > metrics.widthPixels;
    }

    /** The bounding box in frame pixels; on a portrait screen the frame's x runs down the screen. */
    private Rect frameBox() {
        int w = frameWidth, h = frameHeight;
        var b = boundingBox;
        if (b == null) {
            return new Rect(0, 0, w, h);
        }
        var m = getResources().getDisplayMetrics();
        var box = isPortrait()
                ? new Rect(b.top * w / m.heightPixels, h - b.right * h / m.widthPixels,
                b.bottom * w / m.heightPixels, h - b.left * h / m.widthPixels)
                : new Rect(b.left * w / m.widthPixels, b.top * h / m.heightPixels,
                b.right * w / m.widthPixels, b.bottom * h / m.heightPixels);
        box.intersect(0, 0, w, h);
        return box;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!scanning || callback == null) {
            return;
        }
        var box = frameBox();
        var source = new PlanarYUVLuminanceSource(data, frameWidth, frameHeight,
                box.left, box.top, box.width(), box.height(), false);
        var found = ScanUtil.decode(source, scanTypes);
        if (found.length == 0) {
            return;
        }
        if (returnBitmap) {
            var frame = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
                    source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
            for (int i = 0; i < found.length; i++) {
                found[i] = new HmsScan(found[i].originalValue, frame);
            }
        }
        scanning = continuouslyScan;
        callback.onResult(found);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surface = null;
        onPause();
    }
}
