// Stand-in for the web-app host's API (see README): marks a class whose public methods the page calls.
package core;

public interface PluginHandler {
}
