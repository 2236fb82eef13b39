/*
 * Records a voice lock by having the user read a random sequence from VoiceUtil twice. A long
 * press on the record button checks the microphone permission and starts recording, and releasing
 * or cancelling the touch stops it. VoiceUtil callbacks update the tip text. Once its state
 * reaches secondSuccess, the sequence is saved under a user-specific key and RESULT_OK is
 * returned. Until the first press, a Handler loop shakes the tip image. The pop-up animation
 * starts that loop, and the first press ends it for good.
 */
package com.dranevex.zhiwang.activity.lock;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.ui.RandomSequenceView;
import com.dranevex.zhiwang.ui.RippleView;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.Util;
import com.dranevex.zhiwang.util.VoiceUtil;

@Layout(R.layout.activity_create_voice_lock)
public class CreateVoiceLockActivity extends BaseActivity {
    @InjectView(R.id.container_rs)
    RandomSequenceView randomSequenceView;
    @InjectView(R.id.iv_record_tip)
    ImageView recordTipImage;
    @InjectView(R.id.tv_record_tip)
    TextView recordTipText;
    @InjectView(R.id.bt_record)
    Button recordButton;
    @InjectView(R.id.bt_ripple)
    RippleView rippleView;

    private VoiceUtil voiceUtil;

    /**
     * This flag flips from false to true on the first press and is never reset. It gates the shake
     * loop.
     */
    private boolean isPressed = false;
    private Animation shakeAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        voiceUtil = new VoiceUtil(VoiceUtil.State.initRecord,this);
        voiceUtil.setRippleView(rippleView);
        voiceUtil.setRecordListener(voiceRecordListener);

        randomSequenceView.setSequence(voiceUtil.getRandomSequence());

        recordButton.setOnLongClickListener(longClickListener);
        recordButton.setOnTouchListener(touchListener);

        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

        initPopUpAnimation();
    }

    /**
     * The shake cycle is driven only by delayed messages. Message values outside the two cases
     * return false.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOGOUT: {
                    stopShake();
                    return true;
                }
                // If a shake starts at time t, it is cleared at t+1000 ms and the next one starts
                // at t+4000 ms. That gives about 1 s of shaking, then 3 s of rest.
                case MSG_TITLE_SHAKE: {
                    startShake();
                    scheduleShakeStop(1000);
                    // After the first press no new shake is queued. A stop message that is already
                    // pending still runs, and it only clears the animation.
                    if (!isPressed) {
                        scheduleShake(4000);
                    }
                    return true;
                }
            }
            return false;
        }
    });

    /**
     * messageHandler dispatches on these values, so they must stay distinct.
     */
    private static final int MSG_TITLE_SHAKE = 0x4000;
    /**
     * In this class this value serves only as the message that stops the shake.
     */
    private static final int MSG_LOGOUT = 0x3001;
    /**
     * This request code is matched in onRequestPermissionsResult to pick out the microphone
     * request.
     */
    private static final int MY_PERMISSION_REQUEST_RECORD_AUDIO = 1;

    private Animation popUpAnimation;

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (v.getId() == R.id.bt_record) {
                // The ripple gets the button width as its minimum size before it starts.
                rippleView.setMinSize(recordButton.getWidth());
                rippleView.start();
                stopShakeOnFirstPress();
                recordTipImage.setVisibility(View.GONE);
                // If permission is missing, this press only asks for it. The user must long-press
                // again after granting, because granting does not start recording.
                checkPermissionAndRecord();
                return true;
            }
            return false;
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // onTouch returns false, so the button still handles the touch itself. That is how the
            // long press can fire during the same gesture.
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    setButtonAlpha(1.0f);
                    voiceUtil.stopRecording();
                    break;
                }
                // A touch-down alone already ends the shake loop and dims the button, even if it
                // never becomes a long press.
                case MotionEvent.ACTION_DOWN: {
                    stopShakeOnFirstPress();
                    setButtonAlpha(0.5f);
                }
            }
            return false;
        }
    };

    private VoiceUtil.IVoiceRecordListener voiceRecordListener = new VoiceUtil.IVoiceRecordListener() {

        @Override
        public void onRecordStart() {
            // Each callback reads the tip text from voiceUtil's current state, so the same call
            // covers start, end and finish.
            recordTipText.setText(voiceUtil.getTipText());
        }

        @Override
        public void onRecordEnd() {
            recordTipText.setText(voiceUtil.getTipText());
        }

        @Override
        public void onRecordFinished() {
            recordTipText.setText(voiceUtil.getTipText());
            // Only secondSuccess closes the activity. Any other finished state leaves the user on
            // this screen to record again.
            if (voiceUtil.getState() == VoiceUtil.State.secondSuccess) {
                // The saved sequence is the one shown in randomSequenceView. Its key is hashed
                // together with the user id.
                SharedPrefsUtil.putObject(Util.md5WithUserId("voice_random_sequence"), voiceUtil.getRandomSequence());
                Intent intent = new Intent();
                intent.putExtra("voice_lock_for_result", true);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };

    private void checkPermissionAndRecord() {
        // There are three paths: if permission is granted, recording starts; if a rationale is
        // needed, an indefinite Snackbar's confirm button sends the request; otherwise the request
        // is sent at once.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // check should show permission rational
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.RECORD_AUDIO)) {
                // show SnackBar
                Snackbar.make(findViewById(android.R.id.content),
                        R.string.record_permission_grant_hint,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.bt_confirm,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // request permission
                                        ActivityCompat.requestPermissions(CreateVoiceLockActivity.this,
                                                new String[]{Manifest.permission.RECORD_AUDIO},
                                                MY_PERMISSION_REQUEST_RECORD_AUDIO);
                                    }
                                })
                        .show();
            } else {
                // request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        MY_PERMISSION_REQUEST_RECORD_AUDIO);
            }
        } else {
            voiceUtil.startRecord();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == MY_PERMISSION_REQUEST_RECORD_AUDIO) {
            // An empty result array, as when the request is interrupted, is ignored. A grant shows
            // nothing.
            if (grantResults.length > 0
                    && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // 向用户解释为何需要该权限
                Snackbar.make(findViewById(android.R.id.content),
                        R.string.record_permission_deny_tips,
                        Snackbar.LENGTH_SHORT)
                        .show();
            }
        }
    }

    private void initPopUpAnimation() {
        popUpAnimation = AnimationUtils.loadAnimation(CreateVoiceLockActivity.this,
                R.anim.pop_up_from_bottom);

        popUpAnimation.setAnimationListener(new DefaultAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The shake loop starts 500 ms after the pop-up animation of the tip image ends.
                scheduleShake(500);
            }
        });

        recordTipImage.startAnimation(popUpAnimation);
    }

    private void scheduleShake(final long delayMillis) {
        messageHandler.sendEmptyMessageDelayed(MSG_TITLE_SHAKE, delayMillis);
    }

    private void startShake() {
        recordTipImage.startAnimation(shakeAnimation);
    }

    private void stopShake() {
        recordTipImage.clearAnimation();
    }

    private void scheduleShakeStop(final long delayMillis) {
        messageHandler.sendEmptyMessageDelayed(MSG_LOGOUT, delayMillis);
    }

    private void stopShakeOnFirstPress() {
        if (!isPressed) {
            stopShake();
            // Pending shake-start messages are removed so the loop ends. The isPressed check turns
            // later calls, from the long click after ACTION_DOWN, into no-ops.
            messageHandler.removeMessages(MSG_TITLE_SHAKE);
            isPressed = !isPressed;
        }
    }

    private void setButtonAlpha(float alpha) {
        recordButton.setAlpha(alpha);
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending message, so no shake or stop touches the views after
        // destruction.
        messageHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // 录音取消
        Intent intent = new Intent();
        // Leaving by back reports RESULT_CANCELED with "open_voice" set to false.
        intent.putExtra("open_voice", false);
        setResult(RESULT_CANCELED, intent);
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar home button goes through onBackPressed, so it returns the same cancel
            // result.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
