// Stand-in for the Cordova host's part that runs a plug-in: a CordovaInterface over an Activity,
// with a real thread pool, which asks the Activity for a permission and hands the answer to the
// plug-in that asked.
package org.apache.cordova;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class CordovaHost implements CordovaInterface {

    private final Activity activity;
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    private final Map<Integer, CordovaPlugin> permissionRequests = new HashMap<>();

    public CordovaHost(Activity activity) {
        this.activity = activity;
    }

    // Loads a plug-in into this host, as the host does for each service it registers.
    public <T extends CordovaPlugin> T load(T plugin) {
        plugin.cordova = this;
        return plugin;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
        permissionRequests.put(requestCode, plugin);
        // The plug-in's own request code goes to the Activity unchanged here, whereas Cordova's
        // CordovaInterfaceImpl swaps in a code of its own and maps it back when the answer
        // arrives.
        activity.requestPermissions(new String[] {permission}, requestCode);
    }

    // The Activity's onRequestPermissionsResult: the answer goes to the plug-in that asked.
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        CordovaPlugin plugin = permissionRequests.remove(requestCode);
        if (plugin != null) {
            plugin.onRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }
}
