/*
 * Confirms opening a fund account by checking the SMS code the user types in. onCreate reads the
 * payment context from the launching Intent, starts a 60-second resend countdown and wires the
 * views. Tapping the check button calls verifySmsCode. On success it stores the bank card and
 * returns RESULT_OK with the code, pay code, order id and amount. A non-zero return_code instead
 * finishes with result code 3008 and the raw response. A resend repeats the create-account
 * request, and its response replaces payCode, orderId, amount and the stored card, so a later
 * confirm and its result use the new values.
 */
package com.dranevex.zhiwang.activity.buy.fund;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.tracking.annotation.Column;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.AboutUsUrls;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.CreateFundAccountBean;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.ui.Clickable;
import com.dranevex.zhiwang.ui.GroupClickableWatcher;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.ToastUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.Gson;

import org.json.JSONObject;

@Layout(value = R.layout.activity_create_fund_account)
public class FundCreateAccountActivity extends BaseActivity
        implements View.OnClickListener, Clickable {


    @InjectView(value = R.id.tv_user_phone)    // 手机号
            TextView userPhoneView;
    @InjectView(value = R.id.cet_sms_code)
            EditText smsCodeEdit;   // 短信验证码输入框
    @InjectView(value = R.id.btn_check_sms)     // 验证按钮
            Button checkSmsButton;
    @Column(name = "重发")
    @InjectView(value = R.id.tv_sms_countdown)   // 验证码倒计时
            TextView smsCountdownView;
    @InjectView(value = R.id.tv_not_receive_sms) //未收到验证码
            TextView notReceiveSmsView;
    @InjectView(value = R.id.tv_fund_inc_explain)
            TextView fundIncExplainView;


    /**
     * Created and started in onCreate, restarted on each resend tap, and cancelled in onDestroy.
     */
    private CountDownTimer countDownTimer;

    /**
     * Comes from the Intent and is replaced by each successful resend response. It is sent with
     * the confirm request and returned in the result.
     */
    private String payCode;
    /**
     * Boxed, but it is never null here: getLongExtra falls back to 0 when the extra is absent.
     */
    private Long orderId;
    private long amount;// 金额
    private BankCard bankCard;// 银行卡
    private long couponId;// 优惠券 ID
    private int couponType;// 优惠券类型

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbarWithIcon(R.drawable.icon_action_close);
        // A missing extra gives a null pay code, 0 for the longs and the int, and a null bankCard.
        payCode = getIntent().getStringExtra("pay_code");
        amount = getIntent().getLongExtra("amount", 0);
        orderId = getIntent().getLongExtra("order_id", 0);
        bankCard = (BankCard) getIntent().getSerializableExtra("bank_card");
        couponId = getIntent().getLongExtra("coupon_id", 0);
        couponType = getIntent().getIntExtra("coupon_type", 0);
        // The timer runs 60,000 ms with 1,000 ms ticks. Integer division shows whole seconds left,
        // so a tick at 59,400 ms displays 59秒.
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Keeps the countdown view unclickable while counting, so a resend tap can only
                // reach onClick after onFinish.
                smsCountdownView.setClickable(false);
                smsCountdownView.setText(millisUntilFinished / 1000 + "秒");
                smsCountdownView.setTextColor(Util.getColorSafe(FundCreateAccountActivity.this, R.color.b_grey));
            }

            @Override
            public void onFinish() {
                smsCountdownView.setClickable(true);
                smsCountdownView.setText(getString(R.string.resend_sms_code));
                smsCountdownView.setTextColor(Util.getColorSafe(FundCreateAccountActivity.this, R.color.f_link));
            }
        };
        // Counting starts as soon as the screen is created, so the first resend is possible only
        // after 60 seconds.
        countDownTimer.start();
        setupViews();
    }

    private void setupViews() {
        if (bankCard != null)
            userPhoneView.setText(bankCard.reserve_phone);
        // The check button starts disabled. This activity is handed to GroupClickableWatcher as
        // the Clickable, together with the code field.
        setClickable(false);
        GroupClickableWatcher.attach(this, new TextView[]{
                smsCodeEdit}, new String[]{"verify_num"});
        smsCountdownView.setOnClickListener(this);
        checkSmsButton.setOnClickListener(this);
        notReceiveSmsView.setOnClickListener(this);
        // The disclaimer is shown only when product is present; otherwise the label keeps its
        // layout text.
        if (product != null)
            fundIncExplainView.setText(product.disclaimer);
    }

    @Override
    public void setClickable(boolean clickable) {
        // The Clickable callback toggles only the check button.
        setButtonEnabled(clickable, checkSmsButton);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_sms_countdown:// 重新发短信
                resendSmsCode();
                countDownTimer.start();
                TrackingUtil.onEvent(this, "Button", "Click", "重发基金开户短信验证码");
                break;
            case R.id.tv_not_receive_sms:// 未收到短信说明
                AboutUsUrls aboutUsUrls = SharedPrefsUtil.getAboutUsUrls();
                // Without cached about-us URLs nothing opens, and only the tracking event is sent.
                if (null != aboutUsUrls)
                    ContextUtil.openUrl(FundCreateAccountActivity.this, aboutUsUrls.sms_fail_url);
                TrackingUtil.onEvent(this, "Button", "Click", "没有收到基金开户短信验证码");
                break;
            case R.id.btn_check_sms:// 验证短信点击事件
                verifySmsCode();
                TrackingUtil.onEvent(this, "Button", "Click", "校验基金开户短信验证码");
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks and onFinish from updating views after the activity is destroyed.
        countDownTimer.cancel();
    }

    private void verifySmsCode() {
        ProgressDialog pd = DialogUtil.showProgressDialog(this);
        // Sends the trimmed code and the current payCode. When product is null, 0 is used as the
        // product id.
        ProductHttper.confirmFundAccount(smsCodeEdit.getText().toString().trim(), payCode, new CreateFundAccountBean.Builder().productId(product == null ? 0 : product.product_id), new BaseQxfResponseListener(this, pd) {
            @Override
            public void onSuccessResponse(JSONObject jo) {
                super.onSuccessResponse(jo);
                // A missing return_code reads as -1, so it is handled as a failure.
                if (jo.optInt("return_code", -1) == 0) {

                    // The bank account sent by the server takes priority. Without one, the local
                    // card, if any, is marked bound and stored instead.
                    if (!TextUtils.isEmpty(jo.optString("user_bank_account"))) {
                        BankCard bank = new Gson().fromJson(jo.optString("user_bank_account"), BankCard.class);
                        updateBankCard(bank);
                    } else if (bankCard != null) {
                        bankCard.is_bound_to_asset = true;
                        updateBankCard(bankCard);
                    }
                    ToastUtil.showCenterToast(FundCreateAccountActivity.this, "开通成功", R.drawable.icon_white_success);
                    Intent intent = new Intent();
                    // The code is read again from the field when the response arrives, not when
                    // the request is sent.
                    intent.putExtra("fund_sms_code", smsCodeEdit.getText().toString().trim());
                    intent.putExtra("pay_code", payCode);
                    intent.putExtra("order_id", orderId);
                    intent.putExtra("pay_amount", amount);
                    setResult(RESULT_OK,intent);
                    finish();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("result", jo.toString());
                    // Gives the caller the full response JSON under "result", with result code
                    // 3008.
                    setResult(3008, intent);
                    finish();
                }
            }

            @Override
            public void onVolleyError(VolleyError volleyError) {
                super.onVolleyError(volleyError);
            }
        });
    }

    /**
     * Returns silently with no request and no dialog when the card, its branch bank or the product
     * is missing.
     */
    protected void resendSmsCode() {
        if (bankCard == null || bankCard.branch_bank == null || product == null) return;
        ProgressDialog pd = DialogUtil.showProgressDialog(this);
        CommonQxfResponseListener responseListener = new CommonQxfResponseListener(this, pd) {
            @Override
            public void onResult(JSONObject json) {
                if (json.optInt("return_code", -1) == 0) {
                    // Missing keys become "" or 0 here. These values feed the next confirm request
                    // and the returned Intent.
                    payCode = json.optString("pay_code");
                    orderId = json.optLong("order_id");
                    amount = json.optLong("pay_amount");
                    // Unlike the confirm path, user_bank_account is parsed and stored here without
                    // an emptiness check.
                    BankCard bank = new Gson().fromJson(json.optString("user_bank_account"), BankCard.class);
                    updateBankCard(bank);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("result", json.toString());
                    setResult(3008, intent);
                    finish();
                }
            }
        };
        // Needs product and bankCard with a branch_bank. All are checked above.
        ProductHttper.createFundAccount(new CreateFundAccountBean.Builder().productId(product.product_id).amount(String.valueOf(amount)).userBankAccountId(String.valueOf(bankCard.user_bank_account_id)).bankId(String.valueOf(bankCard.bank_id)).province(bankCard.branch_bank.province).city(bankCard.branch_bank.city).branchBankId(bankCard.branch_bank.branch_bank_id).couponId(couponId).couponType(couponType).build(), responseListener);
    }
}
