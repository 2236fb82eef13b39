package com.sina.weibo.sdk.api.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Stand-in for the Weibo SDK's share API (the Weibo SDK is not available here), under the member names the app
 * calls: b() whether the Weibo client is installed, c() the API level it supports, a(...) sends a request.
 * As the SDK does, it looks for the Weibo client among the phone's installed packages: b() is whether it is there,
 * c() the client's version code, and a(...) sends the request's text (and image) to the client, an intent to its
 * package; false when there is no client.
 */
public class f {

    private static final String WEIBO_PACKAGE = "com.sina.weibo";

    final String appKey;
    private final Context context;

    f(String appKey, Context context) {
        this.appKey = appKey;
        this.context = context;
    }

    private PackageInfo client() {
        try {
            return context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public boolean b() {
        return client() != null;
    }

    public int c() {
        PackageInfo client = client();
        return client == null ? 0 : client.versionCode;
    }

    public boolean a(Activity activity, i request) {
        return send(activity, request.a, request.b.c.g, request.b.b);
    }

    public boolean a(Activity activity, g request) {
        return send(activity, request.a, request.b.a.g, null);
    }

    private boolean send(Activity activity, String transaction, String text, com.sina.weibo.sdk.api.ImageObject image) {
        if (!b()) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(WEIBO_PACKAGE)
                .putExtra("_weibo_appKey", appKey).putExtra("_weibo_transaction", transaction)
                .putExtra("_weibo_message_text", text);
        if (image != null && image.image != null) {
            intent.putExtra("_weibo_message_image", image.image);
        }
        activity.startActivity(intent);
        return true;
    }
}
