// Stand-in for the web-app host's API (see README).
package core;

public interface ValueCallback<T> {
    void onValue(T value);
}
