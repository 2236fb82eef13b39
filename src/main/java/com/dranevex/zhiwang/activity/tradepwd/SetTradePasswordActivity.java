/*
 * Takes a new six-digit trade password for both the first-time flow and the forget flow. Each edit
 * is checked, and at six characters a password of one repeated digit is refused with a dialog and
 * cleared. Any other password goes to SetTradePasswordConfirmActivity under request 7001, along
 * with the session id, the step-header flag and the ID number when one exists. RESULT_OK from
 * there is passed up, and this screen finishes.
 */
package com.dranevex.zhiwang.activity.tradepwd;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.ui.QxfPassword;
import com.dranevex.zhiwang.util.DialogUtil;

@Layout(R.layout.activity_set_trade_password)
public class SetTradePasswordActivity extends BaseActivity {
    private String realnameSessionId;
    @InjectView(R.id.ll_step)
    LinearLayout stepHeader;
    @InjectView(R.id.pw_password)
    QxfPassword passwordInput;//密码
    boolean hasStepHeader = true;
    private String idCardNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // getExtras must not be null here; the session id is forwarded unchanged to the confirm
        // step.
        realnameSessionId = bundle.getString("realname_session_id");
        // The flag defaults to true when absent. ForgetTradePasswordActivity sends false and
        // SetTradePasswordAuthActivity sends true.
        if (bundle.containsKey("has_step_header")) {
            hasStepHeader = bundle.getBoolean("has_step_header");
        }
        if (hasStepHeader) {
            stepHeader.setVisibility(View.VISIBLE);
        } else {
            stepHeader.setVisibility(View.GONE);
        }
        // Only the forget flow sends the ID number; it is forwarded further only when it is
        // non-empty.
        if (bundle.containsKey("id_card_number")) {
            idCardNumber = bundle.getString("id_card_number");//忘记密码的时候是传身份证
        }
        passwordInput.addTextWatcher(new PasswordWatcher());
    }


    class PasswordWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            final String newPassword = passwordInput.getText().toString();
            if (newPassword.length() == 6) {
                boolean rs = hasDifferentDigits(newPassword);
                if (rs) {
                    Intent intent = createIntentFor(SetTradePasswordConfirmActivity.class);
                    intent.putExtra("realname_session_id", realnameSessionId);
                    intent.putExtra("password", passwordInput.getText().toString());
                    // Passed on so the confirm screen shows or hides its header the same way as
                    // this one.
                    intent.putExtra("has_step_header", hasStepHeader);
                    if (!TextUtils.isEmpty(idCardNumber)) {
                        intent.putExtra("id_card_number", idCardNumber);
                    }
                    startActivityForResult(intent, 7001);
                } else {
                    showSameDigitsDialog();
                    passwordInput.clearText();
                }


            }
        }
    }

    /**防止raw密码没清空*/
    @Override
    protected void onResume() {
        super.onResume();
        // Clears the digits on each resume, including on return from the confirm screen.
        passwordInput.clearText();
        passwordInput.requestFocus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the confirm screen's success up, which lets the auth or forget screens below
        // close as well.
        if (resultCode == RESULT_OK && requestCode == 7001) {
            setResult(RESULT_OK);
            finish();
        }

    }

    /**
     * 判断六个密码相同
     */
    private boolean hasDifferentDigits(String content) {
        // Returns true at the first character that differs from the first one, so "222222" returns
        // false. The input must not be empty because chars[0] is read.
        char[] chars = content.toCharArray();
        char base = chars[0];
        for (int i = 1; i < content.length(); i++) {
            if (content.charAt(i) != base) {
                return true;
            }
        }
        return false;
    }

    private void showSameDigitsDialog() {
        showManagedDialog(DialogUtil.createAlertBuilder(this)
                .setMessage("不能用6位相同数字组合")
                .setPositiveButton(R.string.bt_confirm, null)
                .create());
    }
}
