/*
 * Shows a password screen that works in one of two modes, chosen by the "input_password_type"
 * extra. In login mode it signs in with the phone from the intent. In reset mode it sets a new
 * password for the user already stored in QxfApplication. A successful login stores the session
 * and user, restarts push if it was stopped, may open a follow-up screen, and returns RESULT_OK to
 * the caller. A successful reset moves on to CreateGestureLockActivity. The same button drives
 * both modes, and a separate link opens the forgotten-password flow.
 */
package com.dranevex.zhiwang.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.dranevex.annotation.ContentView;
import com.dranevex.annotation.ViewInject;
import com.dranevex.text.annotation.ViewText;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.more.CreateGestureLockActivity;
import com.dranevex.zhiwang.activity.more.MyAccountActivity;
import com.dranevex.zhiwang.activity.more.ResetLoginPasswordActivity;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.ui.ClearableEditText;
import com.dranevex.zhiwang.ui.Clickable;
import com.dranevex.zhiwang.ui.GroupClickableWatcher;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.Gson;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@ContentView(R.layout.activity_input_password)
public class LoginActivity extends BaseActivity implements View.OnClickListener, Clickable {

    /**
     * Mode values for inputType: 0X65 is 101 and 0X66 is 102, and a missing extra means
     * TYPE_LOGIN.
     */
    public static int TYPE_LOGIN = 0X65;

    public static int TYPE_RESET = 0X66;

    @ViewInject(R.id.phone_label)
    TextView phoneLabel;

    @ViewInject(R.id.input_password)
    ClearableEditText passwordInput;

    @ViewInject(R.id.btn_login)
    @ViewText("登录")
    Button loginButton;

    @ViewInject(R.id.btn_forget_password)
    @ViewText("忘记登录密码")
    TextView forgotPasswordView;

    /**
     * In login mode this comes from the intent's "phone" extra; in reset mode it comes from the
     * stored user's mobile_phone.
     */
    String phone;

    /**
     * The user passed in the "user" extra, forwarded to the forgotten-password screen.
     */
    User user;

    /**
     * 输入密码界面分为登录和重设两个不同界面，分别对应此处的两个类型常量TYPE_LOGIN以及TYPE_RESET
     */
    int inputType;

    private void submitNewPassword() {
        // The password is trimmed before encoding, so leading or trailing spaces never reach
        // encodePassword.
        String password = encodePassword(passwordInput.getText().toString().trim());

        // The account is identified by the user_id of the user stored in QxfApplication rather
        // than by phone, so this requires a stored user.
        UserHttper.setLoginPassword(String.valueOf(QxfApplication.getUser().user_id),
                password,
                new BaseQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {

                    @Override
                    public void onResponse(JSONObject response) {
                        super.onResponse(response);

                        // Only return_code 0 counts as success, and a missing code reads as -1. On
                        // failure the server's return_message is shown only if it is present and
                        // non-null.
                        int return_code = response.optInt("return_code", -1);
                        if (return_code == 0) {

                            // 重置成功
                            if (inputType == TYPE_RESET) {
                                Intent intent = new Intent(LoginActivity.this,
                                        CreateGestureLockActivity.class);
                                intent.putExtra("next_target", 1003);
                                startActivity(intent);
                                finish();
                            }

                        } else {
                            if (!response.isNull("return_message")) {
                                LoginActivity.this.showToast(response.optString("return_message"),
                                        Toast.LENGTH_SHORT);
                            }
                        }
                    }
                });
    }

    private void loginWithPassword() {
        final String password = encodePassword(passwordInput.getText().toString().trim());

        final ProgressDialog dialog = DialogUtil.showProgressDialog(this);
        UserHttper.login(phone, password, new CommonQxfResponseListener(this, dialog) {

            @Override
            public void onSuccess(JSONObject obj) {
                String sessionId = obj.optString("session_id");

                JSONObject userObj = obj.optJSONObject("user");
                User user = new Gson().fromJson(userObj.toString(), User.class);

                // The session and user are stored in QxfApplication first, so Util.syncLoginState
                // runs with them already in place.
                QxfApplication.setSessionId(sessionId);
                QxfApplication.setUser(user);
                Util.syncLoginState(LoginActivity.this);

                // If the push service is stopped, it is restarted and a TCAgent event records the
                // device guid and Build.MODEL.
                if (JPushInterface.isPushStopped(LoginActivity.this)) {
                    Util.restartPush(LoginActivity.this);
                    Map<String, String> m = new HashMap<String, String>();
                    m.put("device_guid", QxfApplication.deviceGuid);
                    m.put("ro.product.model", Build.MODEL);
                    TCAgent.onEvent(LoginActivity.this, "百度推送", "push_stop_work", m);
                }

                // A pending target takes priority. Otherwise statusCode 1001 opens
                // MyAccountActivity and is reset to 0 so it is not acted on again.
                if (pendingTarget != null) {
                    openActivity(pendingTarget);
                } else if (statusCode == 1001) {
                    statusCode = 0;
                    openActivity(MyAccountActivity.class);
                }

                // RESULT_OK lets InputPhoneActivity, which starts this screen with request code
                // 2001, go on to its message handling.
                setResult(RESULT_OK);
                finish();
            }

        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        case R.id.btn_login:
            // The same button either logs in or submits a new password, depending on inputType;
            // any other type does nothing.
            if (inputType == TYPE_LOGIN) {
                loginWithPassword();
            } else if (inputType == TYPE_RESET) {
                submitNewPassword();
            }
            break;
        case R.id.btn_forget_password:
            openWithPhone(phone, 2, ResetLoginPasswordActivity.class, null, user);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inputType = getIntent().getIntExtra("input_password_type", TYPE_LOGIN);

        if (inputType == TYPE_LOGIN) {
            // The login phone is shown in 3-4-rest groups, so "12345678901" appears as "123 4567
            // 8901"; these substring calls need at least 7 characters.
            phone = getIntent().getExtras().getString("phone");
            StringBuilder sb = new StringBuilder(phone.substring(0, 3));
            sb.append(" ").append(phone.substring(3, 7));
            sb.append(" ").append(phone.substring(7));

            phoneLabel.setText(sb);
        } else if (inputType == TYPE_RESET) {
            phone = QxfApplication.getUser().mobile_phone;
            StringBuilder sb = new StringBuilder(Util.formatPhone(phone));
            // Spaces are inserted at index 7 before index 3, so the first insert does not shift
            // the second position. An 11-character string such as "12345678901" becomes "123 4567
            // 8901".
            sb.insert(7, ' ').insert(3, ' ');

            phoneLabel.setText(sb.toString());
        }

        user = (User) getIntent().getExtras().get("user");

        loginButton.setOnClickListener(this);
        // The button starts disabled. GroupClickableWatcher is given this Clickable and the
        // verify_password rule key for the password field.
        GroupClickableWatcher.watch(this, passwordInput, "verify_password");
        setClickable(false);

        forgotPasswordView.setOnClickListener(this);
    }

    @Override
    public void setClickable(boolean clickable) {
        setButtonClickable(clickable, loginButton);
    }

}
