package com.sina.weibo.sdk.api.a;

import android.app.Activity;

/**
 * Stand-in for the Weibo SDK's share API (the Weibo SDK is not available here), under the member names the app
 * calls: b() whether the Weibo client is installed, c() the API level it supports, a(...) sends a request.
 * No Weibo client is installed here: b() is false, c() is 0 and nothing is sent.
 */
public class f {

    final String appKey;

    f(String appKey) {
        this.appKey = appKey;
    }

    public boolean b() {
        return false;
    }

    public int c() {
        return 0;
    }

    public boolean a(Activity activity, i request) {
        return false;
    }

    public boolean a(Activity activity, g request) {
        return false;
    }
}
