/*
 * Lets a user reset the login password with an SMS code, plus an identity number when the account
 * has passed real-name verification. onCreate picks the user and shows the masked phone number. It
 * passes either two or three inputs to GroupClickableWatcher, and starts a 60-second countdown
 * that locks the resend button at once. setClickable(false) starts the confirm button disabled,
 * and this activity is handed to the watcher as its Clickable. A confirm tap checks the password
 * locally, then sends its salted MD5 hash with the trimmed code and identity. A successful reply
 * stores the new session id and shows a dialog whose confirm closes the screen.
 */
package com.dranevex.zhiwang.activity.more;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.tracking.annotation.Column;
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
import com.dranevex.zhiwang.util.Md5Util;
import com.dranevex.zhiwang.util.TopSnackbarUtil;
import com.dranevex.zhiwang.util.Util;

import org.json.JSONObject;

@Layout(R.layout.activity_reset_login_password)
public class ResetLoginPasswordActivity extends BaseActivity implements View.OnClickListener, Clickable {

    @InjectView(R.id.tv_phone)
    TextView phoneText;
    @InjectView(R.id.cet_sms_code)
    ClearableEditText smsCodeInput;
    @InjectView(R.id.bt_get_sms_code)
    @Column(name = "重发")
    Button smsCodeButton;
    @InjectView(R.id.cet_password)
    ClearableEditText passwordInput;
    @InjectView(R.id.cet_identity)
    ClearableEditText identityInput;
    @InjectView(R.id.tv_identity_hint)
    TextView identityHintText;
    @InjectView(R.id.bt_ok)
    @Column(name = "完成设置")
    Button confirmButton;

    /**
     * Account being reset. Its mobile_phone is the target of both the SMS resend and the reset
     * request, and has_realname_verify decides whether the identity input is used.
     */
    User user;
    /**
     * Shared by onCreate (first start), onClick (restart on resend) and onDestroy (cancel).
     */
    CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prefers the logged-in user and otherwise falls back to the User passed as the "user"
        // intent extra.
        user = QxfApplication.getCurrentUser();
        if (user == null) {
            user = (User) getIntent().getExtras().get("user");
        }
        phoneText.setText(Util.maskPhoneNumber(user.mobile_phone));

        // The key array pairs with the text-view array by position, so the identity field and
        // "identity_id" join the group only for verified accounts.
        if (user.has_realname_verify) {
            identityInput.setVisibility(View.VISIBLE);
            identityHintText.setVisibility(View.VISIBLE);

            GroupClickableWatcher.attach(this, new TextView[]{smsCodeInput, identityInput, passwordInput},
                    new String[]{"verify_num", "identity_id", "verify_password"});
        } else {
            identityInput.setVisibility(View.GONE);
            identityHintText.setVisibility(View.GONE);

            GroupClickableWatcher.attach(this, new TextView[]{smsCodeInput, passwordInput}, new String[]{"verify_num", "verify_password"});
        }
        setClickable(false);

        smsCodeButton.setOnClickListener(this);

        // Runs 60000 ms with 1000 ms ticks. The label shows whole seconds by integer division, so
        // 59400 ms left reads as 59s.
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
                smsCodeButton.setTextColor(getResources().getColor(R.color.white));
            }
        };
        // Started right away, so the resend button is locked for the first minute on this screen.
        countDownTimer.start();

        confirmButton.setOnClickListener(this);
    }

    @Override
    public void setClickable(boolean clickable) {
        setButtonEnabled(clickable, confirmButton);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_get_sms_code:
                // The countdown restarts before the SMS request goes out, so the button is locked
                // again for 60 seconds.
                countDownTimer.start();
                requestAndOpenActivity(user.mobile_phone, 2, null, null);
                break;
            case R.id.bt_ok:
                // An invalid password shows Util.passwordError in a dialog and sends no request.
                if (isPasswordValid())
                    resetPassword();
                break;
        }
    }

    private boolean isPasswordValid() {
        String password = passwordInput.getText().toString();
        if (!Util.validatePassword(password)) {
            DialogUtil.showMessage(this, Util.passwordError);
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from touching the button after the activity is gone.
        countDownTimer.cancel();
    }

    private void resetPassword() {
        final ProgressDialog progressDialog = DialogUtil.showProgressDialog(this);
        // The password is trimmed before hashing, so surrounding spaces are not part of it. The
        // identity text is read and sent even when that field is hidden.
        UserHttper.resetLoginPassword(Md5Util.md5WithSalt(passwordInput.getText().toString().trim()), smsCodeInput.getText().toString().trim(),
                identityInput.getText().toString().trim(), user.mobile_phone, new ResponseListener(this, progressDialog) {
                    @Override
                    protected void onSuccess(JSONObject response) {
                        // A reply without return_code falls to the -1 default and is treated as a
                        // failure, whose message goes to a top snackbar.
                        if (response.optInt("return_code", -1) == 0) {
                            String sessionId = response.optString("session_id");
                            String returnMsg = response.optString("return_message");
                            QxfApplication.setSessionId(sessionId);
                            showMessageDialog(returnMsg);
                        } else {
                            TopSnackbarUtil.show(ResetLoginPasswordActivity.this, response.optString("return_message"));
                        }
                    }

                    @Override
                    protected boolean interceptError(VolleyError error) {
                        return false;
                    }
                });
    }

    private void showMessageDialog(String message) {
        showManagedDialog(DialogUtil.createAlertBuilder(this)
                .setMessage(message)
                .setPositiveButton(R.string.bt_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the screen only after the user confirms the success message.
                        supportFinishAfterTransition();
                    }
                })
                .create());
    }
}
