// Stand-in for the web-app host (see README): the page activity handed to every plug-in call.
package core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginContext extends Activity {
    /** Where events for the page go; the host sets it. */
    public PluginCallback page;
    private FrameLayout container;
    private final List<DataListener<PluginContext>> closeListeners = new ArrayList<>();
    private final List<PluginScanner> lifecycleListeners = new ArrayList<>();
    private final Map<Integer, core.PermissionCallback<Boolean, Boolean>> permissionRequests = new HashMap<>();
    private int nextRequestCode = 1;
    private ActivityResultListener activityResultListener;

    public interface PermissionCallback {
        void onResult(boolean allow);
    }

    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        // the page itself (a web view in the real host)
        container.addView(new View(this), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(container);
    }

    public ViewGroup getScanContainer() {
        return container;
    }

    /** The listener is told (onData(this)) when the page closes. */
    public void register(DataListener<PluginContext> listener) {
        if (!closeListeners.contains(listener)) {
            closeListeners.add(listener);
        }
    }

    public boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks for the permissions not yet granted; answers (all granted, should show rationale). */
    public void askPermissions(core.PermissionCallback<Boolean, Boolean> callback, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (!hasPermission(p)) {
                missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            callback.onResult(true, false);
            return;
        }
        int code = nextRequestCode++;
        permissionRequests.put(code, callback);
        requestPermissions(missing.toArray(new String[0]), code);
    }

    public void requestPermissions(PermissionCallback callback, int options, String... permissions) {
        askPermissions((granted, rationale) -> callback.onResult(granted), permissions);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        core.PermissionCallback<Boolean, Boolean> callback = permissionRequests.remove(requestCode);
        if (callback == null) {
            return;
        }
        boolean granted = grantResults.length > 0;
        boolean rationale = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                rationale |= shouldShowRequestPermissionRationale(permissions[i]);
            }
        }
        callback.onResult(granted, rationale);
    }

    public void addLifecycleListener(PluginScanner listener) {
        lifecycleListeners.add(listener);
    }

    public void removeLifecycleListener(PluginScanner listener) {
        lifecycleListeners.remove(listener);
    }

    /** null clears it. */
    public void setActivityResultListener(ActivityResultListener listener) {
        activityResultListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (activityResultListener != null) {
            activityResultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (PluginScanner l : new ArrayList<>(lifecycleListeners)) l.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (PluginScanner l : new ArrayList<>(lifecycleListeners)) l.onResume(this);
    }

    @Override
    protected void onPause() {
        for (PluginScanner l : new ArrayList<>(lifecycleListeners)) l.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        for (PluginScanner l : new ArrayList<>(lifecycleListeners)) l.onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        for (PluginScanner l : new ArrayList<>(lifecycleListeners)) l.onDestroy(this);
        for (DataListener<PluginContext> l : new ArrayList<>(closeListeners)) l.onData(this);
        super.onDestroy();
    }
}
