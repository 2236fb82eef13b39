/*
 * Unlocks the app by checking the user's voice, with a login-password fallback and a way to log
 * out and switch accounts. A long press on the input button starts the ripple and, once
 * RECORD_AUDIO is granted, recording through VoiceUtil; releasing or cancelling the touch stops
 * it, and the record listener then reads VoiceUtil's state to decide the result. The voice path
 * and the password path both end in finishVerified. The voiceLockForResult flag, read from the
 * launching intent, decides whether success returns a result or unlocks through the base class,
 * and it also changes how the back key behaves. onCreate needs a logged-in user; otherwise it
 * sends the user to the home tab and finishes before VoiceUtil is built.
 */
package com.dranevex.zhiwang.activity.lock;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.dialog.InputLoginPasswordDialog;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.ui.RandomSequenceView;
import com.dranevex.zhiwang.ui.RippleView;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.Md5Util;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;
import com.dranevex.zhiwang.util.VoiceUtil;

import org.json.JSONObject;

@Layout(R.layout.activity_verify_voice_lock)
public class VerifyVoiceLockActivity extends LockBaseVerifyActivity {

    @InjectView(R.id.tv_user_phone_num)
    TextView tvUserPhoneNum;
    @InjectView(R.id.tv_user_name)
    TextView tvUserName;
    @InjectView(R.id.bt_input_voice)
    Button btInputVoice;
    @InjectView(R.id.container_rs)
    RandomSequenceView randomSequenceView;
    /**
     * Created in onCreate only after the login check passes, so it stays null if the activity
     * finished early.
     */
    private VoiceUtil voiceUtil;
    @InjectView(R.id.bt_ripple)
    RippleView rippleView;
    private InputLoginPasswordDialog loginPasswordDialog;
    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * always shows the toast.
     */
    private long lastBackPressTime;
    /**
     * True when the caller wants a result back instead of a plain unlock; set from the
     * "voice_lock_for_result" extra.
     */
    private boolean voiceLockForResult = false;
    private VoiceUtil.IVoiceRecordListener voiceRecordListener = new VoiceUtil.IVoiceRecordListener() {

        @Override
        public void onRecordStart() {
        }


        @Override
        public void onRecordEnd() {
        }

        @Override
        public void onRecordFinished() {
            // Only the verifySuccess state unlocks; any other state just records a failure event
            // and leaves the screen open for another try.
            if (voiceUtil.getState() == VoiceUtil.State.verifySuccess) {
                TrackingUtil.trackClick(VerifyVoiceLockActivity.this, "声音识别成功");
                finishVerified(voiceLockForResult);
            } else {
                TrackingUtil.trackClick(VerifyVoiceLockActivity.this, "声音识别失败");
            }
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v.getId() == R.id.bt_input_voice) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    setInputButtonAlpha(0.5f);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    setInputButtonAlpha(1f);
                    // Recording lasts only while the finger stays down: lifting or cancelling the
                    // touch ends it, which leads to onRecordFinished.
                    voiceUtil.stopRecording();
                }
            }
            // Not consuming the event lets the button's own long-click detection still see the
            // touch stream.
            return false;
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (v.getId() == R.id.bt_input_voice) {
                // The ripple's minimum size is set from the button's current width.
                rippleView.setMinSize(btInputVoice.getWidth());
                rippleView.start();
                checkPermissionAndRecord();
                return true;
            }
            return false;
        }
    };

    /**
     * Recording starts only when RECORD_AUDIO is already granted. Otherwise the permission is
     * requested with request code 1, either at once or after the user confirms a snackbar hint.
     * onRequestPermissionsResult matches that code.
     */
    private void checkPermissionAndRecord() {
        int res = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (res != PackageManager.PERMISSION_GRANTED) {
            // 如果用户之前勾选了"不再提示"，就不再显示引导说明，点击按钮后直接启动请求权限操作
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.RECORD_AUDIO)) {
                // 如果用户之前拒绝了权限但没用勾选"不再提示"，则在下一次请求之前显示提示
                Snackbar.make(findViewById(android.R.id.content),
                        R.string.record_permission_grant_hint,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.bt_confirm, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // 重新请求权限
                                ActivityCompat.requestPermissions(
                                        VerifyVoiceLockActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                            }
                        }).show();
            } else {
                // 如果用户没有拒绝过权限或者选择了"不再提示"，则直接进行权限请求
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            }
        } else {
            voiceUtil.startRecord();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array (an interrupted request) is ignored. A grant shows nothing
        // here, so the next long press finds the permission and records.
        if (requestCode == 1 && grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // 权限请求被拒绝
                Snackbar.make(findViewById(android.R.id.content),
                        R.string.record_permission_deny_tips,
                        Snackbar.LENGTH_SHORT)
                        .show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set, so this comes ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        voiceLockForResult = getIntent().getBooleanExtra("voice_lock_for_result", false);
        // Without a logged-in user, getCurrentUser below would have no user to read, so the method
        // returns before any setup.
        if (!QxfApplication.isLogin()) {
            goToHomeTab();
            finish();
            return;
        }
        voiceUtil = new VoiceUtil(VoiceUtil.State.initVerify, this);
        voiceUtil.setRippleView(rippleView);
        voiceUtil.setRecordListener(voiceRecordListener);
        // The digit sequence shown to the user is read from preferences under a key built by
        // Util.md5WithUserId from a fixed name.
        int[] randomSequence = SharedPrefsUtil.getObject(Util.md5WithUserId("voice_random_sequence"), int[].class);
        randomSequenceView.setSequence(randomSequence);
        btInputVoice.setOnTouchListener(touchListener);
        btInputVoice.setOnLongClickListener(longClickListener);
        tvUserName.setText(QxfApplication.getCurrentUser().name);
        tvUserPhoneNum.setText(QxfApplication.getCurrentUser().mobile_phone);
    }

    /**
     * When forResult is set, returns RESULT_OK with the extra set to true and finishes. Otherwise
     * the base class's finishUnlock handles leaving the lock screen.
     */
    private void finishVerified(boolean forResult) {
        if (forResult) {
            Intent intent = new Intent();
            intent.putExtra("voice_lock_for_result", true);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            super.finishUnlock();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 means holding the back key acts once, not once per repeat.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (voiceLockForResult) {
                Intent intent = new Intent();
                intent.putExtra("voice_lock_for_result", false);
                setResult(RESULT_CANCELED, intent);
                finish();
            } else {
                // A second press within 2000 ms goes to the home screen without finishing.
                // Example: first press at t=10000 shows the toast; a press at 11500 (diff 1500)
                // goes home; a press at 12500 (diff 2500) shows the toast again and resets the
                // time.
                if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                    showToast(getString(R.string.exit_app_str), Toast.LENGTH_SHORT);
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    ContextUtil.startHome(this);
                }
            }
            // The back key is consumed in both modes.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up button goes through onBackPressed, which does not pass through the onKeyDown
            // handling above.
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void onLoginOtherAccountClick(View v) {
        // After a successful logout, push and session are cleared, and the tab container is opened
        // with next_target "go_login" so it can show login. This screen then finishes.
        logout(new CommonQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            public void onDataReceived(JSONObject data) {
                stopPushAndClearSession();
                Intent intent = new Intent(VerifyVoiceLockActivity.this, TabContainerActivity.class);
                intent.putExtra("next_target", "go_login");
                startActivity(intent);
                finish();
            }
        });
    }

    public void onVerifyLoginPasswordClick(View view) {
        // The dialog and its listener are built once and reused. The listener acts only on
        // BUTTON_NEUTRAL and ignores other button values.
        if (loginPasswordDialog == null) {
            loginPasswordDialog = new InputLoginPasswordDialog(this);
            loginPasswordDialog.setConfirmAction(getResources().getString(R.string.bt_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_NEUTRAL) {
                        String password = loginPasswordDialog.passwordInput.getText().toString().trim();
                        checkLoginPassword(password);
                    }
                }
            });
        }
        loginPasswordDialog.show();
    }

    /**
     * Does nothing when no user is logged in. The password is salted and hashed with Md5Util
     * before it is sent together with the user id as a string.
     */
    private void checkLoginPassword(String messageStr) {
        if (QxfApplication.isLogin()) {
            UserHttper.verifyLoginPassword("" + QxfApplication.getCurrentUser().user_id, Md5Util.md5WithSalt(messageStr),
                    new BaseQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
                        @Override
                        public void onSuccessResponse(JSONObject data) {
                            super.onSuccessResponse(data);
                            // A missing return_code defaults to -1 and counts as failure. Code 0
                            // closes the dialog if it is open and finishes as verified. On any
                            // other code a toast appears only when a non-null return_message is
                            // present.
                            int returnCode = data.optInt("return_code", -1);
                            if (returnCode == 0) {
                                if (loginPasswordDialog.isShowing()) {
                                    loginPasswordDialog.dismiss();
                                }
                                finishVerified(voiceLockForResult);
                            } else if (!data.isNull("return_message")) {
                                showToast(data.optString("return_message"), Toast.LENGTH_SHORT);
                            }
                        }
                    });
        }
    }

    private void setInputButtonAlpha(float alpha) {
        btInputVoice.setAlpha(alpha);
    }
}
