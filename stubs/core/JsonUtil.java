// Stand-in for the web-app host's API (see README): JSON through Gson, and messages to the page.
package core;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

public final class JsonUtil {
    private static final Gson gson = new Gson();

    private JsonUtil() {
    }

    /** null when the text is not JSON of that class. */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }

    public static MapBuilder mapBuilder(int size) {
        return new MapBuilder(size);
    }

    /** An "error" event to the page. */
    public static void sendError(PluginContext context, String msg) {
        ResultUtil.sendEvent("error", msg, context.page);
    }

    public static void showMessage(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /** Tells the page that the feature is not enabled for this app. */
    public static void replyMessage(Context context, String msg, String feature) {
        showMessage(context, msg.isEmpty() ? feature + " is not enabled" : msg);
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static final class MapBuilder {
        private final Map<String, Object> map;

        private MapBuilder(int size) {
            map = new LinkedHashMap<>(size);
        }

        public MapBuilder put(String key, Object value) {
            map.put(key, value);
            return this;
        }

        public Map<String, Object> build() {
            return map;
        }
    }
}
