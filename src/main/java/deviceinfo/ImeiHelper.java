package deviceinfo;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;

import core.PluginContext;
import core.ValueCallback;

import permission.PermissionOptions;

// Reads the device's IMEI once READ_PHONE_STATE is granted; "" when refused or unavailable.
public final class ImeiHelper {
    private ImeiHelper() {
    }

    public static void getImei(PluginContext context, ValueCallback<String> callback) {
        context.requestPermissions(allow -> {
            if (callback != null) {
                callback.onValue(allow ? readImei(context) : "");
            }
        }, PermissionOptions.DEFAULT, Manifest.permission.READ_PHONE_STATE);
    }

    private static String readImei(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            String imei = manager == null ? null : manager.getImei();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            // apps without the privileged permission may not read it (Android 10+)
            return "";
        }
    }
}
