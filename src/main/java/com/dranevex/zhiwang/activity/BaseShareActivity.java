/*
 * Shared base activity that routes a share request by numeric type to a channel-specific sender,
 * filling in a default title, description and link. shareWithConfig and shareFromUri build a
 * ShareContent and pass it to shareContent, which checks that the needed app is installed, sets
 * shareTarget, sends, then calls trackShare for types 0 to 4. trackShare saves the content in
 * shared preferences so the later callbacks shareSuccess and socialError can report a result
 * through trackShareResult. The long image type goes through another activity and is tracked when
 * its result comes back in onActivityResult.
 */
package com.dranevex.zhiwang.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.dranevex.share.SocialHelper;
import com.dranevex.share.callback.SocialLoginCallback;
import com.dranevex.share.callback.SocialShareCallback;
import com.dranevex.share.entities.ThirdInfoEntity;
import com.dranevex.share.entities.WXInfoEntity;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.ShareConfig;
import com.dranevex.zhiwang.bean.ShareContent;
import com.dranevex.zhiwang.http.BaseImageListener;
import com.dranevex.zhiwang.ui.Toast;
import com.dranevex.zhiwang.util.NotifySharedUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.SocialUtil;
import com.dranevex.zhiwang.util.TencentShareUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.UrlUtil;
import com.dranevex.zhiwang.util.Util;
import com.dranevex.zhiwang.util.WXUtil;
import com.dranevex.zhiwang.util.WeiboUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 此类旨在将所有关于share的功能都集在一处
 */
public abstract class BaseShareActivity extends BaseActivity implements SocialLoginCallback, SocialShareCallback {

    /**
     * Holds 1 or 2 while a share of type 0 or 1 is in progress and -1 otherwise;
     * isWeChatSharePending reads it in the error callback.
     */
    protected int shareTarget = -1;
    protected SocialHelper socialHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the helper held by SocialUtil.INSTANCE rather than creating one per activity.
        socialHelper = SocialUtil.INSTANCE.socialHelper;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded before the result code check, so the helper also sees results that are not
        // RESULT_OK.
        if (data != null && socialHelper != null) {
            socialHelper.onActivityResult(requestCode, resultCode, data);
        }

        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // 处理从长图页返回的事件
        if (requestCode == 8009) {
            ShareContent shareContent = (ShareContent) data.getSerializableExtra("share_content");
            String channel = data.getStringExtra("share_track_name");
            String target = data.getStringExtra("share_target");
            trackShare(shareContent, channel, target);
        }
    }

    /**
     * Yields "&uid=" plus the logged-in user's id, or "&uid=0" when nobody is logged in; it starts
     * with '&' because it follows the target query parameter.
     */
    private String buildUidSuffix() {
        StringBuilder builder = new StringBuilder();
        builder.append("&uid=");
        if (QxfApplication.isLogin()) {
            builder.append(QxfApplication.getCurrentUser().user_id);
        } else {
            builder.append("0");
        }
        return builder.toString();
    }

    /**
     * 检测平台是否安装，并给出提示
     */
    private boolean checkChannelInstalled(int channelCode) {
        boolean isInstalled = true;
        switch (channelCode) {
            case 0:
            case 1:
                // Assigns the check result to isInstalled and uses it as the condition; the empty
                // then-branch leaves a true result as it is.
                if (isInstalled = socialHelper.isWeChatInstalled(this)) {
                } else {
                    Toast.makeText(this, getString(R.string.wechat_not_installed), 0).show();
                }
                break;
            case 2:
                if (isInstalled = socialHelper.isWeiboInstalled(this)) {
                } else {
                    Toast.makeText(this, getString(R.string.sinaweibo_not_installed), 0).show();
                }
                break;
            case 3:
            case 4:
                if (isInstalled = socialHelper.isQQInstalled(this)) {
                } else {
                    Toast.makeText(this, R.string.qq_not_installed, 0).show();
                }
                break;
            case 5:
            case 6:
                break;
            default:
                isInstalled = false;
                break;
        }

        return isInstalled;
    }

    /**
     * 当前是否为微信或朋友圈分享
     */
    protected boolean isWeChatSharePending() {
        return shareTarget == 1 || shareTarget == 2;
    }

    /**
     * 重置分享目标
     */
    protected void resetShareTarget() {
        shareTarget = -1;
    }

    public void loginWeChat() {
        socialHelper.loginWX(this, this);
    }

    /**
     * 按分享类型(微信、微信朋友圈等)分享内容
     */
    protected void shareContent(int shareType, ShareContent shareContent) {
        if (!checkChannelInstalled(shareType)) {
            return;
        }

        // A null content becomes an empty one, and an empty title or description falls back to a
        // string resource.
        if (shareContent == null) {
            shareContent = new ShareContent();
        }
        shareContent.title = TextUtils.isEmpty(shareContent.title) ? getString(R.string.share_title) : shareContent.title;
        shareContent.desc = TextUtils.isEmpty(shareContent.desc) ? getString(R.string.share_desc) : shareContent.desc;
        String targetName = "";
        String channel = "";
        // Clears any earlier target so only types 0 and 1 leave shareTarget set after this call.
        resetShareTarget();
        switch (shareType) {
            case 0:
                targetName = "wx";
                shareTarget = 1;
                channel = ShareContent.ChannelWX;
                // Image-only content keeps its link unchanged; otherwise an empty link becomes the
                // share landing page with target=wx and the uid suffix, for example ending in
                // ?target=wx&uid=0 when logged out, and a given link gets a share_target=wx
                // parameter.
                if ("image_only".equals(shareContent.type)) {
                    WXUtil.shareWebpageWithImageUrl(this, WXUtil.createWXAPI(this), shareContent, shareContent.img, false);
                } else {
                    if (TextUtils.isEmpty(shareContent.link)) {
                        shareContent.link = "https://app.example/share_lp?target=" + targetName + buildUidSuffix();
                    } else {
                        shareContent.link = UrlUtil.appendQueryParam(shareContent.link, "share_target", targetName);
                    }
                    WXUtil.shareWebpageWithImageUrl(this, WXUtil.createWXAPI(this), shareContent, shareContent.img, false);
                }
                break;
            case 1:
                targetName = "wxcycle";
                shareTarget = 2;
                channel = ShareContent.ChannelPYQ;
                // Same link handling as type 0 with target name wxcycle; only the final true
                // argument differs from type 0's call.
                if ("image_only".equals(shareContent.type)) {
                    WXUtil.shareWebpageWithImageUrl(this, WXUtil.createWXAPI(this), shareContent, shareContent.img, true);
                } else {

                    if (TextUtils.isEmpty(shareContent.link)) {
                        shareContent.link = "https://app.example/share_lp?target=" + targetName + buildUidSuffix();
                    } else {
                        shareContent.link = UrlUtil.appendQueryParam(shareContent.link, "share_target", targetName);
                    }
                    WXUtil.shareWebpageWithImageUrl(this, WXUtil.createWXAPI(this), shareContent, shareContent.img, true);
                }
                break;
            case 2:
                targetName = "weibo";
                shareTarget = -1;
                channel = ShareContent.ChannelWB;
                // Weibo always rewrites the link, even for image-only content, and sends through
                // shareToWeibo, which loads the image first.
                if (TextUtils.isEmpty(shareContent.link)) {
                    if (TextUtils.isEmpty(shareContent.short_url)) {
                        shareContent.link = "https://app.example/share_lp?target=" + targetName + buildUidSuffix();
                    } else {
                        shareContent.link = "https://app.example/share_lp?target=" + buildUidSuffix();
                    }
                } else {
                    shareContent.link = UrlUtil.appendQueryParam(shareContent.link, "share_target", targetName);
                }
                shareToWeibo(shareContent);
                break;
            case 3:
                targetName = "qqspace";
                shareTarget = -1;
                channel = ShareContent.ChannelQQKJ;
                if ("image_only".equals(shareContent.type)) {
                    TencentShareUtil.shareLoadedBitmapToQZone(this, socialHelper, this, shareContent);
                } else {
                    if (TextUtils.isEmpty(shareContent.link)) {
                        shareContent.link = "https://app.example/share_lp?target=" + targetName + buildUidSuffix();
                    } else {
                        shareContent.link = UrlUtil.appendQueryParam(shareContent.link, "share_target", targetName);
                    }
                    // A trailing space is appended to the title only on the text-and-image path;
                    // image-only content keeps its title.
                    shareContent.title = shareContent.title + " ";
                    TencentShareUtil.shareTextImageToQZone(this, socialHelper, this, shareContent);
                }
                break;
            case 4:
                targetName = "qq";
                shareTarget = -1;
                channel = ShareContent.ChannelQQ;
                if ("image_only".equals(shareContent.type)) {
                    TencentShareUtil.shareLoadedBitmapToQQ(this, socialHelper, this, shareContent);
                } else {
                    if (TextUtils.isEmpty(shareContent.link)) {
                        shareContent.link = "https://app.example/share_lp?target=" + targetName + buildUidSuffix();
                    } else {
                        shareContent.link = UrlUtil.appendQueryParam(shareContent.link, "share_target", targetName);
                    }
                    shareContent.title = shareContent.title + " ";
                    TencentShareUtil.shareTextImageToQQ(this, socialHelper, this, shareContent);
                }
                break;
            case 5:
                // The long image preview is handled by another activity; tracking waits until it
                // returns with RESULT_OK under request code 8009 in onActivityResult.
                startActivityForResult(LongImagePreviewActivity.createIntent(this, shareContent), 8009);
                TrackingUtil.onEvent(this, null, "Click", "分享长图", shareContent.link, null);
                return;
            case 6:
                // Returns without trackShare; the toast shows only when the clipboard copy reports
                // success.
                if (Util.copyToClipboard(this, shareContent.link)) {
                    TrackingUtil.onEvent(this, null, "Click", "复制链接", shareContent.link, null);
                    showToastResource(R.string.copy_link_success, 0);
                }
                return;

        }

        // Reached only for types 0 to 4, with channel and targetName set by the matching case.
        trackShare(shareContent, channel, targetName);
    }

    /**
     * 根据给定配置分享
     */
    public void shareWithConfig(int shareType, ShareConfig shareConfig) {
        // A null config shares a blank content, which shareContent fills with defaults; with a
        // config, types other than 0 to 4 do nothing.
        if (shareConfig == null) {
            shareContent(shareType, new ShareContent());
        } else {
            switch (shareType) {
                case 0:
                    shareContent(shareType, shareConfig.wx);
                    break;
                case 1:
                    shareContent(shareType, shareConfig.wxcycle);
                    break;
                case 2:
                    shareContent(shareType, shareConfig.weibo);
                    break;
                case 3:
                    shareContent(shareType, shareConfig.qqspace);
                    break;
                case 4:
                    shareContent(shareType, shareConfig.qq);
                    break;
            }
        }
    }

    public void shareFromUri(int type, Uri uri) {
        ShareContent shareContent = new ShareContent();
        shareContent.link = uri.getQueryParameter("link");
        shareContent.type = uri.getQueryParameter("type");
        shareContent.context = uri.getQueryParameter("context");
        // Type 2 first takes the sina-prefixed title, description and image; the generic
        // parameters are read only when all three are empty, which is always the case for other
        // types. For example, a type 2 URI with only sinaImg keeps that image and leaves title and
        // description empty for shareContent to default.
        if (type == 2) {
            shareContent.title = uri.getQueryParameter("sinaTitle");
            shareContent.desc = uri.getQueryParameter("sinaDesc");
            shareContent.img = uri.getQueryParameter("sinaImg");
        }
        if (TextUtils.isEmpty(shareContent.title) && TextUtils.isEmpty(shareContent.desc) && TextUtils.isEmpty(shareContent.img)) {
            shareContent.title = uri.getQueryParameter("title");
            shareContent.desc = uri.getQueryParameter("desc");
            shareContent.img = uri.getQueryParameter("img");
        }
        shareContent(type, shareContent);
    }

    private void trackShare(ShareContent shareContent, String channel, String target) {
        // The channel is set before saving so trackShareResult can filter the stored copy by
        // channel when the share callback arrives later.
        shareContent.channel = channel;
        SharedPrefsUtil.putObject("wx_share_content", shareContent);
        Map<String, String> trackValues = new HashMap<>();
        trackValues.put("shareurl", shareContent.link);
        trackValues.put("sharecontent", shareContent.desc);
        trackValues.put("sharetarget", channel);
        trackValues.put("share_target", target);
        TrackingUtil.trackEvent(BaseShareActivity.this, "share", trackValues);
        NotifySharedUtil.getInstance().save(target, shareContent.token);
    }

    /** Weibo shares the text with the content's image, or the app icon when it can't be loaded. */
    private void shareToWeibo(final ShareContent shareContent) {
        Util.fetchImage(shareContent.img, new BaseImageListener() {
            @Override
            protected void onImageLoaded(Bitmap bitmap) {
                WeiboUtil.shareToWeibo(BaseShareActivity.this, WeiboUtil.createWeiboApi(BaseShareActivity.this), shareContent, bitmap);
            }

            @Override
            protected void onImageFailed() {
                WeiboUtil.shareToWeibo(BaseShareActivity.this, WeiboUtil.createWeiboApi(BaseShareActivity.this), shareContent,
                        BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the helper taken from SocialUtil.INSTANCE in onCreate, skipping it when it was
        // never set.
        if (socialHelper != null) {
            socialHelper.clear();
        }
    }

    @Override
    public void shareSuccess(int shareType) {
        // Result status 1 means success; socialError reports 0 for failure and 2 when the reason
        // contains the cancel button text.
        if (shareType == 2 || shareType == 3) {
            trackShareResult(1, getString(R.string.share_success));
        }
        resetShareTarget();
    }

    @Override
    public void socialError(String reason) {
        // Only reports when shareTarget marks a type 0 or 1 share in progress; reason must not be
        // null because contains is called on it.
        if (isWeChatSharePending()) {
            int status = 0;
            if (reason.contains(getString(R.string.bt_cancel))) {
                status = 2;
            }
            trackShareResult(status, reason);
        }
        resetShareTarget();
    }

    @Override
    public void loginSuccess(ThirdInfoEntity thirdInfoEntity) {
        // Nothing happens when the login result lacks WeChat info or a login result; otherwise its
        // access token goes to onWxAccessToken.
        WXInfoEntity wxInfoEntity = thirdInfoEntity.getWxInfo();
        if (wxInfoEntity != null && wxInfoEntity.getLoginResultEntity() != null) {
            String token = wxInfoEntity.getLoginResultEntity().getAccess_token();
            onWxAccessToken(token);
        }
    }

    /**
     * Empty hook for subclasses that need the access token after loginWeChat succeeds.
     */
    protected void onWxAccessToken(String token) {

    }

    protected void trackShareResult(int isSuccess, String result) {
        Map<String, String> trackValues = new HashMap<>();
        // Reads back the content stored by trackShare; details are added only when its channel is
        // ChannelPYQ or ChannelWX, otherwise the shareresult event is sent with an empty map.
        ShareContent shareContent = SharedPrefsUtil.getObject("wx_share_content", ShareContent.class);
        if (shareContent != null) {
            if (shareContent.channel.equalsIgnoreCase(ShareContent.ChannelPYQ) || shareContent.channel.equalsIgnoreCase(ShareContent.ChannelWX)) {
                if (shareContent.link != null) {
                    trackValues.put("shareurl", shareContent.link);
                }
                if (shareContent.desc != null) {
                    trackValues.put("sharecontent", shareContent.desc);
                }
                if (shareContent.channel != null) {
                    trackValues.put("sharetarget", shareContent.channel);
                }
                trackValues.put("shareresult", result);
            }
        }
        TrackingUtil.trackEvent(BaseShareActivity.this, "shareresult", trackValues);
    }
}
