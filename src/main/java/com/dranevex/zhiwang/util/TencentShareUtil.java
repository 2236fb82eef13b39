/*
 * Shares app content to QQ or QZone through SocialHelper.shareQQ, passing the app name from
 * resources as the last entity argument. The text-and-image methods pass ShareContent fields
 * straight through. The loaded-bitmap methods first have ImageUtil build a share image from
 * shareInfo.img and shareInfo.link. They then hand that Bitmap to shareBitmapToQQ or
 * shareBitmapTextToQZone, which save it to a file and share the file's path. If the bitmap is null
 * or the save fails, the error is logged and the share is skipped without calling shareCallback.
 */
package com.dranevex.zhiwang.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dranevex.share.SocialHelper;
import com.dranevex.share.callback.SocialShareCallback;
import com.dranevex.share.entities.QQShareEntity;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.ShareContent;

import java.io.File;
import java.util.ArrayList;

public class TencentShareUtil {
    /**
     * 分享文本图片到QZone,不需要存储
     */
    public static void shareTextImageToQZone(final Activity context, SocialHelper sh, SocialShareCallback shareCallback, final ShareContent shareInfo) {
        // QZone image-text sharing takes a list of image locations. Here the list holds one fixed
        // remote image rather than shareInfo.img.
        ArrayList<String> list=new ArrayList<>();
        list.add("https://static.app.example/public/share/2018-12-03-260f9057-2ba1-4e68-b937-bbcab9d3fe90.png");
        sh.shareQQ(context, QQShareEntity.createImageTextInfoToQZone(
                shareInfo.title,
                shareInfo.link,
                list,
                shareInfo.desc,context.getString(R.string.app_name)
        ), shareCallback);
    }


    /**
     * 分享文本图片到QQ,不需要存储
     */
    public static void shareTextImageToQQ(final Activity context, SocialHelper sh, SocialShareCallback shareCallback, final ShareContent shareInfo) {
        sh.shareQQ(context, QQShareEntity.createImageTextInfo(
                shareInfo.title,
                shareInfo.link,
                shareInfo.img,
                shareInfo.desc,context.getString(R.string.app_name)
                ), shareCallback);
    }

    /**
     * 分享图片到QQ
     */
    public static void shareLoadedBitmapToQQ(final Activity context, final SocialHelper sh, final SocialShareCallback shareCallback, final ShareContent shareInfo) {
        // Sharing happens only from the listener's onSuccess, using the bitmap ImageUtil produced,
        // so nothing is shared when this method itself returns.
        ImageUtil.loadShareImageWithQr(context, shareInfo.img, shareInfo.link, new ImageUtil.OnQrImageLoadingListener() {
            @Override
            public void onSuccess(Bitmap result) {
                shareBitmapToQQ(context, sh, shareCallback, result);
            }

            @Override
            public void onFailure(String msg) {

            }
        });
    }

    //存储方式，分享
    public static void shareBitmapToQQ(Activity context, SocialHelper sh, SocialShareCallback shareCallback, Bitmap result) {
        if (result == null) {
            Log.error("can not share null bitmap to QQ");
            return;
        }
        // The QQ image entity takes a file path rather than a Bitmap, so the bitmap is written to
        // storage first. A null file means the save failed.
        File savedFile = ImageUtil.saveBitmapToFile(context, result);
        if (savedFile == null) {
            Log.error("can not create file when share image to QQ");
            return;
        }
        sh.shareQQ(context,
                QQShareEntity.createImageInfo(savedFile.getPath(),context.getString(R.string.app_name)),
                shareCallback);

    }


    /**
     * 分享文本+图片 到QZone
     */
    public static void shareLoadedBitmapToQZone(final Activity context, final SocialHelper sh, final SocialShareCallback shareCallback, final ShareContent shareInfo) {
        ImageUtil.loadShareImageWithQr(context, shareInfo.img, shareInfo.link, new ImageUtil.OnQrImageLoadingListener() {
            @Override
            public void onSuccess(Bitmap result) {
                shareBitmapTextToQZone(context, sh, shareCallback, result, shareInfo.title, shareInfo.link, shareInfo.desc);
            }

            @Override
            public void onFailure(String msg) {
            }
        });
    }

    //存储图片后分享
    public static void shareBitmapTextToQZone(Activity context, final SocialHelper sh, final SocialShareCallback shareCallback, Bitmap result, String title, String link, String desc) {
        if (result == null) {
            Log.error("can not share null bitmap to QQ");
            return;
        }
        File savedFile = ImageUtil.saveBitmapToFile(context, result);
        if (savedFile == null) {
            Log.error("can not create file when share image to QQ");
            return;
        }
        // A null or empty link is replaced by a fixed site address, so the QZone entity always
        // gets a target link.
        link = TextUtils.isEmpty(link) ? "https://www.app.example" : link;
        ArrayList<String> list=new ArrayList<>();
        // The saved file's path is the single image in the list that the QZone entity expects.
        list.add(savedFile.getPath());

        sh.shareQQ(context,
                QQShareEntity.createImageTextInfoToQZone(
                        title,
                        link,
                        list,
                        desc,context.getString(R.string.app_name)
                ), shareCallback);
    }

}
