// Stand-in for the Cordova host's plug-in base class: only the members this plug-in uses.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {

    /**
     * Set by CordovaHost.load here, not by Cordova's privateInitialize.
     */
    public CordovaInterface cordova;

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
    }
}
