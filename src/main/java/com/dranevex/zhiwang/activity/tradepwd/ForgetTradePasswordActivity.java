/*
 * Collects an ID number, a bank card number and an SMS code, sends them with
 * UserHttper.resetTradePasswordByIdentity, and on return_code 0 opens SetTradePasswordActivity
 * with the returned realname_session_id and the ID number. A 60-second countdown starts when the
 * screen opens and again on each tap of the code button. While it runs, the button is locked and
 * shows the remaining seconds. The OK button starts disabled, and GroupClickableWatcher reports
 * back through setClickable. When the password-setting screen returns RESULT_OK for request 7004,
 * this screen finishes as well.
 */
package com.dranevex.zhiwang.activity.tradepwd;

import android.view.inputmethod.InputMethodManager;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.ui.ClearableEditText;
import com.dranevex.zhiwang.ui.Clickable;
import com.dranevex.zhiwang.ui.GroupClickableWatcher;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.TopSnackbarUtil;
import com.dranevex.zhiwang.util.Util;

import org.json.JSONObject;

@Layout(R.layout.activity_forget_trade_password)
public class ForgetTradePasswordActivity extends BaseActivity implements View.OnClickListener, Clickable {
    @InjectView(R.id.cet_identity)
    ClearableEditText identityEdit;//身份证

    @InjectView(R.id.cet_card)
    ClearableEditText cardEdit;//银行卡

    @InjectView(R.id.cet_sms_code)
    EditText smsCodeEdit;//短信验证码

    @InjectView(R.id.bt_get_sms_code)
    Button smsCodeButton;//获取验证码

    @InjectView(R.id.bt_ok)
    Button okButton;//下一步
    User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the application's current user first and falls back to the User in the "user"
        // extra. So the screen needs either a current user or that extra; with neither, the extras
        // lookup has nothing to read.
        user = QxfApplication.getCurrentUser();
        if (user == null) {
            user = (User) getIntent().getExtras().get("user");
        }
        // Views and tag strings are paired by position. This activity is passed as the Clickable,
        // so the watcher's verdict arrives through setClickable below.
        GroupClickableWatcher.attach(this, new TextView[]{smsCodeEdit, identityEdit, cardEdit},
                new String[]{"verify_num", "identity_id", "string"});
        // OK stays disabled until the watcher enables it.
        setClickable(false);
        smsCodeButton.setOnClickListener(this);
        // 60000 ms in total with a tick every 1000 ms. The label uses integer division, so 59500
        // ms left shows "重发(59s)".
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                smsCodeButton.setClickable(false);
                smsCodeButton.setBackgroundResource(R.drawable.light_grey_round_corner);
                smsCodeButton.setText("重发(" + millisUntilFinished / 1000 + "s)");
                smsCodeButton.setTextColor(getResources().getColor(R.color.b_grey));
            }

            @Override
            public void onFinish() {
                smsCodeButton.setClickable(true);
                smsCodeButton.setBackgroundResource(R.drawable.selector_sms_code);
                smsCodeButton.setText("重发");
                smsCodeButton.setTextColor(Util.getColorSafe(ForgetTradePasswordActivity.this, R.color.white));
            }
        };
        // Started right away, so the resend button is locked for the first minute the screen is
        // shown.
        countDownTimer.start();
        okButton.setOnClickListener(this);
        // Puts the cursor in the card field and asks for the soft keyboard at once.
        cardEdit.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(cardEdit, InputMethodManager.SHOW_IMPLICIT);
    }


    @Override
    public void setClickable(boolean clickable) {
        setButtonEnabled(clickable, okButton);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_get_sms_code:
                // Calling start on the running timer restarts it from 60 s. The request passes
                // null for the activity and extra, unlike the launch in TradePwdMngActivity, with
                // the same argument 3.
                countDownTimer.start();
                requestAndOpenActivity(user.mobile_phone, 3, null, null);
                break;
            case R.id.bt_ok:
                resetTradePassword();
                break;
            default:
        }
    }

    /**
     * Assigned in onCreate. onDestroy cancels it so that ticks stop updating the button after the
     * activity is gone.
     */
    CountDownTimer countDownTimer;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        countDownTimer.cancel();
    }


    private void resetTradePassword() {
        ProgressDialog progressDialog = DialogUtil.showProgressDialog(this);
        // The ID is kept in a final local because the callback forwards it. The card number loses
        // every space, e.g. "6222 0000 1111" becomes "622200001111".
        final String identityId = identityEdit.getText().toString().trim();
        UserHttper.resetTradePasswordByIdentity(identityId, cardEdit.getText().toString().replaceAll(" ", ""),
                smsCodeEdit.getText().toString().trim(), new ResponseListener(this, progressDialog) {
                    @Override
                    protected void onSuccess(JSONObject resp) {
                        // A missing return_code defaults to -1 and counts as failure, so the
                        // server message is shown and nothing opens.
                        int returnCode = resp.optInt("return_code", -1);
                        if (returnCode != 0) {
                            TopSnackbarUtil.show(ForgetTradePasswordActivity.this,
                                    resp.optString("return_message"));
                            return;
                        }
                        String realNameSessionId = resp.optString("realname_session_id");
                        String message = resp.optString("return_message");
                        if (message != null) {
                            showToast(message, Toast.LENGTH_SHORT);
                        }
                        goToSetTradePassword(realNameSessionId, identityId);
                    }

                    @Override
                    protected boolean interceptError(VolleyError error) {
                        return false;
                    }
                });
    }

    /**
     * 下一步，跳到密码设置
     */
    private void goToSetTradePassword(String realNameSessionId, String identityId) {
        // has_step_header false makes SetTradePasswordActivity hide its step header. The ID number
        // is carried on to the confirm step from there.
        Intent intent = new Intent(this, SetTradePasswordActivity.class);
        intent.putExtra("realname_session_id", realNameSessionId);
        intent.putExtra("id_card_number", identityId);
        intent.putExtra("has_step_header", false);
        startActivityForResult(intent, 7004);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the set-password flow closes this screen; any other result leaves
        // it open so the user can try again.
        if (requestCode == 7004 && resultCode == RESULT_OK) {
            finish();
        }
    }
}
