/*
 * Checks the login password before a trade password is set. The trimmed input is hashed with
 * Md5Util.md5WithSalt and sent with UserHttper.verifyLoginPassword. On return_code 0, the returned
 * realname_session_id opens SetTradePasswordActivity with its step header shown, under request
 * 7001. Any result other than OK closes this screen. An OK for 7001 returns RESULT_OK and copies
 * this screen's own deliver_address_info and product extras back to the caller.
 */
package com.dranevex.zhiwang.activity.tradepwd;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.tracking.annotation.Column;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.ui.ClearableEditText;
import com.dranevex.zhiwang.ui.Clickable;
import com.dranevex.zhiwang.ui.GroupClickableWatcher;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.Md5Util;
import com.dranevex.zhiwang.util.TopSnackbarUtil;

import org.json.JSONObject;

@Layout(R.layout.activity_set_trade_password_auth)
public class SetTradePasswordAuthActivity extends BaseActivity implements View.OnClickListener, Clickable {

    @InjectView(R.id.cet_password)
    ClearableEditText passwordEdit;//密码

    @InjectView(R.id.bt_next)
    @Column(name = "下一步")
    Button nextButton;//下一步


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nextButton.setOnClickListener(this);
        // A single field with one tag. The watcher enables Next through setClickable, which starts
        // out false.
        GroupClickableWatcher.attach(this, passwordEdit, "verify_password");
        setClickable(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_next:
                checkLoginPassword();
                break;
            default:
        }
    }

    private void checkLoginPassword() {
        UserHttper.verifyLoginPassword(Md5Util.md5WithSalt(passwordEdit.getText().toString().trim()),
                new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // optInt without a default yields 0 when the key is missing, so only a
                        // present non-zero code shows the message.
                        int returnCode = result.optInt("return_code");
                        String message = result.optString("return_message");
                        if (returnCode == 0) {
                            String realnameSessionId = result.optString("realname_session_id");
                            openSetTradePassword(realnameSessionId);
                        } else {
                            TopSnackbarUtil.show(SetTradePasswordAuthActivity.this, message);
                        }
                    }

                    @Override
                    public boolean interceptError(VolleyError error) {
                        return false;
                    }
                });
    }

    /**
     * 登录密码验证通过，跳转设置交易密码
     */
    private void openSetTradePassword(String realnameSessionId) {
        Intent intent = createIntentFor(SetTradePasswordActivity.class);
        intent.putExtra("has_step_header", true);
        intent.putExtra("realname_session_id", realnameSessionId);
        startActivityForResult(intent, 7001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK, such as backing out of the password screens, also ends this
        // screen. So the caller sees it finish without a RESULT_OK.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        if (requestCode == 7001) {  //设置交易密码
            Intent intent = new Intent();
            // Echoes back whatever the caller put in its own intent; a missing extra is put as
            // null.
            intent.putExtra("deliver_address_info", getIntent().getSerializableExtra("deliver_address_info"));
            intent.putExtra("product", getIntent().getSerializableExtra("product"));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void setClickable(boolean clickable) {
        setButtonEnabled(clickable, nextButton);
    }
}
