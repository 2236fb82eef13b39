/*
 * Connects the app to Sina Weibo: it builds the share client, opens the Weibo app, and posts a
 * ShareContent. shareToWeibo sends only through an installed client and picks a text-plus-image
 * message or a text-only one by the API level the client reports.
 */
package com.dranevex.zhiwang.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dranevex.zhiwang.bean.ShareContent;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

public class WeiboUtil {

    public static IWeiboShareAPI createWeiboApi(Context context) {
        final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
        return WeiboShareSDK.createWeiboAPI(context, WEIBO_APP_KEY);
    }

    /** 打开微博客户端（关注我们） */
    public static void launchWeibo(Activity activity) {
        // Returns null when the package is not installed, and then the method does nothing.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.sina.weibo");
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    public static void shareToWeibo(Activity activity, IWeiboShareAPI shareApi, ShareContent shareContent, Bitmap shareImage) {
        TextObject textObject = new TextObject();
        // The post text is title, description and address joined by spaces, using short_url when
        // it is non-empty and link otherwise.
        if (TextUtils.isEmpty(shareContent.short_url)) {
            textObject.text = shareContent.title + " " + shareContent.desc + " " + shareContent.link;
        } else {
            textObject.text = shareContent.title + " " + shareContent.desc + " " + shareContent.short_url;
        }
        ImageObject imageObject = new ImageObject();
        imageObject.title = shareContent.title;
        // Unlike the text, this joins desc and link with no separator and ignores short_url.
        imageObject.description = shareContent.desc + shareContent.link;
        imageObject.setImageObject(shareImage);
        // Without an installed client nothing is sent and the caller is not told.
        if (shareApi.isWeiboAppInstalled()) {
            // Clients reporting 10351 or above get text and image in one multi-message; lower
            // levels get the text alone, so the image is dropped.
            if (shareApi.getWeiboAppSupportAPI() >= 10351) {
                WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
                weiboMessage.textObject = textObject;
                weiboMessage.imageObject = imageObject;
                SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
                request.transaction = String.valueOf(System.currentTimeMillis());
                request.multiMessage = weiboMessage;
                // 通过微博客户端分享
                shareApi.sendRequest(activity, request);
            } else {
                WeiboMessage textMessage = new WeiboMessage();
                textMessage.mediaObject = textObject;
                SendMessageToWeiboRequest sendMessageRequest = new SendMessageToWeiboRequest();
                sendMessageRequest.transaction = String.valueOf(System.currentTimeMillis());
                sendMessageRequest.message = textMessage;
                // 通过微博客户端分享
                shareApi.sendRequest(activity, sendMessageRequest);
            }
        }
    }
}
