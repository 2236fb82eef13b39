/*
 * Shows the screen that follows a successful purchase, built from a PayResult passed in the
 * launching intent, and lets the user choose where the bought asset's payback goes. onCreate reads
 * the result and, only when it is present, initViews fills the texts, adds one selectable row per
 * payback account and picks a one-button or two-button layout. The main button either posts the
 * chosen account, goes to the asset tab, or, for the "cont_invest" account, opens a dialog leading
 * into a request chain: checkTrusteeship, then submitContInvest, then confirmContInvest, which
 * opens the reinvest success screen. Web pages opened with request codes 9104 and 9101 re-enter
 * that chain through onActivityResult, and every step shares payResult, selectedAccount and the
 * cached contInvestDialog.
 */
package com.dranevex.zhiwang.activity.result;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.bean.Contract;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.MsgAlert;
import com.dranevex.zhiwang.bean.PayResult;
import com.dranevex.zhiwang.bean.Reinvest;
import com.dranevex.zhiwang.bean.Trusteeship;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.AccountUpgradeDialog;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ContractHttper;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.Log;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

@Layout(R.layout.activity_buy_success)
public class BuySuccessActivity extends BaseResultActivity implements View.OnClickListener {

    /**
     * Id of the payback account entry for continued investment. Its presence in the account list
     * switches the button layout, and choosing it sends the main button into the reinvest flow
     * instead of a plain account submit.
     */
    private final String contInvestKey = "cont_invest";

    @InjectView(R.id.bt_ok)
    Button okButton;
    @InjectView(R.id.bt_buy)
    private Button buyButton;
    @InjectView(R.id.linear_buttons_container)
    private LinearLayout buttonsContainer;
    /**
     * Holds the optional choose_tip text followed by one inflated row per account;
     * selectPaybackAccount relies on the tip being a plain TextView so it can skip it.
     */
    private LinearLayout paybackAccountContainer;
    TextView successText, paybackHint, productInfo, paybackTip;
    /**
     * Set once in onCreate; when it is null initViews never runs, so every later method assumes it
     * is non-null.
     */
    private PayResult payResult;
    /**
     * Id of the last tapped account row, including the row clicked programmatically for
     * preselection. It starts empty rather than null so the equalsIgnoreCase call in onClick
     * cannot throw, and submitPaybackAccount sends it as is, empty included.
     */
    private String selectedAccount = "";

    ImageView icon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a "pay_result" extra the activity returns early, leaving the layout on screen
        // with no texts filled and no click listeners set.
        payResult = (PayResult) getIntent().getSerializableExtra("pay_result");
        if (payResult == null)
            return;
        initViews();
    }

    private void initViews() {
        icon = findViewById(R.id.iv_icon);
        successText = findViewById(R.id.tv_buy_success);
        productInfo = findViewById(R.id.tv_product_info);
        paybackHint = findViewById(R.id.tv_payback_hint);
        paybackTip = findViewById(R.id.tv_payback_tip);
        paybackAccountContainer = findViewById(R.id.ll_choose_payback_account);
        // updateSuccessInfo runs before initPaybackChoices, so when accounts is null the container
        // it made visible is hidden again by addPaybackAccountViews.
        setTitleFromIntent();
        updateSuccessInfo();
        initPaybackChoices(payResult);

        okButton.setOnClickListener(this);
        buyButton.setOnClickListener(this);

        showAccessory(findViewById(android.R.id.content), payResult);
        showCampPopup(payResult);

        // Animated success icon loaded from the app's own assets folder.
        Util.loadGif(icon, "file:///android_asset/icon_success.gif");

    }

    private void setTitleFromIntent() {
        // A missing or empty "activity_title" extra keeps whatever title the activity already has.
        String title = (String) getIntent().getExtras().get("activity_title");
        if (!TextUtils.isEmpty(title))
            setTitle(title);
    }

    private void updateSuccessInfo() {
        // Without succeed_item the method returns before the payback container and the button
        // layout are set, so the buttons keep their layout defaults.
        if (payResult.succeed_item == null)
            return;

        successText.setText(payResult.succeed_item.key);
        // The product text and the payback hint both go through StringFormatUtil.applyColorTags
        // with the red colour before display.
        productInfo.setText(StringFormatUtil.applyColorTags(payResult.succeed_item.value,
                Util.getColorSafe(this, R.color.g_red)));
        // An empty extra hides the hint; the setText call below still runs, but on a hidden view.
        if (TextUtils.isEmpty(payResult.succeed_item.extra)) {
            paybackHint.setVisibility(View.GONE);
        }
        paybackHint.setText(StringFormatUtil.applyColorTags(payResult.succeed_item.extra,
                Util.getColorSafe(this, R.color.g_red)));

        if (payResult.payback_account_info == null)
            paybackAccountContainer.setVisibility(View.GONE);
        else {
            // The payback tip view is only made visible here, so a blank payback_tip leaves it in
            // its layout state.
            if (!TextUtils.isEmpty(payResult.payback_account_info.payback_tip)) {
                paybackTip.setVisibility(View.VISIBLE);
                paybackTip.setText(payResult.payback_account_info.payback_tip);
            }
            paybackAccountContainer.setVisibility(View.VISIBLE);
        }

        // The button layout depends only on whether an account with id "cont_invest" exists, not
        // on which account is selected.
        KeyValue contInvest = payResult.payback_account_info != null
                ? KeyValueUtil.findById(payResult.payback_account_info.accounts, contInvestKey)
                : null;
        // Example: accounts holding an entry with id "cont_invest" give one centred confirm button
        // in a vertical container; no such entry, or no payback_account_info at all, gives the
        // two-button layout with "buy again" visible.
        boolean showBuyAgainButton = contInvest == null;
        if (showBuyAgainButton) {
            okButton.setText(R.string.buy_result_success_hint);
            buyButton.setVisibility(View.VISIBLE);
        } else {
            okButton.setText(R.string.bt_confirm);
            buyButton.setVisibility(View.GONE);
            buttonsContainer.setOrientation(LinearLayout.VERTICAL);
            okButton.setBackgroundResource(R.drawable.selector_main_button);
            okButton.setTextColor(Util.getColorSafe(this, R.color.white));
            // Once the container turns vertical, the main button is given fixed dimensions and
            // centred so it no longer shares a row with the hidden buy button.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelOffset(R.dimen.buy_result_button_width),
                    getResources().getDimensionPixelOffset(R.dimen.buy_result_button_height));
            params.gravity = Gravity.CENTER_HORIZONTAL;
            okButton.setLayoutParams(params);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_ok:
                // With payback choices shown, the main button acts on the current selection: the
                // cont_invest account opens the reinvest dialog and any other id, or an empty one,
                // is posted to the server. Without payback choices it just opens the asset tab.
                if (payResult.payback_account_info != null) {
                    if (selectedAccount.equalsIgnoreCase(contInvestKey)) {
                        showContInvestDialog();
                    } else {
                        submitPaybackAccount();
                    }
                } else {
                    goToAssetTab();
                }
                // The tracking label is the same fixed text whichever branch ran above.
                TrackingUtil.onEvent(this, "Button", "Click", "查看我的资产",
                        getPageTitle(), null);
                break;

            case R.id.bt_buy:
                goToProductTab();
                TrackingUtil.onEvent(this, "Button", "Click", getString(R.string.continue_buy),
                        getPageTitle(), null);
                break;

            default:
                break;
        }
    }

    /**
     * Supplies the page name that the tracking calls in onClick send along with each event.
     */
    @Override
    public String getPageTitle() {
        // 统计使用
        return "购买成功";
    }

    /**
     * Built on first use and reused afterwards, so later clicks show the same contents without
     * rebuilding; confirmContInvest dismisses it after a successful reinvest.
     */
    private Dialog contInvestDialog = null;

    private void showContInvestDialog() {
        // Without cont_invest_tips the main button does nothing in the reinvest case.
        if (payResult.payback_account_info == null
                || payResult.payback_account_info.cont_invest_tips == null) {
            return;
        }
        if (contInvestDialog != null) {
            contInvestDialog.show();
            return;
        }

        // requestFeature is called before setContentView because Android rejects window features
        // requested after content has been added.
        contInvestDialog = new Dialog(this);
        Window window = contInvestDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.bg_white_with_radius_8dp));
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        contInvestDialog.setContentView(R.layout.dialog_cont_invest);

        // Each part of the dialog is looked up by its id in cont_invest_tips ("header",
        // "annual_rate", "amount", "duration", "bottom", "product_detail"), and a missing entry
        // hides the matching view.
        KeyValue title = KeyValueUtil.findById(payResult.payback_account_info.cont_invest_tips,
                "header");
        if (title != null)
            ((TextView) contInvestDialog.findViewById(R.id.tv_title)).setText(title.value);
        else
            contInvestDialog.findViewById(R.id.tv_title).setVisibility(View.GONE);

        KeyValue interest = KeyValueUtil.findById(payResult.payback_account_info.cont_invest_tips,
                "annual_rate");
        if (interest == null)
            contInvestDialog.findViewById(R.id.ll_interest).setVisibility(View.GONE);
        else {
            ((TextView) contInvestDialog.findViewById(R.id.tv_interest_key)).setText(interest.key);
            ((TextView) contInvestDialog.findViewById(R.id.tv_interest_value)).setText(interest.value);
            // The annual_rate entry's extra is used as the image address for the dialog icon.
            Util.loadImage((ImageView) contInvestDialog.findViewById(R.id.iv_icon), interest.extra);
        }

        // The dialog displays amount.value, while the requests in submitContInvest and
        // confirmContInvest send amount.extra as the amount.
        KeyValue amount = KeyValueUtil.findById(payResult.payback_account_info.cont_invest_tips,
                "amount");
        if (amount == null)
            contInvestDialog.findViewById(R.id.ll_amount).setVisibility(View.GONE);
        else {
            ((TextView) contInvestDialog.findViewById(R.id.tv_amount_key)).setText(amount.key);
            ((TextView) contInvestDialog.findViewById(R.id.tv_amount_value)).setText(amount.value);
        }

        KeyValue duration = KeyValueUtil.findById(payResult.payback_account_info.cont_invest_tips,
                "duration");
        if (duration == null)
            contInvestDialog.findViewById(R.id.ll_duration).setVisibility(View.GONE);
        else {
            ((TextView) contInvestDialog.findViewById(R.id.tv_duration_key)).setText(duration.key);
            ((TextView) contInvestDialog.findViewById(R.id.tv_duration_value)).setText(duration.value);
        }

        KeyValue bottomTip = KeyValueUtil.findById(payResult.payback_account_info.cont_invest_tips,
                "bottom");
        if (bottomTip == null)
            contInvestDialog.findViewById(R.id.tv_bottom).setVisibility(View.GONE);
        else
            ((TextView) contInvestDialog.findViewById(R.id.tv_bottom)).setText(bottomTip.value);

        KeyValue detail = KeyValueUtil.findById(payResult.payback_account_info.cont_invest_tips,
                "product_detail");
        TextView pdtDetail = (TextView)contInvestDialog.findViewById(R.id.check_pdt_detail);
        if (detail == null)
            pdtDetail.setVisibility(View.GONE);
        else {
            pdtDetail.setVisibility(View.VISIBLE);
            pdtDetail.setText(detail.key);
            // The detail link opens only when its value passes StringUtil.isHttpUrl; otherwise
            // tapping it does nothing.
            pdtDetail.setOnClickListener(v1 -> {
                if (StringUtil.isHttpUrl(detail.value)) {
                    ContextUtil.openUrl(BuySuccessActivity.this,
                            detail.value);
                }
            });
        }

        // One params map with the page name is shared by the show, confirm and cancel tracking
        // events.
        Map<String, String> params = new HashMap<>();
        params.put("page", "购买成功");
        contInvestDialog.findViewById(R.id.tv_confirm).setOnClickListener(v1 -> {
            TrackingUtil.onEvent(BuySuccessActivity.this, "Click", "续投产品信息-确定", params);
            // Confirming does not close the dialog; it stays open while the request chain runs and
            // is dismissed only after confirmContInvest succeeds.
            checkTrusteeship();
        });
        contInvestDialog.findViewById(R.id.tv_cancel).setOnClickListener(v1 -> {
            TrackingUtil.onEvent(BuySuccessActivity.this, "Click", "续投产品信息-取消", params);
            // Cancel only dismisses; the built dialog is kept in the field for the next click.
            contInvestDialog.dismiss();
        });
        contInvestDialog.show();

        TrackingUtil.onEvent(this, "Show", "续投产品信息", params);
    }

    /**
     * Needs payback_account_info to be non-null; it is reached from the dialog's confirm button
     * and again from onActivityResult after a 9104 page, so the trusteeship state is re-queried
     * each time.
     */
    private void checkTrusteeship() {
        KeyValue productId = KeyValueUtil.findById(
                payResult.payback_account_info.cont_invest_tips, "product_id");
        // Without a product_id tip the check ends silently and no request is sent.
        if (productId == null)
            return;
        String productIdValue = productId.value;
        Map<String, String> params = new HashMap<>();
        params.put("product_id", productIdValue);
        // The progress dialog is handed to the listener, and interceptError returning false leaves
        // network errors to the listener's default handling.
        CommonHttper.requestWithParams(URLConfig.trusteeshipAccountQueryUrl, params, new ResponseListener(this,
                DialogUtil.showProgressDialog(this)) {
            @Override
            protected void onSuccess(JSONObject jsonObject) {
                // Any return_code other than 0, including the -1 default for a missing code, ends
                // the flow with no further action here.
                if (jsonObject.optInt("return_code", -1) == 0) {

                    // When is_integrated is set, the response carries trusteeship and contracts
                    // objects, and the need_contract and need_trusteeship flags decide which steps
                    // the user must take before reinvesting.
                    if (jsonObject.optBoolean("is_integrated")) {
                        Trusteeship trusteeship = GsonUtil.fromJson(
                                jsonObject.optString("trusteeship"), Trusteeship.class);
                        Contract contract = GsonUtil.fromJson(
                                jsonObject.optString("contracts"), Contract.class);
                        if (trusteeship != null) {
                            Map<String, String> params = new HashMap<>();
                            params.put("process", "非首购");
                            // Both trusteeship flags are tracked as "1" or "0" strings under the
                            // "gfaccount" event with process 非首购.
                            int hasOpenTrusteeshipValue = trusteeship.needOpenTrusteeship() ? 1 : 0;
                            int hasTrusteeshipBizAuth = trusteeship.has_trusteeship_biz_auth ? 1: 0;
                            params.put("account", StringUtil.intToString(hasOpenTrusteeshipValue));
                            params.put("auth", StringUtil.intToString(hasTrusteeshipBizAuth));
                            TrackingUtil.trackEvent(BuySuccessActivity.this,
                                    "gfaccount", params);
                            User user = QxfApplication.getCurrentUser();
                            if (user != null) {
                                // The cached user's has_open_trusteeship is set to the opposite of
                                // needOpenTrusteeship and stored back, so other screens read the
                                // updated state.
                                user.has_open_trusteeship = !trusteeship.needOpenTrusteeship();
                                QxfApplication.setCurrentUser(user);
                            }

                            String url = trusteeship.trusteeship_url;

                            String title = trusteeship.trusteeship_url_title;
                            String imageUrl = trusteeship.image;
                            String btnTitle = trusteeship.button_title;
                            boolean isNeedContract = jsonObject.optBoolean("need_contract");
                            boolean isNeedTrusteeship = jsonObject.optBoolean("need_trusteeship");
                            String detailUrl = jsonObject.optString("detail_url");
                            KeyValue closeIcon = GsonUtil.fromJson(jsonObject.optString(
                                    "trusteeship_url_close_icon"), KeyValue.class);
                            KeyValue customService =  GsonUtil.fromJson(
                                    jsonObject.optString("customer_service"),
                                    KeyValue.class);
                            // Four cases: contract and trusteeship both needed, contract only,
                            // trusteeship only, or neither; only the last skips the upgrade dialog
                            // and goes straight to submitContInvest.
                            if (isNeedContract || isNeedTrusteeship) {
                                final AccountUpgradeDialog dialog = new AccountUpgradeDialog(BuySuccessActivity.this);
                                // Passed to the dialog through bindContract; what it does depends
                                // on the need_contract and need_trusteeship flags captured from
                                // this response.
                                Callable callable = () -> {
                                    if (isNeedContract) {
                                        if (contract != null) {
                                            // Given to requestContract as its completion callback;
                                            // when trusteeship is also needed it opens the
                                            // trusteeship page, otherwise it only closes the
                                            // dialog.
                                            Callable onContractSigned = () -> {
                                                if (isNeedTrusteeship) {
                                                    // 同时需要用户开通产品中的受托开通
                                                    ContextUtil.openWebFull(BuySuccessActivity.this,
                                                            title, url,
                                                            jsonObject.optString(
                                                                    "trusteeship_url_warn_tip"),
                                                            9104,
                                                            customService,
                                                            closeIcon);
                                                    // The page is opened with request code 9104, so
                                                    // coming back with a non-cancelled result runs
                                                    // checkTrusteeship again.
                                                    dialog.dismiss();
                                                } else {
                                                    // 不需要同时开通产品的托管账户
                                                    dialog.dismiss();
                                                }
                                                return null;
                                            };
                                            ContractHttper.requestContract(BuySuccessActivity.this,
                                                    contract.type_name, onContractSigned);
                                        } else {
                                            // A needed contract that is missing is only logged,
                                            // and the upgrade dialog stays open.
                                            Log.error("trusteeship",
                                                    "Illegal state. check server return message. " +
                                                    "need contract， but contract is null！");
                                        }
                                    } else {
                                        // 不需要协议签署，仅需要用户同时开通产品中的托管账户
                                        ContextUtil.openWebFull(
                                                BuySuccessActivity.this,
                                                title,
                                                url, jsonObject.optString(
                                                        "trusteeship_url_warn_tip"),
                                                9104,
                                                customService,
                                                closeIcon);
                                        dialog.dismiss();
                                    }
                                    return null;
                                };
                                dialog.bindContract(contract, detailUrl, imageUrl, btnTitle,
                                        callable);
                                dialog.show();
                            } else {
                                // 不需要协议签署，也不需要用户同时开通产品中的托管账户
                                submitContInvest();
                            }
                        } else {
                            // A missing trusteeship object in the integrated case is only logged,
                            // and nothing else happens.
                            Log.error("trusteeship",
                                    "Illegal state. check server return message. " +
                                    "is integrated is true, but trusteeship is null.");
                        }

                    } else {
                        // In the non-integrated case the flags come straight from the response,
                        // and "account" is tracked only when has_open_trusteeship is present.
                        Map<String, String> params = new HashMap<>();
                        if (jsonObject.has("has_open_trusteeship")) {
                            boolean hasOpenTrusteeshipValue = jsonObject.optBoolean(
                                    "has_open_trusteeship", false);
                            User user = QxfApplication.getCurrentUser();
                            if (user != null) {
                                user.has_open_trusteeship = hasOpenTrusteeshipValue;
                                QxfApplication.setCurrentUser(user);
                            }
                            if (hasOpenTrusteeshipValue) {
                                params.put("account", "1");
                            } else {
                                params.put("account", "0");
                            }
                        }
                        boolean hasTrusteeshipBizAuth = jsonObject.optBoolean(
                                "has_trusteeship_biz_auth", false);
                        if (hasTrusteeshipBizAuth) {
                            params.put("auth", "1");
                        } else {
                            params.put("auth", "0");
                        }
                        KeyValue closeIcon = GsonUtil.fromJson(jsonObject.optString(
                                "trusteeship_url_close_icon"), KeyValue.class);
                        KeyValue customService =  GsonUtil.fromJson(
                                jsonObject.optString("customer_service"),
                                KeyValue.class);
                        params.put("process", "非首购");
                        TrackingUtil.trackEvent(BuySuccessActivity.this,
                                "gfaccount", params);
                        // An alert means the user must open trusteeship first, as an image dialog
                        // or a confirm dialog leading to the 9104 page; without an alert the flow
                        // goes on to submitContInvest.
                        if (jsonObject.has("alert")) {
                            MsgAlert alert = GsonUtil.fromJson(
                                    jsonObject.optString("alert"), MsgAlert.class);
                            // An alert that does not parse ends the flow silently.
                            if (alert == null)
                                return;
                            if (alert.isImageAlert()) {
                                Util.showAlertImageDialog(BuySuccessActivity.this, alert.image,
                                        jsonObject.optString("trusteeship_url_title", ""),
                                        jsonObject.optString("trusteeship_url", ""),
                                        jsonObject.optString("trusteeship_url_warn_tip"),
                                        9104,
                                        customService,
                                        closeIcon);
                                return;
                            }
                            // Only the positive button has an action, opening the trusteeship
                            // page; the other button passes null.
                            DialogUtil.buildConfirmDialog(BuySuccessActivity.this,
                                    alert.message,
                                    alert.more_action_tip, alert.close_tip,
                                    (dialog, which) -> {
                                        ContextUtil.openWebFull(
                                                BuySuccessActivity.this,
                                                jsonObject.optString(
                                                        "trusteeship_url_title",
                                                                ""),
                                                jsonObject.optString(
                                                        "trusteeship_url", ""),
                                                        jsonObject.optString(
                                                        "trusteeship_url_warn_tip"),
                                                9104,
                                                customService,
                                                closeIcon
                                        );
                                    }, null);
                        } else {
                            submitContInvest();
                        }
                    }
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        });
    }

    /**
     * Runs the check step with target "create", sending asset_id, amount and product_id; it is
     * also the retry entry point after a password error in confirmContInvest.
     */
    private void submitContInvest() {
        Map<String, String> params = new HashMap<>();
        params.put("target", "create");
        KeyValue amount = KeyValueUtil.findById(payResult.payback_account_info.cont_invest_tips,
                "amount");
        // Both tips are required; if either is missing, no request is sent.
        if (amount == null)
            return;
        String amountAvail = amount.extra;
        KeyValue productId = KeyValueUtil.findById(payResult.payback_account_info.cont_invest_tips,
                "product_id");
        if (productId == null)
            return;
        String productIdValue = productId.value;
        // asset_id is sent as its String.valueOf text, with "pay_success" marking this screen as
        // the source.
        params.put("asset_id", String.valueOf(payResult.payback_account_info.asset_id));
        params.put("amount", amountAvail);
        params.put("product_id", productIdValue);
        params.put("from", "pay_success");
        CommonHttper.requestWithParams(URLConfig.contInvestCheckUrl, params,
                new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
                    @Override
                    protected void onSuccess(JSONObject jsonObject) {
                        int returnCode = jsonObject.optInt("return_code", -1);
                        if (returnCode == 0) {
                            boolean needQPay = jsonObject.optBoolean("need_trusteeship", false);
                            String trusteeshipUrl = jsonObject.optString("trusteeship_url");
                            KeyValue closeIcon = GsonUtil.fromJson(jsonObject.optString(
                                    "trusteeship_url_close_icon"), KeyValue.class);
                            KeyValue customService =  GsonUtil.fromJson(
                                    jsonObject.optString("customer_service"),
                                    KeyValue.class);

                            // A trusteeship password check is needed only when the flag is set and
                            // a URL is given. That page uses request code 9101, and a
                            // non-cancelled return calls confirmContInvest.
                            if (needQPay && !TextUtils.isEmpty(trusteeshipUrl)) {
                                ContextUtil.openWebFull(BuySuccessActivity.this,
                                        getString(R.string.trusteeship_pwd_verify), trusteeshipUrl,
                                        jsonObject.optString("trusteeship_url_warn_tip"),
                                        9101,
                                        customService,
                                        closeIcon
                                );
                            } else {
                                confirmContInvest();
                            }
                        } else if (returnCode == 1507) {
                            DialogUtil.buildMessageDialogRes(BuySuccessActivity.this,
                                    jsonObject.optString("return_message"),
                                    R.string.bt_confirm, null);
                        } else {
                            // Any other code, including -1 for a missing return_code, still
                            // proceeds to confirmContInvest.
                            confirmContInvest();
                        }
                    }

                    @Override
                    protected boolean interceptError(VolleyError error) {
                        return false;
                    }
                });
    }


    /**
     * Sends the same asset, amount and product values as submitContInvest, without the target
     * field, to create the reinvestment.
     */
    private void confirmContInvest() {
        KeyValue amount = KeyValueUtil.findById(payResult.payback_account_info.cont_invest_tips,
                "amount");
        if (amount == null)
            return;
        String amountAvail = amount.extra;
        KeyValue productId = KeyValueUtil.findById(payResult.payback_account_info.cont_invest_tips,
                "product_id");
        if (productId == null)
            return;
        String productIdValue = productId.value;
        String assetId = String.valueOf(payResult.payback_account_info.asset_id);
        HashMap<String, String> params = new HashMap<>();
        params.put("asset_id", assetId);
        params.put("amount", amountAvail);
        params.put("product_id", productIdValue);
        params.put("from", "pay_success");
        ProductHttper.requestWithParams(URLConfig.contInvestCreateUrl, params, new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            protected void onSuccess(JSONObject response) {
                int returnCode = response.optInt("return_code", -1);
                Map<String, String> params = new HashMap<>();
                if (returnCode == 0) {
                    params.put("status", "成功");
                    // Both outcomes are tracked under "gfpassword", with the status set to 成功 or
                    // 失败.
                    TrackingUtil.onEvent(BuySuccessActivity.this, "gfpassword", null, params);
                    if (contInvestDialog != null)
                        contInvestDialog.dismiss();
                    // The cont_invest object from the response is parsed into a Reinvest and
                    // passed on to the success screen.
                    Reinvest reinvest = GsonUtil.fromJson(response.optString("cont_invest"), Reinvest.class);
                    openReinvestSuccess(reinvest);
                } else {
                    params.put("status", "失败");
                    TrackingUtil.onEvent(BuySuccessActivity.this, "gfpassword", null, params);
                    if (returnCode == 40003) {
                        // Code 40003 shows the password error dialog, and its retry runs
                        // submitContInvest again, which may reopen the 9101 verification page.
                        showPasswordErrorDialog(() -> submitContInvest());
                    } else {
                        // Other failures show return_message, or an empty toast when the response
                        // has none.
                        showToast(response.optString("return_message", ""), Toast.LENGTH_SHORT);
                    }
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        });
    }

    private void openReinvestSuccess(Reinvest reinvest) {
        // finish() removes this screen, so going back from the reinvest result does not return
        // here.
        startActivity(ReinvestSuccessActivity.createIntent(this, reinvest, true));
        finish();
    }

    /**
     * Posts the selected account for the asset and, once the base listener has handled the
     * success, opens the asset tab.
     */
    public void submitPaybackAccount() {
        Map<String, String> params = new HashMap<>();
        params.put("asset_id", String.valueOf(payResult.payback_account_info.asset_id));
        params.put("account", selectedAccount);
        ProductHttper.requestWithParams(URLConfig.assetSetPaybackAccountUrl, params, new BaseQxfResponseListener(this,
                DialogUtil.showProgressDialog(this)) {
            @Override
            public void onSuccessResponse(JSONObject json) {
                super.onSuccessResponse(json);
                goToAssetTab();
            }
        });
    }

    /**
     * The tip is added before the rows so it comes first in the container, above the account list.
     */
    public void initPaybackChoices(PayResult payResult) {
        if (payResult.payback_account_info == null)
            return;

        addPaybackTip();
        addPaybackAccountViews(payResult);

    }

    private void addPaybackTip() {
        if (payResult.payback_account_info == null)
            return;

        KeyValue tip = KeyValueUtil.findById(payResult.payback_account_info.tips, "choose_tip");
        if (tip == null)
            return;

        // The tip view is built in code: padding uses the margin_13 and margin_15 dimensions, and
        // the size is given in pixels because getDimensionPixelSize already returns pixels.
        TextView textView = new TextView(this);
        textView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.margin_13), 0,
                getResources().getDimensionPixelSize(R.dimen.margin_15));
        textView.setGravity(Gravity.CENTER);
        textView.setIncludeFontPadding(false);
        textView.setAllCaps(false);
        textView.setTextColor(Util.getColorSafe(this, R.color.color_666666));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.font_15));
        textView.setText(tip.value);
        paybackAccountContainer.addView(textView);
    }

    private void addPaybackAccountViews(PayResult payResult) {
        // A null account list hides the container even if updateSuccessInfo made it visible, and
        // the tip added just before stays hidden with it.
        if (payResult.payback_account_info == null
                || payResult.payback_account_info.accounts == null) {
            paybackAccountContainer.setVisibility(View.GONE);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        for (KeyValue account : payResult.payback_account_info.accounts) {
            // Inflated with attachToRoot false so the container's layout params apply, then added
            // explicitly below.
            View itemView = inflater.inflate(R.layout.item_select_payback_info, paybackAccountContainer, false);
            ((TextView)itemView.findViewById(R.id.tv_description_top)).setText(account.key);

            if (TextUtils.isEmpty(account.value)) {
                itemView.findViewById(R.id.tv_description_bottom).setVisibility(View.GONE);
            }
            else {
                itemView.findViewById(R.id.tv_description_bottom).setVisibility(View.VISIBLE);
                ((TextView)itemView.findViewById(R.id.tv_description_bottom)).setText(account.value);
            }
            RadioButton optionButton = itemView.findViewById(R.id.rb_option);
            // The tag holds the account for the click listener and for the id match in
            // selectPaybackAccount.
            itemView.setTag(account);
            // The radio button ignores taps so every click reaches the row listener, which keeps
            // the single selection under this code's control.
            optionButton.setClickable(false);
            itemView.setOnClickListener(v -> {
                KeyValue tag = (KeyValue) v.getTag();
                if (tag == null)
                    return;
                selectedAccount = tag.id;
                selectPaybackAccount(tag);
            });
            paybackAccountContainer.addView(itemView);
            // "1" marks the account that is preselected
            if ("1".equalsIgnoreCase(account.extra)) {
                // performClick runs after addView so the row is already among the children that
                // selectPaybackAccount walks. Example: rows a (extra "") and b (extra "1") leave b
                // checked and selectedAccount set to "b"; if several rows are marked, the last one
                // wins.
                itemView.performClick();
            }
        }
    }

    /**
     * Checks the row whose tagged id matches, ignoring case, and shows its lower text in red;
     * every other row is unchecked and grey.
     */
    private void selectPaybackAccount(KeyValue account) {

        int red = Util.getColorSafe(this, R.color.g_red);
        int gray = Util.getColorSafe(this, R.color.color_999999);

        if (paybackAccountContainer.getChildCount() <= 0)
            return;
        for (int i = 0; i < paybackAccountContainer.getChildCount(); ++i) {
            View v = paybackAccountContainer.getChildAt(i);
            // Skips the choose_tip TextView, which has no radio button or tag.
            if (v instanceof TextView)
                continue;
            RadioButton optionButton = v.findViewById(R.id.rb_option);
            KeyValue pw = (KeyValue) v.getTag();
            if (pw == null)
                continue;
            if (pw.id.equalsIgnoreCase(account.id)) {
                optionButton.setChecked(true);
                ((TextView)v.findViewById(R.id.tv_description_bottom)).setTextColor(red);
            } else {
                optionButton.setChecked(false);
                ((TextView)v.findViewById(R.id.tv_description_bottom)).setTextColor(gray);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled return is ignored. Otherwise coming back from a 9104 page re-runs the whole
        // trusteeship check, and a 9101 page goes straight to confirmContInvest.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        if (requestCode == 9104) {
            checkTrusteeship();
        } else if (requestCode == 9101) {
            confirmContInvest();
        }
    }
}
