/*
 * Asks for the current six-digit trade password and checks it with the server before the user may
 * set a new one. A TextWatcher on the password field calls verifyOldPassword once the text reaches
 * six characters, and that sends a salted MD5 hash while a progress dialog shows. On return code 0
 * the session id and the typed password go to ModifyTradePasswordActivity and this screen
 * finishes. Other codes clear the field and show either a dialog with a recovery option or a
 * toast.
 */
package com.dranevex.zhiwang.activity.tradepwd;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.ui.QxfPassword;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.Md5Util;

import org.json.JSONObject;

@Layout(R.layout.activity_modify_trade_password)
public class ModifyTradePasswordAuthActivity extends BaseActivity {
    @InjectView(R.id.tv_modify_title)
    TextView titleView;

    @InjectView(R.id.pw_password)
    QxfPassword passwordInput;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText("当前密码");
        passwordInput.addTextWatcher(new PasswordWatcher());
    }

    /**
     * Only afterTextChanged acts. Verification runs on every edit that leaves exactly 6
     * characters, so typing the sixth digit starts a request.
     */
    class PasswordWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (passwordInput.getText().toString().length() == 6) {
                verifyOldPassword();
            }
        }
    }


    private void verifyOldPassword() {
        // Only the salted MD5 of the trimmed input is sent here, not the typed text.
        UserHttper.verifyTradePassword(
            Md5Util.md5WithSalt(
                passwordInput.getText().toString().trim()),
            new ResponseListener(ModifyTradePasswordAuthActivity.this,
                DialogUtil.showProgressDialog(this)) {
                @Override
                public void onSuccess(JSONObject jo) {
                    int code = jo.optInt("return_code");
                    String message = jo.optString("return_message");
                    if (code == 0) {
                        String realNameSessionId = jo.optString("realname_session_id");
                        openModifyPassword(realNameSessionId);
                    } else {
                        // Clearing fires the watcher again, but the length is then 0, so no second
                        // request starts and the next try begins from an empty field.
                        passwordInput.clearText();
                        if (103 == code || 107 == code) {
                            showVerifyError(code, message);
                        } else {
                            showToast(message, 0);
                        }
                    }
                }

                @Override
                public boolean interceptError(VolleyError volleyError) {
                    return false;
                }
            });
    }

    private void openModifyPassword(String realNameSessionId) {
        Intent intent = new Intent(ModifyTradePasswordAuthActivity.this,
            ModifyTradePasswordActivity.class);
        intent.putExtra("realname_session_id", realNameSessionId);
        // The plain typed password is passed on, not the hash. It is read before finish() is
        // called.
        intent.putExtra("old_password", passwordInput.getText().toString());
        startActivity(intent);
        finish();
    }


    /**
     * Codes 103 and 107 differ only in the negative button. It gets its own label, and for 107 it
     * also closes this screen.
     */
    private void showVerifyError(final int code, String errMsg) {
        String confirm = "";
        if (code == 103) {
            confirm = "重新输入";
        } else {
            confirm = "确定";
        }

        showManagedDialog(DialogUtil.createAlertBuilder(this)
            .setMessage(errMsg)
            .setNegativeButton(confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (code == 107) {
                        finish();
                    }
                }
            }).setPositiveButton("找回交易密码", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The user is dereferenced without a null check, so this needs a logged-in
                    // user. Its mobile phone, the value 3 and the user go to
                    // requestAndOpenActivity to open ForgetTradePasswordActivity.
                    User user = QxfApplication.getCurrentUser();
                    requestAndOpenActivity(user.mobile_phone, 3, ForgetTradePasswordActivity.class, user);
                }
            }).create());
    }
}
