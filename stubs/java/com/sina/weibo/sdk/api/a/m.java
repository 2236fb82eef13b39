package com.sina.weibo.sdk.api.a;

import android.content.Context;

/** Stand-in for the Weibo SDK's factory (the Weibo SDK is not available here): a(context, appKey) makes the share API. */
public class m {

    public static f a(Context context, String appKey) {
        return new f(appKey, context);
    }
}
