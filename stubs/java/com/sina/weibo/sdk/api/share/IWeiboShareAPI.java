package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Stand-in for the Weibo SDK's share API (the Weibo SDK is not available here): isWeiboAppInstalled() whether the
 * Weibo client is installed, getWeiboAppSupportAPI() the API level it supports, sendRequest(...) sends a request.
 * As the SDK does, it looks for the Weibo client among the phone's installed packages: isWeiboAppInstalled() is
 * whether it is there, getWeiboAppSupportAPI() the client's version code, and sendRequest(...) sends the request's
 * text (and image) to the client, an intent to its package; false when there is no client.
 */
public class IWeiboShareAPI {

    private static final String WEIBO_PACKAGE = "com.sina.weibo";

    final String appKey;
    private final Context context;

    IWeiboShareAPI(String appKey, Context context) {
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

    public boolean isWeiboAppInstalled() {
        return client() != null;
    }

    public int getWeiboAppSupportAPI() {
        PackageInfo client = client();
        return client == null ? 0 : client.versionCode;
    }

    public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
        return send(activity, request.transaction, request.multiMessage.textObject.text,
                request.multiMessage.imageObject);
    }

    public boolean sendRequest(Activity activity, SendMessageToWeiboRequest request) {
        return send(activity, request.transaction, request.message.mediaObject.text, null);
    }

    private boolean send(Activity activity, String transaction, String text, com.sina.weibo.sdk.api.ImageObject image) {
        if (!isWeiboAppInstalled()) {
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
