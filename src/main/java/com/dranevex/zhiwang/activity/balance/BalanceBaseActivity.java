/*
 * Gates the withdraw and charge flows behind the trade-password and real-name checks before
 * opening the next step. Both check methods read the current user. When a password must be set
 * first, they launch SetTradePasswordAuthActivity for a result, and onActivityResult resumes the
 * same path by request code: 7006 for withdraw, 7007 for charge. The charge path ends in
 * loadBankCards, which stores the bank cards on the shared current user and then calls the
 * onBankCardsLoaded hook that subclasses override.
 */
package com.dranevex.zhiwang.activity.balance;

import android.content.DialogInterface;
import android.content.Intent;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.buy.RealNameActivity;
import com.dranevex.zhiwang.activity.tradepwd.SetTradePasswordAuthActivity;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.util.DialogUtil;
import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONObject;

public class BalanceBaseActivity extends BaseActivity {

    /**
     * Does nothing when no user is signed in. Without a trade password, the dialog button sends
     * the user to set one with request 7006, so the withdraw page opens only after that activity
     * returns RESULT_OK.
     */
    protected void checkPasswordForWithdraw() {
        User user = QxfApplication.getCurrentUser();
        if (user != null) {
            if (!user.has_trade_password) {
                DialogUtil.buildResDialog(this, R.string.important_hint, R.string.set_password_hint, R.string.set_password, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(BalanceBaseActivity.this, SetTradePasswordAuthActivity.class);
                        putCommonExtras(intent);
                        startActivityForResult(intent, 7006);
                    }
                }).setCancelable(true);

            } else {
                startActivity(createIntentFor(BalanceWithdrawActivity.class));
            }
        }

    }

    /**
     * Checks run in this order. A user who does not yet need a trade password goes to real-name
     * verification, with a next_target extra naming the charge step. A user who needs a password
     * but lacks one is offered to set it under request 7007. Anyone else has their bank cards
     * fetched.
     */
    protected void checkPasswordForCharge() {
        User user = QxfApplication.getCurrentUser();
        if (user != null) {
            if (!user.need_trade_password) {
                Intent intent = new Intent(this, RealNameActivity.class);
                intent.putExtra("next_target", "go_first_balance_charge");
                startActivity(intent);
            } else if (!user.has_trade_password) {
                DialogUtil.buildResDialog(this, R.string.important_hint, R.string.set_password_hint, R.string.set_password, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(BalanceBaseActivity.this, SetTradePasswordAuthActivity.class);
                        putCommonExtras(intent);
                        startActivityForResult(intent, 7007);
                    }
                }).setCancelable(true);

            } else {
                loadBankCards();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are dropped here and never reach the superclass, whatever
        // their request code.
        if (resultCode == RESULT_OK) {
            if (requestCode == 7006) {
                startActivity(createIntentFor(BalanceWithdrawActivity.class));
            } else if (requestCode == 7007) {
                loadBankCards();
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    protected void loadBankCards() {
        ProgressDialog dialog = DialogUtil.showProgressDialog(this);
        CommonHttper.requestWithParams(URLConfig.userBankCardsUrl, null,
                new BaseQxfResponseListener(this, dialog) {
                    @Override
                    public void onVolleyError(VolleyError volleyError) {
                        super.onVolleyError(volleyError);
                    }

                    @Override
                    public void onSuccessResponse(JSONObject response) {
                        super.onSuccessResponse(response);
                        // A missing return_code reads as -1, so only an explicit 0 stores the
                        // cards and fires the hook. Any other code leaves the user's card list
                        // unchanged.
                        int returnCode = response.optInt("return_code", -1);
                        if (returnCode == 0) {
                            // Replaces the whole card array on the shared current user object.
                            QxfApplication.getCurrentUser().success_pay_bank_cards = new Gson().fromJson(response.optString("user_bank_accounts"), BankCard[].class);
                            BalanceBaseActivity.this.onBankCardsLoaded();
                        }
                    }
                });
    }

    /**
     * Empty hook called after a successful card load; subclasses override it to continue the
     * charge flow.
     */
    protected void onBankCardsLoaded() {
    }
}
