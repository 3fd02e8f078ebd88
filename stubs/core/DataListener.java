// Stand-in for the web-app host's API (see README).
package core;

public interface DataListener<T> {
    void onData(T data);
}
