package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the QQ SDK's entry class (the QQ SDK is not available here): only the members the app calls.
 * a(Activity, Bundle, IUiListener) is the share to QZone under the name the app calls; no QQ client is
 * installed here, so it answers the listener with an error.
 */
public class Tencent {

    private final String appId;
    private final Context context;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    public void a(Activity activity, Bundle params, IUiListener listener) {
        listener.onError(new UiError(-6, "QQ client not installed", params.getString("targetUrl")));
    }

    /** Share to a QQ friend (SocialHelper): as for QZone, no QQ client is installed here. */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        listener.onError(new UiError(-6, "QQ client not installed", params.getString("targetUrl")));
    }
}
