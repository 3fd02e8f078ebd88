// Stand-in for the web-app host's API (see README): the host's handle for one plug-in call.
package core;

/**
 * Every answer to one call reaches {@link #onResult}; keep means more answers follow on it.
 */
public abstract class PluginCallback {
    /** When set, it is handed the text of each answer's message as well. */
    public ValueCallback<String> messageListener;

    public abstract void onResult(int code, Object data, boolean keep);
}
