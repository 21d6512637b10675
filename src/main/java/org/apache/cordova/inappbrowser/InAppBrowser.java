/*
 * Opens a URL in a full-screen Dialog that holds a WebView and passes every download the page
 * starts to a single downloads listener, which also receives the permission answers the host
 * forwards. Both "open" and "close" do their view work through runOnUiThread, so the dialog field
 * is only read and written on the UI thread. "close" dismisses the dialog and tells the listener
 * to drop its broadcast receiver. Any other action is reported as unknown.
 */
package org.apache.cordova.inappbrowser;

import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class InAppBrowser extends CordovaPlugin {

    /**
     * One listener per plug-in, shared by every WebView it opens, so a later "close" reaches the
     * receiver that an earlier download registered.
     */
    private final InAppBrowserDownloads downloads = new InAppBrowserDownloads(this);
    private Dialog dialog;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("open".equals(action)) {
            // org.json's getString throws JSONException when args has no first value, before
            // anything is posted to the UI thread.
            final String url = args.getString(0);
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebView webView = new WebView(cordova.getActivity());
                    //链接在浏览器内打开，文件交给下载监听器
                    webView.setWebViewClient(new WebViewClient());
                    webView.setDownloadListener(downloads);
                    webView.loadUrl(url);
                    // Theme_NoTitleBar gives the dialog no title bar, so the WebView is the whole
                    // content view.
                    dialog = new Dialog(cordova.getActivity(), android.R.style.Theme_NoTitleBar);
                    dialog.setContentView(webView);
                    dialog.show();
                }
            });
            // The action is reported as handled before the Runnable runs, unless execute was
            // already on the UI thread, in which case runOnUiThread runs it at once.
            return true;
        }
        if ("close".equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    // Runs even when no dialog is open, so the receiver is dropped on every
                    // "close".
                    downloads.closeBroadcastReceiver();
                }
            });
            return true;
        }
        // False tells Cordova the action is not one this plug-in knows.
        return false;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        downloads.onRequestPermissionResult(requestCode, permissions, grantResults);
    }
}
