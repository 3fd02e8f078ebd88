// Stand-in for the web-app host's API (see README): told the page's lifecycle.
package core;

public interface PluginScanner {
    void onStart(PluginContext context);

    void onResume(PluginContext context);

    void onPause(PluginContext context);

    void onStop(PluginContext context);

    void onDestroy(PluginContext context);
}
