package com.dranevex.zhiwang.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dranevex.zhiwang.bean.ShareContent;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.a.f;
import com.sina.weibo.sdk.api.a.g;
import com.sina.weibo.sdk.api.a.i;
import com.sina.weibo.sdk.api.a.m;
import com.sina.weibo.sdk.api.a_2;
import com.sina.weibo.sdk.api.b;

public class WeiboUtil {

    public static f createWeiboApi(Context context) {
        final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
        return m.a(context, WEIBO_APP_KEY);
    }

    /** 打开微博客户端（关注我们） */
    public static void launchWeibo(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.sina.weibo");
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    public static void shareToWeibo(Activity activity, f shareApi, ShareContent shareContent, Bitmap shareImage) {
        TextObject textObject = new TextObject();
        if (TextUtils.isEmpty(shareContent.short_url)) {
            textObject.g = shareContent.title + " " + shareContent.desc + " " + shareContent.link;
        } else {
            textObject.g = shareContent.title + " " + shareContent.desc + " " + shareContent.short_url;
        }
        ImageObject imageObject = new ImageObject();
        imageObject.d_3 = shareContent.title;
        imageObject.e = shareContent.desc + shareContent.link;
        imageObject.a(shareImage);
        if (shareApi.b()) {
            if (shareApi.c() >= 10351) {
                b weiboMessage = new b();
                weiboMessage.c = textObject;
                weiboMessage.b = imageObject;
                i request = new i();
                request.a = String.valueOf(System.currentTimeMillis());
                request.b = weiboMessage;
                // 通过微博客户端分享
                shareApi.a(activity, request);
            } else {
                a_2 textMessage = new a_2();
                textMessage.a = textObject;
                g sendMessageRequest = new g();
                sendMessageRequest.a = String.valueOf(System.currentTimeMillis());
                sendMessageRequest.b = textMessage;
                // 通过微博客户端分享
                shareApi.a(activity, sendMessageRequest);
            }
        }
    }
}
