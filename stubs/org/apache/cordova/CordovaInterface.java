// Stand-in for the Cordova host's interface to its Activity: only the members this plug-in uses.
package org.apache.cordova;

import android.app.Activity;

import java.util.concurrent.ExecutorService;

public interface CordovaInterface {

    Activity getActivity();

    ExecutorService getThreadPool();

    void requestPermission(CordovaPlugin plugin, int requestCode, String permission);
}
