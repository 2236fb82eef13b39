/*
 * Collects the SMS code that opens a fund account for the bank card passed in, then returns to the
 * caller with the order details. onCreate reads pay_code, amount, order_id and bank_card from the
 * intent, starts a 60-second resend countdown and wires the views, with the verify button disabled
 * at first. Verifying calls ProductHttper.verifyFundSmsCode. On return_code 0 the card is saved
 * and RESULT_OK carries the code, pay code, order id and amount back; any other code returns
 * result 16786 with the raw response. Resending places the order again, which replaces payCode,
 * orderId and amount with the server's values.
 */
package com.dranevex.zhiwang.activity.buy;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.ContentView;
import com.dranevex.inject.ViewInject;
import com.dranevex.widget.annotation.InitialText;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.ui.Clickable;
import com.dranevex.zhiwang.ui.GroupClickableWatcher;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.QxhCountDownTimer;
import com.dranevex.zhiwang.util.QxhCountDownTimer$TimerListener;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.ToastUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.google.gson.Gson;

import org.json.JSONObject;

@ContentView(R.layout.activity_fund_create_account)
public class FundCreateAccountActivity extends BaseActivity implements
        OnClickListener, Clickable, QxhCountDownTimer$TimerListener {
    @ViewInject(R.id.phone_text)
    TextView phoneText;

    @ViewInject(R.id.sms_code_input)
    EditText smsCodeInput;

    @ViewInject(R.id.verify_btn)
    Button confirmButton;

    @ViewInject(R.id.resend_text)
    @InitialText("重发")
    TextView resendText;

    @ViewInject(R.id.sms_fail_text)
    TextView smsFailText;

    /**
     * Created and started in onCreate and cancelled in onDestroy; its ticks and its finish drive
     * resendText through onTick and onFinish.
     */
    private QxhCountDownTimer countDownTimer;

    /**
     * Filled from the intent in onCreate and replaced by requestSmsCode when a new order is
     * placed, so verification sends the latest payCode.
     */
    String payCode;
    /**
     * Boxed, but assigned from getLongExtra with a default of 0, so it is not null after onCreate.
     */
    Long orderId;
    long amount;
    /**
     * May be null; then the phone text is left as laid out and requestSmsCode sends nothing.
     */
    BankCard bankCard;

    private void initViews() {
        if (bankCard != null) {
            phoneText.setText(bankCard.reserve_phone);
        }
        // The verify button starts disabled. Its state changes go through setClickable, and
        // GroupClickableWatcher is handed this activity as the Clickable for the code input.
        setClickable(false);
        GroupClickableWatcher.watch(this, new TextView[] { smsCodeInput },
                new String[] { "verify_num" });
        resendText.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        smsFailText.setOnClickListener(this);
    }

    /**
     * 验证短信验证码，开通基金账户
     */
    private void verifySmsCode() {
        final ProgressDialog dialog = DialogUtil
                .showProgressDialog(FundCreateAccountActivity.this);
        // The trimmed input is sent with the current payCode, and the same trimmed text is
        // returned to the caller on success.
        ProductHttper.verifyFundSmsCode(smsCodeInput.getText().toString().trim(),
                payCode, new BaseQxfResponseListener(this, dialog) {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        super.onResponse(response);
                        // optInt defaults to -1, so a missing return_code counts as failure.
                        if (response.optInt("return_code", -1) == 0) {
                            // A card object in the response replaces the local one; otherwise the
                            // passed-in card is marked bound to a fund and saved. If both are
                            // absent, nothing is saved but the flow still reports success.
                            if (!TextUtils.isEmpty(response
                                    .optString("user_bank_account"))) {
                                // 短信验证后返回用户账户信息,则保存该信息
                                BankCard newCard = new Gson()
                                        .fromJson(
                                                response.optString("user_bank_account"),
                                                BankCard.class);
                                saveBankCard(newCard);
                            } else if (bankCard != null) {
                                bankCard.is_bound_to_fund = true;
                                saveBankCard(bankCard);
                            }

                            ToastUtil.show(FundCreateAccountActivity.this, "开通成功",
                                    R.drawable.icon_toast_success);
                            Intent intent = new Intent();
                            intent.putExtra("fund_sms_code", smsCodeInput
                                    .getText().toString().trim());
                            intent.putExtra("pay_code", payCode);
                            intent.putExtra("order_id", orderId);
                            intent.putExtra("pay_amount", amount);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            // 携带错误信息返回
                            Intent intent = new Intent();
                            intent.putExtra("result", response.toString());
                            // Any non-zero return_code ends the screen with result code 16786 and
                            // the full JSON in the "result" extra.
                            setResult(16786,
                                    intent);
                            finish();
                        }
                    }
                });
    }

    @Override
    public void onTick(long millisUntilFinished) {
        resendText.setClickable(false);
        // Shows whole seconds left by integer division, so 59,400 ms displays as 59秒. The link
        // stays unclickable and black while counting.
        resendText.setText(millisUntilFinished / 1000 + "秒");
        resendText
                .setTextColor(getResources().getColor(R.color.font_black));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.resend_text:
            // The countdown restarts straight away without waiting for the request. If bankCard is
            // null, no request is made but the timer still runs.
            requestSmsCode();
            countDownTimer.start();
            TrackingUtil
                    .onEvent(this, "Button", "Click",
                            "重发基金开户短信验证码");
            break;
        case R.id.sms_fail_text:
            openWebPage(SharedPrefsUtil.getConfig().sms_fail_url);
            TrackingUtil.onEvent(this, "Button", "Click",
                    "没有收到基金开户短信验证码");
            break;
        case R.id.verify_btn:
            verifySmsCode();
            TrackingUtil
                    .onEvent(this, "Button", "Click",
                            "校验基金开户短信验证码");
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackIcon(R.drawable.back_close_selector);
        payCode = getIntent().getStringExtra("pay_code");
        amount = getIntent().getLongExtra("amount", 0);
        orderId = getIntent().getLongExtra("order_id", 0l);
        bankCard = (BankCard) getIntent().getSerializableExtra("bank_card");
        // Counts down from 60 seconds in one-second ticks and is started at once, so resending is
        // blocked for the first minute on screen.
        countDownTimer = new QxhCountDownTimer(60000, 1000, this);
        countDownTimer.start();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        countDownTimer.cancel();
    }

    @Override
    public void setClickable(boolean clickable) {
        setButtonClickable(clickable, confirmButton);
    }

    @Override
    public void onFinish() {
        resendText.setClickable(true);
        // Restores the resend label from a string resource and turns it blue once the countdown
        // ends and resendText is clickable again.
        resendText.setText(getString(R.string.fund_resend_value));
        resendText.setTextColor(getResources()
                .getColor(R.color.blue));
    }

    /**
     * 基金账户开户时请求短信验证码
     */
    protected void requestSmsCode() {
        if (bankCard != null) {
            ProgressDialog dialog = DialogUtil
                    .showProgressDialog(FundCreateAccountActivity.this);
            // Gets a new SMS by placing the order again with the same product, amount, card and
            // branch details; empty strings fill the third and last parameters.
            ProductHttper.placeOrder("" + product.product_id,
                    "" + amount, "",
                    "" + bankCard.user_bank_account_id, ""
                            + bankCard.bank_id,
                    bankCard.branch_bank.province,
                    bankCard.branch_bank.city, ""
                            + bankCard.branch_bank.branch_bank_id,
                    "", new CommonQxfResponseListener(this, dialog) {
                        @Override
                        public void handleResponse(JSONObject response) {
                            // On success, the new pay_code, order_id and pay_amount replace the
                            // fields, so a later verification and the returned intent use them;
                            // optLong gives 0 for missing values.
                            if (response.optInt("return_code", -1) == 0) {
                                // 短信重置
                                payCode = response
                                        .optString("pay_code");
                                orderId = response
                                        .optLong("order_id");
                                amount = response
                                        .optLong("pay_amount");
                                BankCard newCard = new Gson()
                                        .fromJson(response
                                                        .optString("user_bank_account"),
                                                BankCard.class);
                                saveBankCard(newCard);
                            } else {
                                // 携带错误信息返回
                                Intent intent = new Intent();
                                intent.putExtra("result", response.toString());
                                setResult(16786,
                                        intent);
                                finish();
                            }
                        }
                    });
        }
    }
}
