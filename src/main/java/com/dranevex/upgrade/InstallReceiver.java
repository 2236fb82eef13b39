/*
 * Listens for download-complete broadcasts on behalf of one download id. When that download
 * finishes it unregisters itself and opens the package installer on the downloaded file's uri.
 */
package com.dranevex.upgrade;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Waits for the download it was made for and opens the package installer on the downloaded apk.
 */
public class InstallReceiver extends BroadcastReceiver {

    private final long downloadId;

    public InstallReceiver(long downloadId) {
        this.downloadId = downloadId;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
        // Broadcasts for other downloads are ignored; a missing extra reads as -1.
        if (id != downloadId) {
            return;
        }
        // Unregistered before the file check, so a failed download also stops the listening.
        context.unregisterReceiver(this);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri apk = downloadManager.getUriForDownloadedFile(downloadId);
        // Null when the download did not succeed; then nothing is installed.
        if (apk == null) {
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(apk, "application/vnd.android.package-archive");
        // NEW_TASK lets a non-activity context start the installer; the read grant lets it open
        // the content uri.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(install);
    }
}
