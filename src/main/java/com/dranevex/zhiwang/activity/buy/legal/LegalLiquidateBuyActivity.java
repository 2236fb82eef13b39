/*
 * Adapts the inherited liquidate-buy flow by replacing its payment steps with server calls. When
 * request 9101 returns, onActivityResult either confirms the paid order or posts a password check.
 * A passing check calls payWithBankCard, which posts the order and card details to paySmsResendUrl
 * and hands the returned pay_code to requestPayWithCard. A failed check can re-fetch the order
 * status, and retryListener resubmits the order when that fetch returns code 0. These steps share
 * the inherited orderId, payModeView, payBankCard, product and payCode.
 */
package com.dranevex.zhiwang.activity.buy.legal;

import android.content.Intent;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.buy.LiquidateBuyActivity;
import com.dranevex.zhiwang.bean.MsgAlert;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LegalLiquidateBuyActivity extends LiquidateBuyActivity {

    @Override
    protected void startPayment() {
        // Submitting the order is the whole of this step; submitOrder itself is inherited.
        submitOrder();
    }

    private void verifyPasswordThenSubmit() {
        // The request carries the order id, the chosen pay mode and the balance amount from
        // payModeView. A progress dialog is shown and handed to the listener.
        HashMap<String, String> params = new HashMap<>();
        params.put("order_id",StringUtil.longToString(orderId));
        params.put("pay_account", payModeView.getPayMode());
        params.put("balance_account_amount", String.valueOf(payModeView.getBalance()));
        CommonHttper.requestWithParams(URLConfig.trusteeshipPwdVerifyQueryUrl, params, new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }

            @Override
            protected void onSuccess(JSONObject response) {
                // This map only holds tracking fields and shadows the request params above; it
                // goes to TrackingUtil, not to the server.
                Map<String,String> params = new HashMap<>();
                // A missing return_code defaults to -1, so it counts as a failure.
                if(response.optInt("return_code",-1)!=0){
                    //失败时记录埋点并弹框
                    String returnMsg = response.optString("return_message");
                    params.put("status", "失败");
                    // The process label depends on whether a logged-in user still needs real-name
                    // verification. A logged-out user always gets the repeat-purchase label.
                    if (QxfApplication.isLogin() && QxfApplication.getCurrentUser().need_realname_verify) {
                        params.put("process", "首购p2p");
                    } else {
                        params.put("process", "复购p2p");

                    }
                    TrackingUtil.trackEvent(LegalLiquidateBuyActivity.this, "gfpassword", params);
                    MsgAlert alert = GsonUtil.fromJson(response.optString("alert"),MsgAlert.class);
                    if(alert!=null){
                        // The positive button re-fetches the order status with retryListener,
                        // which resubmits on code 0. The negative button fetches it with no
                        // listener.
                        DialogUtil.buildConfirmDialog(LegalLiquidateBuyActivity.this, returnMsg,alert.more_action_tip,alert.close_tip,
                        (dialog, which) -> ProductHttper.fetchOrderStatus(orderId, retryListener),
                                (dialog, which) -> ProductHttper.fetchOrderStatus(orderId, null));
                    }else{
                        // Without an alert object, only the return message is shown, with a single
                        // confirm button and no action.
                        DialogUtil.buildMessageDialogRes(LegalLiquidateBuyActivity.this,
                                returnMsg,
                                R.string.bt_confirm,
                                null);
                    }
                }else{
                    params.put("status", "成功");
                    if (QxfApplication.isLogin() && QxfApplication.getCurrentUser().need_realname_verify) {
                        params.put("process", "首购p2p");
                    } else {
                        params.put("process", "复购p2p");
                    }
                    TrackingUtil.trackEvent(LegalLiquidateBuyActivity.this, "gfpassword", params);
                    // With no pay card, the account id is 0, which payWithBankCard leaves out of
                    // the request.
                    payWithBankCard("", 0, payModeView.getPayMode(), payModeView.getPayCard() == null? 0:payModeView.getPayCard().user_bank_account_id, "", getTrimmedText(null));
                }
            }
        });
    }

    /**
     * Only a zero return_code triggers submitOrder; other codes are ignored.
     */
    private ResponseListener retryListener = new ResponseListener(this, null) {
        @Override
        protected void onSuccess(JSONObject response) {
            int returnCode = response.optInt("return_code", -1);
            if (returnCode == 0) {
                submitOrder();
            }
        }

        @Override
        protected boolean interceptError(VolleyError error) {
            return false;
        }
    };

    @Override
    protected void payWithBankCard(final String cardNumber, final long bankId, final String userProvidence, final long userBankAccountId, final String tradePwd, String amount) {
        // The dialog is created before the request and passed to the listener.
        final ProgressDialog dialog = DialogUtil.showProgressDialog(this);
        // The incoming amount is converted with DecimalUtil.toCentsString before it is put into
        // params.
        amount = DecimalUtil.toCentsString(amount);
        final Map<String, String> params = new HashMap<>();
        params.put("order_id", String.valueOf(orderId));
        params.put("amount", amount);
        params.put("bank_card_number", cardNumber);
        params.put("bank_id", String.valueOf(bankId));
        params.put("pay_account", userProvidence);
        // Only positive ids are sent, so a negative id is dropped just as 0 is.
        if (userBankAccountId > 0) {
            params.put("user_bank_account_id", String.valueOf(userBankAccountId));
        }
        // trade_password is sent even when empty, which it always is when called from
        // verifyPasswordThenSubmit.
        params.put("trade_password", tradePwd);

        String url = URLConfig.paySmsResendUrl;
        // The trailing 60 is the timeout argument of requestWithTimeout.
        ProductHttper.requestWithTimeout(url, params, new ResponseListener(this, dialog) {
            @Override
            protected void onSuccess(JSONObject response) {

                int returnCode = response.optInt("return_code", -1);

                if (returnCode == 0) {
                    // pay_code is kept in the inherited payCode field and also passed straight to
                    // requestPayWithCard.
                    payCode = response.optString("pay_code");
                    String returnMessage = response.optString("return_message");
                    // The match on virtual_account ignores case. Any other pay mode reads payBankCard,
                    // so payBankCard must be set for those modes.
                    String custodyTip = "virtual_account".equalsIgnoreCase(payModeView.getPayMode()) ? "使用" + getString(R.string.virtual_account) : "使用" + payBankCard.bank_name + payBankCard.formatMaskNumber();

                    // The amount passed here is payAmount, not the converted amount sent in
                    // params.
                    requestPayWithCard(custodyTip, returnMessage, product.name, orderId, payCode, tradePwd, String.valueOf(payAmount), getTrimmedText(null), params.get("balance_account_amount"), params.get("purchase_type"));
                } else {
                    // Non-zero codes, including a missing return_code, go to handleBankCardError
                    // along with the card number that was sent.
                    handleBankCardError(response, cardNumber);
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        }, 60);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 9101 is handled before the resultCode check, so it runs whatever result the
        // launched screen returned, and it never reaches super.
        if(requestCode == 9101){
                // Both flags are read under keys hashed with the user id and default to false when
                // absent.
                boolean careAccount = SharedPrefsUtil.getBooleanOrDefault(Util.md5WithUserId("is_integrated"),false);
                boolean balanceAccount = SharedPrefsUtil.getBooleanOrDefault(Util.md5WithUserId("is_balance_account"),false);
                // Only is_balance_account is removed after reading, so it affects a single return
                // while is_integrated stays stored.
                SharedPrefsUtil.removeOne(Util.md5WithUserId("is_balance_account"));
                // Confirms the paid order only when is_integrated is set and is_balance_account
                // is not; otherwise it runs the password check.
                if(careAccount&!balanceAccount){
                    confirmPayOrder();
                }else{
                    verifyPasswordThenSubmit();
                }
            return;
        }
        // Other requests reach the parent only when they finished with RESULT_OK.
        if(resultCode!=RESULT_OK){
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
