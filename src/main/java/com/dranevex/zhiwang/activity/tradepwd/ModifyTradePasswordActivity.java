/*
 * Takes the new six-digit trade password in the modify flow, with the old password and
 * realname_session_id taken from the extras. Each edit is checked, and nothing happens until
 * exactly six characters are entered. A password of one repeated digit brings up a dialog, and one
 * equal to the old password brings up a snackbar; both clear the input. Any other password is sent
 * with the session id and old password to ModifyTradePasswordConfirmActivity under request 7002. A
 * RESULT_OK from there is passed up, and this screen finishes.
 */
package com.dranevex.zhiwang.activity.tradepwd;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.ui.QxfPassword;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.TopSnackbarUtil;

@Layout(R.layout.activity_modify_trade_password)
public class ModifyTradePasswordActivity extends BaseActivity {

    @InjectView(R.id.tv_modify_title)
    TextView modifyTitleView;

    @InjectView(R.id.pw_password)
    QxfPassword passwordInput;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        modifyTitleView.setText(getString(R.string.new_password));
        passwordInput.addTextWatcher(new PasswordWatcher());
        // Both values are read once here and used later by the watcher. The old password must be
        // present, because the watcher calls equals on it.
        oldPassword = getIntent().getExtras().getString("old_password");
        realnameSessionId = getIntent().getExtras().getString("realname_session_id");
    }

    /**防止raw密码没清空*/
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, including back from the confirm screen, so six
        // digits must be typed again.
        passwordInput.clearText();
        passwordInput.requestFocus();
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
            // Shorter input is ignored, so checks and navigation happen only at exactly six
            // characters.
            if (newPassword.length() == 6) {           //6位判断是否相同
                boolean rs = hasDifferentDigits(newPassword);
                if (rs) {
                    if (oldPassword.equals(passwordInput.getText().toString())) {
                        TopSnackbarUtil.show(ModifyTradePasswordActivity.this, "新旧密码不能相同");
                        passwordInput.clearText();
                    } else {
                        Intent intent = new Intent(ModifyTradePasswordActivity.this, ModifyTradePasswordConfirmActivity.class);
                        intent.putExtra("realname_session_id", realnameSessionId);
                        intent.putExtra("old_password", oldPassword);

                        intent.putExtra("password", passwordInput.getText().toString());
                        startActivityForResult(intent, 7002);

                    }
                } else {
                    showSameDigitsDialog();
                    passwordInput.clearText();
                }


            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the confirm screen's success up to whoever opened this screen.
        if (resultCode == RESULT_OK && requestCode == 7002) {
            setResult(RESULT_OK);
            finish();
        }

    }


    /**
     * 判断六个密码相同
     */
    private boolean hasDifferentDigits(String content) {
        // Returns true at the first character that differs from the first one. "111111" returns
        // false; "111112" returns true at index 5. The input must not be empty because chars[0] is
        // read, and callers only pass six characters.
        char[] chars = content.toCharArray();
        char base = chars[0];
        for (int i = 1; i < content.length(); i++) {
            if (content.charAt(i) != base) {
                return true;
            }
        }
        return false;
    }

    /**显示六个密码相同*/
    private void showSameDigitsDialog() {
        showManagedDialog(DialogUtil.createAlertBuilder(this)
                .setMessage("不能用6位相同数字组合")
                .setPositiveButton(R.string.bt_confirm, null)
                .create());
    }


    String oldPassword;
    String realnameSessionId;
}
