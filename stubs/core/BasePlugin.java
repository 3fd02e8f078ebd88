// Stand-in for the web-app host's API (see README): a plug-in that sends events to its page.
package core;

public class BasePlugin {
    private PluginContext context;

    /** The host attaches each plug-in to the page that created it. */
    public void attach(PluginContext context) {
        this.context = context;
    }

    public void sendEvent(String name, Object data) {
        ResultUtil.sendEvent(name, data, context.page);
    }
}
