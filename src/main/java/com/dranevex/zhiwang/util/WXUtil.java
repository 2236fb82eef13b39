/*
 * Wraps the WeChat open SDK for login and web-page sharing. createWXAPI builds and registers the
 * client handle that the other methods take. sendWxAuth asks WeChat for a user-info login and tags
 * the request with a state string that WXEntryActivity later matches. Sharing starts in
 * shareWebpageWithImageUrl, which downloads the thumbnail or falls back to a bundled icon, then
 * hands the bitmap to shareWebpage, which shrinks it through compressThumb and sends it to either
 * the Moments feed or a chat.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.ShareContent;
import com.dranevex.zhiwang.http.BaseImageListener;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * 微信的一些常用方法
 */
public class WXUtil {

    private WXUtil() {

    }

    public static IWXAPI createWXAPI(Context context) {
        IWXAPI wxApi = WXAPIFactory.createWXAPI(context,
                context.getResources().getString(R.string.wx_app_id), false);
        // The same resource string is used for creating and registering, so the two ids always
        // agree.
        wxApi.registerApp(context.getResources().getString(R.string.wx_app_id));
        return wxApi;
    }

    public static void sendWxAuth(Context context, IWXAPI wxApi) {
        // The context is cast to BaseActivity for the toast, so callers must pass such an
        // activity; with no WeChat client installed nothing is sent.
        if (!wxApi.isWXAppInstalled()) {
            ((BaseActivity) context).showToast("您还未安装微信客户端", Toast.LENGTH_SHORT);
        } else {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // WXEntryActivity.isAuthResp compares the returned state with this exact string, so
            // changing one side alone makes a login reply be handled as a share reply.
            req.state = "wechat_sdk_auth";
            wxApi.sendReq(req);
        }
    }

    public static boolean shareWebpage(Context context, IWXAPI wxApi, ShareContent shareContent, Bitmap shareImage, boolean isWXPYQ) {
        // 初始化一个WXWebpageObject，填写url
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareContent.link;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        if (isWXPYQ) {
            msg.title = shareContent.title;
            msg.description = shareContent.desc;
        } else {
            msg.title = shareContent.title;
            msg.description = shareContent.desc;
        }
        try {
            // A null or unusable bitmap makes compress throw, and the launcher icon is compressed
            // instead.
            msg.thumbData = WXUtil.compressThumb(shareImage, 32);
        } catch (Exception e) {
            e.printStackTrace();
            msg.thumbData = WXUtil.compressThumb(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher), 32);
        }

        // compressThumb checks floored kilobytes, so a 33280-byte result (32.5 KB, floored to 32)
        // passes its loop yet is logged here; the message is sent either way.
        if (msg.thumbData.length > 32 * 1024) {
            Log.e("WXUtil", "图片过大！！！" + msg.thumbData.length);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        // true posts to the Moments timeline, false to a chat session.
        req.scene = isWXPYQ ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        return wxApi.sendReq(req);
    }

    /**
     * @param maxKb 微信使用的时候缩略图大小必须小于32KB
     */
    private static byte[] compressThumb(Bitmap bitmap, int maxKb) {
        int quality = 100;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // A full-quality PNG is tried first and returned unchanged when its floored size in KB is
        // within maxKb.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        int length = baos.toByteArray().length / 1024;
        // Otherwise JPEG is retried at falling quality, 100, 90 … 20 in steps of ten, then 10, 9 …
        // 1, stopping at the first result within the limit; after quality 1 the last bytes are
        // returned whatever their size.
        while (quality > 0 && length > maxKb) {
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);// 把压缩后的数据存放到baos中
            length = baos.toByteArray().length / 1024;
            if (quality > 10) {
                quality -= 10;
            } else {
                quality--;
            }
        }
        return baos.toByteArray();
    }

    public static void shareWebpageWithImageUrl(final Context context, final IWXAPI wxApi, final ShareContent content, String sharePicUrl, final boolean isWXPYQ) {
        if (!TextUtils.isEmpty(sharePicUrl)) {
            Util.fetchImage(sharePicUrl, new BaseImageListener() {
                @Override
                protected void onImageLoaded(Bitmap image) {
                    // Converting to RGB_565 drops alpha and uses two bytes per pixel before
                    // compression.
                    Bitmap bitmap = image.copy(Bitmap.Config.RGB_565, false);
                    shareWebpage(context, wxApi, content, bitmap, isWXPYQ);
                }

                @Override
                protected void onImageFailed() {
                    Log.d("WXUtil", "img load failed");
                    // A failed download still shares, using the bundled icon.
                    shareWebpageWithDefaultImage(context, wxApi, content, isWXPYQ);
                }
            });
        } else {
            shareWebpageWithDefaultImage(context, wxApi, content, isWXPYQ);
        }
    }

    private static void shareWebpageWithDefaultImage(Context context, IWXAPI wxApi, ShareContent content, boolean isWXPYQ) {
        // Moments shares use icon_share_wx_friend, chat shares the launcher icon.
        if (isWXPYQ) {
            shareWebpage(context, wxApi, content, BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_share_wx_friend), true);
        } else {
            shareWebpage(context, wxApi, content, BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher), false);
        }
    }
}
