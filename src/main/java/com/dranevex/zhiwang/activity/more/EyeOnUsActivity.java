/*
 * Shows contact rows for WeChat, Weibo, two QQ groups and a service email, and copies a row's text
 * to the clipboard when it is tapped. setupActions runs after super.onCreate and uses the injected
 * row layouts. For each row it sets this activity as the click listener and builds an
 * ActionViewWrapper with a label, an icon and grey content text. onClick logs a tracking event
 * with the row's label and the screen title, then passes the same row id to copyToClipboard. That
 * method switches on the id to choose the text and the tip. The Weibo row also opens Weibo when
 * socialHelper reports it installed.
 */
package com.dranevex.zhiwang.activity.more;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseShareActivity;
import com.dranevex.zhiwang.ui.ActionViewWrapper;
import com.dranevex.zhiwang.ui.Toast;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.WeiboUtil;

@Layout(value = R.layout.activity_eye_on_us)
public class EyeOnUsActivity extends BaseShareActivity implements View.OnClickListener {
    /**
     * Each row layout has a matching ActionViewWrapper field, and its view id is the key that both
     * onClick and copyToClipboard switch on.
     */
    @InjectView(value = R.id.rl_tencent_wechat)
    RelativeLayout wechatLayout;
    private ActionViewWrapper wechatAction;

    @InjectView(value = R.id.rl_qq_group_2)
    RelativeLayout qqGroup2Layout;
    private ActionViewWrapper qqGroup2Action;

    @InjectView(value = R.id.rl_service_email)
    RelativeLayout emailLayout;
    private ActionViewWrapper emailAction;

    @InjectView(value = R.id.rl_sina_weibo)
    RelativeLayout weiboLayout;
    private ActionViewWrapper weiboAction;

    @InjectView(value = R.id.rl_qq_group_1)
    RelativeLayout qqGroup1Layout;
    private ActionViewWrapper qqGroup1Action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActions();
    }

    private void setupActions() {
        wechatLayout.setOnClickListener(this);
        // Only the WeChat row hides its forward arrow; INVISIBLE keeps the arrow's space, so its
        // content lines up with the rows that still show an arrow.
        wechatLayout.findViewById(R.id.iv_forward).setVisibility(View.INVISIBLE);
        // The wrapper is built from the row and a label string, and the text shown in the row is
        // set separately through setContentColor.
        wechatAction = ActionViewWrapper.create(wechatLayout, getString(R.string.public_tencent_wechat));
        wechatAction.setLineImageResource(R.drawable.icon_tencent_wechat);
        // The content string set here is the same resource copyToClipboard copies for this row, so
        // what the user sees is what gets pasted.
        wechatAction.setContentColor(getString(R.string.zhiwang_public), getResources().getColor(R.color.b_grey));
        weiboLayout.setOnClickListener(this);
        weiboAction = ActionViewWrapper.create(weiboLayout, getString(R.string.public_sina_weibo));
        weiboAction.setLineImageResource(R.drawable.icon_sina_weibo);
        weiboAction.setContentColor(getString(R.string.zhiwang_public_sina), getResources().getColor(R.color.b_grey));
        qqGroup1Layout.setOnClickListener(this);
        qqGroup1Action = ActionViewWrapper.create(qqGroup1Layout, getString(R.string.public_qq_group_1));
        qqGroup1Action.setLineImageResource(R.drawable.icon_qq_group);
        qqGroup1Action.setContentColor(getString(R.string.zhiwang_public_qq_group_1), getResources().getColor(R.color.b_grey));
        qqGroup2Layout.setOnClickListener(this);
        qqGroup2Action = ActionViewWrapper.create(qqGroup2Layout, getString(R.string.public_qq_group_2));
        qqGroup2Action.setLineImageResource(R.drawable.icon_qq_group);
        qqGroup2Action.setContentColor(getString(R.string.zhiwang_public_qq_group_2), getResources().getColor(R.color.b_grey));
        emailLayout.setOnClickListener(this);
        emailAction = ActionViewWrapper.create(emailLayout, getString(R.string.service_email));
        emailAction.setLineImageResource(R.drawable.icon_email);
        emailAction.setContentColor(getString(R.string.zhiwang_public_service_email), getResources().getColor(
                R.color.b_grey));

        // Called once every row is configured, as the last step of setup.
        loadBackgroundBounds();
    }

    @Override
    public void onClick(View v) {
        // Every case logs a "Button"/"Click" event before copying; a view id outside these five
        // cases does nothing.
        switch (v.getId()) {
            case R.id.rl_qq_group_1:
                TrackingUtil.onEvent(this, "Button", "Click", getString(R.string.public_qq_group_1),
                        (getTitle().toString()), null);
                copyToClipboard(R.id.rl_qq_group_1);
                break;
            case R.id.rl_qq_group_2:
                TrackingUtil.onEvent(this, "Button", "Click", getString(R.string.public_qq_group_2),
                        (getTitle().toString()), null);
                copyToClipboard(R.id.rl_qq_group_2);
                break;
            case R.id.rl_service_email:
                TrackingUtil.onEvent(this, "Button", "Click", getString(R.string.service_email),
                        (getTitle().toString()), null);
                copyToClipboard(R.id.rl_service_email);
                break;
            case R.id.rl_sina_weibo:
                TrackingUtil.onEvent(this, "Button", "Click", getString(R.string.public_sina_weibo),
                        (getTitle().toString()), null);
                copyToClipboard(R.id.rl_sina_weibo);
                // The account text is copied before Weibo is launched, so it is already on the
                // clipboard when Weibo opens; without Weibo installed the tap only copies.
                if (socialHelper.isWeiboInstalled(this)) {
                    WeiboUtil.launchWeibo(this);
                }
                break;
            case R.id.rl_tencent_wechat:
                TrackingUtil.onEvent(this, "Button", "Click", getString(R.string.public_tencent_wechat),
                        (getTitle().toString()), null);
                copyToClipboard(R.id.rl_tencent_wechat);
                break;
        }
    }

    /**
     * ClipData and android.content.ClipboardManager were added in API level 11, and the annotation
     * marks this method as needing that level.
     */
    @TargetApi(11)
    private void copyToClipboard(int copiedTextId) {
        // If the id matches no case, both values stay empty and that empty text is still placed on
        // the clipboard.
        String copiedText = "";
        String tip = "";

        switch (copiedTextId) {
            case R.id.rl_tencent_wechat:
                copiedText = getString(R.string.zhiwang_public);
                tip = getString(R.string.wechat_number_copied);
                break;
            case R.id.rl_sina_weibo:
                copiedText = getString(R.string.zhiwang_public_sina);
                tip = getString(R.string.sina_weibo_copied);
                break;
            case R.id.rl_qq_group_1:
                copiedText = getString(R.string.zhiwang_public_qq_group_1);
                tip = getString(R.string.QQ_group_number_copied);
                break;
            case R.id.rl_qq_group_2:
                copiedText = getString(R.string.zhiwang_public_qq_group_2);
                tip = getString(R.string.QQ_group_number_copied);
                break;
            case R.id.rl_service_email:
                copiedText = getString(R.string.zhiwang_public_service_email);
                tip = getString(R.string.service_email_copied);
                break;
        }

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // "zhiwang" is only the clip's description label; the text that gets pasted is copiedText.
        ClipData clip = ClipData.newPlainText("zhiwang", copiedText);
        clipboard.setPrimaryClip(clip);

        //微信公众号不显示toast
        if (copiedTextId != R.id.rl_tencent_wechat) {
            // A WeChat tap therefore copies silently, while the other rows show their tip; both QQ
            // groups share one tip string.
            Toast.makeText(this, tip, 0).show();
        }
    }

    /**
     * inJustDecodeBounds makes decodeResource read only the image size into opt (outWidth,
     * outHeight) without allocating pixels, and the call returns null in that mode.
     */
    private void loadBackgroundBounds() {
        getResources().getDisplayMetrics();
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.eye_on_us_background, opt);
    }
}
