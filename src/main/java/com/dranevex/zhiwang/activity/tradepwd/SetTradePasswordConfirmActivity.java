/*
 * Confirmation step for a trade password that serves two flows, chosen by the "has_step_header"
 * extra. With the step header shown, which is the default when the extra is absent, it sets a new
 * trade password for the current user's mobile phone; with the header hidden, it resets the
 * password using an identity card number. In both flows the finish button is enabled only while
 * the input passes RuleUtil.isValidTradePassword. A click compares the input with the "password"
 * extra, and on a match sends the salted MD5 hash to UserHttper along with the real-name session
 * id. Success ends the activity with RESULT_OK.
 */
package com.dranevex.zhiwang.activity.tradepwd;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dranevex.tracking.annotation.Column;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.ui.Clickable;
import com.dranevex.zhiwang.ui.QxfPassword;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.Md5Util;
import com.dranevex.zhiwang.util.RuleUtil;
import com.google.gson.Gson;

import org.json.JSONObject;

@Layout(R.layout.activity_set_trade_password_confirm)
public class SetTradePasswordConfirmActivity extends BaseActivity implements View.OnClickListener, Clickable {

    @InjectView(R.id.pw_password)
    QxfPassword passwordInput;
    @Column(name = "完成设置")
    @InjectView(R.id.bt_finish)
    Button finishButton;

    @InjectView(R.id.ll_step)
    LinearLayout stepLayout;

    /**
     * Password from the previous step; the re-entered text must equal it exactly, spaces included,
     * since neither side is trimmed.
     */
    private String password;
    private String realnameSessionId;
    /**
     * Sent only by the reset flow; stays null if the intent lacks "id_card_number".
     */
    private String id_card_number;

    /**
     * Also picks the flow: true means set and false means reset, and it controls whether the step
     * layout is visible.
     */
    boolean hasStepHeader = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        realnameSessionId = bundle.getString("realname_session_id");
        password = bundle.getString("password");
        // Checked with containsKey so that a missing extra keeps the default true instead of
        // getBoolean's false.
        if (bundle.containsKey("has_step_header")) {
            hasStepHeader = bundle.getBoolean("has_step_header");
        }
        if (hasStepHeader) {
            stepLayout.setVisibility(View.VISIBLE);
        } else {
            stepLayout.setVisibility(View.GONE);
        }
        if (bundle.containsKey("id_card_number")) {
            id_card_number = bundle.getString("id_card_number");
        }
        finishButton.setOnClickListener(this);
        passwordInput.addTextWatcher(new PasswordTextWatcher());
        setClickable(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_finish:
                if (hasStepHeader) {
                    submitSetPassword();
                } else {
                    submitResetPassword();
                }
                break;
            default:
                break;
        }
    }

    private void submitSetPassword() {
        final String passwordStr = passwordInput.getText().toString();
        // On a mismatch the field is cleared so the user types the confirmation again from
        // scratch, and nothing is sent.
        if (!passwordStr.equals(password)) {
            showToast("两次输入不一致，请重新输入", 0);
            passwordInput.clearText();
        } else {
            String passwordMd5 = Md5Util.md5WithSalt(passwordStr);
            ProgressDialog progressDialog = DialogUtil.showProgressDialog(this);
            // The mobile number comes from the current user held by QxfApplication, which
            // therefore has to be set before this screen opens.
            UserHttper.setTradePassword(passwordMd5, realnameSessionId, QxfApplication.getCurrentUser().mobile_phone, new CommonQxfResponseListener(SetTradePasswordConfirmActivity.this, progressDialog) {

                @Override
                public void onDataReceived(JSONObject jsonObject) {
                    String sessionId = jsonObject.optString("session_id");
                    // The session id is replaced only when the reply carries a non-empty one;
                    // otherwise the existing session is kept.
                    if (!TextUtils.isEmpty(sessionId)) {
                        QxfApplication.setSessionId(sessionId);
                    }
                    JSONObject json = jsonObject.optJSONObject("user");
                    // The reply's user object is parsed with Gson and replaces the cached current
                    // user, so later reads of the current user get the server's version.
                    User user = new Gson().fromJson(json.toString(), User.class);
                    QxfApplication.setCurrentUser(user);

                    //更新状态
                    setResult(Activity.RESULT_OK);
                    // This flow finishes right away without a message dialog, unlike the reset
                    // flow.
                    finish();
                }
            });
        }
    }

    private void submitResetPassword() {
        final String passwordStr = passwordInput.getText().toString();
        if (!passwordStr.equals(password)) {
            showToast("两次输入不一致，请重新输入", 0);
            passwordInput.clearText();
        } else {
            String passwordMd5 = Md5Util.md5WithSalt(passwordStr);
            ProgressDialog progressDialog = DialogUtil.showProgressDialog(this);
            UserHttper.resetTradePassword(passwordMd5, realnameSessionId, id_card_number, new CommonQxfResponseListener(this, progressDialog) {

                @Override
                public void onDataReceived(JSONObject jsonObject) {
                    String sessionId = jsonObject.optString("session_id");
                    String message = jsonObject.optString("return_message");
                    if (!TextUtils.isEmpty(sessionId)) {
                        QxfApplication.setSessionId(sessionId);
                    }

                    // The reset flow shows the server's return_message and finishes only after the
                    // user confirms it.
                    showMessageDialog(message);
                }
            });
        }
    }

    private void showMessageDialog(String message) {
        showManagedDialog(DialogUtil.createAlertBuilder(this).setMessage(message).setPositiveButton(R.string.bt_confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(Activity.RESULT_OK);
                SetTradePasswordConfirmActivity.this.finish();
            }
        }).create());
    }

    @Override
    public void setClickable(boolean clickable) {
        setButtonEnabled(clickable, finishButton);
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
            // Runs after every edit and toggles the finish button by the trade-password rule
            // alone; whether the entries match is checked only on click.
            String password = s.toString();
            boolean flag = RuleUtil.isValidTradePassword(password);
            setClickable(flag);
        }
    }
}
