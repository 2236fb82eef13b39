package com.sina.weibo.sdk.api.share;

import android.content.Context;

/** Stand-in for the Weibo SDK's factory (the Weibo SDK is not available here): createWeiboAPI(context, appKey) makes the share API. */
public class WeiboShareSDK {

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI(appKey, context);
    }
}
