// Stand-in for the web-app host (see README): the example start. It runs under Robolectric, reads
// one call a line (plug-in class, method, JSON params) from the file named on the command line,
// calls each as the host does and prints every answer and event.
package core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.lt.plugin.IPluginApplicationInit;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

public class ExampleHost {
    public static void main(String[] args) {
        System.setProperty("host.calls", args[0]);
        // a bound service gets its real binder, as on a device
        System.setProperty("robolectric.bindRealServices", "true");
        Result result = JUnitCore.runClasses(Page.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Page {
        private final Map<String, Object> plugins = new HashMap<>();

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_SERVICES | PackageManager.GET_PERMISSIONS);
            // the user allows what the plug-ins ask for
            shadowOf(app).grantPermissions(info.requestedPermissions);
            for (ServiceInfo s : info.services) {
                shadowOf(app.getPackageManager()).addServiceIfNotPresent(new ComponentName(s.packageName, s.name));
            }
            PluginContext context = Robolectric.buildActivity(PluginContext.class).setup().get();
            context.page = printer("page");
            for (String line : Files.readAllLines(Paths.get(System.getProperty("host.calls")))) {
                String[] call = line.trim().split("\\s+", 3);
                if (call.length < 2 || call[0].startsWith("#")) {
                    continue;
                }
                Object plugin = plugins.get(call[0]);
                if (plugin == null) {
                    plugin = Class.forName(call[0]).getDeclaredConstructor().newInstance();
                    if (plugin instanceof IPluginApplicationInit) {
                        ((IPluginApplicationInit) plugin).initialize(app);
                    }
                    if (plugin instanceof BasePlugin) {
                        ((BasePlugin) plugin).attach(context);
                    }
                    plugins.put(call[0], plugin);
                }
                System.out.println("> " + line.trim());
                plugin.getClass().getMethod(call[1], JSONObject.class, PluginContext.class, PluginCallback.class)
                        .invoke(plugin, new JSONObject(call.length > 2 ? call[2] : "{}"), context, printer(call[1]));
                settle(app);
            }
        }

        /** Runs what the call left to the main looper, to other threads and to started services. */
        private static void settle(Application app) throws Exception {
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent intent;
                while ((intent = shadowOf(app).getNextStartedService()) != null) {
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    Robolectric.buildService(cls, intent).create().startCommand(0, 1);
                }
                Thread.sleep(50);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }

        private static PluginCallback printer(String name) {
            return new PluginCallback() {
                @Override
                public void onResult(int code, Object data, boolean keep) {
                    System.out.println("  " + name + " -> " + code + " " + data + (keep ? " (kept)" : ""));
                }
            };
        }
    }
}
