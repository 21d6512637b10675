/*
 * Robolectric tests that drive the plug-in through the stub host. Each test opens the browser on a
 * fresh Activity, takes the WebView from the newest dialog, and starts downloads by calling that
 * WebView's download listener directly. A local HTTP server answers under two host names, so a
 * redirect can leave the host that holds the session cookie. Download work runs on the host's
 * thread pool and posts back to the main looper. For that reason the helpers drain the pool and
 * idle the looper before anyone reads the shadow DownloadManager, toasts, started activities or
 * receivers.
 */
package org.apache.cordova.inappbrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaHost;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InAppBrowserTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static String base;
    private static String other;

    private Activity activity;
    private CordovaHost host;
    private InAppBrowser browser;
    private WebView webView;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 asks for the default queue
        // length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // With the cookie, /get answers 302 to /moved on the other host name; without it, 403. In
        // the redirect test the cookie set for base is sent here, but localhost holds none, so the
        // next hop arrives bare.
        server.createContext("/get", exchange -> {
            boolean cookie = "session=42".equals(exchange.getRequestHeaders().getFirst("Cookie"));
            exchange.getResponseHeaders().add("Location", other + "/moved");
            exchange.sendResponseHeaders(cookie ? 302 : 403, -1);
        });
        // /moved only redirects on when no cookie arrives; with one it answers 302 without a
        // Location. The file is reached only if the cookie was not carried to the other host.
        server.createContext("/moved", exchange -> {
            if (!"session=42".equals(exchange.getRequestHeaders().getFirst("Cookie"))) {
                exchange.getResponseHeaders().add("Location", "/files/report");
            }
            exchange.sendResponseHeaders(302, -1);
        });
        // Every /files/ path answers 200 as text/plain. A path ending in report also gets an
        // attachment name with a folder part, a hyphen and brackets, so the test can check how the
        // name is cut down.
        server.createContext("/files/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("report")) {
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"docs/my-report(1).pdf\"");
            }
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            // A length of -1 sends the headers with no response body.
            exchange.sendResponseHeaders(200, -1);
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        other = "http://localhost:" + server.getAddress().getPort();
    }

    @Before
    public void open() throws Exception {
        // A fresh Activity and host for every test, so recorded permission requests and started
        // activities do not carry over between tests.
        activity = Robolectric.setupActivity(Activity.class);
        host = new CordovaHost(activity);
        browser = host.load(new InAppBrowser());
        // The test runs on Robolectric's main thread, so the "open" Runnable runs at once and the
        // dialog exists by the next line.
        browser.execute("open", new JSONArray().put(base + "/page"), new CallbackContext());
        // setContentView put the WebView as the only child of the dialog's content frame.
        webView = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void openShowsWebViewThatKeepsLinksAndHandsDownloadsOn() {
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(base + "/page", shadowOf(webView).getLastLoadedUrl());
        // False means the WebViewClient keeps the link inside the WebView.
        assertFalse(webView.getWebViewClient().shouldOverrideUrlLoading(webView, base + "/link"));
        assertTrue(shadowOf(webView).getDownloadListener() instanceof InAppBrowserDownloads);
    }

    @Test
    public void downloadAsksPermissionFollowsRedirectsToOtherHostWithoutCookieAndEnqueuesNamedFile() throws Exception {
        // The cookie is set for base only; reaching the file later depends on the redirect to
        // other not carrying it.
        CookieManager.getInstance().setCookie(base, "session=42");
        download(base + "/get");
        // The listener asked for storage with code 314159, and the stub host passes that code to
        // the Activity unchanged.
        assertEquals(314159, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The answer goes through the host to the plug-in that asked, which then starts the
        // download and shows the start toast.
        host.onRequestPermissionResult(314159, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("开始文件下载", ShadowToast.getTextOfLatestToast());

        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
        assertEquals(other + "/files/report", request.getUri().toString());
        // The file goes to the public Downloads folder. From "docs/my-report(1).pdf" the folder
        // part, hyphen and brackets are dropped, leaving myreport1.pdf.
        assertTrue(request.getDestination().getPath().endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/myreport1.pdf"));
        // The MIME type follows the .pdf name, not the text/plain Content-Type the server sent.
        assertEquals("application/pdf", request.getMimeType());
        // Header order is the order of addition. Cookie is empty because localhost holds no
        // cookie, User-Agent is the one given to onDownloadStart, and Referer is the final URL
        // after the redirects.
        assertEquals("[Pair{Cookie }, Pair{User-Agent UA/1.0}, Pair{Referer " + other + "/files/report}, "
                + "Pair{Accept-Language utf-8}]", request.getRequestHeaders().toString());
        // Enqueuing a download leaves a completion receiver registered on the application.
        assertTrue(receiverRegistered());
    }

    @Test
    public void nonHttpUrlIsRefused() throws Exception {
        // The ftp URL is dropped before any permission request, toast or enqueue.
        download("ftp://127.0.0.1/files/a.pdf");
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void deniedPermissionShowsToastAndDownloadsNothing() throws Exception {
        // Storage was not granted in this test, so the listener has to ask for it.
        download(base + "/files/report");
        host.onRequestPermissionResult(314159, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("文件下载失败，请开启存储权限！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void completedDownloadOpensFileAndItsNotificationOpensItAgain() throws Exception {
        // downloadNotes granted storage first, so the request is enqueued without asking.
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloadNotes().getRequest(0));
        assertTrue(request.getDestination().getPath().endsWith("/notes.txt"));
        // Marks download 0 as finished, so the completion and notification broadcasts treat it as
        // done.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);

        broadcast(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The viewer gets the DownloadManager's URI for the file and the text/plain type that goes
        // with notes.txt.
        assertEquals(manager().getUriForDownloadedFile(0), viewer.getData());
        assertEquals("text/plain", viewer.getType());

        // A notification click on a finished download opens the same file again.
        broadcast(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        assertEquals(viewer.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void notificationOfUnfinishedDownloadCancelsIt() throws Exception {
        ShadowDownloadManager downloads = downloadNotes();
        // Download 0 is still unfinished here, so the click removes it and shows a toast instead
        // of opening it.
        broadcast(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        assertEquals(0, downloads.getRequestCount());
        assertEquals("已经取消下载", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedRequestShowsToast() throws Exception {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // delete only removes a file or an empty folder, and createNewFile must then succeed for
        // the setup to hold.
        folder.delete();
        assertTrue(folder.createNewFile());
        // With a plain file where the Downloads folder should be, the download fails before it is
        // enqueued and the failure toast is shown.
        assertEquals(0, downloadNotes().getRequestCount());
        assertEquals("文件下载失败，网络状态不佳！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closeDismissesBrowserAndUnregistersReceiver() throws Exception {
        downloadNotes();
        assertTrue(receiverRegistered());
        // "close" runs at once because the test is on the UI thread.
        browser.execute("close", new JSONArray(), new CallbackContext());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(receiverRegistered());
    }

    private void download(String url) {
        // The user agent comes back as the User-Agent header. The content disposition and MIME
        // type are passed empty and the length as 0.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "UA/1.0", "", "", 0);
    }

    private ShadowDownloadManager downloadNotes() throws Exception {
        // Granting up front means the listener never asks for permission.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        download(base + "/files/notes.txt");
        return downloads();
    }

    // Waits for the host's thread pool, then runs what it handed to the UI thread.
    private ShadowDownloadManager downloads() throws Exception {
        // Shutdown lets awaitTermination return once the submitted tasks finish. The pool takes no
        // new tasks afterwards, so call this at most once per test.
        host.getThreadPool().shutdown();
        assertTrue(host.getThreadPool().awaitTermination(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(manager());
    }

    private DownloadManager manager() {
        return (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private boolean receiverRegistered() {
        // True while any receiver registered on the application matches the completion action.
        return shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private void broadcast(String action) {
        // Download id 0 goes both as the completion id and in the notification id array, so one
        // helper serves both actions.
        activity.sendBroadcast(new Intent(action).setPackage(activity.getPackageName())
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L)
                .putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[] {0L}));
        // Idling the main looper delivers the broadcast to the receiver before the test checks the
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
