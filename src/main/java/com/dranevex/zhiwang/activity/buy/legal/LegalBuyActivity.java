/*
 * Specializes the BuyActivity purchase flow for one product screen. onCreate sets up a step
 * navigator for users who still need real-name verification and shows a new-user task, while
 * submitPayment posts the order to ORDER_PAY with a 60 timeout and shows either the success screen
 * or handlePayError. When the custodian verification screen returns with request code 9101,
 * queryTrusteeshipStatus checks the order and, on success, submits the payment with empty card and
 * password values; on failure it offers to verify again or to query the order. The back key and
 * the home button open a confirm-exit dialog whose texts come from shared preferences, unless the
 * user needs a trade password.
 */
package com.dranevex.zhiwang.activity.buy.legal;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.ContentView;
import com.dranevex.inject.ViewInject;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.bankcard.UserBankCardsActivity;
import com.dranevex.zhiwang.activity.buy.BuyActivity;
import com.dranevex.zhiwang.bean.MsgAlert;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.RiskTestNavigationView;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TopSnackbarUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@ContentView(R.layout.activity_legal_buy)
public class LegalBuyActivity extends BuyActivity {
    /**
     * Filled by Util.showNewUserTask only for logged-in new users.
     */
    @ViewInject(R.id.tv_new_user_task)
    private TextView newUserTaskView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        User user = QxfApplication.getCurrentUser();
        RiskTestNavigationView navigatorView = (RiskTestNavigationView) findViewById(R.id.view_risk_test_nav);
        // Only users flagged need_realname_verify see the navigator; the third step (index 2) is
        // hidden and the first two are relabelled.
        if (user != null && user.need_realname_verify) {
            navigatorView.setVisibility(View.VISIBLE);
            navigatorView.setItemVisible(false, 2);
            navigatorView.setItemText(0, "存管开户");
            navigatorView.setItemText(1, getString(R.string.first_legal_buy));
        } else {
            navigatorView.setVisibility(View.GONE);
        }

        payModeView.refresh();
        TrackingUtil.trackEventMap(this, "realname", new HashMap<>());

        // isLogin is checked first so getCurrentUser is read only for a logged-in user.
        if (QxfApplication.isLogin() && QxfApplication.getCurrentUser().is_new_user) {
            Util.showNewUserTask(this, product.product_id, "valid/order", newUserTaskView);
        }

    }

    @Override
    protected void startBuy() {
        proceedBuy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9101 is the request code this class passes to startTrusteeshipVerify; its result code is
        // ignored, so the status query runs even if the user backs out. Other requests reach the
        // parent only with RESULT_OK, and any other result is dropped.
        if (requestCode == 9101) {
            queryTrusteeshipStatus();
        } else {
            if (resultCode == RESULT_OK) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void queryTrusteeshipStatus() {
        HashMap<String, String> infoMap = new HashMap<>();
        // orderId is inherited state, so an order must already exist before verification returns
        // here.
        infoMap.put("order_id", StringUtil.stringOf(orderId));
        CommonHttper.post(URLConfig.TRUSTEESHIP_ORDER_STATUS, infoMap, new ResponseListener(this, DialogUtil.createProgressDialog(this)) {
            @Override
            protected void onSuccess(JSONObject respData) {
                Map<String, String> trackingParams = new HashMap<>();
                if (respData.optInt("return_code", -1) == 0) {
                    trackingParams.put("status", "成功");
                    TrackingUtil.trackEventMap(LegalBuyActivity.this, "gfpassword", trackingParams);

                    // After verification succeeds the payment goes out with an empty card number,
                    // bank id 0 and an empty password. With no selected card the account id is 0,
                    // which submitPayment leaves out because it sends only positive ids.
                    submitPayment("", 0, payModeView.getPayMode(),
                            payModeView.getPayCard() == null ? 0 : payModeView.getPayCard().user_bank_account_id,
                            "", buildPayDetail(amountView));

                } else {
                    String returnMsg = respData.optString("return_message");
                    trackingParams.put("status", "失败");
                    TrackingUtil.trackEventMap(LegalBuyActivity.this, "gfpassword", trackingParams);
                    // The alert arrives as a JSON string; when present, one button restarts
                    // verification (coming back through 9101) and the other queries the order.
                    MsgAlert alert = GsonUtil.fromJson(respData.optString("alert"), MsgAlert.class);
                    if (alert != null) {
                        DialogUtil.showConfirmDialog(LegalBuyActivity.this, returnMsg, alert.more_action_tip,
                                alert.close_tip, (dialogInterface, i) -> {
                                    ContextUtil.startTrusteeshipVerify(LegalBuyActivity.this,
                                            LegalBuyActivity.this.getString(R.string.trusteeship_pwd_verify),
                                            bankView,
                                            passwordView,
                                            9101);
                                }, (dialogInterface, i) -> {
                                    ProductHttper.queryOrder(orderId, null);
                                });
                    } else {
                        DialogUtil.showMessageDialog(LegalBuyActivity.this, returnMsg,
                                R.string.bt_confirm, null);
                    }
                }
            }

            @Override
            protected boolean onError(VolleyError error) {
                return false;
            }
        });
    }

    @Override
    protected void submitPayment(
            String cashCardNumber,
            long bankId,
            String payMode,
            long bankCardAccountId,
            String password,
            String amount) {

        ProgressDialog progressDialog = DialogUtil.createProgressDialog(this);

        // The amount is reformatted once, and the same formatted string is what the request
        // carries.
        String betAmount = DecimalUtil.formatAmount(amount);
        final Map<String, String> params = new HashMap<>();
        params.put("order_id", String.valueOf(orderId));
        params.put("amount", betAmount);
        params.put("bank_card_number", cashCardNumber);
        params.put("bank_id", String.valueOf(bankId));
        params.put("pay_account", payMode);
        // Only a positive account id is sent, so the 0 used when no card is chosen adds no
        // parameter.
        if (bankCardAccountId > 0) {
            params.put("user_bank_account_id", String.valueOf(bankCardAccountId));
        }
        params.put("trade_password", password);

        // Each optional extra is copied into the request only when its key is present in the
        // launching intent.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("purchase_type")) {
            params.put("purchase_type", getIntent().getStringExtra("purchase_type"));
        }
        if (extras != null && extras.containsKey("portfolio_pension_id")) {
            params.put("portfolio_pension_id", StringUtil.stringOf(getIntent().getLongExtra("portfolio_pension_id", 0l)));
        }
        if (extras != null && extras.containsKey("portfolio_house_id")) {
            params.put("portfolio_house_id", StringUtil.stringOf(getIntent().getLongExtra("portfolio_house_id", 0l)));
        }

        ProductHttper.postWithTimeout(URLConfig.ORDER_PAY, params, new ResponseListener(this, progressDialog) {
            @Override
            protected void onSuccess(JSONObject respData) {
                if (respData.optInt("return_code", -1) == 0) {
                    // payCode is stored in the inherited field before being handed to
                    // showPaySuccess.
                    payCode = respData.optString("pay_code");
                    String returnMsg = respData.optString("return_message");
                    TopSnackbarUtil.show(LegalBuyActivity.this, returnMsg);
                    // For the virtual account the text names that account; otherwise it names the
                    // bank and masked card number, so bankCard must be set on the card path.
                    String payInfo = "virtual_account".equalsIgnoreCase(payModeView.getPayMode()) ?
                            "使用" + getString(R.string.virtual_account) :
                            "使用" + bankCard.bank_name + bankCard.formatMaskNumber();
                    if (payDialog != null && payDialog.isShowing()) {
                        payDialog.dismiss();
                    }
                    showPaySuccess(payInfo, returnMsg, product.name,
                            orderId, payCode, password, String.valueOf(payId),
                            buildPayDetail(amountView), params.get("balance_account_amount"),
                            params.get("purchase_type"));
                } else {
                    // Any non-zero or missing return_code is passed, together with the card number
                    // used, to the parent's error handling.
                    handlePayError(respData, cashCardNumber);
                }
            }

            @Override
            protected boolean onError(VolleyError error) {
                return false;
            }
        }, 60);
    }

    @Override
    protected Intent createBankCardsIntent() {
        Intent intent = createIntent(UserBankCardsActivity.class);
        // Forwards the alert and purchase_type extras and sets is_guang_fa from the product's
        // need_trusteeship flag.
        intent.putExtra("alert", getIntent().getSerializableExtra("alert"));
        intent.putExtra("purchase_type", getIntent().getStringExtra("purchase_type"));
        return intent.putExtra("is_guang_fa", product.need_trusteeship);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // Only the first back press (repeat count 0) by a user who does not need a trade password
        // opens the exit dialog and consumes the key; everything else gets default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0
                && !QxfApplication.getCurrentUser().need_trade_password) {
            ContextUtil.trackExit(this, getTitleText().toString());
            confirmExit();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Same rule as the back key: users who need a trade password get the default home
                // behaviour.
                if (!QxfApplication.getCurrentUser().need_trade_password) {
                    TrackingUtil.trackClick(this, "返回");
                    confirmExit();
                } else {
                    ret = super.onOptionsItemSelected(item);
                }
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    private void confirmExit() {
        // All three texts come from shared preferences, so they must have been stored earlier or
        // the dialog shows whatever getString returns for missing keys.
        String confirmMsg = SharedPrefsUtil.getString("cancel_action_tip");
        String actionLabel = SharedPrefsUtil.getString("cancel_action_cancel");
        String confirmLabel = SharedPrefsUtil.getString("cancel_action_confirm");

        showDialog(DialogUtil.createAlertBuilder(this)
                .setMessage(confirmMsg)
                .setNegativeButton(actionLabel, (dialog, which) -> {
                    Map<String, String> trackMap = getRecheckParams();
                    trackMap.put("status", actionLabel);
                    trackMap.put("process", "首次购买");
                    TrackingUtil.trackEvent(this, "recheck", "", trackMap);
                    finishPurchase();
                })
                .setPositiveButton(confirmLabel, (dialog, which) -> {
                    Map<String, String> trackMap = getRecheckParams();
                    trackMap.put("process", "首次购买");
                    trackMap.put("status", confirmLabel);
                    TrackingUtil.trackEvent(this, "recheck", "", trackMap);
                })
                .create());
    }
}
