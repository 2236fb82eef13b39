/*
 * Checks a server for a newer app version and drives the resulting UI through a pluggable
 * UpgradeListener. checkUpgrade rate-limits checks with a per-app timestamp kept by PrefsHelper
 * and a volatile busy flag, while checkUpgradeForced skips both. Each one runs requestUpgradeInfo
 * on a new thread, which builds a query URL, parses the JSON reply and then reports an error,
 * shows a toast, or shows an update dialog whose confirm button starts a DownloadManager download.
 * Every UI call goes through this class's own UpgradeListener methods, which post to a Handler
 * created in the constructor so the custom listener runs on that thread.
 */
package com.dranevex.upgrade;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.dranevex.harvest.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upgrade helper
 */

public class UpgradeChecker implements UpgradeListener {

    /**
     * Gates logDebug output and the extra JSON dump in requestUpgradeInfo.
     */
    private static boolean debug = true;

    /**
     * Optional overrides for the user-facing texts; the static getters fall back to built-in
     * defaults when one is null or empty.
     */
    private static String networkErrorText; // 网络错误
    private static String latestVersionText; // 已经是最新版本
    private static String hasUpdateText; // 有新版本

    private Context context;
    private String appName;
    private String versionName;
    private long checkIntervalMillis;
    private String serverUrl;
    private Handler handler;
    private String channel;
    private UpgradeListener listener;
    /**
     * Volatile so the worker thread's reset in the finally block is seen by later checkUpgrade
     * calls on other threads; checkUpgradeForced neither reads nor sets it.
     */
    private volatile boolean checking;

    /**
     * Delegates to the full constructor, taking the server URL from a system property or its
     * default.
     */
    public UpgradeChecker(Context context, String appName, String versionName, long checkIntervalInMinutes) {
        // The setting "zhiwang.upgrade.url" (a system property) points it elsewhere, e.g. at the stand-in update server.
        this(context, appName, versionName, checkIntervalInMinutes, System.getProperty("zhiwang.upgrade.url", "https://appconfig.example/appconfig/version"));
    }

    /**
     * @param appName               app name which was arranged in background
     * @param versionName           current version name, e.g. 1.0.0
     * @param checkIntervalMinutes  check interval in minutes, e.g. 180 means check upgrade every 180 minutes
     * @param serverUrl             url to check upgrade info
     */
    public UpgradeChecker(Context context, String appName, String versionName, long checkIntervalMinutes, String serverUrl) {
        // Each argument is checked up front so later code can use the fields without null or range
        // checks; the first failing check throws IllegalArgumentException.
        if (context == null) {
            throw new IllegalArgumentException("invalid argument: context is null.");
        }
        this.context = context;

        if (TextUtils.isEmpty(appName)) {
            throw new IllegalArgumentException("invalid argument: app name is empty.");
        }
        this.appName = appName;

        if (TextUtils.isEmpty(versionName)) {
            throw new IllegalArgumentException("invalid argument: version name is empty.");
        }
        this.versionName = versionName;

        if (checkIntervalMinutes <= 0) {
            throw new IllegalArgumentException("invalid argument: check interval should be positive");
        }
        // The arithmetic is done in long because the parameter is long: 180 minutes gives 180 * 60
        // * 1000 = 10,800,000 ms.
        checkIntervalMillis = checkIntervalMinutes * 60 * 1000;

        if (TextUtils.isEmpty(serverUrl)) {
            throw new IllegalArgumentException("invalid argument: server url is empty.");
        }

        this.serverUrl = serverUrl;

        // new Handler() binds to the Looper of the constructing thread, so the constructor must
        // run on a thread that has one, and all listener callbacks later run there.
        handler = new Handler();

        logDebug("init upgrade checker for app " + appName + " interval " + checkIntervalMinutes + " minutes");
    }

    /**
     * Set custom listener
     * @param listener
     */
    public void setListener(UpgradeListener listener) {
        this.listener = listener;
    }

    /**
     * Check upgrade info to see if update needed
     * according to check interval which was set in constructor
     */
    public void checkUpgrade() {
        if (checking) {
            logDebug("last check is processing, abort this request.");
            return;
        }

        // The timestamp is written at the start of requestUpgradeInfo, so with a 180-minute
        // interval a call made 120 minutes (7,200,000 ms) after the last attempt returns here with
        // no request and no UI callback.
        long lastCheckTime = PrefsHelper.getLong(context, appName);
        long now = System.currentTimeMillis();
        if (now - lastCheckTime < checkIntervalMillis) {
            return;
        }

        // Set before the thread starts so an immediate second call sees it; the finally block
        // clears it whether the request succeeds or throws.
        checking = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    requestUpgradeInfo(false);
                } catch (Exception e) {
                    showError(getNetworkErrorText(), false);
                    e.printStackTrace();
                } finally {
                    checking = false;
                }
            }
        }).start();
    }

    /**
     * Check upgrade info to see if update needed force
     */
    public void checkUpgradeForced() {
        // Ignores the interval and the busy flag, so forced checks can overlap each other and a
        // scheduled check; requestUpgradeInfo still refreshes the timestamp.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    requestUpgradeInfo(true);
                } catch (Exception e) {
                    showError(getNetworkErrorText(), true);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Request upgrade info and show dialog|download|tips
     */
    private void requestUpgradeInfo(final boolean isForceCheck) throws UnsupportedEncodingException, JSONException {

        logDebug("start to check upgrade ...");
        // Recorded before the request is sent, so a failed attempt still counts toward the
        // interval in checkUpgrade.
        PrefsHelper.putLong(context, appName, System.currentTimeMillis());

        // Query values are URL-encoded as UTF-8, so an app name "my app" becomes app_name=my+app;
        // the OS release string is appended as is.
        String url = serverUrl
                + "?app_name=" + URLEncoder.encode(appName, "utf-8")
                + "&version_name=" + URLEncoder.encode(versionName, "utf-8")
                + "&platform=0&platform_version=" + Build.VERSION.RELEASE;

        if (!TextUtils.isEmpty(channel)) {
            url += "&channel=" + URLEncoder.encode(channel, "utf-8");
        }

        HttpRequest request = HttpRequest.get(url);
        int code = request.code();

        // Any status of 300 or above, redirects included, is reported as a network error; lower
        // codes go on to parse the body.
        if (code >= 300) {
            logDebug("server return status code is " + code);
            showError(getNetworkErrorText(), isForceCheck);
            return;
        }

        String responseBody = request.body("UTF-8");

        JSONObject json = new JSONObject(responseBody);

        if (debug) {
            logDebug(json.toString());
        }

        String status = json.optString("status");
        if (!"SUCCESS".equalsIgnoreCase(status)) {
            logDebug("server return status is " + status);
            logDebug("server response: " + json.toString());
            showError(getNetworkErrorText(), isForceCheck);
            return;
        }

        JSONObject data = json.optJSONObject("data");
        if (data == null) {
            logDebug("server return data is null");
            showError(getNetworkErrorText(), isForceCheck);
            return;
        }

        // A missing to_update flag counts as false and leads to the latest-version toast.
        boolean toUpdate = data.optBoolean("to_update", false);
        if (!toUpdate) {
            logDebug("no need to upgrade.");
            showToast(getLatestVersionText(), isForceCheck);
            return;
        }

        final boolean forceUpdate = data.optBoolean("force_update", false);
        final String appLink = data.optString("app_link");
        final String desc = data.optString("description");

        // Shared by both dialog kinds: it dismisses the dialog and passes the app_link from the
        // response to the download.
        final DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startDownload(appLink);
            }
        };

        String title = getHasUpdateText();
        // A forced update gets showDialog with only the confirm action, so the user cannot
        // decline; otherwise showConfirmDialog adds a cancel that just dismisses.
        if (forceUpdate) {
            showDialog(title, desc, confirm);
        } else {
            DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
            showConfirmDialog(title, desc, confirm, cancel);
        }
    }

    /**
     * Start downloading the apk
     */
    private void startDownload(String url) {
        downloadApk(url);
    }

    /**
     * Download by system DownloadManager, falls back to opening the url in a viewer
     * @param url apk url
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void downloadApk(String url) {
        try {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // Saves into the app's external files Downloads folder as appName plus the current
            // millis, so "demo" at 1234 ms gives demo1234.apk and each download gets a new name.
            request.setDestinationInExternalFilesDir(context.getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, appName +  System.currentTimeMillis() + ".apk");
            request.setTitle(getAppLabel());
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            long id = downloadManager.enqueue(request);
            // InstallReceiver is given the enqueue id and registered on the context for
            // download-complete broadcasts.
            InstallReceiver receiver = new InstallReceiver(id);
            context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            showMessage("开始下载...");
        } catch (Exception e) {
            // Reached when setting up or enqueuing the download throws, for example on a URL
            // DownloadManager rejects; the link is then opened with ACTION_VIEW instead.
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(web);
        }
    }

    /**
     * Supplies the installed app's label as the download title, or appName if the lookup throws.
     */
    private String getAppLabel() {
        try {
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            return packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (Exception e) {
            return appName;
        }
    }

    private void logDebug(String message) {
        if (debug) {
            Log.d("UCK", message);
        }
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * Each text getter returns its static override, or a built-in default when the override is
     * null or empty.
     */
    public static String getNetworkErrorText() {
        if (TextUtils.isEmpty(networkErrorText)) {
            return "网络不给力";
        }
        return networkErrorText;
    }

    public static String getLatestVersionText() {
        if (TextUtils.isEmpty(latestVersionText)) {
            return "已经是最新版本了";
        }
        return latestVersionText;
    }

    public static String getHasUpdateText() {
        if (TextUtils.isEmpty(hasUpdateText)) {
            return "有新版本可用";
        }
        return hasUpdateText;
    }

    /**
     * The listener methods below share one pattern: with no custom listener set they return and
     * the event is dropped; otherwise the call is posted to the handler so the listener runs on
     * the constructor's thread, not on the worker thread.
     */
    @Override
    public void showConfirmDialog(final String title, final String message, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener) {
        if (listener == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.showConfirmDialog(title, message, positiveListener, negativeListener);
            }
        });
    }

    @Override
    public void showDialog(final String title, final String message, final DialogInterface.OnClickListener positiveListener) {
        if (listener == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.showDialog(title, message, positiveListener);
            }
        });
    }

    @Override
    public void showMessage(final String message) {
        if (listener == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.showMessage(message);
            }
        });
    }

    /**
     * forceCheck is passed through unchanged so the listener can tell a forced check from a
     * scheduled one.
     */
    @Override
    public void showToast(final String message, final boolean forceCheck) {
        if (listener == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.showToast(message, forceCheck);
            }
        });
    }

    @Override
    public void showError(final String message, final boolean forceCheck) {
        if (listener == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.showError(message, forceCheck);
            }
        });
    }
}
