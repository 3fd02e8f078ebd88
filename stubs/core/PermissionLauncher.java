// Stand-in for the web-app host's API (see README): handed through to scanners, never called here.
package core;

public interface PermissionLauncher<C, T> {
}
