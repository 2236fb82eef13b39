/*
 * Shared behaviour for the trade result screens. showAccessory reads a PayResult's accessory
 * entries by id and fills optional parts of a content view: a bottom banner, then either a tag row
 * or, only when no tag entry exists, a text link. Each click opens the entry's URL and sends a
 * tracking event with a urltype label. showCampPopup shows a text or picture dialog, and the
 * picture dialog's confirm button goes through handleCampAction. The class also consumes the back
 * key and offers helpers that start the tab container or trade record screens.
 */
package com.dranevex.zhiwang.activity.result;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseShareActivity;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.activity.asset.TradeRecordActivity;
import com.dranevex.zhiwang.bean.CampAction;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PayResult;
import com.dranevex.zhiwang.dialog.ConfirmWithPicDialog;
import com.dranevex.zhiwang.dialog.ShareDialog;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.HashMap;

/**
 * 交易结果相关活动基类
 */
public class BaseResultActivity extends BaseShareActivity {

    /**
     * Each part is looked up by id inside the given view and skipped if that view is missing. A
     * layout may therefore include any subset of banner, tag row and link text.
     */
    protected void showAccessory(View contentView, PayResult payResult) {
        if (contentView == null || payResult == null || payResult.accessory == null) {
            return;
        }

        KeyValue[] accessory = payResult.accessory;

        //绑定底部广告条
        KeyValue banner = KeyValueUtil.findById(accessory, "banner");
        bindBottomBanner(contentView, banner);

        //绑定底部标签规则
        KeyValue tagInfo = KeyValueUtil.findById(accessory, "tag");
        if (tagInfo != null) {
            bindTagInfo(contentView, tagInfo);
        } else {
            //底部链接
            KeyValue linkInfo = KeyValueUtil.findById(accessory, "link");
            bindLinkAction(contentView, linkInfo);
        }
    }

    /**
     * A link needs a non-empty key as its label. A non-empty value makes the text underlined,
     * link-coloured and clickable. An empty value shows the label in grey with no click listener.
     */
    private void bindLinkAction(View contentView, KeyValue linkInfo) {
        if (linkInfo == null || TextUtils.isEmpty(linkInfo.key)) {
            return;
        }

        final TextView linkText = (TextView)contentView.findViewById(R.id.tv_action);
        if (linkText == null) {
            return;
        }

        linkText.setVisibility(View.VISIBLE);
        linkText.setText(linkInfo.key);

        if (!TextUtils.isEmpty(linkInfo.value)) {
            linkText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            linkText.setTextColor(Util.getColorSafe(this, R.color.f_link));
            linkText.setOnClickListener(v -> {
                ContextUtil.openUrl(this, linkInfo.value);

                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("urltype", "文字链");
                TrackingUtil.onEvent(this, "Button", "Click", "url", getPageTitle(), hashMap);
            });
        } else {
            linkText.setTextColor(Util.getColorSafe(this, R.color.b_grey));
        }
    }

    /**
     * Unlike the banner and the link, the tag is shown without checking its fields. Its key is the
     * text, extra is the icon URL, and value is the URL opened when the whole container is
     * clicked.
     */
    private void bindTagInfo(View contentView, KeyValue tagInfo) {
        View actionContainer = contentView.findViewById(R.id.rl_tag_info);
        if (actionContainer == null) {
            return;
        }

        actionContainer.setVisibility(View.VISIBLE);

        TextView tagText = (TextView)contentView.findViewById(R.id.tv_tag);
        if (tagText != null) {
            tagText.setText(tagInfo.key);
        }

        NetworkImageView iconImage = (NetworkImageView)contentView.findViewById(R.id.niv_tag_icon);
        if (iconImage != null) {
            iconImage.setImageUrl(tagInfo.extra, RequestManager.getImageLoader());
        }

        actionContainer.setOnClickListener(v -> {
            ContextUtil.openUrl(this, tagInfo.value);

            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("urltype", "消息通知");
            TrackingUtil.onEvent(this, "Button", "Click", "url", getPageTitle(), hashMap);
        });
    }

    /**
     * The key is the image URL and must be non-empty, and value is the URL opened on click.
     * Without an entry the image keeps its layout visibility.
     */
    private void bindBottomBanner(View contentView, KeyValue banner) {
        if (banner == null || TextUtils.isEmpty(banner.key)) {
            return;
        }

        NetworkImageView bannerImage = (NetworkImageView) contentView.findViewById(R.id.niv_bottom_banner);
        if (bannerImage == null) {
            return;
        }

        bannerImage.setVisibility(View.VISIBLE);
        bannerImage.setImageUrl(banner.key, RequestManager.getImageLoader());
        bannerImage.setOnClickListener(v -> {
            ContextUtil.openUrl(this, banner.value);

            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("urltype", "活动图片");
            TrackingUtil.onEvent(this, "Button", "Click", "url", getPageTitle(), hashMap);
                });
    }

    protected void showCampPopup(PayResult payResult) {
        if (payResult == null || payResult.camp_popup == null) {
            return;
        }

        // Tracked as shown before either dialog is built.
        TrackingUtil.onEvent(this, "Popup", "popup", "购买成功弹窗", getPageTitle(), null);

        // isText selects a plain message dialog built from context and description. Otherwise a
        // picture dialog uses description as its confirm text and image_url as its picture.
        if (payResult.camp_popup.isText()) {
            showManagedDialog(DialogUtil.buildMessageDialog(this, payResult.camp_popup.context, payResult.camp_popup.description, null));
        } else {
            final ConfirmWithPicDialog campDialog = new ConfirmWithPicDialog(this, getPageTitle());
            campDialog.setConfirmText(payResult.camp_popup.description);
            campDialog.setPictureUrl(payResult.camp_popup.image_url);

            // Negative dismisses the dialog; positive runs the camp action without dismissing
            // here; any other button code is ignored.
            campDialog.setConfirmListener((dialog, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        TrackingUtil.onEvent(this, "Button", "Click", "购买成功弹窗-关闭", getPageTitle(), null);
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        handleCampAction(payResult.camp_popup);
                        TrackingUtil.onEvent(this, "Button", "Click", "购买成功弹窗-去看看", getPageTitle(), null);
                        break;
                    default:
                        break;
                }
            });

            showManagedDialog(campDialog);
        }
    }

    /**
     * Share is chosen only when isShare holds and share_context is present. A share action without
     * share_context falls through to the isH5 check, and if that also fails nothing happens.
     */
    private void handleCampAction(CampAction campAction) {
        if (campAction == null) {
            return;
        }

        if (campAction.isShare() && campAction.share_context != null) {
            ShareDialog shareDialog = new ShareDialog(this);
            shareDialog.setOnShareListener((dialog, which) -> shareContent(which, campAction.share_context));

            showManagedDialog(shareDialog);
        } else if (campAction.isH5()) {
            ContextUtil.openUrl(this, campAction.context);
        }
    }

    /**
     * KEYCODE_BACK returns true, so the back press never reaches the superclass. Leaving a result
     * screen has to go through its buttons or the toolbar home item.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int eventKey = event.getKeyCode();
        switch (eventKey) {
            case KeyEvent.KEYCODE_BACK:
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Toolbar home goes through goToAssets, which in this class only calls
            // goToAssetTab. Subclasses can override it.
            case android.R.id.home:
                goToAssets();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The public (View) signature is the form an android:onClick layout attribute needs. The
     * success hint string is tracked as the label before navigating.
     */
    public void onGotoAssetsClick(View view) {
        TrackingUtil.trackClick(this, getString(R.string.buy_result_success_hint));
        goToAssets();
    }

    protected void goToAssets() {
        goToAssetTab();
    }

    /**
     * Both tab helpers start TabContainerActivity with an int "tab" extra: 1 here and 3 in
     * openMineTab.
     */
    protected void goToProductTab()  {
        Intent intent = new Intent(this, TabContainerActivity.class);
        intent.putExtra("tab", 1);

        startActivity(intent);
    }

    protected void openMineTab()  {
        Intent intent = new Intent(this, TabContainerActivity.class);
        intent.putExtra("tab", 3);

        startActivity(intent);
    }

    /**
     * Opens the trade record for the given id, passing null as the third createIntent argument.
     */
    protected void openTradeRecord(long transRecordId) {
        startActivity(TradeRecordActivity.createIntent(this, transRecordId, null));
    }
}
