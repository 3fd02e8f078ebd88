/*
 * Robolectric tests of the Scan plug-in on a PluginContext activity. Each call parses JSON into a
 * ScanCall and passes got::add as the answer sink, so answers land in got in order. Camera frames
 * are built as synthetic NV21 images holding a QR code and handed to the shadow camera's preview
 * callback, which makes the view decode them. A call with an empty command, or a null ScanCall,
 * opens a full-screen scan answered through an activity result. A size places an embedded view in
 * the scan container above the page, and later commands steer that view. The main looper is
 * advanced by hand so that timed waits run out.
 */
package com.lt.plugin.scan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.huawei.hms.hmsscankit.ScanActivity;

import core.JsonUtil;
import core.PluginContext;
import core.ResultUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import scansupport.PermissionStrings;
import scansupport.ScanCall;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * JUnit builds a fresh test object per test, so scan and got start empty every time.
     */
    private final Scan scan = new Scan();
    private final List<String> got = new ArrayList<>();
    private ActivityController<PluginContext> page;
    private PluginContext ctx;

    @Before
    public void setUp() {
        // Set before the activity is built and put back to 0 in tearDown, so the static value does
        // not leak into later tests.
        ReflectionHelpers.setStaticField(ResultUtil.class, "enabledFeatures", 8);
        page = Robolectric.buildActivity(PluginContext.class).setup();
        ctx = page.get();
        // Granted up front so startScan goes straight on; refusedCameraShowsMessageAndAnswersEmpty
        // denies it again.
        shadowOf(ctx.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(ResultUtil.class, "enabledFeatures", 0);
    }

    private static BitMatrix qr(String text) throws Exception {
        // A 160x160 matrix; get(i, j) takes the column first, which is how frame and decodeBitmap
        // read it.
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160);
    }

    /** A white 640x480 NV21 frame with a QR code at column x. */
    private static byte[] frame(String text, int x) throws Exception {
        // 640*720 is the 640*480 Y plane plus the half-size chroma plane that NV21 puts after it;
        // only the Y plane is made white. The code covers rows 160 to 319 and columns x to x+159,
        // so x 40 spans columns 40 to 199 and x 440 spans 440 to 599.
        var f = new byte[640 * 720];
        Arrays.fill(f, 0, 640 * 480, (byte) 255);
        var m = qr(text);
        for (int i = 0; i < 160; i++)
            for (int j = 0; j < 160; j++)
                if (m.get(i, j)) f[(160 + j) * 640 + x + i] = 0;
        return f;
    }

    private void call(String json) {
        scan.startScan(ctx, JsonUtil.fromJson(json, ScanCall.class), got::add, null);
    }

    private Camera camera(Object view) {
        // Reads the view's private camera field, which the view sets to null once its camera is
        // released.
        return ReflectionHelpers.getField(view, "camera");
    }

    /** The embedded view's camera. */
    private Camera camera() {
        // Child 0 of the scan container wraps the embedded view, whose own child 0 holds the
        // camera; the page is the container's last child.
        return camera(((ViewGroup) ctx.getScanContainer().getChildAt(0)).getChildAt(0));
    }

    private void feed(String text, int x) throws Exception {
        // Delivers the frame to the preview callback as if the camera had produced it, so decoding
        // happens within this call.
        shadowOf(camera()).invokePreviewCallback(frame(text, x));
    }

    private ViewGroup.MarginLayoutParams pageMargins() {
        var c = ctx.getScanContainer();
        // The page is always the last child, so after remove leaves one child this still returns
        // the page's params.
        return (ViewGroup.MarginLayoutParams) c.getChildAt(c.getChildCount() - 1).getLayoutParams();
    }

    private void idle(int ms) {
        // Moves the main looper's clock forward and runs the delayed tasks that fall due within
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void fullScreenScanAnswersThroughActivityResult() throws Exception {
        call("{\"command\":\"\"}");
        var started = shadowOf(ctx).getNextStartedActivityForResult();
        var act = Robolectric.buildActivity(ScanActivity.class, started.intent).setup().get();
        // Column 240 puts the code in the middle of the 640-wide frame; remoteView is the
        // activity's preview view.
        shadowOf(camera(ReflectionHelpers.getField(act, "remoteView"))).invokePreviewCallback(frame("full", 240));
        assertTrue(act.isFinishing());
        // The plug-in answers only when the activity's result is passed back under the intent it
        // started.
        shadowOf(ctx).receiveResult(started.intent, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
        assertEquals(List.of("full"), got);
    }

    @Test
    public void refusedCameraShowsMessageAndAnswersEmpty() {
        shadowOf(ctx.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        scan.startScan(ctx, null, got::add, null);
        // The request code comes from the plug-in's own permission request, so the denial reaches
        // that request.
        ctx.onRequestPermissionsResult(shadowOf(ctx).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(PermissionStrings.cameraDenied, ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(""), got);
    }

    @Test
    public void embeddedViewAnswersCodesAndCommands() throws Exception {
        call("{\"size\":200,\"delay\":300}");
        // The page is pushed down by a top margin of 199 to make room for the 200-size view.
        assertEquals(199, pageMargins().topMargin);
        var cam = camera();
        // With delay 300, idling 300 ms after the first code is enough for the second code to be
        // read.
        feed("a", 40);
        idle(300);
        feed("b", 40);
        assertEquals(List.of("a", "b"), got);
        call("{\"command\":\"light\"}");
        call("{\"command\":\"pause\"}");
        call("{\"command\":\"status\"}");
        // light and pause add no answer, so index 2 is the status answer that follows a and b;
        // scanning is false because of pause.
        assertEquals("{\"scanning\":false,\"light\":true}", got.get(2));
        assertEquals("torch", cam.getParameters().getFlashMode());
        call("{\"command\":\"resume\"}");
        call("{\"command\":\"status\"}");
        assertEquals("{\"scanning\":true,\"light\":true}", got.get(3));
        call("{\"command\":\"remove\"}");
        assertEquals(1, ctx.getScanContainer().getChildCount());
        assertEquals(0, pageMargins().topMargin);
        // remove takes the view out, resets the page margin and releases the camera captured
        // before the commands.
        assertTrue(shadowOf(cam).isReleased() && !shadowOf(cam).isPreviewing());
    }

    @Test
    public void hostLifecycleReachesTheView() {
        call("{\"size\":100}");
        var cam = camera();
        // The host's pause and stop reach the view, which releases its camera.
        page.pause().stop();
        assertTrue(shadowOf(cam).isReleased());
        page.start().resume();
        // camera() is read again because the view opens a new camera on start; the old cam stays
        // released.
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void decodeBitmapFindsTheCodeOrNothing() throws Exception {
        var m = qr("bmp");
        var px = new int[160 * 160];
        // Pixel i sits at column i % 160 and row i / 160; set modules become opaque black, the
        // rest -1, which is opaque white.
        for (int i = 0; i < px.length; i++) px[i] = m.get(i % 160, i / 160) ? 0xFF000000 : -1;
        assertEquals("bmp", scan.decodeBitmap(ctx, Bitmap.createBitmap(px, 160, 160, Bitmap.Config.ARGB_8888)));
        // A new bitmap has every pixel 0 and holds no code, so the answer is an empty string.
        assertEquals("", scan.decodeBitmap(ctx, Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void scanBoxFollowsTopOrBottom() throws Exception {
        call("{\"size\":200}");
        // With the box at the top only the code at column 40 is read; the one at 440 is ignored.
        feed("low", 440);
        feed("top", 40);
        call("{\"command\":\"remove\"}");
        call("{\"size\":200,\"position\":\"bottom\"}");
        assertEquals(0, pageMargins().topMargin);
        assertEquals(199, pageMargins().bottomMargin);
        // With the box at the bottom this is reversed: column 40 is ignored and 440 is read.
        feed("high", 40);
        feed("bottom", 440);
        assertEquals(List.of("top", "bottom"), got);
    }

    @Test
    public void pauseAfterCodeHasFloorAndKeepsPagePause() throws Exception {
        call("{\"size\":200,\"delay\":50}");
        feed("a", 40);
        // Even with delay 50, a second code is refused for 1000 ms: at 999 ms early is dropped,
        // and one more ms lets b through.
        idle(999);
        feed("early", 40);
        idle(1);
        feed("b", 40);
        call("{\"command\":\"pause\"}");
        // A pause from the page still holds after 2000 ms, so paused is never read.
        idle(2000);
        feed("paused", 40);
        assertEquals(List.of("a", "b"), got);
    }

    @Test
    public void otherRequestCodesLeftAloneAndCancelAnswersEmpty() {
        scan.startScan(ctx, null, got::add, null);
        var started = shadowOf(ctx).getNextStartedActivityForResult();
        var other = new Intent("other");
        ctx.startActivityForResult(other, 7);
        // A result for request code 7 belongs to someone else and adds no answer.
        shadowOf(ctx).receiveResult(other, Activity.RESULT_OK, new Intent());
        assertEquals(List.of(), got);
        // Cancelling the scan activity, even with null data, answers an empty string.
        shadowOf(ctx).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(""), got);
    }
}
