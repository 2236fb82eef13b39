/*
 * Lets the user turn a gesture lock, a voice lock or a fingerprint lock on or off, and change the
 * gesture pattern. Each lock's on/off state is a flag in SharedPrefsUtil under "open_gesture",
 * "open_voice" or "open_fingerprint" followed by the current user id. The toggle listeners only
 * start dialogs or screens. The flags are written when those screens return to onActivityResult,
 * or when the login password check succeeds for the voice lock. After each flag write, or after a
 * cancel, refreshLockToggles redraws the toggles from the flags. Switching one lock on while
 * another is stored as on first runs that lock's verification, clears it, and then chains into
 * creating the new lock.
 */
package com.dranevex.zhiwang.activity.more;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.lock.CreateGestureLockActivity;
import com.dranevex.zhiwang.activity.lock.CreateVoiceLockActivity;
import com.dranevex.zhiwang.activity.lock.InputFingerprintActivity;
import com.dranevex.zhiwang.activity.lock.InputGestureActivity;
import com.dranevex.zhiwang.activity.lock.VerifyVoiceLockActivity;
import com.dranevex.zhiwang.dialog.InputLoginPasswordDialog;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.ui.ToggleButton;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.FingerprintUtil;
import com.dranevex.zhiwang.util.Md5Util;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import org.json.JSONObject;

/**
 * 更多 -》账户与保护 Activity
 */
public class AccountProtectionActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Each toggle switch-on below keeps at most one of the three locks on. It first verifies and
     * closes whichever other lock is stored as on. The toggle has already flipped when its
     * listener runs. Stored flags change only in onActivityResult or after the password check, and
     * every cancel path calls refreshLockToggles so the toggles return to the stored state.
     */
    private ToggleButton voiceToggle; // 语音识别锁 switch 按钮
    private ToggleButton gestureToggle; // 手势密码 switch 按钮
    private View modifyGestureView; // 修改手势密码
    private RelativeLayout fingerprintLayout; // 指纹识别锁布局
    private ToggleButton fingerprintToggle; // 指纹识别 switch 按钮
    private RelativeLayout voiceLayout; // 语音识别锁布局
    /**
     * Created on first use and then reused, so its dismiss and confirm listeners are attached only
     * once.
     */
    private InputLoginPasswordDialog passwordDialog;
    private boolean openFingerprintAfterVerify; // 关闭语音识别锁后是否打开指纹识别锁

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_protection);


        voiceToggle = (ToggleButton) findViewById(R.id.tb_open_voice_recognition);
        gestureToggle = (ToggleButton) findViewById(R.id.tb_open_gesture_lock);
        modifyGestureView = findViewById(R.id.rl_modify_gesture_password);
        fingerprintLayout = (RelativeLayout) findViewById(R.id.account_protect_fingerprint);
        voiceLayout = (RelativeLayout) findViewById(R.id.account_protect_voice);
        fingerprintToggle = (ToggleButton) findViewById(R.id.tb_fingerprint_unlock);
        // Only the modify row goes through onClick; the three toggles use their own listeners
        // below.
        modifyGestureView.setOnClickListener(this);

        // Sets only the voice row's visibility; the toggles are set from the stored flags on the
        // next line.
        initVoiceLayoutVisibility();

        // 根据本地缓存刷新各开关状态
        refreshLockToggles();

        // The value passed in is the toggle's new visual state. No flag is written here; each
        // branch opens a dialog or screen whose result decides what is stored.
        gestureToggle.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggleChanged(boolean on) {
                if (on) {
                    TrackingUtil.onEvent(getApplicationContext(),
                            "Button",
                            "Click",
                            getString(R.string.open_gesture_lock) + "-开",
                            getTitle().toString(),
                            null
                    );

                    // 打开手势锁开关的时候，要先关闭语音识别锁和指纹识别锁，通过读取本地缓存的数据判断它们是否处于开启状态
                    boolean openVoiceLock = SharedPrefsUtil.getBoolean("open_voice" + QxfApplication.getCurrentUser().user_id);
                    boolean openFingerprintLock = SharedPrefsUtil.getBoolean("open_fingerprint" + QxfApplication.getCurrentUser().user_id);
                    // The voice flag is tested before the fingerprint flag, so if both were stored
                    // as on, only the voice lock is dealt with in this pass.
                    if (openVoiceLock) {
                        // 关闭语音识别锁
                        showCloseVoiceBeforeGestureDialog();

                    } else if(openFingerprintLock) {
                        showCloseFingerprintBeforeGestureDialog();
                    } else {
                        // 打开手势锁
                        startCreateGesture();
                    }

                } else {
                    // Switching the gesture lock off requires the current pattern:
                    // InputGestureActivity in verify mode returns request 7202.
                    TrackingUtil.onEvent(getApplicationContext(),
                            "Button",
                            "Click",
                            getString(R.string.open_gesture_lock) + "-关",
                            getTitle().toString(),
                            null
                    );

                    // 验证旧手势密码
                    startGestureCloseVerify();
                }
            }
        });

        // Same pattern as the gesture listener: on leads to clearing any other lock first, off
        // leads to a verification step.
        voiceToggle.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggleChanged(boolean on) {
                if (on) {
                    TrackingUtil.onEvent(getApplicationContext(),
                            "Button",
                            "Click",
                            getString(R.string.voice_lock_voice_recognize) + "-开",
                            getTitle().toString(),
                            null
                    );

                    // 打开语音锁开关的时候，要先关闭手势锁和指纹锁
                    boolean openGestureLock = SharedPrefsUtil.getBoolean("open_gesture" + QxfApplication.getCurrentUser().user_id);
                    boolean openFingerprintLock = SharedPrefsUtil.getBoolean("open_fingerprint" + QxfApplication.getCurrentUser().user_id);
                    // The gesture flag is tested before the fingerprint flag, so the gesture lock
                    // takes priority when both are stored as on.
                    if (openGestureLock) {
                        // 去输入手势密码
                        showCloseGestureBeforeVoiceDialog();

                    } else if(openFingerprintLock) {
                        // 去关闭指纹识别锁
                        showCloseFingerprintBeforeVoiceDialog();
                    } else {
                        // 打开语音识别锁
                        startCreateVoiceLock();
                    }

                } else {
                    // Switching the voice lock off asks for the login password, not a voice check;
                    // the result is handled in verifyPasswordAndCloseVoice, not in
                    // onActivityResult.
                    TrackingUtil.onEvent(getApplicationContext(),
                            "Button",
                            "Click",
                            getString(R.string.voice_lock_voice_recognize) + "-关",
                            getTitle().toString(),
                            null
                    );

                    // 关闭语音识别锁
                    confirmCloseVoiceLock();
                }
            }
        });

        // 设备支持指纹时才显示指纹识别锁
        if (FingerprintUtil.isFingerprintHardwareDetected(this)) {
            // Only the row's visibility depends on the hardware check; the toggle's listener below
            // is attached either way.
            fingerprintLayout.setVisibility(View.VISIBLE);
        } else {
            fingerprintLayout.setVisibility(View.GONE);
        }

        fingerprintToggle.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggleChanged(boolean on) {
                if (on) {
                    TrackingUtil.onEvent(getApplicationContext(),
                            "Button",
                            "Click",
                            getString(R.string.fingerprint_unlock) + "-开",
                            getTitle().toString(),
                            null
                    );

                    // 打开指纹识别锁开关的时候，要先关闭手势锁和语音识别锁，通过读取本地缓存的数据判断它们是否处于开启状态
                    boolean openGestureLock = SharedPrefsUtil.getBoolean("open_gesture" + QxfApplication.getCurrentUser().user_id);
                    boolean openVoiceLock = SharedPrefsUtil.getBoolean("open_voice" + QxfApplication.getCurrentUser().user_id);
                    // A stored voice lock is cleared through the login password dialog with
                    // startOpenFingerprint set to true, so fingerprint setup follows a successful
                    // check.
                    if (openGestureLock) {
                        // 去关闭手势锁
                        showCloseGestureBeforeFingerprintDialog();
                    } else if(openVoiceLock) {
                        // 需要输入密码，关闭语音识别锁
                        closeVoiceLockBeforeFingerprint();
                    } else {
                        // 打开指纹识别锁
                        startFingerprintSetup();
                    }

                } else {
                    // Switching fingerprint off requires a fingerprint match through
                    // InputFingerprintActivity, which returns request 7207.
                    TrackingUtil.onEvent(getApplicationContext(),
                            "Button",
                            "Click",
                            getString(R.string.fingerprint_unlock) + "-关",
                            getTitle().toString(),
                            null
                    );

                    // 验证指纹后关闭
                    startFingerprintVerify();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_modify_gesture_password:
                // 修改手势密码
                TrackingUtil.onEvent(this,
                        "Button",
                        "Click",
                        getString(R.string.modify_gesture_lock),
                        getTitle().toString(),
                        null
                );

                // The current pattern is verified first (request 7203); a new pattern is asked for
                // only after that succeeds.
                startModifyGesture();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Non-OK results are handled in the else branch, which only redraws the toggles.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // CreateGestureLockActivity is started here without a request code, so its result
                // does not return to this method and the gesture flag is not changed on this path.
                case 7203:
                    // 验证成功后进入设置手势密码界面
                    startActivityWithExtras(CreateGestureLockActivity.class);
                    break;

                case 7201:
                    // A new pattern was created, so the gesture lock is now stored as on.
                    SharedPrefsUtil.putBoolean("open_gesture"+ QxfApplication.getCurrentUser().user_id, true);
                    refreshLockToggles();
                    break;

                case 7202:
                    // The gesture flag is cleared, and the stored pattern key for this user is
                    // removed.
                    SharedPrefsUtil.putBoolean("open_gesture"+ QxfApplication.getCurrentUser().user_id, false);
                    SharedPrefsUtil.removeKeys(new String[]{"gesture_pattern" + QxfApplication.getCurrentUser().user_id});
                    refreshLockToggles();
                    break;

                case 7204:
                    // Defaults to off when the extra is absent. The toggles are refreshed either way,
                    // since the paths through 7213 and 7209 cleared the gesture or fingerprint flag.
                    boolean openVoice = data.getBooleanExtra("voice_lock_for_result", false);
                    SharedPrefsUtil.putBoolean("open_voice" + QxfApplication.getCurrentUser().user_id, openVoice);
                    refreshLockToggles();
                    break;

                case 7211:
                    // VerifyVoiceLockActivity returns the same extra it was started with; if it is
                    // false or absent, nothing is stored and the refresh puts the gesture toggle
                    // back to off.
                    boolean needOpenVoiceLock = data.getBooleanExtra("voice_lock_for_result", false);
                    if (needOpenVoiceLock) {
                        // Example: the voice lock is on and the user switches gesture on, which
                        // returns 7211 with true. The voice flag is cleared and gesture creation
                        // starts; its 7201 result then sets the gesture flag.
                        SharedPrefsUtil.putBoolean("open_voice" + QxfApplication.getCurrentUser().user_id, false);
                        // No refresh here; the toggles are redrawn when request 7201 comes back,
                        // whether it succeeds or not.
                        startCreateGesture();
                    } else {
                        refreshLockToggles();
                    }
                    break;

                case 7206:
                    SharedPrefsUtil.putBoolean("open_fingerprint" + QxfApplication.getCurrentUser().user_id, true);
                    refreshLockToggles();
                    break;

                case 7207:
                    // The fingerprint was matched while switching it off, so only the flag is
                    // cleared.
                    SharedPrefsUtil.putBoolean("open_fingerprint" + QxfApplication.getCurrentUser().user_id, false);
                    refreshLockToggles();

                    break;
                case 7209:
                    // The fingerprint matched before the voice lock is created. The flag is
                    // cleared first, and the toggles are redrawn when request 7204 returns.
                    SharedPrefsUtil.putBoolean("open_fingerprint" + QxfApplication.getCurrentUser().user_id, false);
                    // 关闭指纹识别并打开语音识别锁
                    startCreateVoiceLock();

                    break;
                case 7210:
                    // Refreshing now shows the gesture toggle as off until request 7201 succeeds
                    // and stores it as on.
                    SharedPrefsUtil.putBoolean("open_fingerprint" + QxfApplication.getCurrentUser().user_id, false);
                    refreshLockToggles();
                    // 关闭指纹识别并创建手势锁
                    startCreateGesture();
                    break;
                case 7213:

                    // Clears the gesture lock the same way as request 7202, then chains into voice
                    // lock creation.
                    SharedPrefsUtil.putBoolean("open_gesture" + QxfApplication.getCurrentUser().user_id, false);
                    SharedPrefsUtil.removeKeys(new String[]{"gesture_pattern" + QxfApplication.getCurrentUser().user_id});
                    // 关闭手势锁，打开语音识别锁
                    startCreateVoiceLock();
                    break;
                case 7214:
                    // Clears the gesture lock and its pattern, then starts fingerprint setup;
                    // request 7206 redraws the toggles.
                    SharedPrefsUtil.putBoolean("open_gesture" + QxfApplication.getCurrentUser().user_id, false);
                    SharedPrefsUtil.removeKeys(new String[]{"gesture_pattern" + QxfApplication.getCurrentUser().user_id});
                    startFingerprintSetup();
                    break;
            }
        } else {
            // 未成功时恢复开关状态
            switch (requestCode) {
                case 7201:
                case 7202:
                case 7204:
                case 7206:
                case 7207:
                case 7209:
                case 7210:
                case 7211:
                case 7213:
                case 7214:
                    refreshLockToggles();
                    break;
            }
        }
    }

    /**
     * 根据本地缓存刷新手势锁、语音识别锁和指纹识别锁的开关状态
     */
    private void refreshLockToggles() {
        // The modify-gesture row is shown only while the gesture lock is stored as on.
        boolean openGestureLock = SharedPrefsUtil.getBoolean("open_gesture" + QxfApplication.getCurrentUser().user_id);
        if (openGestureLock) {
            gestureToggle.setToggleOn();
            modifyGestureView.setVisibility(View.VISIBLE);
        } else {
            gestureToggle.setToggleOff();
            modifyGestureView.setVisibility(View.GONE);
        }
        boolean openVoiceLock = SharedPrefsUtil.getBoolean("open_voice" + QxfApplication.getCurrentUser().user_id);
        if (openVoiceLock) {
            voiceToggle.setToggleOn();
        } else {
            voiceToggle.setToggleOff();
        }
        boolean openFingerprintLock = SharedPrefsUtil.getBoolean("open_fingerprint" + QxfApplication.getCurrentUser().user_id);
        if (openFingerprintLock) {
            fingerprintToggle.setToggleOn();
        } else {
            fingerprintToggle.setToggleOff();
        }
    }

    /**
     * 打开语音识别锁之前先验证并关闭手势锁
     */
    private void showCloseGestureBeforeVoiceDialog() {
        // Cancel restores the flipped voice toggle. Confirm verifies the current pattern, and
        // request 7213 then clears the gesture lock and creates the voice lock.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.QxfAlertDialog_Light).setMessage(R.string.warning_close_gesture_before_create_voice).setNegativeButton(R.string.bt_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                refreshLockToggles();
            }
        }).setPositiveButton(R.string.bt_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // 去验证手势密码
                Intent intent = new Intent(AccountProtectionActivity.this, InputGestureActivity.class);
                intent.putExtra("input_gesture_type", InputGestureActivity.TYPE_VERIFY);
                startActivityForResult(intent, 7213);
            }
        }).create();
        showManagedDialog(dialog);
    }

    /**
     * 打开指纹识别锁之前先验证并关闭手势锁
     */
    private void showCloseGestureBeforeFingerprintDialog() {
        // Cancel restores the fingerprint toggle. Confirm verifies the pattern, and request 7214
        // clears the gesture lock and starts fingerprint setup.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.QxfAlertDialog_Light).setMessage(R.string.warning_close_gesture_before_create_fingerprint).setNegativeButton(R.string.bt_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                refreshLockToggles();
            }
        }).setPositiveButton(R.string.bt_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 去验证手势密码
                Intent intent = new Intent(AccountProtectionActivity.this, InputGestureActivity.class);
                intent.putExtra("input_gesture_type", InputGestureActivity.TYPE_VERIFY);
                startActivityForResult(intent, 7214);
            }
        }).create();
        showManagedDialog(dialog);
    }

    /**
     * 打开语音识别锁之前先验证并关闭指纹识别锁
     */
    private void showCloseFingerprintBeforeVoiceDialog() {
        // Confirm asks for a fingerprint match; request 7209 clears the fingerprint flag and
        // starts voice lock creation.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.QxfAlertDialog_Light).setMessage(R.string.warning_close_fingerprint_before_create_voice).setNegativeButton(R.string.bt_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                refreshLockToggles();
            }
        }).setPositiveButton(R.string.bt_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // 去验证指纹
                Intent intent = new Intent(AccountProtectionActivity.this, InputFingerprintActivity.class);
                startActivityForResult(intent, 7209);
            }
        }).create();
        showManagedDialog(dialog);
    }

    /**
     * 打开指纹识别锁之前先输入登录密码关闭语音识别锁
     */
    private void closeVoiceLockBeforeFingerprint() {
        // Passing true means a successful password check is followed by fingerprint setup.
        showPasswordDialog(true);
    }

    private void startCreateVoiceLock() {
        Intent intent = new Intent(this, CreateVoiceLockActivity.class);
        // Request 7204 stores the voice flag from the extra the creation screen returns.
        startActivityForResult(intent, 7204);
    }

    private void startFingerprintSetup() {
        Intent intent = new Intent(this, InputFingerprintActivity.class);
        // Request 7206 stores the fingerprint lock as on after setup succeeds.
        startActivityForResult(intent, 7206);
    }

    private void confirmCloseVoiceLock() {
        // 关闭语音识别锁，需要输入登录密码
        showPasswordDialog(false);
    }

    /**
     * @param startOpenFingerprint 关闭语音识别锁后是否打开指纹识别锁
     */
    private void showPasswordDialog(final boolean startOpenFingerprint) {
        // Stored in a field and not only captured by the listener, because the listener below is
        // built once. Capturing the parameter would keep the first call's value on every later
        // show.
        openFingerprintAfterVerify = startOpenFingerprint;
        if (passwordDialog == null) {
            passwordDialog = new InputLoginPasswordDialog(this);
            // Every dismissal redraws the toggles. A cancelled password entry therefore flips the
            // toggle back, and after a successful check the toggles show the cleared voice flag.
            passwordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    refreshLockToggles();
                }
            });
            passwordDialog.setConfirmAction(this.getResources().getString(R.string.bt_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The confirm action is handled only when it reports BUTTON_NEUTRAL; any other
                    // button value does nothing here.
                    if (which == DialogInterface.BUTTON_NEUTRAL) {
                        // 验证登录密码
                        verifyPasswordAndCloseVoice(passwordDialog.passwordInput.getText().toString().trim(), openFingerprintAfterVerify);
                    }
                }
            });
        }
        passwordDialog.show();
    }

    private void startFingerprintVerify() {
        Intent intent = new Intent(this, InputFingerprintActivity.class);
        // Request 7207 clears the fingerprint flag on a match; on failure the toggle is redrawn as
        // on.
        startActivityForResult(intent, 7207);
    }

    private void verifyPasswordAndCloseVoice(final String password, final boolean startFingerprint) {
        // Nothing is sent when no user is logged in.
        if (QxfApplication.isLogin()) {
            // The user id is sent as a decimal string, and the password is sent only as its salted
            // MD5 hash; a progress dialog is handed to the listener.
            UserHttper.verifyLoginPassword(QxfApplication.getCurrentUser().user_id + "", Md5Util.md5WithSalt(password), new BaseQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
                @Override
                public void onSuccessResponse(JSONObject response) {
                    super.onSuccessResponse(response);
                    // A missing return_code reads as -1 and is treated as a failed check.
                    if (response.optInt("return_code", -1) == 0) {
                        // Dismiss the dialog.
                        if (AccountProtectionActivity.this.passwordDialog.isShowing()) {
                            AccountProtectionActivity.this.passwordDialog.dismiss();
                        }
                        // 关闭语音锁
                        SharedPrefsUtil.putBoolean("open_voice" + QxfApplication.getCurrentUser().user_id, false);
                        AccountProtectionActivity.this.refreshLockToggles();

                        // True only on the path from the fingerprint toggle, which then starts
                        // setup under request 7206.
                        if (startFingerprint) {
                            // 打开指纹识别锁
                            AccountProtectionActivity.this.startFingerprintSetup();
                        }
                    } else {
                        // The server message is shown only when the key exists and is not JSON
                        // null; otherwise the failure gives no message here.
                        if (!response.isNull("return_message")) {

                            AccountProtectionActivity.this.showToast(response.optString("return_message"), Toast.LENGTH_SHORT);
                        }
                    }
                }
            });
        }
    }

    private void startModifyGesture() {
        Intent intent = new Intent(this, InputGestureActivity.class);
        intent.putExtra("input_gesture_type", InputGestureActivity.TYPE_VERIFY);
        // A successful verification (7203) opens the pattern creation screen.
        startActivityForResult(intent, 7203);
    }

    /**
     * 打开手势锁的时候，打开手势锁之前先关闭语音识别锁(打开手势密码之前先关闭语音识别锁的提示)
     */
    private void showCloseVoiceBeforeGestureDialog() {
        // The true extra is also what request 7211 reads back; only a returned true clears the
        // voice lock and starts gesture creation.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.QxfAlertDialog_Light).setMessage(R.string.warning_close_voice_before_create_gesture).setNegativeButton(R.string.bt_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                refreshLockToggles();
            }
        }).setPositiveButton(R.string.bt_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 去验证语音识别码
                Intent intent = new Intent(AccountProtectionActivity.this, VerifyVoiceLockActivity.class);
                intent.putExtra("voice_lock_for_result", true);
                startActivityForResult(intent, 7211);
            }
        }).create();
        showManagedDialog(dialog);
    }

    /**
     * 打开手势密码前先关闭指纹锁提示
     */
    private void showCloseFingerprintBeforeGestureDialog() {
        // Request 7210 clears the fingerprint flag and starts gesture creation.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.QxfAlertDialog_Light).setMessage(R.string.warning_close_fingerprint_before_create_gesture).setNegativeButton(R.string.bt_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                refreshLockToggles();
            }
        }).setPositiveButton(R.string.bt_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 去验证指纹
                Intent intent = new Intent(AccountProtectionActivity.this, InputFingerprintActivity.class);
                startActivityForResult(intent, 7210);
            }
        }).create();
        showManagedDialog(dialog);
    }



    private void startCreateGesture() {
        Intent intent = new Intent(this, CreateGestureLockActivity.class);
        // Request 7201 stores the gesture lock as on.
        startActivityForResult(intent, 7201);
    }

    private void startGestureCloseVerify() {
        Intent intent = new Intent(this, InputGestureActivity.class);
        intent.putExtra("input_gesture_type", InputGestureActivity.TYPE_VERIFY);
        // Request 7202 clears the gesture flag and removes the stored pattern.
        startActivityForResult(intent, 7202);
    }

    private void initVoiceLayoutVisibility() {
        // Once the voice lock is seen as on, the flag whose key comes from Util.md5WithUserId is set
        // and this screen never clears it. The voice row then stays visible after the lock is
        // switched off, while a device that never used voice lock does not show the row.
        boolean isUsingVoiceLock = SharedPrefsUtil.getBoolean("open_voice" + QxfApplication.getCurrentUser().user_id);
        if (isUsingVoiceLock) {
            SharedPrefsUtil.putBoolean(Util.md5WithUserId("is_using_voice_lock"), true);
        }
        final boolean useVoice = SharedPrefsUtil.getBoolean(Util.md5WithUserId("is_using_voice_lock"));
        voiceLayout.setVisibility(useVoice ? View.VISIBLE : View.GONE);
    }
}
