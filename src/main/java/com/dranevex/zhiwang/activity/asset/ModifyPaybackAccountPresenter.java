/*
 * Decides, from the two KeyValue arrays given at construction, which payback options and which
 * rule tip the view shows. It also sends the chosen account to the server. The constructor
 * registers the presenter with the view. start fills the view, and applyNewAccount records each
 * radio choice. When the user confirms, isAccountValid runs, then requestSmsCode. A successful
 * request shows the server's message and closes the screen.
 */
package com.dranevex.zhiwang.activity.asset;

import android.text.TextUtils;
import android.view.View;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.contracts.ModifyPaybackAccountContract;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.util.KeyValueUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Presenter of {@link com.dranevex.zhiwang.activity.asset.ModifyPaybackAccountFragment}
 */
public class ModifyPaybackAccountPresenter implements ModifyPaybackAccountContract.Presenter {

    private final ModifyPaybackAccountContract.View view;
    private BaseActivity activity;
    private String assetId;
    /**
     * accountOptions is searched for virtual_account and bank_card. ruleOptions is searched for
     * choose_tip, rule and choose_card_alert.
     */
    private KeyValue[] accountOptions, ruleOptions;
    private String account;

    public ModifyPaybackAccountPresenter(BaseActivity activity,
                                         ModifyPaybackAccountContract.View view,
                                         String assetId,
                                         KeyValue[] accountOptions,
                                         KeyValue[] ruleOptions) {

        this.view = view;
        this.assetId = assetId;
        this.accountOptions = accountOptions;
        this.ruleOptions = ruleOptions;
        this.activity = activity;

        view.setPresenter(this);
    }

    @Override
    public void start() {
        KeyValue accountNumberKeyValue = KeyValueUtil.findById(ruleOptions, "choose_tip");
        KeyValue bankInfoKeyValue = KeyValueUtil.findById(accountOptions, "virtual_account");
        // The top option needs both the tip text and the virtual account entry, so if either is
        // missing the whole block is hidden.
        if (accountNumberKeyValue == null || bankInfoKeyValue == null) {
            view.showTitleRes(View.GONE);
        } else {
            view.showTitleRes(View.VISIBLE);
            view.showAccountNumber(accountNumberKeyValue.value);
            view.showBankInfo(bankInfoKeyValue);
        }
        KeyValue accountInfoKeyValue = KeyValueUtil.findById(accountOptions, "bank_card");
        if (accountInfoKeyValue == null) {
            view.showButtonText(View.GONE);
        } else {
            view.showButtonText(View.VISIBLE);
            view.showAccountInfo(accountInfoKeyValue);
        }
        //判断是否需要显示提示和提交按钮
        KeyValue bottomTipKeyValue = KeyValueUtil.findById(ruleOptions, "rule");
        if (bottomTipKeyValue != null) {
            // An extra of "1" both turns the tip red and disables submission. Any other value
            // gives a hint-coloured tip with submission enabled. With no rule entry, neither call
            // is made.
            int textColor = bottomTipKeyValue.extra.equalsIgnoreCase("1")
                    ? R.color.g_red
                    : R.color.e_hint;
            view.showTip(bottomTipKeyValue.value, textColor);
            view.setSubmitEnabled(!bottomTipKeyValue.extra.equalsIgnoreCase("1"));
        }
    }

    @Override
    public void requestSmsCode() {
        Map<String, String> params = new HashMap<>();
        params.put("asset_id", assetId);
        // This is whatever applyNewAccount stored last. It stays null if no radio was ever
        // checked.
        params.put("account", account);

        ProductHttper.requestWithParams(URLConfig.assetSetPaybackAccountUrl, params, new BaseQxfResponseListener(activity, view.getProgressDialog()) {
            @Override
            public void onSuccessResponse(JSONObject response) {
                // The base listener's handling runs first. Then return_message is shown as a top
                // snackbar before the view finishes with RESULT_OK.
                super.onSuccessResponse(response);
                String message = response.optString("return_message");
                view.showPhoneNumber(message);
                view.onAccountModified();
            }
        });
    }

    @Override
    public void applyNewAccount(String account) {
        this.account = account;
    }

    @Override
    public boolean isAccountValid() {
        boolean needCheck = false;
        KeyValue keyValue = KeyValueUtil.findById(ruleOptions, "choose_card_alert");
        // A confirmation is needed only when the chosen account is "bank_card" (any case) and a
        // choose_card_alert entry with a non-empty key exists. For example, with the bank card
        // chosen and an alert present, the dialog shows and true is returned, so the fragment
        // waits for the dialog instead of sending the request.
        if ("bank_card".equalsIgnoreCase(account) && keyValue != null && !TextUtils.isEmpty(keyValue.key)) {
            needCheck = true;
        }
        if (needCheck) {
            view.showPaybackInfo(keyValue);
            return true;
        } else {
            return false;
        }
    }
}
