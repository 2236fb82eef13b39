/*
 * Hosts a WebView that loads the URL passed through newInstance and connects the page to the
 * native app. initView must run after view injection: it casts the host activity to
 * BaseWebActivity, which is also the OnWebListener, before configureWebSettings reads it. Then it
 * wires the clients and the two JavaScript bridges and loads the page. Page events, titles and
 * bridge results reach the host through OnWebListener; bridge calls arrive off the main thread and
 * are posted back to webView. Special links lead into a withdrawal flow (trade password dialog,
 * then SMS dialog) or a PDF download and open. EventBus is registered in onCreate and unregistered
 * in onDestroy, which also destroys and nulls webView.
 */
package com.dranevex.zhiwang.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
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
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseFragment;
import com.dranevex.zhiwang.activity.BaseWebActivity;
import com.dranevex.zhiwang.activity.tradepwd.SetTradePasswordAuthActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.StepCounterData;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.InputSmsCodeDialog;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.event.OnOpenRatingEvent;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.util.ChannelUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.DownloadUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.Log;
import com.dranevex.zhiwang.util.NotificationUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TodayStepUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.UrlUtil;
import com.dranevex.zhiwang.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

@Layout(R.layout.fragment_web)
public class WebFragment extends BaseFragment {

    private static String logTag = "Web_Fragment";

    @InjectView(R.id.web)
    private WebView webView;
    @InjectView(R.id.pb)
    private ProgressBar progressBar;

    /**
     * Same object as listener after initView; configureWebSettings, dialogs, permissions and
     * tracking all need it set first.
     */
    private BaseWebActivity activity;

    private OnWebListener listener;

    /**
     * Set from the page through the bridge method of the same name and read by the host through
     * isBackToNative; it stays false until a page sets it.
     */
    protected boolean backToNative = false;

    /**
     * Set by OnOpenRatingEvent: the next onPause tells the page state "out" while it stays true,
     * and the next onResume sends "in" and clears it.
     */
    private boolean pendingAppState;

    /**
     * The URL goes in the arguments bundle so it survives fragment re-creation; initView falls
     * back to an empty string when there are no arguments.
     */
    public static WebFragment newInstance(String url) {
        WebFragment fragment = new WebFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void initView() {
        // Must precede everything below, since requestLocationPermission and configureWebSettings
        // both dereference activity.
        activity = (BaseWebActivity) getActivity();
        listener = activity;
        if (listener != null) {
            listener.onWebViewReady(webView);
        }

        String url;
        if (getArguments() != null) {
            url = getArguments().getString("url");
        } else {
            url = "";
        }

        // Runs before initWebView and loadUrl, so any permission dialog shows while the first page
        // is still loading.
        requestLocationPermission(url);
        if (Util.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            // From Lollipop third-party cookies are off by default per WebView, so they are turned
            // on before the first load.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        initWebView();

        webView.loadUrl(url);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Before Lollipop cookies are persisted by CookieSyncManager, so its sync runs only while
        // the fragment is resumed; newer releases flush in onPageFinished instead.
        if (!Util.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            CookieSyncManager.getInstance().startSync();
        }

        // 每次 onResume 都要通知 H5 push 状态
        notifyPushState();

        // The script is guarded by a typeof check, so pages that do not define
        // zhiwangAppStateChange ignore it.
        if (pendingAppState) {
            webView.loadUrl(String.format("javascript:if(typeof zhiwangAppStateChange === 'function'){zhiwangAppStateChange(%s)}",
                    "{\"state\":\"in\"}"));
            pendingAppState = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!Util.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            CookieSyncManager.getInstance().stopSync();
        }

        if (pendingAppState) {
            webView.loadUrl(String.format("javascript:if(typeof zhiwangAppStateChange === 'function'){zhiwangAppStateChange(%s)}",
                    "{\"state\":\"out\"}"));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 7000 is the request code that handleDrawbackCallback uses to start
        // SetTradePasswordAuthActivity; on success the callback URL saved there under
        // Util.md5WithUserId("callback_url") is replayed, so the withdrawal resumes once the user
        // has a trade password.
        if (requestCode == 7000 && resultCode == Activity.RESULT_OK) {
            String callbackUrl = SharedPrefsUtil.getString(Util.md5WithUserId("callback_url"));
            handleDrawbackCallback(callbackUrl);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void initWebView() {
        configureWebSettings();
        bindWebClients();
    }

    private void configureWebSettings() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // The same private "cache" directory serves as both the database path and the app cache
        // path below.
        String dbPath = activity.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(dbPath);
        webSettings.setDatabaseEnabled(true);

        //开启 DOM storage API 功能
        webSettings.setDomStorageEnabled(true);

        // set cache path
        // application cache
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(dbPath);

        webSettings.setGeolocationEnabled(true);

    }

    private void bindWebClients() {

        // Runs before the clients are set and before the first loadUrl, so every request carries
        // the changed user agent.
        Util.appendUserAgent(webView);

        webView.setWebViewClient(new SessionWebViewClient());
        webView.setWebChromeClient(new CpWebChromeClient());
        webView.setDownloadListener(new WebViewDownLoadListener());
        webView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        // The interface names are part of the page contract: onPageFinished calls
        // "callback.callback" and "callback.setRightButtonItem", and pages reach the step counter
        // as "javascriptBridge".
        webView.addJavascriptInterface(new Callback(), "callback");
        webView.addJavascriptInterface(new StepCounterCallback(), "javascriptBridge");
    }


    /**
     * Sends {"state":"in","allow_push":"on"} or the same with "off" to the page's
     * zhiwangAppStateChange, depending on whether notifications are enabled.
     */
    private void notifyPushState() {
        String script;
        boolean enabled = NotificationUtil.isNotificationEnabled();

        if (enabled) {
            script = "{\"state\":\"in\",\"allow_push\":\"on\"}";
        } else {
            script = "{\"state\":\"in\",\"allow_push\":\"off\"}";
        }

        String pushScript = String.format("javascript:if(typeof zhiwangAppStateChange === 'function'){zhiwangAppStateChange(%s)}",
                script);
        webView.loadUrl(pushScript);
    }

    private void requestLocationPermission(String url) {
        try {
            Uri uri = Uri.parse(url);
            String lbsVal = uri.getQueryParameter("lbs");
            String enableLbs = String.valueOf(1);
            if (enableLbs.equalsIgnoreCase(lbsVal)) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reportUnknownHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        try {
            InetAddress[] inetAddress = InetAddress.getAllByName(uri.getHost());
            if (inetAddress == null || inetAddress.length == 0) {
                Map<String, String> map = new HashMap<>();
                String originUrl = url.contains("?") ? url.substring(0, url.indexOf("?")) : url;
                map.put("api", originUrl);
                map.put("error_code", "500");
                map.put("error_message", "unknown host error");
                TrackingUtil.onEvent(activity, "Error", "web_error", map);
            }
        } catch (Exception e) {
            Map<String, String> map = new HashMap<>();
            String originUrl = url.contains("?") ? url.substring(0, url.indexOf("?")) : url;
            map.put("api", originUrl);
            map.put("error_code", "500");
            map.put("error_message", "unknown host error");
            TrackingUtil.onEvent(activity, "Error", "web_error", map);
        }
    }

    /**
     * webView is null after onDestroy, so loadUrl and reload do nothing then.
     */
    public void loadUrl(String url) {
        if (webView == null) {
            return;
        }
        webView.loadUrl(url);
    }

    public void reload() {
        if (webView == null) {
            return;
        }
        webView.reload();
    }

    @Override
    public void onDestroy() {
        // Destroys the WebView before super.onDestroy and nulls it, so the null checks in loadUrl,
        // reload, canGoBack and the updateUser post see a dead fragment.
        webView.destroy();
        webView = null;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Only sets the flag; the state messages to the page go out from the next onPause and
     * onResume.
     */
    @Subscribe
    public void onEvent(OnOpenRatingEvent event) {
        pendingAppState = true;
    }

    /**
     * Implemented by the host activity, which initView assigns as listener. onWebViewReady fires
     * once, before settings are applied. The bridge callbacks arrive on the main thread, because
     * Callback posts them to webView.
     */
    public interface OnWebListener {

        void onWebViewReady(WebView webView);

        void onRightButtonItem(KeyValue keyValue);

        void onTitleChanged(String newTitle);

        void onJsCallback(String content);

        void onPageLoaded();

        void onPageStarted();
    }

    private class Callback {
        @JavascriptInterface
        public void callback(String content) {
            webView.post(() -> {
                if (listener != null) {
                    listener.onJsCallback(content);
                }
            });
        }

        /**
         * Reads "type", "page" and "label" as module, page and event, removes them, and turns the
         * remaining keys into string values. For example {"type":"m","page":"p","label":"e","n":1}
         * gives mod "m", page "p", event "e" and map {n:"1"}. Missing keys become empty strings,
         * and malformed JSON is only printed.
         */
        @JavascriptInterface
        public void nativeTrack(String content) {
            try {
                JSONObject payload = new JSONObject(content);
                String mod = payload.optString("type", "");
                payload.remove("type");
                String page = payload.optString("page", "");
                payload.remove("page");
                String event = payload.optString("label", "");
                payload.remove("label");
                Iterator<String> it = payload.keys();
                Map<String, String> map = new HashMap<>();
                while(it.hasNext()) {
                    String key = it.next();
                    map.put(key, payload.optString(key, ""));
                }
                TrackingUtil.onEvent(activity, null, mod, event, page, map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void setRightButtonItem(String content) {
            // JSON is parsed on the bridge thread and only the delivery to the listener is posted
            // to the main thread.
            final KeyValue keyValue = GsonUtil.fromJson(content, KeyValue.class);
            webView.post(() -> {
                if (listener != null) {
                    listener.onRightButtonItem(keyValue);
                }
            });
        }

        /**
         * Returns synchronously to the page as a JSON string, either {"allow_push":"on"} or
         * {"allow_push":"off"}.
         */
        @JavascriptInterface
        public String zhiwangCheckPushStatus() {
            boolean enabled = NotificationUtil.isNotificationEnabled();
            if (enabled) {
                return "{\"allow_push\":\"on\"}";
            }
            return "{\"allow_push\":\"off\"}";
        }

        @JavascriptInterface
        public void updateUser(String msg) {
            if (TextUtils.isEmpty(msg)) {
                return;
            }
            User user = GsonUtil.fromJson(msg, User.class);
            // A user with user_id of 0 or less, or unparsable JSON that yields null, is ignored.
            if (user != null && user.user_id > 0) {
                // Only a page of the app's own site may set the current user.
                webView.post(() -> {
                    // WebView.getUrl must be called on the main thread, so the host check runs
                    // inside the post; webView may be destroyed by then, hence the null check.
                    if (webView != null && Util.isOwnHostUrl(webView.getUrl())) {
                        QxfApplication.setCurrentUser(user);
                    }
                });
            }
        }

        @JavascriptInterface
        public void backToNative(boolean backToNative) {
            WebFragment.this.backToNative = backToNative;
        }
    }

    private class CpWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // At 100 the bar is hidden, not updated; shouldOverrideUrlLoading resets it to 0 and
            // shows it again for the next navigation.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setProgress(newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (!TextUtils.isEmpty(title) && !isHttpUrlWithFragment(title)) {
                if (listener != null) {
                    listener.onTitleChanged(title);
                }
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Grants location to every origin that asks; retain is false, so the grant is not
            // stored across sessions.
            callback.invoke(origin, true, false);
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }
    }

    private class WebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            // Only URLs that Util.isApkUrl accepts are downloaded; all other downloads are
            // ignored.
            boolean allowDownload = Util.isApkUrl(url);
            Uri uri = Uri.parse(url);
            // For one build channel, files from one fixed host are also allowed even when the URL
            // is not an APK.
            if (ChannelUtil.getChannelName(QxfApplication.getInstance(), "examplecorp")
                    .equalsIgnoreCase("qq")) {
                if (uri.getHost() != null && uri.getHost().equalsIgnoreCase("imtt.dd.qq.com")) {
                    allowDownload = true;
                }
            }
            if (allowDownload) {
                DownloadUtil.download(activity, url);
            }
        }

    }

    private class SessionWebViewClient extends WebViewClient {

        @Override
        public void onLoadResource(WebView view, String url) {
            if (!TextUtils.isEmpty(url)) {
                Log.debug(logTag, "on load resource\t" + url);

                Uri uri = Uri.parse(url);
                // Also catches back_to_app in sub-resource loads, which shouldOverrideUrlLoading
                // never sees. UrlUtil.handleUrl gets the first try, and handleCallbackUrl runs
                // only when it returns false.
                if (uri.getPath() != null && uri.getPath().contains("back_to_app")) {
                    if (!UrlUtil.handleUrl(activity, url)) {
                        handleCallbackUrl(url);
                    }
                }
            }
            super.onLoadResource(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.debug(logTag, "should url:" + url);

            // Order matters: tel, back_to_app and .pdf links are consumed first, then
            // data:text/plain, then the two external app schemes. Anything else returns false so
            // the WebView loads it itself, with the progress bar reset.
            if (handleSpecialUrl(url)) {
                return true;
            }

            if (url.contains("data:text/plain")) {
                return false;
            }

            // This scheme goes to an external app; when no app can take it the error is only
            // printed, and the URL is still consumed so the WebView does not try to load it.
            if (url.startsWith("weixin://")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }

            if (ChannelUtil.getChannelName(QxfApplication.instance, "examplecorp")
                    .equalsIgnoreCase("qq")) {
                // For the same channel check as the download listener, this scheme is handed to
                // another app.
                if (url.startsWith("tmast://found")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return true;
                }
            }

            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);

            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.debug(logTag, "onPageStarted url:" + url);
            if (listener != null) {
                listener.onPageStarted();
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.debug(logTag, "onPageFinished url :" + url);
            super.onPageFinished(view, url);

            //cookie 同步到 webView
            if (!Util.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                CookieSyncManager.getInstance().sync();
            } else {
                CookieManager.getInstance().flush();
            }

            // 处理 web 返回的 title
            String title = view.getTitle();
            if (!TextUtils.isEmpty(title) && !isHttpUrlWithFragment(title)) {
                if (listener != null) {
                    listener.onTitleChanged(title);
                }
            }

            if (listener != null) {
                listener.onPageLoaded();
            }

            // Asks the page for its share data and right-button item; the results come back
            // through Callback on the bridge thread. If the page lacks zhiwangShare or
            // zhiwangAddRightButtonItem, the script throws before calling the bridge, so the
            // listener gets nothing.
            view.loadUrl("javascript:callback.callback(zhiwangShare());");
            view.loadUrl("javascript:callback.setRightButtonItem(zhiwangAddRightButtonItem());");

            // Tracks the page only when the load got past 90 percent, using the current title.
            if (webView != null && webView.getProgress() > 90) {
                TrackingUtil.trackPageStart(activity, webView.getTitle());
            }

        }

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {

            // Both overloads run on a WebView background thread, so the blocking DNS lookup in
            // reportUnknownHost does not stall the UI.
            reportUnknownHost(url);

            // The font is swapped here only before Lollipop; from Lollipop the WebResourceRequest
            // overload below is called and does the swap itself.
            if (!Util.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                WebResourceResponse interceptResponse = interceptFontRequest(url);

                if (interceptResponse != null) {
                    return interceptResponse;
                }
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            reportUnknownHost(request.getUrl().toString());
            final String path = request.getUrl().getPath();
            // Passes only the path, which is enough since interceptFontRequest matches on the file
            // name suffix.
            WebResourceResponse interceptResponse = interceptFontRequest(path);

            if (interceptResponse != null) {
                return interceptResponse;
            }

            return super.shouldInterceptRequest(view, request);
        }

        /**
         * Serves any request whose URL or path ends in "DIN_Condensed_Bold.ttf" from the app's
         * assets as font/ttf; for example "/static/DIN_Condensed_Bold.ttf" never reaches the
         * network. If the asset cannot be opened, it returns null and the request goes to the
         * network.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private WebResourceResponse interceptFontRequest(String url) {

            if (TextUtils.isEmpty(url)) {
                return null;
            }

            if (url.endsWith("DIN_Condensed_Bold.ttf")) {
                try {
                    return new WebResourceResponse("font/ttf", "UTF-8", activity.getAssets().open("DIN_Condensed_Bold.ttf"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

    }

    private class StepCounterCallback {
        @JavascriptInterface
        public String getUserTodayStep() {
            // status is always 0, and a negative step count is clamped, so -1 is reported as step
            // 0.
            StepCounterData data = new StepCounterData();
            data.status = 0;
            data.step = TodayStepUtil.getTodayStepCount();
            if (data.step < 0) {
                data.step = 0;
            }
            return GsonUtil.toJson(data);
        }
    }

    /**
     * Returns true when the URL was consumed. For opaque URIs such as "mailto:x", getPath is null,
     * so the path checks throw; the exception is caught and false is returned, letting the WebView
     * decide.
     */
    public boolean handleSpecialUrl(String url) {

        Log.debug(logTag, "handle special url\t" + url);

        try {
            Uri uri = Uri.parse(url);
            if ("tel".equalsIgnoreCase(uri.getScheme())) {
                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                startActivity(intent);
                return true;
            }
            if (uri.getPath().contains("back_to_app")) {
                if (!UrlUtil.handleUrl(activity, url)) {
                    handleCallbackUrl(url);
                }
                return true;
            }
            if (uri.getPath().endsWith(".pdf")) {
                openPdf(url);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void handleCallbackUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        // Dispatches on the "callback" query value, ignoring case. "drawback" starts the
        // withdrawal dialogs, "recharge" converts "amount" to a cents string and starts recharge
        // with request code 7400, and any other value does nothing.
        String type = uri.getQueryParameter("callback");
        if ("drawback".equalsIgnoreCase(type)) {
            handleDrawbackCallback(url);
        } else if ("recharge".equalsIgnoreCase(type)) {
            String amount = uri.getQueryParameter("amount");
            String centsString = DecimalUtil.toCentsString(amount);
            activity.startRechargeWithAmount(centsString, 7400);
        }
    }

    private void openPdf(String url) {
        Log.debug(logTag, "go to open pdf\t" + url);

        // The resolve check uses only the MIME type, so the download starts only when some
        // installed app can open PDFs; otherwise a dialog asks the user to install a reader.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType("application/pdf");  //设置intent的 数据类型是.pdf
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            downloadAndOpenPdf(url);
        } else {
            DialogUtil.buildResMessageDialog(activity, R.string.please_download_pdf_reader, R.string.bt_confirm, null);
        }
    }

    private boolean isHttpUrlWithFragment(String str) {
        return (str.startsWith("http://") || str.startsWith("https://")) && str.indexOf('#') != -1;
    }

    /**
     * Returns false once the WebView has been destroyed.
     */
    public boolean canGoBack() {
        if (webView == null) {
            return false;
        }
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    public boolean isBackToNative() {
        return backToNative;
    }

    /**
     * Silently returns unless the user is logged in and the URL carries title, desc, bank and
     * crowd_fund_asset_id. Without a trade password, the URL is saved and the user is sent to set
     * one (request 7000); onActivityResult then replays the URL. Otherwise the trade password
     * dialog is shown, and confirming it leads to the SMS dialog.
     */
    private void handleDrawbackCallback(String url) {
        if (! QxfApplication.isLogin() || TextUtils.isEmpty(url)) {
            return;
        }

        Uri uri = Uri.parse(url);
        final String title = uri.getQueryParameter("title");
        final String desc = uri.getQueryParameter("desc");
        final String bank = uri.getQueryParameter("bank");
        final String crowd_fund_asset_id = uri.getQueryParameter("crowd_fund_asset_id");

        if (title == null || desc == null || bank == null || crowd_fund_asset_id == null) {
            return;
        }

        boolean hasTradePwd = QxfApplication.getCurrentUser().has_trade_password;
        if (!hasTradePwd) {
            Runnable openSetTradePassword = () -> {
                // The URL is saved before the activity starts because only the request code comes
                // back in onActivityResult.
                SharedPrefsUtil.putString(Util.md5WithUserId("callback_url"), url);
                startActivityForResult(
                        new Intent(activity, SetTradePasswordAuthActivity.class),
                        7000
                );
                dismissDialog();
            };
            ContextUtil.showPasswordDialog(activity, openSetTradePassword);
            return;
        }

        int red = Util.getColorSafe(activity, R.color.g_red);
        // The title and desc are joined with a newline, and StringFormatUtil.applyColorTags
        // colours the tagged parts red.
        String message = title + "\n" + desc;
        InputTradePasswordDialog dialog = new InputTradePasswordDialog(activity);
        dialog.setTitle(R.string.input_trade_password_title);
        dialog.setMessage(StringFormatUtil.applyColorTags(message, red));
        dialog.setBankHint(bank);
        dialog.setBuyButton(R.string.bt_confirm, (dialogInterface, which) -> {
            // The encrypted password is kept and passed to showSmsCodeDialog, because verification
            // and resending both need it again.
            final String password = dialog.getEncryptedPassword();
            AssetHttper.requestCrowdFundWithdraw(
                    crowd_fund_asset_id,
                    password,
                    new CommonQxfResponseListener(
                            activity,
                            DialogUtil.showPayProgressDialog(activity)
                    ) {
                        @Override
                        public void onDataReceived(JSONObject object) {
                            WebFragment.this.dismissDialog();
                            WebFragment.this.showSmsCodeDialog(object, password, crowd_fund_asset_id);
                        }
                    }
            );
        });
        showDialog(dialog);
    }

    /**
     * Built from the withdraw response: "bank" and "desc" form the message and "phone" the hint,
     * each an empty string when missing.
     */
    private void showSmsCodeDialog(JSONObject json, String password, String crowd_fund_asset_id) {
        if (json == null) {
            return;
        }

        InputSmsCodeDialog smsDialog = new InputSmsCodeDialog(activity);
        smsDialog.setTitle(R.string.input_sms_code_dialog_title);
        smsDialog.setMessage(json.optString("bank", "") + "\n" + json.optString("desc", ""));
        smsDialog.setPhoneHint(json.optString("phone", ""));
        smsDialog.setOnButtonClickListener((dl, which) -> {
            // Positive verifies the SMS code with the same password. On success it dismisses the
            // dialog, shows the server's return_message and reloads the page so it reflects the
            // withdrawal.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                AssetHttper.requestCrowdFundVerified(
                        crowd_fund_asset_id,
                        smsDialog.getInputCode(),
                        password,
                        new CommonQxfResponseListener(activity,
                                DialogUtil.showPayProgressDialog(activity)
                        ) {
                            @Override
                            public void onDataReceived(JSONObject response) {
                                smsDialog.dismiss();
                                WebFragment.this.activity.showToast(response.optString("return_message", ""), Toast.LENGTH_SHORT);
                                WebFragment.this.webView.reload();
                            }
                        }
                );
            } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                AssetHttper.requestCrowdFundWithdraw(
                        crowd_fund_asset_id,
                        password,
                        null
                        );
            }
        });
        smsDialog.show();
    }

    private void openFile(String file) {

        Log.debug(logTag, "open file\t" + file);

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                String authority = activity.getPackageName() + ".file_provider";
                Uri fileUri = FileProvider.getUriForFile(activity, authority, new File(file));
                intent.setDataAndType(fileUri, "application/pdf");
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = Uri.fromFile(new File(file));
                intent.setDataAndType(uri, "application/pdf");
            }

            // Opens only when some app resolves the intent; otherwise nothing happens and no
            // message is shown.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                startActivity(intent);
            }
        } catch (Exception ie) {
            Log.error(ie.getMessage());
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void downloadAndOpenPdf(String url) {

        // onPreExecute shows a progress dialog on the main thread, doInBackground downloads, and
        // onPostExecute hands the path to handleResult, which dismisses the dialog and opens the
        // file or shows a failure toast.
        new AsyncTask<String, Void, String>() {

            private Dialog progressDialog;

            @Override
            protected String doInBackground(String... urls) {
                return downloadFile(urls);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResult(s);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Log.debug(logTag, "start download");
                progressDialog = DialogUtil.showProgressDialog(activity);
            }

            protected void handleResult(String path) {
                super.onPostExecute(path);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (!TextUtils.isEmpty(path)) {
                    openFile(path);
                } else {
                    activity.showToast("文件打开失败", Toast.LENGTH_SHORT);
                }
            }

            protected String downloadFile(String... params) {
                InputStream is = null;
                FileOutputStream fos = null;
                HttpURLConnection connection = null;
                File file = null;

                if (params == null || params.length == 0) {
                    Log.debug(logTag, "download params is wrong");
                    return null;
                }

                try {

                    // The file lives in external cache under a name derived from the URL, so a
                    // second request for the same URL reuses the file without network access.
                    file = new File(activity.getExternalCacheDir(), getFileName(params[0]));

                    Log.debug(logTag, "download file local path\t" + file.getPath());

                    if (file.exists()) {
                        Log.debug(logTag, "download file is exist");
                        return file.getPath();
                    } else {
                        URL url = new URL(params[0]);
                        connection = (HttpURLConnection) url.openConnection();
                        // Connect timeout is 15 s and read timeout 10 s; a timeout throws an
                        // IOException, which leads to a null result and the failure toast.
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(10000);
                        connection.connect();
                    }

                    int count = -1;
                    byte[] buf = new byte[256];
                    is = connection.getInputStream();
                    fos = new FileOutputStream(file);
                    while (true) {
                        // Copies in 256-byte chunks until read returns -1.
                        count = is.read(buf);
                        if (count < 0) {
                            break;
                        }
                        fos.write(buf, 0, count);
                        fos.flush();
                    }

                    is.close();
                    fos.close();

                    return file.getPath();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A partly written file is deleted so that the exists check does not later
                    // reuse it as a complete download.
                    if (fos != null && file != null) {
                        file.delete();
                    }
                } finally {
                    Log.debug(logTag, "do finally");
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException ignored) {
                    }
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException ignored) {
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return null;
            }

            private String getFileName(String url) {

                try {
                    String decodeStr = URLDecoder.decode(url, "UTF-8");
                    int last = decodeStr.lastIndexOf(File.separatorChar);
                    if (last > 0) {
                        return decodeStr.substring(last, decodeStr.length());
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                return System.currentTimeMillis() + ".pdf";
            }
        }.execute(url);
    }
}
