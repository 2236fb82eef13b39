/*
 * Turns a failed bank-card validation response into navigation. handleValidError records the
 * response and card number, parses an optional bank object, and for return codes 412, 418 and 1854
 * opens the confirm-card-info screen for a result with type 2, 1 or 0. Any other code returns
 * false so the caller can handle it. openConfirmCardInfo reads the fields that handleValidError
 * sets, so it must run after that call, and it also forwards phone, province and city from the
 * constructor's params.
 */
package com.dranevex.zhiwang.activity.buy;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.bankcard.ConfirmCardInfoActivity;
import com.dranevex.zhiwang.bean.Bank;
import com.dranevex.zhiwang.bean.MsgAlert;
import com.dranevex.zhiwang.bean.Province;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

public class BankcardValidError {

    private BaseActivity activity;
    private JSONObject response;
    private int returnCode;
    private Bank bank;
    private String bankCardNumber;
    private HashMap<String, String> params;

    /**
     * The context must be a BaseActivity or the cast throws ClassCastException; params is kept to
     * supply extras to the next screen.
     */
    public BankcardValidError(Context context, HashMap<String, String> params) {
        this.activity = (BaseActivity) context;
        this.params = params;
    }

    public boolean handleValidError(JSONObject response, String bankCardNumber) {
        this.response = response;
        this.bankCardNumber = bankCardNumber;
        // A missing or non-numeric return_code gives -1, which matches no case below, so the
        // method returns false.
        returnCode = response.optInt("return_code", -1);

        // isNull is true for both a missing key and a JSON null, so in either case a null bank is
        // passed on as the extra.
        if (response.isNull("bank")) {
            this.bank = null;
        } else {
            this.bank = new Gson().fromJson(response.optJSONObject("bank").toString(), Bank.class);
        }

        // Map the server return code to the confirm-card-info screen type
        switch (returnCode) {
            case 412:
                openConfirmCardInfo(2);
                return true;

            case 418:
                openConfirmCardInfo(1);
                return true;

            case 1854:
                openConfirmCardInfo(0);
                return true;
        }

        // False tells the caller that this code was not handled here and no screen was opened.
        return false;
    }

    private void openConfirmCardInfo(int errorType) {
        Intent intent = activity.createIntentFor(ConfirmCardInfoActivity.class);
        intent.putExtra("bank", bank);
        intent.putExtra("bank_card_number", bankCardNumber);
        intent.putExtra("confirm_card_info_type", errorType);
        intent.putExtra("return_message", response.optString("return_message"));
        intent.putExtra("alert", (Serializable) new Gson().fromJson(response.optString("alert"), MsgAlert.class));
        String customerTip = response.optString("customer_tip");
        String customerPhone = response.optString("customer_phone");
        if (!TextUtils.isEmpty(customerTip)) {
            intent.putExtra("customer_tip", customerTip);
        }
        if (!TextUtils.isEmpty(customerPhone)) {
            intent.putExtra("customer_phone", customerPhone);
        }
        intent.putExtra("customer_phone", response.optString("customer_phone"));

        // Only keys present in params become extras, so the next screen must allow each of them to
        // be absent.
        if (params.containsKey("phone")) {
            intent.putExtra("phone", params.get("phone"));
        }
        if (params.containsKey("province")) {
            intent.putExtra("province", params.get("province"));
        }
        if (params.containsKey("city")) {
            intent.putExtra("city", params.get("city"));
        }
        // The province list is parsed into a Province array only when the response carries one.
        if (!response.isNull("provinces")) {
            intent.putExtra("provinces",
                    new Gson().fromJson(response.optJSONArray("provinces").toString(), Province[].class));
        }

        int requestCode;
        // Types 1 and 2 share request code 3005 and type 0 uses 3004, so the result handler can
        // tell them apart. For example, code 412 maps to type 2, which maps to 3005.
        switch (errorType) {
            case 1:
            case 2:
                requestCode = 3005;
                break;

            default:
                requestCode = 3004;
                break;
        }

        activity.startActivityForResult(intent, requestCode);
    }
}
