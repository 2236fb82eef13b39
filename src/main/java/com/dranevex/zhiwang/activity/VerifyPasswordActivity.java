/*
 * Asks the signed-in user to re-enter the login password, showing their masked phone number. The
 * login button starts disabled, and this activity is passed to GroupClickableWatcher as the
 * Clickable, so its setClickable is the hook that enables the button. Pressing the button sends a
 * salted MD5 of the trimmed input together with the user id. A return_code of 0 opens gesture-lock
 * creation with next_target go_home and closes this screen. The forgot-password link hands the
 * phone and the current user to requestAndOpenActivity for the reset screen.
 */
package com.dranevex.zhiwang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.tracking.annotation.Column;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.lock.CreateGestureLockActivity;
import com.dranevex.zhiwang.activity.more.ResetLoginPasswordActivity;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.ui.ClearableEditText;
import com.dranevex.zhiwang.ui.Clickable;
import com.dranevex.zhiwang.ui.GroupClickableWatcher;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.Md5Util;
import com.dranevex.zhiwang.util.Util;

import org.json.JSONObject;

@Layout(value = R.layout.activity_verify_password)
public class VerifyPasswordActivity extends BaseActivity implements View.OnClickListener,Clickable{
    public static int requestCode = 102;
    @InjectView(value = R.id.tv_phone)
    TextView phoneText;
    @InjectView(value = R.id.cet_password)
    ClearableEditText passwordEdit;
    @InjectView(value = R.id.bt_login) @Column(name = "登录")
    Button loginButton;
    @InjectView(value = R.id.tv_forget_password)@Column(name = "忘记登录密码")
    TextView forgetPasswordText;
    String phone;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        phone = QxfApplication.getCurrentUser().mobile_phone;
        StringBuilder phoneResult = new StringBuilder(Util.maskPhoneNumber(phone));
        // The later index is inserted first so that the earlier space does not shift it: an
        // 11-character masked string such as 138****5678 becomes 138**** 5678 and then 138 ****
        // 5678.
        phoneResult.insert(7,' ').insert(3,' ');
        phoneText.setText(phoneResult.toString());
        loginButton.setOnClickListener(this);
        GroupClickableWatcher.attach(this, passwordEdit, "verify_password");
        setClickable(false);
        forgetPasswordText.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.bt_login:
                submitPassword();
                break;
            case R.id.tv_forget_password:
               requestAndOpenActivity(phone,2,ResetLoginPasswordActivity.class,QxfApplication.getCurrentUser());
                break;
        }
    }

    private void submitPassword() {
        // Only this hash of the trimmed text is sent, never the raw password.
        String passwordResult = Md5Util.md5WithSalt(passwordEdit.getText().toString().trim());
        ProgressDialog dialog = DialogUtil.showProgressDialog(this);
        UserHttper.verifyLoginPassword(String.valueOf(QxfApplication.getCurrentUser().user_id), passwordResult, new BaseQxfResponseListener(this, dialog) {
            @Override
            public void onSuccessResponse(JSONObject response) {
                super.onSuccessResponse(response);
                // A missing return_code reads as -1 and so counts as a failure; a failure with no
                // return_message shows nothing and leaves the user on this screen.
                if (response.optInt("return_code", -1) == 0) {
                    Intent intent = new Intent(VerifyPasswordActivity.this,CreateGestureLockActivity.class);
                    intent.putExtra("next_target", "go_home");
                    startActivity(intent);
                    finish();
                } else if (!response.isNull("return_message")) {
                    showToast(response.optString("return_message"), Toast.LENGTH_SHORT);
                }

            }
        });
    }

    @Override
    public void setClickable(boolean clickable) {
        // Routes every enable or disable request onto the login button through the base class's
        // setButtonEnabled.
        setButtonEnabled(clickable, loginButton);
    }
}
