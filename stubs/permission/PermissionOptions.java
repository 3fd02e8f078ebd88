// Stand-in for the web-app host's API (see README).
package permission;

public final class PermissionOptions {
    public static final int DEFAULT = 0;
}
