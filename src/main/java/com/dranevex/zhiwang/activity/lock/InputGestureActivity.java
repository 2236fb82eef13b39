package com.dranevex.zhiwang.activity.lock;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dranevex.component.security.GesturePatternView;
import com.dranevex.component.security.PatternMatchListener;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.bean.OuterTarget;
import com.dranevex.zhiwang.dialog.InputLoginPasswordDialog;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.Md5Util;
import com.dranevex.zhiwang.util.OuterTargetUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.Util;

import org.json.JSONObject;

/**
 * Gesture lock screen. TYPE_UNLOCK, the default, is the lock shown on return to the app; TYPE_VERIFY
 * checks the gesture for a caller and returns RESULT_OK with verify_result=true.
 */
@Layout(R.layout.activity_input_gesture)
public class InputGestureActivity extends BaseActivity implements View.OnClickListener {

    /** Number of wrong patterns allowed before a forced logout. */
    public static int MAX_ERROR_COUNT = 5;
    public static int TYPE_UNLOCK = 101;
    public static int TYPE_VERIFY = 102;

    @InjectView(R.id.user_name)
    TextView nameText;
    @InjectView(R.id.user_mobile)
    TextView mobileText;
    @InjectView(R.id.to_password)
    TextView switchToPasswordButton;
    @InjectView(R.id.gesture_error_text)
    TextView errorText;
    @InjectView(R.id.logout)
    TextView logoutButton;
    @InjectView(R.id.gesture_view)
    GesturePatternView gestureView;
    @InjectView(R.id.password_login)
    TextView passwordLoginButton;

    int errorCount = 0;
    int gestureType;
    InputLoginPasswordDialog passwordDialog;
    private long lastBackTime;
    private OuterTarget outerTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        gestureType = getIntent().getIntExtra("input_gesture_type", TYPE_UNLOCK);
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra("outer_target")) {
            outerTarget = (OuterTarget) getIntent().getSerializableExtra("outer_target");
        }

        // Only a logged in user with gesture lock on and a stored pattern is challenged; everyone
        // else goes straight through finishVerify. All keys are per user id.
        if (QxfApplication.isLogin() && SharedPrefsUtil.getBoolean("open_gesture" + QxfApplication.getCurrentUser().user_id)
                && SharedPrefsUtil.hasKey("gesture_pattern" + QxfApplication.getCurrentUser().user_id)) {
            nameText.setText(QxfApplication.getCurrentUser().name);
            mobileText.setText(Util.maskPhoneNumber(QxfApplication.getCurrentUser().mobile_phone));
            VerifyGestureListener gestureListener = new VerifyGestureListener();
            gestureListener.setPattern(SharedPrefsUtil.getString("gesture_pattern" + QxfApplication.getCurrentUser().user_id));
            gestureView.setOnPatternListener(gestureListener);
        } else {
            finishVerify();
            return;
        }

        if (gestureType == TYPE_VERIFY) {
            passwordLoginButton.setVisibility(View.VISIBLE);
            passwordLoginButton.setOnClickListener(this);
            logoutButton.setVisibility(View.GONE);
            switchToPasswordButton.setVisibility(View.GONE);
        } else {
            logoutButton.setVisibility(View.VISIBLE);
            switchToPasswordButton.setVisibility(View.VISIBLE);
            passwordLoginButton.setVisibility(View.GONE);
            switchToPasswordButton.setOnClickListener(this);
            logoutButton.setOnClickListener(this);
        }
    }

    /**
     * Checks the password typed in the dialog. On success the unlock type goes on to draw a new
     * gesture, and the verify type completes.
     */
    final void verifyPassword() {
        if (QxfApplication.isLogin() && null != passwordDialog) {
            UserHttper.verifyLoginPassword("" + QxfApplication.getCurrentUser().user_id,
                    Md5Util.md5WithSalt(passwordDialog.passwordInput.getText().toString().trim()),
                    new BaseQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
                        @Override
                        public void onSuccess2(JSONObject data) {
                            super.onSuccess2(data);
                            if (0 == data.optInt("return_code", -1)) {
                                passwordDialog.dismiss();
                                if (gestureType == TYPE_VERIFY) {
                                    finishVerify();
                                } else {
                                    Intent intent = new Intent(InputGestureActivity.this, CreateGestureLockActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            } else if (!data.isNull("return_message")) {
                                showToast(data.optString("return_message"), Toast.LENGTH_SHORT);
                            }
                        }
                    });
        }
    }

    /** Opens the main screen on the login form and closes the lock screen. */
    final void goToMain() {
        Intent intent = new Intent(InputGestureActivity.this, TabContainerActivity.class);
        intent.putExtra("next_target", "go_login");
        startActivity(intent);
        finish();
    }

    /**
     * Opens a pending outer target. The verify type also returns verify_result. The screen always
     * finishes.
     */
    final void finishVerify() {
        if (outerTarget != null) {
            OuterTargetUtil.handleOuterTarget(this, outerTarget, null);
        }
        if (gestureType == TYPE_VERIFY) {
            Intent intent = new Intent();
            intent.putExtra("verify_result", true);
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.logout:
                logout();
                break;
            case R.id.to_password:
            case R.id.password_login:
                passwordDialog = new InputLoginPasswordDialog(this);
                passwordDialog.setConfirmAction(getString(R.string.bt_confirm), (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_NEUTRAL) {
                        verifyPassword();
                    }
                });
                passwordDialog.show();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the unlock screen, back needs two presses within 2000 ms and then goes home rather
        // than past the lock.
        if (gestureType != TYPE_VERIFY && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (System.currentTimeMillis() - lastBackTime > 2000) {
                showToast(getString(R.string.exit_app_str), Toast.LENGTH_SHORT);
                lastBackTime = System.currentTimeMillis();
            } else {
                ContextUtil.startHome(this);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Logs out on the server, clears the local session, then opens the login form. */
    void logout() {
        requestUserInfo(new CommonQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            public void onDataReceived(JSONObject data) {
                stopPushAndClearSession();
                goToMain();
            }
        });
    }

    /** Checks each drawn pattern against the stored one and counts misses. */
    private class VerifyGestureListener extends PatternMatchListener {
        @Override
        public void onPatternCleared2() {
            errorText.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPatternMismatched() {
            errorCount++;
            if (errorCount >= MAX_ERROR_COUNT) {
                stopPushAndClearSession();
                DialogUtil.createAlertBuilder(InputGestureActivity.this)
                        .setMessage(R.string.dialog_title_password_error)
                        .setCancelable(false)
                        .setPositiveButton(R.string.bt_confirm, (dialog, which) -> goToMain())
                        .show();
            } else {
                // Shows the attempts left; 2 misses with a limit of 5 shows 3.
                errorText.setText(getString(R.string.gesture_error_text, "" + (MAX_ERROR_COUNT - errorCount)));
                errorText.setVisibility(View.VISIBLE);
                new GesturePatternView.ClearPatternTask().execute(gestureView);
            }
        }

        @Override
        public void onPatternMatched() {
            finishVerify();
        }
    }
}
