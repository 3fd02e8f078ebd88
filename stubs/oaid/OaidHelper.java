// Stand-in for the phone maker's OAID ad-identifier service (see README): this device's anonymous id.
package oaid;

import android.content.Context;
import android.content.SharedPreferences;

import core.ValueCallback;

import java.util.UUID;

public final class OaidHelper {
    private static final String PREFS = "oaid";
    private static final String KEY = "oaid";

    private OaidHelper() {
    }

    /** Made once at random and kept, so every call answers the same id. */
    public static void getOaid(Context context, ValueCallback<String> callback) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY, id).apply();
        }
        callback.onValue(id);
    }
}
