/*
 * Robolectric tests of the Imei plug-in: the JSON imei call, the requestImei callback, the empty
 * answers when permission is refused or no IMEI is readable, and the OAID that stays the same
 * across calls. grant sets up the permission and the IMEI the shadow TelephonyManager reports.
 */
package com.lt.plugin.imei;

import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import core.Answers;
import core.PluginContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class ImeiTest {
    private static final String IMEI = "490154203237518";
    private final PluginContext ctx = Robolectric.buildActivity(PluginContext.class).setup().get();
    private final Imei plugin = new Imei();
    private final Answers a = new Answers();
    private final List<String> values = new ArrayList<>();

    /**
     * Grants READ_PHONE_STATE and sets the shadow IMEI; passing null gives a phone with no IMEI.
     */
    private void grant(String imei) {
        shadowOf(ctx.getApplication()).grantPermissions(READ_PHONE_STATE);
        shadowOf(ctx.getSystemService(TelephonyManager.class)).setImei(imei);
    }

    @Test
    public void imei() {
        grant(IMEI);
        plugin.imei(new JSONObject(), ctx, a);
        // One answer, code 0, holding the IMEI.
        assertEquals("[0] [" + IMEI + "]", a.codes + " " + a.data);
    }

    @Test
    public void requestImei() {
        grant(IMEI);
        plugin.requestImei(ctx, values::add);
        assertEquals("[" + IMEI + "]", values.toString());
    }

    @Test
    public void imeiIsEmptyWhenRefusedOrUnavailable() {
        plugin.imei(new JSONObject(), ctx, a);
        // With no permission granted yet, nothing is answered until the permission dialog returns.
        assertEquals(0, a.codes.size()); // waits for the user's answer
        PermissionsRequest r = shadowOf(ctx).getLastRequestedPermission();
        // Result -1 is a refusal, which answers an empty string.
        ctx.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {-1});
        grant(null);
        plugin.imei(new JSONObject(), ctx, a);
        grant(IMEI);
        // The shadow now refuses the read itself even with the permission granted, which also
        // gives an empty string.
        shadowOf(ctx.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        plugin.imei(new JSONObject(), ctx, a);
        // All three cases, refused, null IMEI and refused read, answer code 0 with an empty value.
        assertEquals("[0, 0, 0] [, , ]", a.codes + " " + a.data);
    }

    @Test
    public void oaidIsTheSameIdAgain() {
        plugin.oaid(new JSONObject(), ctx, a);
        plugin.oaid(new JSONObject(), ctx, a); // from the plug-in's cache
        assertEquals(0, a.lastCode());
        assertNotEquals("", a.last());
        // The second call returns the same non-empty id as the first.
        assertEquals(a.data.get(0), a.last());
    }

    @Test
    public void fetchOaid() {
        // The id fetchOaid hands to its callback is the one oaid answers afterwards.
        plugin.fetchOaid(ctx.getApplicationContext(), values::add);
        plugin.oaid(new JSONObject(), ctx, a);
        assertEquals(values.get(0), a.last());
    }
}
