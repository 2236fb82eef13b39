/*
 * Installs an update APK once DownloadManager finishes one specific download. An instance is built
 * for a single download id and registered at runtime; on each completion broadcast it ignores
 * other downloads and queries for its id with successful status. If the downloaded file name ends
 * in .apk, it opens the system installer. After a matching broadcast it unregisters itself,
 * whether or not an install started.
 */
package com.dranevex.zhiwang.receiver;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.dranevex.zhiwang.util.Log;

import java.io.File;
import java.io.IOException;

public class DownloadCompleteReceiver extends BroadcastReceiver {
    private long downloadId;

    public DownloadCompleteReceiver(long downloadId) {
        this.downloadId = downloadId;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public void onReceive(Context context, Intent intent) {
        long extraDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        // Completion broadcasts for other downloads are ignored and leave the receiver registered.
        if (extraDownloadId != downloadId) {
            return;
        }

        DownloadManager downloadManager =
            (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();

        query.setFilterById(extraDownloadId);
        // The status filter means a failed download returns an empty cursor, so nothing is
        // installed.
        query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);

        Cursor c = downloadManager.query(query);

        try {
            if (c.moveToFirst()) {
                String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                File apkFile = new File(uriString.replace("file://", ""));
                String ext = getFileExtension(apkFile.getName());
                if (".apk".equals(ext)) {
                    installApk(context, apkFile);
                }
            }
        } finally {
            c.close();
        }

        // 处理完成后注销此receiver
        try {
            // Unregistering throws if the receiver is not registered, so that failure is ignored.
            context.unregisterReceiver(this);
        } catch (Exception e) {
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void installApk(Context context, File apkFile) {
        Log.debug("开始安装更新apk: " + apkFile.getAbsolutePath());
        // This shell chmod makes the file readable by others; an exec failure is only logged, and
        // the install intent is still sent.
        String command = "chmod 644 " + apkFile.getAbsolutePath();
        Runtime runtime = Runtime.getRuntime();
        try {
            runtime.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider
                .getUriForFile(context, context.getPackageName() + ".file_provider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.setData(apkUri);
        } else {
            Uri apkUri = Uri.fromFile(apkFile);
            context.grantUriPermission(context.getPackageName(), apkUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Before API 24, access is also granted to the package name read from the APK archive
            // itself.
            context.grantUriPermission(
                context.getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), 0)
                    .packageName, apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.setData(apkUri);
        }
        context.startActivity(intent);
    }

    /**
     * Returns the suffix from the last dot, dot included: "app-release.apk" gives ".apk",
     * "a.tar.gz" gives ".gz", and an empty name or one without a dot gives "". The check in
     * onReceive is case-sensitive, so ".APK" does not match.
     */
    public static String getFileExtension(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        } else {
            if (url.contains(".")) {
                int ind = url.lastIndexOf(".");
                return url.substring(ind);
            } else {
                return "";
            }
        }
    }
}
