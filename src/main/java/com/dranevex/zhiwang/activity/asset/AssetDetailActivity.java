/*
 * Shows the detail page for one purchased asset held in the inherited assetRecord, and starts the
 * liquidate, cancel-liquidate, direct redeem and continued-investment flows from it. onCreate
 * calls bindAssetRecord, which fills each section from the record's fields and hides any section
 * whose data is absent. refreshAssetDetail replaces assetRecord with a fresh copy from the server
 * and binds again, so each binder resets or clears the views it owns. Buttons and rows send
 * requests through the Httper helpers, and successful responses open follow-up activities,
 * password dialogs or messages. Trusteeship checks and web verification return through
 * onActivityResult, which restarts the matching step.
 */
package com.dranevex.zhiwang.activity.asset;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.pension.PensionRedeemResultActivity;
import com.dranevex.zhiwang.activity.result.LiquidateResultActivity;
import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.bean.BottomButton;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.MsgAlert;
import com.dranevex.zhiwang.bean.PensionRedeemResult;
import com.dranevex.zhiwang.dialog.CommonImageDialog;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.event.OnPensionP2pRedeemEvent;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.BaseImageListener;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.LiquidateHttper;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.ItemViewFormatter;
import com.dranevex.zhiwang.ui.Toast;
import com.dranevex.zhiwang.util.AmountUtil;
import com.dranevex.zhiwang.util.BitmapResizeUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.MsgAlertHandle;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.SpanStringBuilder;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TopSnackbarUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Relies on inherited members such as assetRecord, checkTrusteeshipStatus, showManagedDialog,
 * showTradePasswordInputFull, showPasswordErrorDialog, dismissCurrentDialog and showToast, which
 * are not declared here.
 */
@Layout(R.layout.activity_asset_detail)
public class AssetDetailActivity extends BaseAssetDetailActivity {
    /**
     * Holds one row per asset_detail_tips entry, except an entry with id extra_interest_desc,
     * which goes to extraInterestKey and extraInterestValue instead.
     */
    @InjectView(R.id.ll_asset_container)
    LinearLayout assetContainer;

    /**
     * Holds one clickable row per related_url_tips entry, and each row opens that entry's value as
     * a URL.
     */
    @InjectView(R.id.ll_url_container)
    LinearLayout urlContainer;

    /**
     * Shown only when the record has a bottom_button with a non-empty tip.
     */
    @InjectView(R.id.rl_bt_container)
    ViewGroup bottomButtonContainer;

    /**
     * This label and extraInterestValue are hidden at the start of every bindAssetList call and
     * shown again only if the new data still has an extra_interest_desc entry.
     */
    @InjectView(R.id.tv_extra_interest_key)
    TextView extraInterestKey;

    @InjectView(R.id.tv_extra_interest_value)
    TextView extraInterestValue;

    /**
     * Bound from cont_invest_entrance and opens the reinvest page when tapped.
     */
    @InjectView(R.id.rl_reinvest_entrance)
    ViewGroup reinvestEntrance;

    /**
     * Holds the liquidate_related_tips rows and is hidden when that array is null or empty.
     */
    @InjectView(R.id.ll_liquidate_container)
    ViewGroup liquidateContainer;

    /**
     * Hidden when the record has no liquidate_entrance, and otherwise starts onLiquidateClick when
     * tapped.
     */
    @InjectView(R.id.rl_liquidate_entrance)
    ViewGroup liquidateEntrance;

    /**
     * Tapping it loads the source asset and opens it in a new instance of this activity.
     */
    @InjectView(R.id.rl_source_asset)
    ViewGroup sourceAssetContainer;

    /**
     * Shows only the key of liquidate_cancel_tip, with its forward arrow hidden.
     */
    @InjectView(R.id.v_liquidate_cancel_tip)
    ViewGroup liquidateCancelTip;

    /**
     * Shows liquidating_tip's key as the title and its value as the description.
     */
    @InjectView(R.id.ll_liquidating_tip_container)
    ViewGroup liquidatingTipContainer;

    /**
     * Shows the record's disclaimer value after StringFormatUtil.linkifyBracketDates has processed
     * it, and is hidden when that value is empty.
     */
    @InjectView(R.id.insurance_applicant_service)
    TextView disclaimerText;

    /**
     * Shows add_interest_tip, and is hidden when that text is empty.
     */
    @InjectView(R.id.tv_interest_tip)
    TextView interestTip;

    /**
     * Rebuilt on every bindAssetRecord call and sent as a tracking label when URL rows and the
     * continued-investment entrance are clicked.
     */
    private String purchasedTitle;

    /**
     * This color and keyColor are resolved once in onCreate, before the first bind, and each later
     * rebind reuses them.
     */
    private int extraValueColor;

    private int keyColor;

    /**
     * These two labels are sent as the status in the password tracking events of submitContInvest,
     * one for a zero return code and one for every other outcome.
     */
    private final String successLabel = "成功";
    private final String failureLabel = "失败";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every binder reads assetRecord without a null check, so when there is no record the page
        // finishes and returns before any binding runs.
        if (assetRecord == null) {
            finish();
            return;
        }
        // The colors must be resolved before bindAssetRecord, because the row binders apply them
        // to each key and value they create.
        extraValueColor = Util.getColorSafe(this, R.color.a_black);
        keyColor = Util.getColorSafe(this, R.color.b_grey);
        bindAssetRecord();
    }

    @Override
    protected void trackPageView() {
        // Adds the record's channel as a parameter to the page-view event, and uses the inherited
        // tracking when there is no record.
        if (assetRecord != null) {
            Map<String, String> map = new HashMap<>();
            map.put("channel", assetRecord.channel);
            TrackingUtil.trackPageStartWithParams(this, getPageTitle(), map);
        } else {
            super.trackPageView();
        }
    }

    private void bindAssetRecord() {
        setTitle(assetRecord.asset_title);
        // The null check keeps the word "null" out of the label, so a missing title gives the
        // prefix and suffix joined by two hyphens.
        purchasedTitle = "已购买-" + (assetRecord.asset_title == null ? "" : assetRecord.asset_title) + "-产品介绍";
        bindAssetList(assetRecord.asset_detail_tips);
        bindAddInterestTip();
        bindUrlList(assetRecord.related_url_tips);
        bindContInvestEntrance();
        bindLiquidateViews();
        bindBottomButton();

        // The disclaimer is shown only when it exists and its value is non-empty, and otherwise
        // the view is hidden, so a rebind never leaves old text visible.
        if (assetRecord.disclaimer != null
                && !TextUtils.isEmpty(assetRecord.disclaimer.value)) {
            disclaimerText.setVisibility(View.VISIBLE);
            disclaimerText.setText(StringFormatUtil.linkifyBracketDates(
                    disclaimerText,
                    assetRecord.disclaimer.value, R.color.blue,this
            ));
        } else {
            disclaimerText.setVisibility(View.GONE);
        }
    }

    private void bindLiquidateViews() {
        // These three sections are bound before the early return below, so they still update when
        // liquidate_related_tips is empty.
        bindLiquidateEntrance();
        bindSourceAsset();
        bindLiquidateTips();
        KeyValue[] array = assetRecord.liquidate_related_tips;
        if (array == null || array.length == 0) {
            liquidateContainer.setVisibility(View.GONE);
            return;
        }

        liquidateContainer.setVisibility(View.VISIBLE);
        // The container is cleared before rows are added, so a rebind after refreshAssetDetail
        // replaces the old rows instead of adding duplicates.
        liquidateContainer.removeAllViews();

        final LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < array.length; i++) {
            final KeyValue kv = array[i];
            View.OnClickListener listener = null;
            // Only entries with a non-empty value get a click listener that tracks the key and
            // opens the value as a URL, and only those rows use the layout with a URL marker.
            if (!TextUtils.isEmpty(kv.value)) {
                listener = (v) -> {
                    TrackingUtil.trackClick(this, kv.key);
                    ContextUtil.openUrl(this, kv.value);
                };
            }
            View v = inflater.inflate(
                    listener == null ? R.layout.item_key_value : R.layout.item_key_value_with_url,
                    liquidateContainer, false);

            // A row is clickable only when it has a listener, so rows without a URL stay inert.
            v.setClickable(listener != null);
            // Passes the row's index and the array length so the divider style matches its
            // position in the list.
            formatItemView(v, i, array.length);

            TextView key = (TextView) v.findViewById(R.id.tv_key);
            key.setText(kv.key);
            key.setTextColor(keyColor);

            TextView value = (TextView) v.findViewById(R.id.tv_extra);
            value.setText(kv.extra);
            value.setTextColor(extraValueColor);

            // Plain rows receive a null listener here, so they keep the non-clickable state set
            // above.
            v.setOnClickListener(listener);

            liquidateContainer.addView(v);
        }
    }

    private void bindLiquidateTips() {
        if (assetRecord.liquidate_cancel_tip == null) {
            liquidateCancelTip.setVisibility(View.GONE);
        } else {
            liquidateCancelTip.setVisibility(View.VISIBLE);
            TextView key = (TextView) liquidateCancelTip.findViewById(R.id.tv_notification_text);
            key.setText(assetRecord.liquidate_cancel_tip.key);
            // The forward arrow is hidden because this tip has no click action here.
            liquidateCancelTip.findViewById(R.id.img_notification_forward).setVisibility(View.GONE);
        }

        if (assetRecord.liquidating_tip == null) {
            liquidatingTipContainer.setVisibility(View.GONE);
        } else {
            liquidatingTipContainer.setVisibility(View.VISIBLE);
            TextView title = (TextView) liquidatingTipContainer.findViewById(R.id.tv_liquidating_tip);
            title.setText(assetRecord.liquidating_tip.key);
            TextView content = (TextView) liquidatingTipContainer.findViewById(R.id.tv_liquidating_desc);
            content.setText(assetRecord.liquidating_tip.value);
        }
    }

    private void requestLiquidate() {
        Map<String, String> params = new HashMap<>();
        // The null check is kept here although assetRecord is used unguarded elsewhere. "from"
        // is always sent.
        if (assetRecord != null) {
            params.put("asset_id", StringUtil.longToString(assetRecord.asset_id));
        }
        params.put("from", "liquidate");
        // openLiquidateActivity runs once the trusteeship check passes, and 9109 is the request
        // code that onActivityResult matches to restart requestLiquidate.
        checkTrusteeshipStatus(params, 9109, this::openLiquidateActivity);
    }

    private void onLiquidateClick() {
        // A user who is not logged in gets no response from this tap.
        if (!QxfApplication.isLogin()) {
            return;
        }
        MsgAlert alert = assetRecord.liquidate_alert;
        // Without a liquidate_alert the flow goes straight to the trusteeship check.
        if (alert == null) {
            requestLiquidate();
            return;
        }

        // An alert whose more_action_target is "redeem" shows a confirm dialog whose positive
        // button redeems directly through requestPensionRedeem instead of starting liquidation,
        // and both buttons are tracked by their labels.
        if (TextUtils.equals(alert.more_action_target, "redeem")) {
            // 增值计划特殊处理
            TrackingUtil.onEvent(this, "Show", "资产退出弹窗");
            DialogUtil.buildConfirmDialog(
                    this,
                    alert.message,
                    alert.more_action_tip,
                    alert.close_tip,
                    (dialog, which) -> {
                        TrackingUtil.trackClick(this, alert.more_action_tip);
                        requestPensionRedeem();
                    }, (dialog, which) -> TrackingUtil.trackClick(this, alert.close_tip));
            return;
        }

        // Any other alert goes through MsgAlertHandle, and only its "continue" action goes on to
        // requestLiquidate.
        new MsgAlertHandle(this, alert, "")
                .addCallback("continue", text -> requestLiquidate())
                .show();
    }

    /***
     * 增值计划直接赎回
     */
    private void requestPensionRedeem() {
        Map<String, String> params = new HashMap<>();
        // The asset id is read without a null check here, unlike in requestLiquidate.
        params.put("asset_id", StringUtil.longToString(assetRecord.asset_id));
        CommonHttper.requestWithParams(URLConfig.portfolioPlanAssetRedeemUrl, params, new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            protected void onSuccess(JSONObject json) {
                int errorCode = json.optInt("return_code", -1);
                // Only return_code 0 acts here, and any other code gets no handling in this
                // method.
                if (errorCode == 0) {
                    // The refresh_asset flag is set before the result page opens, and that page
                    // returns with request code 3019, which onActivityResult handles by setting
                    // the flag again and closing this page on RESULT_OK.
                    SharedPrefsUtil.putBoolean("refresh_asset", true);
                    PensionRedeemResult redeemResult = GsonUtil.fromJson(json.toString(), PensionRedeemResult.class);
                    startActivityForResult(PensionRedeemResultActivity.createIntent(AssetDetailActivity.this, redeemResult, assetRecord), 3019);
                    // The event is posted after the result activity is started, so subscribers
                    // learn of the redeem as soon as it succeeds.
                    EventBus.getDefault().post(new OnPensionP2pRedeemEvent());
                }
            }

            @Override
            protected boolean interceptError(VolleyError volleyError) {
                return false;
            }
        });
    }

    private void openLiquidateActivity() {
        // The request runs first and LiquidateActivity opens only on success, with the asset id,
        // the title and the liquidate_start_info string, which optString turns into an empty
        // string when the field is missing.
        LiquidateHttper.requestLiquidate(assetRecord.asset_id,
                new CommonQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
                    @Override
                    public void onDataReceived(JSONObject data) {
                        final Intent intent = new Intent(AssetDetailActivity.this, LiquidateActivity.class);
                        intent.putExtra("asset_id", assetRecord.asset_id);
                        intent.putExtra("asset_title", assetRecord.asset_title);
                        intent.putExtra("liquidate_display_info", data.optString("liquidate_start_info"));
                        startActivity(intent);
                    }
                });
    }

    private void bindBottomButton() {
        final BottomButton bottomButton = assetRecord.bottom_button;
        // A button with no tip counts as absent, so the whole bottom bar is hidden.
        if (bottomButton == null
                || TextUtils.isEmpty(bottomButton.tip)) {
            bottomButtonContainer.setVisibility(View.GONE);
            return;
        }
        bottomButtonContainer.setVisibility(View.VISIBLE);
        final Button button = (Button) bottomButtonContainer.findViewById(R.id.bt_buy);
        // The enabled state comes from the server, so a disabled button shows its tip but cannot
        // be tapped.
        button.setEnabled(bottomButton.enable);
        button.setText(assetRecord.bottom_button.tip);

        // Each tap is tracked with the button text and the asset title, and then dispatched on
        // action_type, and any other action type gets only the tracking.
        button.setOnClickListener((v) -> {
            Map<String, String> map = new HashMap<>();
            map.put("asset_title", assetRecord.asset_title);
            TrackingUtil.onEvent(this,"Click",
                    button.getText().toString(),
                    map);
            if (bottomButton.action_type == BottomButton.GOTO_REINVEST) {
                goReinvest();
            } else if (bottomButton.action_type == BottomButton.GOTO_CANCEL_LIQUIDATE) {
                showCancelLiquidateDialog();
            } else if (bottomButton.action_type == BottomButton.GOTO_AUTO_CONT_INVEST) {
                onContInvestClick();
            }
        });
    }

    private void showCancelLiquidateDialog() {
        DialogUtil.buildConfirmDialog(
                this,
                getString(R.string.alert_title_cancel_liquidate),
                getString(R.string.cancel_liquidate),
                getString(R.string.continue_liquidate),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cancel request sends no password and -1 for the third argument, with
                        // target "cancel", and only its response decides the next step.
                        LiquidateHttper.requestLiquidateTarget(assetRecord.asset_id,
                                null,
                                -1,
                                "cancel",
                                new ResponseListener(
                                        AssetDetailActivity.this,
                                        DialogUtil.showPayProgressDialog(AssetDetailActivity.this)) {
                            @Override
                            protected void onSuccess(JSONObject json) {
                                int errorCode = json.optInt("return_code", -1);
                                if (errorCode == 0) {
                                    // When need_trusteeship is true the cancel is submitted at
                                    // once with a null password, and otherwise the user is asked
                                    // for the trade password first.
                                    if (json.optBoolean("need_trusteeship", false)) {
                                        submitLiquidate(null);
                                        return;
                                    }
                                    showLiquidatePasswordDialog();
                                }
                            }
                            @Override
                            protected boolean interceptError(VolleyError error) {
                                return false;
                            }
                        });
                    }
                },
                null);
    }

    private void showLiquidatePasswordDialog() {
        // The dialog is built inside AmountUtil.runIfReady, so it appears only when that helper
        // runs the callback.
        AmountUtil.runIfReady(this, () -> {
            InputTradePasswordDialog dialog = new InputTradePasswordDialog(this);
            dialog.setTitle(R.string.input_trade_password_title);
            KeyValue tip = assetRecord.liquidate_trade_password_tip;
            if(tip != null) {
                // Key and value are joined by a newline, and color tags in the text are rendered
                // in red.
                dialog.setMessage(
                        StringFormatUtil.applyColorTags(tip.key + "\n" + tip.value, Util.getColorSafe(this, R.color.g_red)));
            }
            dialog.setBankHintText(null);
            dialog.setBuyButton(R.string.bt_confirm,
                    (dialog1, which) -> submitLiquidate(dialog.getEncryptedPassword()));
            showManagedDialog(dialog);
        });
    }

    private void submitLiquidate(String password) {
        // The password is null when this runs from the need_trusteeship path of
        // showCancelLiquidateDialog.
        LiquidateHttper.requestLiquidatePassword(assetRecord.asset_id,
                password,
                new ResponseListener(
                        AssetDetailActivity.this,
                        DialogUtil.showPayProgressDialog(AssetDetailActivity.this)) {
            @Override
            protected void onSuccess(JSONObject json) {
                int errorCode = json.optInt("return_code", -1);
                if (errorCode == 0) {
                    String result = json.optString("liquidate_result");
                    // liquidate_result arrives as a JSON string and is parsed into a KeyValue,
                    // which is then passed to the result page.
                    KeyValue liquidateResult = GsonUtil.getGson().fromJson(result, KeyValue.class);
                    Intent intent = new Intent(AssetDetailActivity.this, LiquidateResultActivity.class);
                    intent.putExtra("liquidate_result", liquidateResult);
                    intent.putExtra("activity_title", getString(R.string.cancel_success));
                    startActivity(intent);
                    // Finishing this page means that going back from the result page does not
                    // return to this detail page.
                    finish();
                    return;
                }
                // Every non-zero return code shows the server's return_message in a top snackbar.
                TopSnackbarUtil.show(AssetDetailActivity.this, json.optString("return_message"));
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        });
    }

    private void bindUrlList(KeyValue[] array) {
        // A null array hides the section, while an empty array shows the container with no rows.
        if (array == null) {
            urlContainer.setVisibility(View.GONE);
            return;
        }

        urlContainer.setVisibility(View.VISIBLE);
        // bindAssetRecord runs again after refreshAssetDetail, so old rows are cleared before the
        // new ones are added.
        urlContainer.removeAllViews();

        final LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < array.length; i++) {
            final KeyValue kv = array[i];
            // Unlike the liquidate rows, every URL row uses the URL layout and gets a click
            // listener, whatever its value.
            View v = inflater.inflate(R.layout.item_key_value_with_url, urlContainer, false);

            formatItemView(v, i, array.length);

            TextView key = (TextView) v.findViewById(R.id.tv_key);
            key.setTextColor(keyColor);
            key.setText(kv.key);

            TextView value = (TextView) v.findViewById(R.id.tv_extra);
            value.setText(kv.extra);
            value.setTextColor(extraValueColor);

            v.setOnClickListener((v2) -> {
                ContextUtil.openUrl(this, kv.value);
                // The click is tracked after the URL is opened, with the row key and
                // purchasedTitle as labels.
                TrackingUtil.onEvent(this, "Button", "Click", kv.key, purchasedTitle, null);
            });

            urlContainer.addView(v);
        }
    }

    private void bindAssetList(KeyValue[] array) {
        // The extra-interest views are hidden first, so a rebind whose data no longer has an
        // extra_interest_desc entry does not leave old values showing.
        extraInterestKey.setVisibility(View.GONE);
        extraInterestValue.setVisibility(View.GONE);
        if (array == null) {
            assetContainer.setVisibility(View.GONE);
            return;
        }
        assetContainer.setVisibility(View.VISIBLE);
        assetContainer.removeAllViews();
        final LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < array.length; i++) {
            final KeyValue kv = array[i];
            // An extra_interest_desc entry fills the dedicated views instead of adding a row, and
            // its value is color-tagged in red like the row values.
            if ("extra_interest_desc".equals(kv.id)) {
                extraInterestKey.setVisibility(View.VISIBLE);
                extraInterestKey.setText(kv.key);
                extraInterestValue.setVisibility(View.VISIBLE);
                extraInterestValue.setText(StringFormatUtil.applyColorTags(kv.value, Util.getColorSafe(this, R.color.g_red)));
            } else {
                View v = inflater.inflate(R.layout.item_key_value, assetContainer, false);
                formatItemView(v, i, array.length);

                TextView key = (TextView) v.findViewById(R.id.tv_key);
                key.setText(kv.key);
                key.setTextColor(keyColor);

                TextView value = (TextView) v.findViewById(R.id.tv_extra);
                value.setText(StringFormatUtil.applyColorTags(kv.value, Util.getColorSafe(this, R.color.g_red)));
                value.setTextColor(extraValueColor);

                // The id is compared without regard to case. When extra is "0" the payback-account
                // row shows no arrow and cannot be tapped, and any other extra gives it a forward
                // arrow and opens the account editor.
                if ("payback_account".equalsIgnoreCase(kv.id)) {
                    if (TextUtils.equals(kv.extra, "0")) {
                        value.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        value.setCompoundDrawablePadding(0);
                        v.setClickable(false);
                    } else {
                        value.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.forward, 0);
                        value.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.margin_5));
                        v.setClickable(true);
                        v.setOnClickListener((v2) -> requestProductAsset());
                    }
                    // A non-empty icon replaces the drawable set just above with the explain icon
                    // and makes the value text clickable to show that image. A clickable child
                    // takes touches on itself, while taps elsewhere on the row still reach the
                    // row's listener.
                    if (!TextUtils.isEmpty(kv.icon)) {
                        value.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_explain, 0);
                        value.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.margin_5));
                        value.setClickable(true);
                        value.setOnClickListener((v3) -> fetchAndShowImage(kv.icon));
                    } else {
                        // Without an icon the value's listener is cleared, so only the row can
                        // respond to taps.
                        value.setClickable(false);
                        value.setOnClickListener(null);
                    }
                } else {
                    // Rows that are not payback-account rows are display-only.
                    v.setClickable(false);
                }
                assetContainer.addView(v);
            }
        }
    }

    private void bindAddInterestTip() {
        if (!TextUtils.isEmpty(assetRecord.add_interest_tip)) {
            interestTip.setVisibility(View.VISIBLE);
            interestTip.setText(assetRecord.add_interest_tip);
        } else {
            interestTip.setVisibility(View.GONE);
        }
    }

    private void requestProductAsset() {
        AssetHttper.requestProductAsset(String.valueOf(assetRecord.asset_id),
                new BaseQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
                    @Override
                    public void onSuccessResponse(JSONObject data) {
                        // The base handling runs first, and the return code is then checked here.
                        super.onSuccessResponse(data);
                        // On code 0 the accounts and tips strings from payback_account_info go to
                        // ModifyPaybackAccountActivity with request code 3009, whose RESULT_OK
                        // makes onActivityResult refresh this page.
                        if (data.optInt("return_code") == 0) {
                            data = data.optJSONObject("payback_account_info");
                            String accounts = data.optString("accounts");
                            String tips = data.optString("tips");

                            Intent intent = new Intent(AssetDetailActivity.this, ModifyPaybackAccountActivity.class);
                            intent.putExtra("accounts", accounts);
                            intent.putExtra("tips", tips);
                            intent.putExtra("asset_id", assetRecord.asset_id);
                            startActivityForResult(intent, 3009);
                        } else {
                            // Any other code shows return_message in a short toast.
                            String message = data.optString("return_message");
                            Toast.makeText(AssetDetailActivity.this, message, android.widget.Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });
    }

    private void fetchAndShowImage(String url) {
        Util.fetchImage(url, new BaseImageListener() {
            @Override
            protected void onImageFailed() {

            }

            @Override
            protected void onImageLoaded(Bitmap bitmap) {
                // The bitmap passes through BitmapResizeUtil.resizeToFullHd before it is shown in
                // the dialog.
                showImageDialog(BitmapResizeUtil.resizeToFullHd(AssetDetailActivity.this, bitmap));
            }
        });
    }

    private void showImageDialog(Bitmap bitmap) {
        final CommonImageDialog dialog = new CommonImageDialog(this);
        dialog.setBitmap(bitmap);
        dialog.show();
    }

    private void formatItemView(View v, int pos, int size) {
        // The style depends on the row's position. With size 1 the only row gets both lines. With
        // size 3, row 0 gets a top line, row 1 an indented top line, and row 2 both lines with an
        // indented top.
        if (size == 1) {
            ItemViewFormatter.decorateBothLines(v);
        } else if (pos == 0) {
            ItemViewFormatter.decorateTopLine(v);
        } else if (pos == size - 1) {
            ItemViewFormatter.decorateBothLinesTopIndented(v);
        } else {
            ItemViewFormatter.decorateTopLineIndented(v);
        }
    }

    private void bindContInvestEntrance() {
        if (assetRecord.cont_invest_entrance == null) {
            reinvestEntrance.setVisibility(View.GONE);
        } else {
            reinvestEntrance.setVisibility(View.VISIBLE);
            // The entrance is a single row, so it always gets both divider lines.
            ItemViewFormatter.decorateBothLines(reinvestEntrance);
            TextView key = (TextView) reinvestEntrance.findViewById(R.id.tv_key);
            key.setText(assetRecord.cont_invest_entrance.key);
            key.setTextColor(keyColor);
            TextView value = (TextView) reinvestEntrance.findViewById(R.id.tv_extra);
            // The value uses a lighter grey than the other rows' values.
            value.setTextColor(Util.getColorSafe(this, R.color.c_light_grey));
            value.setText(assetRecord.cont_invest_entrance.extra);
            reinvestEntrance.setOnClickListener((v) -> {
                // The click is tracked with the expire_handle_method string and purchasedTitle
                // before the reinvest page opens.
                TrackingUtil.onEvent(this, "Button", "Click", getString(R.string.expire_handle_method), purchasedTitle, null);
                goReinvest();
            });
        }
    }

    private void bindLiquidateEntrance() {
        if (assetRecord.liquidate_entrance == null) {
            liquidateEntrance.setVisibility(View.GONE);
            return;
        }
        liquidateEntrance.setVisibility(View.VISIBLE);
        liquidateEntrance.setOnClickListener((v) -> {
            // The click is tracked with the entrance key, and the login and alert checks in
            // onLiquidateClick run next.
            TrackingUtil.onEvent(this, "Click", assetRecord.liquidate_entrance.key);
            onLiquidateClick();
        });
        TextView key = (TextView) liquidateEntrance.findViewById(R.id.tv_key);
        key.setText(assetRecord.liquidate_entrance.key);
        key.setTextColor(keyColor);
    }

    private void bindSourceAsset() {
        if (assetRecord.source_asset == null) {
            sourceAssetContainer.setVisibility(View.GONE);
            return;
        }
        sourceAssetContainer.setVisibility(View.VISIBLE);
        TextView key = (TextView) sourceAssetContainer.findViewById(R.id.tv_key);
        key.setText(assetRecord.source_asset.key);
        sourceAssetContainer.setOnClickListener(v -> {
            TrackingUtil.onEvent(this, "Click", assetRecord.source_asset.key);
            // When the source value is empty a tap only records the tracking event.
            if (!TextUtils.isEmpty(assetRecord.source_asset.value)) {
                AssetHttper.requestAssetTarget(assetRecord.source_asset.value,
                        "source",
                        new CommonQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
                            @Override
                            public void onDataReceived(JSONObject data) {
                                long ts = data.optLong("ts");
                                long oldTs = SharedPrefsUtil.getLong("asset_ts");
                                // The refresh flag is set only when the server timestamp is newer
                                // than the stored asset_ts. For example, ts 200 against a stored
                                // 150 sets it, and equal values do not. asset_ts is read here but
                                // never written.
                                if (ts > oldTs) {
                                    SharedPrefsUtil.putBoolean("refresh_asset", true);
                                }
                                Intent intent = new Intent(AssetDetailActivity.this, AssetDetailActivity.class);
                                // The new page gets the raw asset_detail JSON under the key
                                // "financing_record", or an empty string when the field is
                                // missing.
                                intent.putExtra("financing_record", data.optString("asset_detail", ""));
                                startActivity(intent);
                            }
                        });
            }
        });
    }

    private void goReinvest() {
        openReinvestPage();
    }

    private void openReinvestPage() {
        // The reinvest page opens only for a logged-in user, and nothing happens otherwise.
        if (!QxfApplication.isLogin()) {
            return;
        }
        ContextUtil.openContInvest(this, assetRecord.asset_id, assetRecord);
    }

    ///////////////////////////////////
    ////      本息续投
    ///////////////////////////////////
    private void onContInvestClick() {
        // Without cont_invest_info there is nothing to reinvest, so the tap does nothing.
        if (assetRecord.cont_invest_info == null) {
            return;
        }
        requestContInvestProduct();
    }


    private void requestContInvestProduct() {
        Map<String, String> params = new HashMap<>();
        params.put("product_id", StringUtil.longToString(assetRecord.cont_invest_info.product_id));
        params.put("from", assetRecord.cont_invest_info.from);
        // The trusteeship check runs first with request code 9111, and onActivityResult restarts
        // this method when that code returns without being cancelled.
        checkTrusteeshipStatus(params, 9111, this::requestContInvest);
    }

    private void requestContInvest() {
        HashMap<String, String> params = new HashMap<>();
        params.put("target", assetRecord.cont_invest_info.target);
        params.put("asset_id", StringUtil.longToString(assetRecord.cont_invest_info.asset_id));
        params.put("amount", StringUtil.longToString(assetRecord.cont_invest_info.amount));
        params.put("product_id", StringUtil.longToString(assetRecord.cont_invest_info.product_id));
        // cont_invest_id is sent only when it is positive, so zero or a negative value leaves it
        // out of the request.
        if (assetRecord.cont_invest_info.cont_invest_id > 0) {
            params.put("cont_invest_id", StringUtil.longToString(assetRecord.cont_invest_info.cont_invest_id));
        }

        ProductHttper.requestWithParams(URLConfig.contInvestCheckUrl, params,
                new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
                    @Override
                    protected void onSuccess(JSONObject json) {
                        int errorCode = json.optInt("return_code", -1);
                        if (errorCode == 0) {
                            boolean needTrusteeshipIdentityCheck = json.optBoolean("need_trusteeship", false);
                            String trusteeshipUrl = json.optString("trusteeship_url");
                            // Web verification is opened only when the flag is set and a URL is
                            // present, using request code 9101. Its non-cancelled return calls
                            // submitContInvest(null), which skips the trade password.
                            if (needTrusteeshipIdentityCheck && !TextUtils.isEmpty(trusteeshipUrl)) {
                                // 需要托管密码校验
                                ContextUtil.openWebWithWarn(
                                        AssetDetailActivity.this,
                                        getString(R.string.trusteeship_pwd_verify),
                                        trusteeshipUrl,
                                        json.optString("trusteeship_url_warn_tip"),
                                        9101);
                            } else {
                                // Without trusteeship verification the user must enter the trade
                                // password.
                                checkTradePassword();
                            }

                        } else if (errorCode == 1507) {
                            // Code 1507 only shows the server message in a dialog with a confirm
                            // button.
                            DialogUtil.buildMessageDialogRes(AssetDetailActivity.this,
                                            json.optString("return_message"), R.string.bt_confirm, null);
                        } else {
                            // Other codes show a server-provided alert when one is present, and
                            // its "h5" action opens the given URL unless that URL is empty.
                            // Without an alert the user sees return_message, or the network_error
                            // string when that key is missing.
                            if (json.has("alert")) {
                                final MsgAlert msgAlert = GsonUtil.fromJson(json.optJSONObject("alert").toString(), MsgAlert.class);
                                new MsgAlertHandle(AssetDetailActivity.this, msgAlert, json.optString("return_message"))
                                        .addCallback("h5", url -> {
                                            if (TextUtils.isEmpty(url)) {
                                                return;
                                            } else {
                                                ContextUtil.openUrl(AssetDetailActivity.this, url);
                                            }
                                        })
                                        .show();
                            } else {
                                showToast(json.optString("return_message", getString(R.string.network_error)), android.widget.Toast.LENGTH_SHORT);
                            }
                        }
                    }

                    @Override
                    protected boolean interceptError(VolleyError error) {
                        return false;
                    }
                });
    }

    private void checkTradePassword() {
        // A user with no trade password gets the set-password hint instead, and any current dialog
        // is dismissed first.
        if (!QxfApplication.getCurrentUser().has_trade_password) {
            dismissCurrentDialog();
            DialogUtil.showSetPasswordHint(this);
            return;
        }
        // The message shows the bottom button tip, then the continued amount formatted from cents
        // and colored red, then the currency unit.
        showTradePasswordInputFull(getString(R.string.input_trade_password_title),
                new SpanStringBuilder()
                        .append(assetRecord.bottom_button.tip + "\n")
                        .appendColor("¥" + DecimalUtil.formatCents(
                                assetRecord.cont_invest_info.amount), Util.getColorSafe(this, R.color.g_red))
                        .append("元").getBuilder(), "使用本息续投方式", (password) -> submitContInvest(password));
    }

    private void submitContInvest(String tradePwd) {
        HashMap<String, String> params = new HashMap<>();
        params.put("asset_id", StringUtil.longToString(assetRecord.cont_invest_info.asset_id));
        // The trade password is added only when non-empty, so the null passed after web
        // verification sends no password field.
        if (!TextUtils.isEmpty(tradePwd)) {
            params.put("trade_password", tradePwd);
        }
        params.put("amount", StringUtil.longToString(assetRecord.cont_invest_info.amount));
        params.put("product_id", StringUtil.longToString(assetRecord.cont_invest_info.product_id));
        params.put("payback_day", StringUtil.intToString(assetRecord.cont_invest_info.payback_day));

        ProductHttper.requestWithParams(URLConfig.contInvestCreateUrl, params, new ResponseListener(this, DialogUtil.showPayProgressDialog(this)) {
            @Override
            protected void onSuccess(JSONObject json) {
                int errorCode = json.optInt("return_code", -1);
                Map<String, String> map = new HashMap<>();

                // On success the tracking events record success, the page reloads, and
                // refresh_asset is set.
                if (errorCode == 0) {
                    map.put("status", successLabel);
                    TrackingUtil.onEvent(AssetDetailActivity.this, "gfpassword", null, map);
                    trackPasswordInput(successLabel);
                    showToast("续投成功", android.widget.Toast.LENGTH_SHORT);
                    refreshAssetDetail();
                    SharedPrefsUtil.putBoolean("refresh_asset", true);
                } else {
                    map.put("status", failureLabel);
                    TrackingUtil.onEvent(AssetDetailActivity.this, "gfpassword", null, map);
                    trackPasswordInput(failureLabel);
                    // For code 40003 the password-error dialog's retry restarts at
                    // requestContInvest, so the check step runs again before a new submit.
                    if (errorCode == 40003) {
                        showPasswordErrorDialog(() -> requestContInvest());
                        return;
                    }
                    // Every other failure code shows the server's return_message in a top
                    // snackbar.
                    TopSnackbarUtil.show(AssetDetailActivity.this, json.optString("return_message"));
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                // A network error also counts as a failed password input, but it does not send the
                // gfpassword event.
                trackPasswordInput(failureLabel);
                return false;
            }
        });
    }

    private void trackPasswordInput(String label) {
        // Records the outcome under contbuy, with the continued-investment type fixed under
        // conttype.
        Map<String, String> map = new HashMap<>();
        map.put("contbuy", label);
        map.put("conttype", "本息续投");
        TrackingUtil.onEvent(this, "Click", "输入交易密码", map);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9111 and 9109 are the request codes passed to checkTrusteeshipStatus. Coming back
        // re-runs the whole step rather than jumping to the callback. A cancelled 9111 or 9101
        // return falls through to the RESULT_OK check below and ends there.
        if (requestCode == 9111 && resultCode != RESULT_CANCELED) {
            requestContInvestProduct();
            return;
        }

        if (requestCode == 9109) {
            requestLiquidate();
            return;
        }

        if (requestCode == 9101 && resultCode != RESULT_CANCELED) {
            submitContInvest(null);
            return;
        }
        // Request code 9109 is handled above this check, so it resumes its flow whatever result
        // code comes back, and 9111 and 9101 unless cancelled. Only 3009 and 3019 need RESULT_OK.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Request code 3009 comes back from the payback account editor, and the page reloads so
        // the changed account appears.
        if (requestCode == 3009) {
            refreshAssetDetail();
        }
        // Request code 3019 comes back from the redeem result page, and this page sets the refresh
        // flag and closes.
        if (requestCode == 3019) {
            SharedPrefsUtil.putBoolean("refresh_asset", true);
            finish();
        }
    }

    private void refreshAssetDetail() {
        // The asset is reloaded by its id as a string, and the newest-timestamp rule matches the
        // one in bindSourceAsset.
        AssetHttper.requestAssetNormal(String.valueOf(assetRecord.asset_id),
                new CommonQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
                    @Override
                    public void onDataReceived(JSONObject data) {
                        long ts = data.optLong("ts");
                        long oldTs = SharedPrefsUtil.getLong("asset_ts");
                        if (ts > oldTs) {
                            SharedPrefsUtil.putBoolean("refresh_asset", true);
                        }
                        // assetRecord is replaced by the parsed asset_detail, and every section is
                        // rebound from it, which is why each binder clears or resets its views.
                        assetRecord = GsonUtil.getGson().fromJson(
                                data.optString("asset_detail", ""), AssetItemRecord.class);
                        bindAssetRecord();
                    }
                });
    }
}
