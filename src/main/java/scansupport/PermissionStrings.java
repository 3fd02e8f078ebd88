package scansupport;

/** Messages shown when a permission the scan needs is refused. */
public final class PermissionStrings {
    public static final String cameraDenied = "Camera permission refused: cannot scan";

    private PermissionStrings() {
    }
}
