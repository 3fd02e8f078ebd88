// Stand-in for the web-app host's API (see README): where the host gets device ids from.
package core;

import android.content.Context;

public interface DeviceIdProvider {
    void requestImei(PluginContext context, ValueCallback<String> callback);

    void fetchOaid(Context context, ValueCallback<String> callback);
}
