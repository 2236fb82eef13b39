/*
 * Shows invite and share information from a ShareConfig and lets the user share it or copy the
 * invite code. onCreate first loads a per-user cached config from SharedPrefsUtil and draws it
 * through setupListeners, then asks ConfigHttper for a fresh one. A successful response rebuilds
 * the config, caches it under the same key and redraws. updateViews shows or hides the invite-code
 * and QR-code blocks depending on which parts of the config exist. Share buttons map to a numeric
 * type that is passed with the current config to shareWithConfig.
 */
package com.dranevex.zhiwang.activity.more;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseShareActivity;
import com.dranevex.zhiwang.bean.ShareConfig;
import com.dranevex.zhiwang.http.ConfigHttper;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.Gson;

import org.json.JSONObject;

@Layout(value = R.layout.activity_invite_friend)
public class InviteFriendActivity extends BaseShareActivity implements View.OnClickListener {
    /**
     * Null until a cached or fetched config exists, so every reader checks it first.
     */
    ShareConfig shareConfig;

    @InjectView(value = R.id.tv_invite_friend_hint)
    TextView topTipText;

    @InjectView(value = R.id.tv_invite_hint_1)
    TextView sharesTipText;

    @InjectView(value = R.id.rl_share_way_2)
    ViewGroup shareCodeContainer;

    @InjectView(value = R.id.tv_invite_hint_2)
    TextView shareCodeTitleText;

    @InjectView(value = R.id.tv_invite_code)
    TextView inviteCodeText;

    @InjectView(value = R.id.rl_share_way_3)
    ViewGroup qrCodeContainer;

    @InjectView(value = R.id.tv_invite_hint_3)
    TextView qrCodeTitleText;

    @InjectView(value = R.id.iv_qr_code)
    NetworkImageView qrCodeImage;

    @InjectView(value = R.id.tv_share_wx)
    TextView wxButton;

    @InjectView(value = R.id.tv_share_wx_friend)
    TextView wxFriendButton;

    @InjectView(value = R.id.tv_share_qzone)
    TextView qzoneButton;

    @InjectView(value = R.id.tv_share_qq)
    TextView qqButton;

    @InjectView(value = R.id.tv_share_sina)
    TextView sinaButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cache key comes from "shares" through Util.md5WithUserId, the same key that the
        // success handler writes back.
        shareConfig = SharedPrefsUtil.getObject(Util.md5WithUserId("shares"), ShareConfig.class);
        setupListeners();
        fetchShareConfig();
    }

    private void setupListeners() {
        wxButton.setOnClickListener(this);
        wxFriendButton.setOnClickListener(this);
        qzoneButton.setOnClickListener(this);
        qqButton.setOnClickListener(this);
        sinaButton.setOnClickListener(this);

        // Setting the same placeholder for both default and error means the QR slot shows the icon
        // while loading and when the load fails.
        qrCodeImage.setDefaultImageResId(R.drawable.icon_qrcode);
        qrCodeImage.setErrorImageResId(R.drawable.icon_qrcode);

        updateViews();
    }

    private void updateViews() {
        // With no config, both optional blocks are hidden and the two tip texts keep whatever the
        // layout gives them.
        if (shareConfig == null) {
            shareCodeContainer.setVisibility(View.GONE);
            qrCodeContainer.setVisibility(View.GONE);
            return;
        }

        // Null strings become "" so that a field missing from a new config clears the old text.
        topTipText.setText(shareConfig.top_tip == null ? "" : shareConfig.top_tip);
        sharesTipText.setText(shareConfig.shares_tip == null ? "" : shareConfig.shares_tip);

        if (shareConfig.share_code != null) {
            shareCodeContainer.setVisibility(View.VISIBLE);
            shareCodeTitleText.setText(shareConfig.share_code.title == null ? "" :
                    shareConfig.share_code.title);
            inviteCodeText.setText(shareConfig.share_code.code == null ? "" :
                    shareConfig.share_code.code);

            // 设置自定义字体
            Typeface fontFace = Typeface.createFromAsset(getAssets(), "DIN_Condensed_Bold.ttf");
            // The font is loaded from assets on every redraw that has a share code, which includes
            // the cached draw and each later successful fetch.
            inviteCodeText.setTypeface(fontFace);
        } else {
            shareCodeContainer.setVisibility(View.GONE);
        }

        if (shareConfig.qr_code != null) {
            qrCodeContainer.setVisibility(View.VISIBLE);
            qrCodeTitleText.setText(shareConfig.qr_code.title == null ? "" :
                    shareConfig.qr_code.title);
            // A null link is turned into "". With an empty URL, Volley's NetworkImageView loads
            // nothing and shows the default image set in setupListeners.
            qrCodeImage.setImageUrl(shareConfig.qr_code.link == null ? "" : shareConfig.qr_code.link,
                    RequestManager.getImageLoader());
        } else {
            qrCodeContainer.setVisibility(View.GONE);
        }
    }

    private void fetchShareConfig() {
        ResponseListener responseListener = new ResponseListener(this, null) {
            @Override
            public void onSuccess(JSONObject response) {
                // Only return_code 0 replaces the config. Any other code, or a missing one (read
                // as -1), keeps the current config but still redraws.
                if (response.optInt("return_code", -1) == 0) {
                    JSONObject shares = response.optJSONObject("shares");
                    // A success without a "shares" object still leaves a non-null config, and
                    // updateViews then hides any block that the empty config lacks.
                    shareConfig = shares == null ? null : new Gson().fromJson(shares.toString(), ShareConfig.class);
                    if (shareConfig == null) {
                        shareConfig = new ShareConfig();
                    }
                    // top_tip is read from the top level of the response, not from "shares", and
                    // replaces any parsed value; if missing, it becomes "".
                    shareConfig.top_tip = response.optString("top_tip", "");
                    // The config is cached after top_tip is merged, so the next onCreate draws the
                    // same content before its own fetch returns.
                    SharedPrefsUtil.putObject(Util.md5WithUserId("shares"), shareConfig);
                }

                updateViews();
            }

            @Override
            public boolean interceptError(VolleyError volleyError) {
                // Returning true marks the failure as handled here; this listener does not redraw,
                // so the views keep what was drawn from the cache.
                return true;
            }
        };
        ConfigHttper.requestConfigWithTimeout(responseListener);
    }

    /**
     * Does nothing unless a code is present; the code is used both as the clip label and as the
     * copied text.
     */
    public void copyInviteCode(View view) {
        if (shareConfig == null || shareConfig.share_code == null || shareConfig.share_code.code == null) {return;}

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(shareConfig.share_code.code, shareConfig.share_code.code);
        clipboard.setPrimaryClip(clip);
        showToast("复制成功", 0);
    }

    @Override
    public void onClick(View v) {
        handleShareClick(v.getId());
    }

    private void handleShareClick(int id) {
        // The share type defaults to 0 for WeChat; the other buttons map to 1 for moments, 2 for
        // Sina Weibo, 3 for Qzone and 4 for QQ.
        int type = 0;
        String location = null;
        switch (id) {
            case R.id.tv_share_wx:
                location = "微信";
                break;
            case R.id.tv_share_wx_friend:
                type =  1;
                location = "朋友圈";
                break;
            case R.id.tv_share_sina:
                type = 2;
                location = "新浪微博";
                break;
            case R.id.tv_share_qzone:
                type = 3;
                location = "QQ空间";
                break;
            case R.id.tv_share_qq:
                type = 4;
                location = "QQ";
                break;
        }
        // An unmatched id leaves location null, so no tracking event is sent, yet shareWithConfig
        // still runs with type 0.
        if (location != null) {
            TrackingUtil.onEvent(this, "Button", "Click", location, (getTitle().toString()), null);
        }
        // shareConfig is passed as is and may be null if neither the cache nor a fetch has
        // produced one.
        shareWithConfig(type, shareConfig);
    }

}
