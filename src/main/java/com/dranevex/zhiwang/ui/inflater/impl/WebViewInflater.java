/*
 * Configures a WebView, loads a page in it and routes what the page does back into the app.
 * loadPage must run first, because it stores the WebView in the field that every inner class and
 * helper uses for its Context. It also asks for location permission when the url carries lbs=1,
 * turns on JavaScript, storage, cookies and geolocation, and adds zw_channel to the url. It
 * installs the view client, the chrome client, the download listener and the script bridge. Once a
 * load finishes at full progress, pageLoaded sends later navigations out through
 * ContextUtil.openUrl. Paths containing back_to_app go to UrlUtil.handleUrl, and .pdf paths are
 * downloaded and handed to a PDF viewer.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.util.ChannelUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.DownloadUtil;
import com.dranevex.zhiwang.util.NotificationUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.UriUtil;
import com.dranevex.zhiwang.util.UrlUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class WebViewInflater {
    /**
     * Over-scroll effects appear only when the content is larger than the view.
     */
    private final int defaultOverScroll = WebView.OVER_SCROLL_IF_CONTENT_SCROLLS;
    /**
     * Set to true in onPageFinished when progress reaches 100 and never cleared in this class.
     * After that, each navigation in this WebView is opened through ContextUtil.openUrl.
     */
    public boolean pageLoaded;
    /**
     * Assigned in loadPage; the clients, the bridge and the PDF helpers all take their Context
     * from this field.
     */
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    public void loadPage(WebView wv, String url) {
        webView = wv;
        // Before Lollipop, CookieSyncManager.getInstance in onPageFinished fails unless the
        // instance has been created first.
        if (!Util.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            CookieSyncManager.createInstance(wv.getContext());
        }
        try {
            Uri uri = Uri.parse(url);
            // Asks only when the lbs query value equals "1" and at least one location permission
            // is missing; for example, with coarse granted but fine denied it still requests both.
            // If the context is not a BaseActivity, the cast exception is caught below and the
            // page loads without asking.
            if (String.valueOf(1).equalsIgnoreCase(uri.getQueryParameter("lbs")) && (ContextCompat.checkSelfPermission(wv.getContext(), Manifest
                    .permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(wv.getContext(), Manifest
                    .permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                final String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
                // This code is what the activity sees in its permission result callback.
                final int requestCode = 1;
                ActivityCompat.requestPermissions((BaseActivity) wv.getContext(), permissions, requestCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (Util.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            // From Lollipop onward, third-party cookies are off by default for each WebView, so
            // they are enabled here.
            CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);
        }
        // Added before loadUrl so the first request already carries zw_channel.
        url = Util.appendUrlParam(url, "zw_channel", ChannelUtil.getChannelName(wv.getContext(), "examplevendor"));
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // A private app directory that both the database path and the app cache path share.
        String cachePath = wv.getContext().getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(cachePath);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(cachePath);
        webSettings.setGeolocationEnabled(true);

        Util.appendUserAgent(wv);

        // Clients and the bridge are installed before loadUrl so that the first load already goes
        // through them.
        wv.setWebViewClient(new SessionWebViewClient());
        wv.setWebChromeClient(new CpWebChromeClient());
        wv.setDownloadListener(new WebViewDownLoadListener());
        wv.setOverScrollMode(defaultOverScroll);
        // Page scripts reach the @JavascriptInterface methods of Callback through the name
        // "callback".
        wv.addJavascriptInterface(new Callback(), "callback");
        wv.loadUrl(url);
    }

    /**
     * Returns true when the url is consumed: a path containing back_to_app goes to
     * UrlUtil.handleUrl, and a path ending in .pdf goes to openPdf. An exception, such as the null
     * path of an opaque uri like "mailto:x", is logged and the url is treated as not handled.
     */
    private boolean handleSpecialUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            if (uri.getPath().contains("back_to_app")) {
                UrlUtil.handleUrl((BaseActivity) webView.getContext(), url);
                return true;
            } else if (uri.getPath().endsWith(".pdf")) {
                openPdf(url);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    class Callback {

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void nativeTrack(String data) {
            try {
                JSONObject dataObj = new JSONObject(data);
                String event = dataObj.optString("type", "");
                dataObj.remove("type");
                String views = dataObj.optString("page", "");
                dataObj.remove("page");
                String labels = dataObj.optString("label", "");
                dataObj.remove("label");

                Iterator<String> keyList = dataObj.keys();
                Map<String, String> params = new HashMap<>();

                while (keyList.hasNext()) {
                    String key = keyList.next();
                    params.put(key, dataObj.optString(key, ""));
                }
                TrackingUtil.onEvent(webView.getContext(), null, event, labels, views, params);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public String zhiwangCheckPushStatus() {
            if (NotificationUtil.isNotificationEnabled()) {
                return "{\"allow_push\":\"on\"}";
            } else {
                return "{\"allow_push\":\"off\"}";
            }
        }
    }

    class SessionWebViewClient extends WebViewClient {

        /**
         * Sub-resource requests are checked too, so a back_to_app path reaches UrlUtil.handleUrl
         * even when it is not a navigation; the resource still loads afterwards.
         */
        @Override
        public void onLoadResource(WebView view, String url) {
            if (!TextUtils.isEmpty(url)) {
                Uri urlUri = Uri.parse(url);
                if (urlUri.getPath() != null && urlUri.getPath().contains("back_to_app")) {
                    UrlUtil.handleUrl((BaseActivity) webView.getContext(), url);
                }
            }
            super.onLoadResource(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (pageLoaded) {
                ContextUtil.openUrl(view.getContext(), url);
                return true;
            }
            if (handleSpecialUrl(url)) {
                return true;
            }
            if (url.contains("data:text/plain")) {
                return false;
            }
            if (url.startsWith("weixin://")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    webView.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Applies the same pageLoaded rule as shouldOverrideUrlLoading to page starts reported
            // here.
            if (pageLoaded) {
                ContextUtil.openUrl(view.getContext(), url);
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Cookies are persisted after every finished page, using CookieSyncManager before
            // Lollipop and CookieManager.flush from Lollipop onward.
            if (!Util.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                CookieSyncManager.getInstance().sync();
            } else {
                CookieManager.getInstance().flush();
            }
            // Above 90 the page start is tracked, but only exactly 100 sets pageLoaded and shows
            // the view; at 95, for example, the event is tracked and the view is set to GONE.
            int progress = view.getProgress();
            if (progress > 90) {
                TrackingUtil.trackPageStart(webView.getContext(), webView.getTitle());
            }
            if (progress == 100) {
                pageLoaded = true;
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }

        // Android 5.0 以下用次接口
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // On Lollipop and later the request overload below intercepts the font, so this
            // overload skips it there.
            if (!Util.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                WebResourceResponse response = interceptFontRequest(url);
                if (response != null) {
                    return response;
                }
            }
            return super.shouldInterceptRequest(view, url);
        }

        // Android 5.0及以上用次接口
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Only the path is checked, so ".../DIN_Condensed_Bold.ttf?v=2" matches here, while
            // the pre-Lollipop overload passes the full url, where a query string prevents the
            // match.
            WebResourceResponse response = interceptFontRequest(request.getUrl().getPath());
            if (response != null) {
                return response;
            }
            return super.shouldInterceptRequest(view, request);
        }

        // 拦截并替换前端DIN_Condensed_Bold字体为本地字体
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private WebResourceResponse interceptFontRequest(String url) {
            // Returning null lets the normal network load proceed; this happens for an empty url,
            // a non-matching name, or an asset that fails to open.
            if (TextUtils.isEmpty(url)) {
                return null;
            }
            final String bigBoldFont = "DIN_Condensed_Bold.ttf";
            if (url.endsWith(bigBoldFont)) {
                try {
                    InputStream is = webView.getContext().getAssets().open(bigBoldFont);
                    return new WebResourceResponse("font/ttf", "UTF-8", is);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    class CpWebChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // 需要保证获取了ACCESS_COARSE_LOCATION、ACCESS_FINE_LOCATION权限
            callback.invoke(origin, true, false);
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

    }

    class WebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            if (StringUtil.isHttpUrl(url)) {
                DownloadUtil.download(webView.getContext(), url);
            }
        }
    }

    /**
     * Checks that some app handles application/pdf before downloading; when none does, it shows a
     * message dialog instead.
     */
    private void openPdf(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType("application/pdf");
        PackageManager pm = webView.getContext().getPackageManager();
        if (intent.resolveActivity(pm) == null) {
            DialogUtil.buildResMessageDialog(webView.getContext(), R.string.please_download_pdf_reader, R.string.bt_confirm, null);
        } else {
            downloadAndOpenPdf(url);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void downloadAndOpenPdf(final String url) {
        // The download runs off the UI thread, while the progress dialog is shown in onPreExecute
        // and dismissed in onPostExecute on the UI thread; execute passes the url as params[0].
        new AsyncTask<String, Integer, String>() {
            Dialog dialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog = DialogUtil.showProgressDialog(webView.getContext());
            }

            protected void onPostExecute(String result) {
                showResult(result);
            }

            // A non-empty result is a local file path; null means the download failed and the
            // failure message is shown.
            protected void showResult(String result) {
                super.onPostExecute(result);
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (!TextUtils.isEmpty(result)) {
                    //打开文件
                    openPdfFile(result);
                } else {
                    DialogUtil.buildMessageDialogRes(webView.getContext(), "\u6587\u4ef6\u6253\u5f00\u5931\u8d25", R.string
                            .bt_confirm, null);
                }
            }

            @Override
            protected String doInBackground(String... params) {
                HttpURLConnection conn = null;
                if (params == null || params.length == 0) {
                    return null;
                }
                try {
                    // An existing cache file with the same name is reused without downloading, so
                    // two urls that end in the same file name share one file.
                    File cacheDir = webView.getContext().getExternalCacheDir();
                    String fileName = buildFileName(params[0]);
                    File targetFIle = new File(cacheDir, fileName);
                    if (targetFIle.exists()) {
                        //使用已有文件
                        return targetFIle.getPath();
                    }
                    URL requestUrl = new URL(params[0]);
                    conn = (HttpURLConnection) requestUrl.openConnection();
                    // Connect timeout is 15 seconds and read timeout is 10 seconds.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(10000);
                    conn.connect();

                    byte[] buffer = new byte[256];
                    int length;
                    InputStream dlStream = conn.getInputStream();
                    FileOutputStream fos = null;
                    // complete stays false if a read or write throws, so the partial file is
                    // deleted and the exists check cannot reuse a truncated PDF later.
                    boolean complete = false;
                    try {
                        fos = new FileOutputStream(targetFIle);
                        while ((length = dlStream.read(buffer)) >= 0) {
                            fos.write(buffer, 0, length);
                            fos.flush();
                        }
                        // The second close in the finally block has no effect on a stream that is
                        // already closed.
                        fos.close();
                        complete = true;
                    } finally {
                        if (!complete) {
                            targetFIle.delete();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                        dlStream.close();
                    }
                    return targetFIle.getPath();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                return null;
            }

            private String buildFileName(String url) {
                try {
                    String result = URLDecoder.decode(url, "UTF-8");
                    int i = result.lastIndexOf(File.separatorChar);
                    if (i > 0) {
                        String name = result.substring(i + 1);
                        if (!name.isEmpty() && !".".equals(name) && !"..".equals(name)) {
                            return name;
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return System.currentTimeMillis() + ".pdf";
            }

        }.execute(url);
    }

    /**
     * Grants read access on the uri from UriUtil and starts a viewer only if one resolves;
     * otherwise nothing happens.
     */
    private void openPdfFile(String filePath) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        File file = new File(filePath);
        Uri uri = UriUtil.getUriForFile(file);
        intent.setDataAndType(uri, "application/pdf");
        if (intent.resolveActivity(webView.getContext().getPackageManager()) != null) {
            webView.getContext().startActivity(intent);
        }
    }

}
