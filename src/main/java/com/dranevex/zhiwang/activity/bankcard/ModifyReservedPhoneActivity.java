/*
 * Form for replacing the reserved phone number of the bank card passed under "bank_card". Two
 * flows depend on has_open_trusteeship. With it, the SMS code row is hidden and the submit button
 * follows only the phone's validity. Without it, the user requests an SMS code, which starts a
 * 60-second resend countdown, and the button needs both a valid phone and a non-empty code.
 * Submitting passes a callback to verifyTradeAuth (code 9124) that sends a trusteeship query. The
 * reply either carries a page URL, opened full screen under request code 9103, or none, in which
 * case the phone and code are posted directly. Both endings set RESULT_OK and finish, which the
 * card management screen treats as a completed change.
 */
package com.dranevex.zhiwang.activity.bankcard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.EditTextFormatHint;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.RuleUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 修改预留手机表单
 */
@Layout(R.layout.activity_modify_reserved_phone)
public class ModifyReservedPhoneActivity extends BaseActivity {

    @InjectView(R.id.old_phone)
    TextView oldPhoneText;

    @InjectView(R.id.bank_card)
    TextView bankCardText;

    @InjectView(R.id.new_phone)
    EditText newPhoneEdit;

    @InjectView(R.id.sms_code)
    EditText smsCodeEdit;

    @InjectView(R.id.send_sms)
    TextView sendSmsText;

    @InjectView(R.id.request_btn)
    Button requestButton;

    @InjectView(R.id.tv_phone_format_error)
    TextView phoneFormatErrorText;

    @InjectView(R.id.verification_code)
    ViewGroup verificationCodeLayout;

    BankCard bankCard;

    /**
     * Kept so onDestroy can cancel it. A running timer would otherwise keep ticking and update
     * views after the activity is gone.
     */
    private CountDownTimer smsCountDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before setupViews, which returns early when it is null. In that case no listeners
        // are attached and the button keeps its layout state.
        bankCard = (BankCard) this.getIntent().getSerializableExtra("bank_card");
        setupViews();
    }

    @Override
    protected void onDestroy() {
        if (smsCountDownTimer != null) {
            smsCountDownTimer.cancel();
            smsCountDownTimer = null;
        }
        super.onDestroy();
    }


    private void setupViews() {
        if (bankCard == null) {
            return;
        }

        if (bankCard.has_open_trusteeship) {

            verificationCodeLayout.setVisibility(View.GONE);
            // The same field gets two watchers. The hint watcher reports format errors in
            // phoneFormatErrorText under the "verify_phone" rule; the other enables the button as
            // soon as the text is a valid phone.
            newPhoneEdit.addTextChangedListener(new EditTextFormatHint(phoneFormatErrorText, "verify_phone", RuleUtil.RULES));
            newPhoneEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    boolean phoneIsEnabled = RuleUtil.isValidPhone(s.toString());

                    requestButton.setEnabled(phoneIsEnabled);
                }
            });


        } else {
            verificationCodeLayout.setVisibility(View.VISIBLE);
            sendSmsText.setText(R.string.get_sms_code);
            // The send link runs checkPhoneInput first, so an invalid number, or one equal to the
            // current reserved phone, produces a dialog instead of a request.
            sendSmsText.setOnClickListener(v -> {
                if (checkPhoneInput()) {
                    requestSmsCode();
                }

            });
            bindInputWatchers();
        }

        // Shown in both flows: the bank name followed by the masked card number, and the current
        // reserved phone in masked form.
        bankCardText.setText(bankCard.bank_name + bankCard.formatMaskNumber());
        oldPhoneText.setText(Util.maskPhoneNumber(bankCard.reserve_phone));
        // Starts disabled; only the text watchers enable it.
        requestButton.setEnabled(false);
        requestButton.setOnClickListener(v -> {
            // The phone is checked again here because the button state reflects only the format,
            // not whether the number differs from the old one.
            if (checkPhoneInput()) {
                queryTrusteeship();
            }
        });

    }

    /**
     * 修改预留手机时 出现的授权页面
     */
    private void queryTrusteeship() {

        verifyTradeAuth(9124, () -> {
            HashMap<String, String> params = new HashMap<>();

            params.put("type", "cgb_update_mobile");

            params.put("user_bank_account_id", StringUtil.longToString(bankCard.user_bank_account_id));

            params.put("new_reserve_phone", newPhoneEdit.getText().toString());

            CommonHttper.requestWithParams(URLConfig.queryTrusteeshipUrl, params, new ResponseListener(ModifyReservedPhoneActivity.this, DialogUtil.showProgressDialog(ModifyReservedPhoneActivity.this)) {
                @Override
                protected void onSuccess(JSONObject jsonData) {
                    int returnCode = jsonData.optInt("return_code", -1);

                    String pageUrl = jsonData.optString("page_url");

                    if (returnCode == 0) {

                        // A non-empty page_url means the change is finished on a web page. The
                        // close icon, the customer service entry and the warning tip from the
                        // reply are passed to it, and its result returns under 9103.
                        if (!TextUtils.isEmpty(pageUrl)) {
                            KeyValue closeIcon = GsonUtil.fromJson(jsonData.optString("trusteeship_url_close_icon"), KeyValue.class);
                            KeyValue contactKeyValue = GsonUtil.fromJson(jsonData.optString("customer_service"), KeyValue.class);
                            ContextUtil.openWebFull(ModifyReservedPhoneActivity.this, getString(R.string.modify_reserved_phone), pageUrl, jsonData.optString("trusteeship_url_warn_tip"), 9103, contactKeyValue, closeIcon);
                        } else {
                            // The phone is checked again because the field may have changed while
                            // the request ran. The change is then posted with whatever the SMS
                            // code field holds; in the trusteeship flow that row is hidden and
                            // cannot be filled in.
                            if (checkPhoneInput()) {
                                submitNewPhone();
                            }
                        }
                    } else {
                        // On a non-zero code, the server's return_message is shown in a dialog and
                        // the form stays open for another try.
                        String message = jsonData.optString("return_message");
                        DialogUtil.buildMessageDialogRes(ModifyReservedPhoneActivity.this, message, R.string.bt_confirm, null);
                    }
                }

                @Override
                protected boolean interceptError(VolleyError error) {
                    return false;
                }
            });

        });


    }

    /**
     * Posts the new phone and the SMS code with a GET over the common parameters. A return_code of
     * 0 opens the success page; anything else, including a missing code read as -1, shows
     * return_message.
     */
    private void submitNewPhone() {

        Map<String, String> params = RequestManager.getCommonParams();
        params.put("user_bank_account_id", StringUtil.longToString(bankCard.user_bank_account_id));
        params.put("reserve_phone", newPhoneEdit.getText().toString());
        params.put("verify_code", smsCodeEdit.getText().toString());

        RequestManager.request(Request.Method.GET, URLConfig.modifyReservePhoneVerifyUrl, params, new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }

            @Override
            protected void onSuccess(JSONObject jsonData) {

                int returnCode = jsonData.optInt("return_code", -1);
                String msg = jsonData.optString("return_message");
                if (returnCode == 0) {
                    showSuccessPage(jsonData);
                } else {
                    DialogUtil.buildMessageDialogRes(ModifyReservedPhoneActivity.this, msg, R.string.get_it, null);
                }
            }
        });
    }

    /**
     * Passes null in place of a progress dialog. On success the link becomes unclickable and the
     * countdown starts. On failure the message is toasted and the link stays usable.
     */
    private void requestSmsCode() {

        Map<String, String> params = RequestManager.getCommonParams();
        params.put("user_bank_account_id", StringUtil.longToString(bankCard.user_bank_account_id));
        params.put("reserve_phone", newPhoneEdit.getText().toString());

        RequestManager.request(Request.Method.GET, URLConfig.modifyReservePhoneSmsUrl, params, new ResponseListener(this, null) {
            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }

            @Override
            protected void onSuccess(JSONObject originJson) {
                int returnCode = originJson.optInt("return_code", -1);
                String msg = originJson.optString("return_message");
                if (returnCode == 0) {

                    sendSmsText.setClickable(false);
                    startCountdown();
                } else {
                    showToast(msg, Toast.LENGTH_SHORT);
                }

            }
        });
    }

    private void startCountdown() {
        // Runs 60000 ms in total and ticks every 1000 ms. Each tick shows the whole seconds left,
        // for example 42500 ms / 1000 gives "42s".
        smsCountDownTimer = new CountDownTimer(60000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

                long counts = millisUntilFinished / 1000;
                sendSmsText.setText(counts + "s后重发");
                sendSmsText.setTextColor(Util.getColorSafe(ModifyReservedPhoneActivity.this, R.color.color_f38a98));
            }

            @Override
            public void onFinish() {
                // Restores the clickability, the label and the color that the send link had before
                // the countdown.
                sendSmsText.setClickable(true);
                sendSmsText.setText(R.string.get_sms_code);
                sendSmsText.setTextColor(Util.getColorSafe(ModifyReservedPhoneActivity.this, R.color.color_e81532));
            }
        }.start();

    }

    /**
     * Used only in the SMS flow. A change to either field recomputes the button, so editing either
     * one can disable it again.
     */
    private void bindInputWatchers() {
        newPhoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitButtonState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        smsCodeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitButtonState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Enabled only when both conditions hold. For example, a valid phone with an empty code leaves
     * the button disabled.
     */
    private void updateSubmitButtonState() {

        boolean phoneIsEnabled = RuleUtil.isValidPhone(newPhoneEdit.getText().toString());
        boolean codeIsEnabled = false;

        if (!TextUtils.isEmpty(smsCodeEdit.getText().toString())) {
            codeIsEnabled = true;
        }

        if (phoneIsEnabled && codeIsEnabled) {
            requestButton.setEnabled(true);
        } else {
            requestButton.setEnabled(false);
        }
    }

    /**
     * The server's "tip" becomes the success page message. RESULT_OK is set before finish, so
     * ManageBankCardActivity, which started this form under 3012, closes as well.
     */
    private void showSuccessPage(JSONObject originJson) {

        Intent intent = ModifyReservedPhoneSuccessActivity.newIntent(this, originJson.optString("tip"));
        startActivity(intent);
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Checks the format first, then compares with the card's reserve_phone as an exact string
     * match. Each failure shows a dialog and returns false.
     */
    private boolean checkPhoneInput() {

        if (!RuleUtil.isValidPhone(newPhoneEdit.getText().toString())) {

            DialogUtil.buildMessageDialog(this, "请输入合法的手机号。", "确定", null);
            return false;
        }

        if (newPhoneEdit.getText().toString().equals(bankCard.reserve_phone)) {
            DialogUtil.buildMessageDialog(this, "新旧手机号不能相同，请重新输入。", "确定", null);
            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result from the web page under 9103 counts as completion, whatever its result code:
        // RESULT_OK is set and the form finishes.
        if (requestCode == 9103) {
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }

        // Other request codes reach the base implementation only with RESULT_OK; any other result
        // ends here.
        switch (resultCode) {


            case Activity.RESULT_OK:

                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
