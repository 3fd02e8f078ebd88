// Stand-in for the web-app host's API (see README).
package core;

public interface StringCallback<T> {
    void accept(T value);
}
