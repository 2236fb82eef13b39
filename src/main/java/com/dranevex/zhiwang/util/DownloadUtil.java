/*
 * Downloads a url with the system DownloadManager into the app's external Downloads folder, then
 * registers a receiver for completion. If any step throws, it instead sends the url to another app
 * through ACTION_VIEW.
 */
package com.dranevex.zhiwang.util;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.receiver.DownloadCompleteReceiver;

public class DownloadUtil {

    public static void download(Context context, String url) {
        downloadWithManager(context, url);
    }



    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static void downloadWithManager(Context context, String url) {
        try {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            String ext = getFileExtension(url);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // File name is "qxf", the current time in milliseconds, and the url's extension, so
            // repeated downloads do not collide.
            request.setDestinationInExternalFilesDir(context.getApplicationContext(), Environment.DIRECTORY_DOWNLOADS,
                    "qxf" + System.currentTimeMillis() + ext);
            request.setTitle(context.getString(R.string.app_name));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            long id = downloadManager.enqueue(request);
            // The receiver is given the enqueued id so it can match that download's completion
            // broadcast.
            DownloadCompleteReceiver receiver = new DownloadCompleteReceiver(id);
            context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            // The toast appears only when the context is a BaseActivity.
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).showToast("开始下载...", Toast.LENGTH_SHORT);
            }
        } catch (Exception e) {
            // fall back to opening the url in another app
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // This call sits in the catch, so a failure here propagates to the caller.
            context.startActivity(intent);
        }

    }

    private static String getFileExtension(String host) {
        if (TextUtils.isEmpty(host))
            return "";
        if (host.contains("?")) {
            host = host.substring(0, host.indexOf("?"));
        }

        host = host.substring(host.lastIndexOf("/") + 1);
        if (host.contains(".")) {
            return host.substring(host.lastIndexOf("."));
        }
        return "";
    }


}
