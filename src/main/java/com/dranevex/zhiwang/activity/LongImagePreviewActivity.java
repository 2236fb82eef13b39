/*
 * Previews a share image loaded from the passed ShareContent, with a QR code for its link that has
 * the user's avatar in the middle, and offers WeChat, Moments, QZone, QQ and Weibo sharing. Each
 * share button first checks that the target app is installed. It then renders the preview layout
 * to a bitmap with captureShareImage, sends it, and closes through finishWithResult, which returns
 * the content, a channel name and a target tag to the caller. Closing returns RESULT_CANCELED.
 * createIntent stores the content under the same extra key that onCreate reads back.
 */
package com.dranevex.zhiwang.activity;

import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import com.tencent.mm.opensdk.modelmsg.WXImageObject;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.ShareContent;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.util.ImageUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.TencentShareUtil;
import com.dranevex.zhiwang.util.Util;
import com.dranevex.zhiwang.util.WXUtil;
import com.dranevex.zhiwang.util.WeiboUtil;

@Layout(value = R.layout.activity_long_image_preview)
public class LongImagePreviewActivity extends BaseShareActivity {

    @InjectView(value = R.id.img_close)
    private ImageView closeButton;
    @InjectView(value = R.id.tv_share_wx)
    private TextView wxButton;
    @InjectView(value = R.id.tv_share_wx_friend)
    private TextView wxFriendButton;
    @InjectView(value = R.id.tv_share_qzone)
    private TextView qzoneButton;
    @InjectView(value = R.id.tv_share_qq)
    private TextView qqButton;
    @InjectView(value = R.id.tv_share_sina)
    private TextView sinaButton;
    @InjectView(value = R.id.share_image)
    private ImageView shareImage;
    @InjectView(value = R.id.layout_share_image)
    private View shareImageLayout;
    @InjectView(value = R.id.share_qr)
    private ImageView qrImage;
    private ShareContent shareContent;

    /**
     * The "share_content" key must match the one read in onCreate and written to the result.
     */
    public static Intent createIntent(Context context, ShareContent shareContent) {
        Intent intent = new Intent(context, LongImagePreviewActivity.class);
        intent.putExtra("share_content", shareContent);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        shareContent = (ShareContent) getIntent().getSerializableExtra("share_content");
        // The content's context field is used as the image address for the preview.
        Util.loadImage(shareImage, shareContent.context);
        // The QR code is drawn only for a logged-in user. Otherwise qrImage keeps whatever the
        // layout gives it.
        User user = QxfApplication.getCurrentUser();
        if (user != null) {
            Bitmap avatar;
            // The avatar is stored in preferences as URL-safe Base64 under a key ending with the
            // user id. An empty string or a decode exception falls back to the launcher icon.
            String avatarString = SharedPrefsUtil.getString("avatar_in_string" + user.user_id);
            if (!TextUtils.isEmpty(avatarString)) {
                try {
                    byte[] byteArray = Base64.decode(avatarString, Base64.URL_SAFE);
                    avatar = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                } catch (Exception ignored) {
                    avatar = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                }
            } else {
                avatar = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            }
            // The avatar gets a white border of margin_5 pixels before it is placed as the logo
            // inside the QR code for the share link.
            Bitmap border = ImageUtil.addWhitePadding(avatar,
                    getResources().getDimensionPixelOffset(R.dimen.margin_5));
            Bitmap qrbitmap = ImageUtil.createQrCodeWithLogo(this, shareContent.link, border);
            qrImage.setImageBitmap(qrbitmap);
        }

        closeButton.setOnClickListener(v -> finishWithResult(false, null, null));
        // Finishes right after sending, so the result reports the chosen channel, not whether the
        // share completed.
        wxButton.setOnClickListener(v -> {
            if (!socialHelper.isWeChatInstalled(this)) {
                showToastResource(R.string.wechat_not_installed, Toast.LENGTH_SHORT);
            } else {
                shareBitmapToWx(captureShareImage(), false);
                finishWithResult(true, ShareContent.ChannelWX, "wx");
            }
        });
        wxFriendButton.setOnClickListener(v -> {
            if (!socialHelper.isWeChatInstalled(this)) {
                showToastResource(R.string.wechat_not_installed, Toast.LENGTH_SHORT);
            } else {
                shareBitmapToWx(captureShareImage(), true);
                finishWithResult(true, ShareContent.ChannelPYQ, "wxcycle");
            }
        });
        qzoneButton.setOnClickListener(v -> {
            if (!socialHelper.isQQInstalled(this)) {
                showToastResource(R.string.qq_not_installed, Toast.LENGTH_SHORT);
            } else {
                TencentShareUtil.shareBitmapTextToQZone(this, socialHelper, this, captureShareImage(),
                        shareContent.title, shareContent.link, shareContent.desc);
                finishWithResult(true, ShareContent.ChannelQQKJ, "qqspace");
            }
        });
        qqButton.setOnClickListener(v -> {
            if (!socialHelper.isQQInstalled(this)) {
                showToastResource(R.string.qq_not_installed, Toast.LENGTH_SHORT);
            } else {
                TencentShareUtil.shareBitmapToQQ(this, socialHelper, this, captureShareImage());
                finishWithResult(true, ShareContent.ChannelQQ, "qq");
            }
        });
        sinaButton.setOnClickListener(v -> {
            if (!socialHelper.isWeiboInstalled(this)) {
                showToastResource(R.string.sinaweibo_not_installed, Toast.LENGTH_SHORT);
            } else {
                WeiboUtil.shareToWeibo(this, WeiboUtil.createWeiboApi(this), shareContent, captureShareImage());
                finishWithResult(true, ShareContent.ChannelWB, "weibo");
            }
        });
    }

    // renders the share layout into a bitmap
    private Bitmap captureShareImage() {
        // Uses the measured size, so the layout must already have been measured. RGB_565 uses 2
        // bytes per pixel and no alpha, so a 1080 x 1920 layout takes about 4 MB.
        Bitmap bitmap = Bitmap.createBitmap(shareImageLayout.getMeasuredWidth(), shareImageLayout.getMeasuredHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        shareImageLayout.draw(canvas);
        return bitmap;
    }

    /**
     * On success the result carries the content, the channel name for tracking and a short target
     * tag. Otherwise it is RESULT_CANCELED with no data.
     */
    private void finishWithResult(boolean success, String trackingName, String shareTarget) {
        if (success) {
            Intent result = new Intent();
            result.putExtra("share_content", shareContent);
            result.putExtra("share_track_name", trackingName);
            result.putExtra("share_target", shareTarget);
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** Sends the rendered image to WeChat (a chat, or Moments when toMoments). */
    private void shareBitmapToWx(Bitmap bitmap, boolean toMoments) {
        WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bitmap));
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A timestamp-based transaction id keeps separate requests apart.
        req.transaction = "img" + System.currentTimeMillis();
        req.message = msg;
        req.scene = toMoments ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        WXUtil.createWXAPI(this).sendReq(req);
    }
}
