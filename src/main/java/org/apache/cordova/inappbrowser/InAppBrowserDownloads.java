/*
 * Downloads files that the in-app browser's web view hands off, through the system
 * DownloadManager. A download start is accepted only for http or https URLs, waits for the storage
 * permission where the platform requires it, and then follows redirects on a pool thread to find
 * the final URL, file name and type. The UI thread then builds and enqueues the DownloadManager
 * request and registers one receiver that opens finished files or cancels interrupted ones. All
 * steps share the url, header and type fields below, so each new download overwrites what the
 * previous one left there.
 */
package org.apache.cordova.inappbrowser;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.LongSparseArray;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class InAppBrowserDownloads implements DownloadListener{

    private InAppBrowser plugin;
    private String url;
    private String userAgent;
    private String contentDisposition;
    private String mimetype;
    private String cookie;
    /**
     * Set when the receiver is registered and cleared when it is unregistered, so it is registered
     * at most once however many downloads are enqueued.
     */
    private boolean mReceiverTag = false;

    public InAppBrowserDownloads(InAppBrowser plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength){
        if (!Pattern.matches("^(https?:\\/\\/).+$", url)) {
            System.out.println("InAppBrowser Download Url Mismatch HTTP====>" + url);
        }else{
            this.url = url;
            this.userAgent = userAgent;
            this.contentDisposition = contentDisposition;
            this.mimetype = mimetype;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (plugin.cordova.getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // The result arrives in onRequestPermissionResult, which recognises it only by
                    // this same request code, so the two values must stay equal.
                    plugin.cordova.requestPermission(plugin, 314159, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }else{
                    processDownload();
                }
            }else{
                processDownload();
            }
        }
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                                 int[] grantResults) throws JSONException
    {
        // Each granted result starts the download with the fields stored by onDownloadStart, and
        // each denied one shows a long toast.
        if (requestCode == 314159) {
            for (int r : grantResults) {
                if (r == PackageManager.PERMISSION_GRANTED) {
                    processDownload();
                } else {
                    Toast.makeText(plugin.cordova.getActivity().getApplicationContext(), "文件下载失败，请开启存储权限！", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    protected void processDownload(){
        Toast.makeText(plugin.cordova.getActivity().getApplicationContext(), "开始文件下载", Toast.LENGTH_LONG).show();
        // The redirect probe does network I/O, so it runs on the Cordova thread pool and not on
        // the UI thread.
        plugin.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                cookie = CookieManager.getInstance().getCookie(url);
                try {
                    String finalUrl = url;
                    String redirectUrl = "";
                    int hops = 0;
                    // Redirects are followed by hand so that every hop gets the cookies for its
                    // own URL. hops counts only hops that found a redirect, so at most 20 requests
                    // are made: the twentieth redirect gives ++hops == 20 and the loop ends on
                    // that URL.
                    do {
                        URL sUrl = new URL(finalUrl);
                        HttpURLConnection connection = (HttpURLConnection) sUrl.openConnection();
                        connection.setInstanceFollowRedirects(false);
                        connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(finalUrl));
                        connection.setRequestProperty("User-Agent", userAgent);
                        connection.addRequestProperty("Referer", url);
                        connection.addRequestProperty("Accept-Language", "utf-8");
                        // These header reads send the request, and each hop overwrites
                        // contentDisposition and mimetype, so the values that survive come from
                        // the last response, even as null when it lacks the header.
                        contentDisposition = connection.getHeaderField("Content-Disposition");
                        mimetype = connection.getHeaderField("Content-Type");
                        redirectUrl = connection.getHeaderField("Location");
                        connection.disconnect();
                        if (redirectUrl != null && !redirectUrl.trim().equals("")) {
                            redirectUrl = new URL(sUrl, redirectUrl).toString();
                            finalUrl = redirectUrl;
                        }
                    } while (redirectUrl != null && !redirectUrl.trim().equals("") && ++hops < 20);
                    System.out.println("Redirect to final file url: " + finalUrl);
                    // Only when the loop ends without an exception do url and cookie move to the
                    // final address. After an error the original url is kept.
                    url = finalUrl;
                    cookie = CookieManager.getInstance().getCookie(url);
                } catch (Exception exception) {
                    System.out.println(exception.getMessage());
                }finally {
                    //主线程开始下载 完成后异步处理下载结果
                    downloadMainActivity();
                }
            }
        });
    }

    //结束监听器
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        //DownloadManager下载完成后广播处理类
        private LongSparseArray<Boolean> finishDownloadIdMap = new LongSparseArray<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            //验证是否是属于本app的目标对象
            boolean isDownLoadApp = plugin.cordova.getActivity().getPackageName().equals(intent.getPackage());
            // Broadcasts whose package is not this app's are ignored.
            if (isDownLoadApp) {
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadId != -1) {
                    String action = intent.getAction();
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                        //下载完成，或者点击打开状态
                        finishDownloadIdMap.put(downloadId, true);
                        openDownloadFile(context, downloadId);
                    } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED
                            .equals(action)) {
                        if (finishDownloadIdMap.get(downloadId, false)) {
                            //下载完成，或者点击打开状态
                            openDownloadFile(context, downloadId);
                        } else {
                            //下载中断
                            long[] extraClickIds = intent.getLongArrayExtra(
                                    DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                            if(dm != null){
                                // Removes every ID listed in the click extra, not only downloadId.
                                dm.remove(extraClickIds);//删除任务以清理掉下载不成功的文件
                                Toast.makeText(plugin.cordova.getActivity().getApplicationContext(), "已经取消下载", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }

        //打开下载完成的文件
        private void openDownloadFile(Context context, long downloadId) {
            DownloadManager downloadManager = (DownloadManager)
                    context.getSystemService(Context.DOWNLOAD_SERVICE);
            if(downloadManager != null) {
                Uri fileUri = downloadManager.getUriForDownloadedFile(downloadId);
                if (fileUri != null) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // Uses the outer mimetype field, which holds the type set by the most
                            // recent download and not necessarily the one for downloadId.
                            // FLAG_ACTIVITY_NEW_TASK and the read grant are added only from N on.
                            intent.setDataAndTypeAndNormalize(fileUri, mimetype);
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            intent.setDataAndTypeAndNormalize(fileUri, mimetype);
                        } else {
                            intent.setDataAndType(fileUri, mimetype);
                        }

                        plugin.cordova.getActivity().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    private void downloadMainActivity() {
        // The request is built and enqueued on the UI thread, after the pool thread has finished
        // changing the shared fields.
        plugin.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    DownloadManager.Request request = new DownloadManager.Request(
                            Uri.parse(url));
                    request.addRequestHeader("Cookie", cookie);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.addRequestHeader("Referer", url);
                    request.addRequestHeader("Accept-Language", "utf-8");
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    }
                    String fileName = "";

                    //重新设置contentDisposition的filename
                    if (contentDisposition != null && !"".equals(contentDisposition)) {
                        // The lookbehind and lookahead capture the text between the quotes after
                        // filename=, ignoring case. An unquoted filename does not match and leaves
                        // fileName empty.
                        Pattern p = Pattern.compile("(?<=filename=\").*?(?=\")", Pattern.CASE_INSENSITIVE);
                        Matcher m = p.matcher(contentDisposition);
                        if (m.find()) {

                            // Any path is stripped from the captured name, and the header is
                            // rewritten so that guessFileName below sees only the base name, for
                            // example "a/b.pdf" becomes "b.pdf".
                            fileName = InAppBrowserDownloads.getBaseName(m.group());
                            contentDisposition = "attachment;filename=\"" + fileName + "\"";
                        }
                    }
                    // A captured name with no dot, including the empty one, is replaced by
                    // URLUtil's guess from the URL, header and type.
                    if (!fileName.contains(".")) {
                        fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    }
                    if ("".equals(fileName)) {
                        fileName = "unknownFile.txt";
                    }
                    // Removes every hyphen and parenthesis, so "report-(1).pdf" becomes
                    // "report1.pdf".
                    fileName = fileName.replaceAll("-|\\(|\\)", "");

                    // The type is recomputed from the final file name, so the extension takes
                    // priority over the header value.
                    mimetype = InAppBrowserDownloads.getMimeType(fileName, mimetype);

                    request.setMimeType(mimetype);
                    //----Set file----
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                    DownloadManager dm = (DownloadManager) plugin.cordova.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                    if(dm != null) {
                        dm.enqueue(request);
                        IntentFilter downloadReceiverFilter = new IntentFilter();
                        downloadReceiverFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                        downloadReceiverFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
                        if (!mReceiverTag) {
                            mReceiverTag = true;
                            plugin.cordova.getActivity().registerReceiver(receiver, downloadReceiverFilter);
                        }
                    }


                } catch (Exception exception) {
                    // Any exception while building or enqueuing the request ends here with a long
                    // toast and a stack trace, and the receiver is not registered.
                    Toast.makeText(plugin.cordova.getActivity().getApplicationContext(), "文件下载失败，网络状态不佳！", Toast.LENGTH_LONG).show();
                    exception.printStackTrace();
                }
            }
        });
    }

    private static String getBaseName(String name) {
        // Keeps the text after the last forward or back slash. With neither present, max(-1, -1) +
        // 1 = 0 and the whole name is kept, so "x\\y/z.zip" gives "z.zip".
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        // A bare "." or ".." is emptied so it cannot act as a directory reference, which leaves
        // the later fallbacks to name the file.
        if (".".equals(base) || "..".equals(base)) {
            return "";
        }
        return base;
    }

    private static String getMimeType(String url, String mimetype) {
        String type = mimetype;
        // A generic binary type falls back to text/plain, but only when the extension lookup below
        // finds nothing.
        if("application/octet-stream".equals(mimetype)) {
            type = "text/plain";
        }

        // With no dot, lastIndexOf gives -1 and the whole name is used as the extension, and that
        // lookup usually fails, so the fallback type stays. A trailing dot gives an empty
        // extension and skips the lookup.
        String extension = url.substring(url.lastIndexOf(".") + 1);

        if (extension != null && extension.length() > 0) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            // For "Data.PDF" the extension is lowercased to "pdf" before the MimeTypeMap lookup.
            String newType = mime.getMimeTypeFromExtension(extension.toLowerCase());
            type = newType != null ? newType : type;
        }
        System.out.println("download file mime type: " + type);
        return type;
    }

    /**
     * Unregisters the receiver only if this class registered it and resets the flag, so repeated
     * calls are harmless. An IllegalArgumentException from unregisterReceiver is printed and not
     * rethrown.
     */
    public void closeBroadcastReceiver(){
        try {
            if (mReceiverTag) {
                mReceiverTag = false;
                plugin.cordova.getActivity().unregisterReceiver(receiver);
            }
        }catch (IllegalArgumentException exception){
            exception.printStackTrace();
        }
    }
}
