/*
 * Reports whether this app may post notifications and opens the system page where the user can
 * allow them.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;

import com.dranevex.zhiwang.QxfApplication;

/**
 * Whether the user allows this app's notifications (push), and the settings page to allow them.
 */
public class NotificationUtil {

    public static boolean isNotificationEnabled() {
        // Uses the application instance, so it can be called without a context. It reflects the
        // app-level notification switch.
        return NotificationManagerCompat.from(QxfApplication.instance).areNotificationsEnabled();
    }

    /** 打开本应用的通知设置页 */
    public static void requestPushPermission(Context context) {
        Intent intent;
        // Android O and later have a per-app notification page chosen by EXTRA_APP_PACKAGE. Older
        // versions fall back to the app details page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
        }
        // NEW_TASK lets a context that is not an Activity start the settings page.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
