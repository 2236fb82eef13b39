/*
 * Second step of changing the trade password: the user types the new password again, and the
 * screen submits it once it matches the first entry. The finish button stays disabled until the
 * typed text passes RuleUtil.isValidTradePassword. A click compares the text with the first entry,
 * hashes the old and new passwords with Md5Util.md5WithSalt and sends them through
 * UserHttper.modifyTradePassword. The reply updates the app session and is shown in a dialog whose
 * confirm button returns RESULT_OK to the caller.
 */
package com.dranevex.zhiwang.activity.tradepwd;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dranevex.tracking.annotation.Column;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.ui.Clickable;
import com.dranevex.zhiwang.ui.QxfPassword;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.Md5Util;
import com.dranevex.zhiwang.util.RuleUtil;

import org.json.JSONObject;

@Layout(R.layout.activity_modify_trade_password)
public class ModifyTradePasswordConfirmActivity extends BaseActivity implements View.OnClickListener, Clickable {

    @InjectView(R.id.tv_modify_title)
    TextView titleView;
    @InjectView(R.id.pw_password)
    QxfPassword passwordInput;
    @Column(name = "完成设置")
    @InjectView(R.id.bt_finish)
    Button finishButton;

    @InjectView(R.id.tv_confirm_password_hint)
    TextView confirmHintView;

    /**
     * New password typed on the previous screen, read from the "password" extra; the confirmation
     * entry must equal it.
     */
    String firstPassword;
    /**
     * Current trade password in plain text from the "old_password" extra; it is hashed only when
     * the request is built.
     */
    String oldPassword;
    String realnameSessionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleView.setText(getString(R.string.confirm_new_password));
        finishButton.setVisibility(View.VISIBLE);
        confirmHintView.setVisibility(View.VISIBLE);

        passwordInput.addTextWatcher(new PasswordTextWatcher());
        // Starts disabled because the watcher enables the button only once the input passes the
        // trade-password rule, so an empty field can't be submitted.
        setClickable(false);

        finishButton.setOnClickListener(this);
        oldPassword = getIntent().getExtras().getString("old_password");
        realnameSessionId = getIntent().getExtras().getString("realname_session_id");
        firstPassword = getIntent().getExtras().getString("password");
    }

    @Override
    public void setClickable(boolean clickable) {
        setButtonEnabled(clickable, finishButton);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_finish:
                // A mismatch only shows a toast and leaves the input as typed, so the user can
                // correct it.
                if (passwordsMatch()) {
                    submitModifyPassword();
                }
                break;
            default:
                break;
        }
    }

    private boolean passwordsMatch() {
        boolean flag = false;
        // Trimmed before comparing, so leading or trailing spaces in the confirmation don't cause
        // a mismatch; the first entry itself is compared untrimmed.
        String password = passwordInput.getText().toString().trim();

        if (!firstPassword.equals(password)) {
            showToast("两次输入的新密码不一致", 0);
        } else {
            flag = true;
        }
        return flag;
    }

    private void submitModifyPassword() {

        ProgressDialog progressDialog = DialogUtil.showProgressDialog(this);
        String oldPasswordStr = Md5Util.md5WithSalt(oldPassword);
        String newPasswordStr = Md5Util.md5WithSalt(passwordInput.getText().toString().trim());

        UserHttper.modifyTradePassword(oldPasswordStr, newPasswordStr, new CommonQxfResponseListener(this, progressDialog) {

            @Override
            public void onDataReceived(JSONObject jsonObject) {
                // optString gives an empty string when the key is absent, and this code stores
                // whatever it gets as the session id.
                String sessionId = jsonObject.optString("session_id");
                String message = jsonObject.optString("return_message");
                QxfApplication.setSessionId(sessionId);
                showMessageDialog(message);
            }
        });
    }

    private void showMessageDialog(String message) {
        showManagedDialog(DialogUtil.createAlertBuilder(this).setMessage(message).setPositiveButton(R.string.bt_confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // RESULT_OK is set only after the user acknowledges the server message, so the
                // caller learns of success only then.
                setResult(Activity.RESULT_OK);
                ModifyTradePasswordConfirmActivity.this.finish();
            }
        }).create());
    }

    class PasswordTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Checks the raw, untrimmed text on each edit; the button's state follows this rule,
            // not whether the two entries match.
            String password = s.toString();
            boolean flag = RuleUtil.isValidTradePassword(password);
            setClickable(flag);
        }
    }
}
