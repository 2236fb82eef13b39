/*
 * Lets the signed-in user change their login password. onCreate shows the masked phone number and
 * attaches a GroupClickableWatcher to both inputs. The watcher enables the confirm button through
 * this activity's Clickable.setClickable. A tap first runs local checks, then sends salted MD5
 * hashes of both passwords through UserHttper.modifyPassword. On success it stores the returned
 * session id and shows a dialog whose confirm button closes the screen.
 */
package com.dranevex.zhiwang.activity.more;

import android.content.DialogInterface;
import android.os.Bundle;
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

@Layout(value = R.layout.activity_modify_login_password)
public class ModifyLoginPasswordActivity extends BaseActivity implements View.OnClickListener, Clickable {

    @InjectView(value = R.id.tv_phone)
    TextView phoneText;

    @InjectView(value = R.id.cet_password)
    ClearableEditText oldPasswordInput;

    @InjectView(value = R.id.cet_new_password)
    ClearableEditText newPasswordInput;

    @InjectView(value = R.id.bt_ok)
    @Column(name = "确认修改")
    Button confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getCurrentUser() is dereferenced directly, so this screen expects a logged-in user.
        phoneText.setText(Util.maskPhoneNumber(QxfApplication.getCurrentUser().mobile_phone));
        // The two arrays are parallel: each input is paired with the rule name at the same index,
        // and both use "verify_password".
        GroupClickableWatcher.attach(this, new TextView[]{oldPasswordInput, newPasswordInput},
                new String[]{"verify_password", "verify_password"});

        // The button starts disabled and is enabled only by the watcher's setClickable callbacks.
        setClickable(false);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void setClickable(boolean clickable) {
        setButtonEnabled(clickable, confirmButton);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_ok:
                if (validatePasswords()) {
                    submitChangePassword();
                }
                break;
        }
    }

    private boolean validatePasswords() {
        // The comparison uses trimmed text, so "abc123 " and "abc123" count as the same password;
        // this check runs before the format check.
        if (oldPasswordInput.getText().toString().trim().equals(newPasswordInput.getText().toString().trim())) {
            showToast("新旧密码不能相同", 0);
            return  false;
        } else if (!Util.validatePassword(newPasswordInput.getText().toString().trim())) {
            DialogUtil.showMessage(this, Util.passwordError);
            return false;
        }
        return true;
    }

    private void submitChangePassword() {
        ProgressDialog prognessDialog = DialogUtil.showProgressDialog(this);
        // Both passwords are trimmed the same way as in validation and sent only as
        // Md5Util.md5WithSalt hashes; the progress dialog is handed to the listener.
        UserHttper.modifyPassword(Md5Util.md5WithSalt(oldPasswordInput.getText().toString().trim()),
                Md5Util.md5WithSalt(newPasswordInput.getText().toString().trim()),
                new ResponseListener(this, prognessDialog) {
                    @Override
                    protected void onSuccess(JSONObject reponse) {
                        // A non-zero or missing return_code shows the server's message in a top
                        // snackbar and leaves the screen open for another try.
                        if (reponse.optInt("return_code", -1) != 0) {
                            TopSnackbarUtil.show(ModifyLoginPasswordActivity.this,
                                    reponse.optString("return_message"));
                            return;
                        }
                        String sessionId = reponse.optString("session_id");
                        String returnMessage = reponse.optString("return_message");
                        // The response's session_id replaces the application's stored session id
                        // before the result dialog appears.
                        QxfApplication.setSessionId(sessionId);
                        showMessageDialog(returnMessage);
                    }

                    @Override
                    protected boolean interceptError(VolleyError volleyError) {
                        return false;
                    }
                });
    }

    private void showMessageDialog(String msg) {
        showManagedDialog(DialogUtil.createAlertBuilder(this).setMessage(msg)
                .setPositiveButton(R.string.bt_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming the result dialog is the only path shown here that closes the
                        // screen after a successful change.
                        supportFinishAfterTransition();
                    }
                }).create());
    }
}
