// Example host: plays the Cordova host's part under Robolectric and runs one download through InAppBrowser.
// Start: mvn -q test -Dtest=Example -Durl=<the file's URL>
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaHost;
import org.apache.cordova.inappbrowser.InAppBrowser;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Counts the toasts already printed, so step prints each new one only once.
     */
    private int toasts;

    @Test
    public void run() throws Exception {
        // Read from -Durl on the Maven command line. The same URL is both the page opened and the
        // file the simulated tap downloads.
        String url = System.getProperty("url", "");
        Activity activity = Robolectric.setupActivity(Activity.class);
        CordovaHost host = new CordovaHost(activity);
        InAppBrowser browser = host.load(new InAppBrowser());
        // The test runs on the main thread, so "open" builds the dialog at once and the next line
        // can find it.
        browser.execute("open", new JSONArray().put(url), new CallbackContext());
        WebView webView = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        step("opened: " + shadowOf(webView).getLastLoadedUrl());

        // The WebView's part: a download link was tapped.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "Mozilla/5.0", "", "", 0);
        // Null when the listener made no permission request, for example when storage was already
        // granted or the URL was refused.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        step("permission asked: " + (asked == null ? "none" : asked.requestedPermissions[0] + ", request " + asked.requestCode));
        if (asked != null) {
            // The user's part: storage allowed, the answer handed back through the host.
            host.onRequestPermissionResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
            step("storage allowed");
        }
        // Shutting down and then awaiting waits up to 30 seconds for the download work handed to
        // the pool.
        host.getThreadPool().shutdown();
        host.getThreadPool().awaitTermination(30, TimeUnit.SECONDS);
        // Runs what the pool work posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Nothing is enqueued when permission was denied, the URL was refused or the download
        // failed.
        if (manager.getRequestCount() == 0) {
            step("enqueued: nothing");
        } else {
            // Index 0 is the one download started above.
            ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
            step("enqueued: " + request.getUri() + "\n  file: " + request.getDestination()
                    + "\n  type: " + request.getMimeType() + "\n  headers: " + request.getRequestHeaders());
            // The DownloadManager's part: the download completes.
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // Sent only to this package, with the shadow's id, so the plug-in's receiver takes it
            // as this download finishing; the idle below delivers it.
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(activity.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()));
            shadowOf(Looper.getMainLooper()).idle();
            // The Intent the completion receiver started to show the finished file.
            Intent viewer = shadowOf(activity).getNextStartedActivity();
            step("viewer: " + viewer.getAction() + " " + viewer.getData() + " " + viewer.getType());
        }
        // "close" also unregisters the receiver, so the last step reports whether that happened.
        browser.execute("close", new JSONArray(), new CallbackContext());
        step("closed; receiver still registered: " + shadowOf(activity.getApplication())
                .hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
    }

    /**
     * Prints the toasts shown since the last step before the step's own line, so output follows
     * the order of events. Only the newest toast's text can be read, so two toasts between steps
     * print that text twice.
     */
    private void step(String line) {
        while (toasts < ShadowToast.shownToastCount()) {
            toasts++;
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println(line);
    }
}
