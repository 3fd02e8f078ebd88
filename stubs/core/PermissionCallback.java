// Stand-in for the web-app host's API (see README): (all granted, should show rationale).
package core;

public interface PermissionCallback<A, B> {
    void onResult(A granted, B showRationale);
}
