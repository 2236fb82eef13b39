/*
 * Modal dialog that collects a 4-to-8 character voice code and reports cancel, resend and confirm
 * clicks to an OnActionListener. The constructor inflates the layout once, so setMessage and the
 * trigger setters work right after construction. phoneNumber, errorMessage and countdownSeconds
 * are only read later, when the trigger is tapped or the countdown ends. Tapping the trigger
 * disables it, shows errorMessage and starts a self-rescheduling Handler countdown. That countdown
 * rewrites the trigger text each second and, at zero, re-enables the trigger and rebuilds the
 * message text. Back presses and outside touches do not close it; only the cancel icon or the
 * caller does.
 */
package com.dranevex.zhiwang.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.util.IntentUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;

/**
 * 语音验证输入框
 */

public class VoiceVerificationDialog extends AppCompatDialog implements View.OnClickListener {
    /**
     * Read only when the countdown reaches zero, where it is handed to StringFormatUtil.linkify;
     * stays null until setPhoneNumber is called.
     */
    private String phoneNumber;

    private TextView titleView;
    private TextView errorView;
    private EditText contentEdit;
    private Button confirmButton;
    private TextView messageView;
    private TextView triggerView;
    private ImageView cancelView;
    /**
     * Copied into errorView on every trigger tap and cleared from it when the countdown ends, so
     * it is visible only while counting down.
     */
    private String errorMessage;
    //倒计时的总时间
    private int countdownSeconds = 30;


    /**
     * May be null; every callback site checks it, so the dialog still closes on cancel without a
     * listener.
     */
    private OnActionListener listener;

    /**
     *
     * @param context context
     * @param theme   主题
     */
    public VoiceVerificationDialog(Context context, int theme) {
        super(context, theme);
        initView(context);
    }

    public VoiceVerificationDialog setOnActionListener(OnActionListener listener) {
        this.listener = listener;
        return this;
    }

    public VoiceVerificationDialog(Context context) {
        this(context, R.style.QxfAlertDialog_Light);
    }


    private void initView(Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.dialog_voice_verification, null);
        titleView = (TextView) root.findViewById(R.id.voice_verification_title);
        errorView = (TextView) root.findViewById(R.id.voice_verification_error);
        contentEdit = (EditText) root.findViewById(R.id.voice_verification_content);
        triggerView = (TextView) root.findViewById(R.id.voice_verification_trigger);
        messageView = (TextView) root.findViewById(R.id.voice_verification_message);
        confirmButton = (Button) root.findViewById(R.id.voice_verification_btn);
        cancelView = (ImageView) root.findViewById(R.id.voice_verification_cancel);

        setContentView(root);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // Starts disabled for the empty field; the watcher then enables it only for lengths 4 to
        // 8, e.g. 3 disabled, 6 enabled, 9 disabled. Spaces count toward the length even though
        // onConfirm receives the trimmed text.
        confirmButton.setEnabled(false);
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() >= 4 && s.length() <= 8) {
                    confirmButton.setEnabled(true);
                } else {
                    confirmButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        cancelView.setOnClickListener(this);
        triggerView.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }


    public VoiceVerificationDialog setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }


    public VoiceVerificationDialog setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

    public VoiceVerificationDialog setMessage(String message) {
        messageView.setText(message);
        return this;
    }

    /**
     * 设置倒计时的秒数
     *
     * @param seconds
     */
    public VoiceVerificationDialog setCountdownSeconds(int seconds) {
        this.countdownSeconds = seconds;
        return this;
    }

    public void setTriggerEnabled(boolean enabled) {
        triggerView.setEnabled(enabled);
        if (enabled) {
            triggerView.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
        } else {
            triggerView.setTextColor(ContextCompat.getColor(getContext(), R.color.b_grey));
        }
    }

    public void setTriggerText(String s) {
        triggerView.setText(s);
    }


    @Override
    public void show() {
        // Clearing the text fires the watcher with length 0, so each show starts with the confirm
        // button disabled again.
        contentEdit.setText("");
        super.show();
    }

    @Override
    public void dismiss() {
        // Hides the soft keyboard tied to the input field before the window goes away, so it does
        // not stay on screen after dismissal.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.voice_verification_cancel:
                if (listener != null) {
                    listener.onCancel();
                }
                // The listener hears onCancel before the dialog is dismissed.
                dismiss();
                break;
            case R.id.voice_verification_trigger:
                // Disabling the trigger first blocks repeat taps from starting a second countdown
                // while one is running.
                setTriggerEnabled(false);
                errorView.setText(errorMessage);

                // The first message carries the full count and is sent without delay, so the
                // trigger text changes immediately; onResend runs after the countdown has started.
                Message message = countdownHandler.obtainMessage(0);
                message.arg1 = countdownSeconds;
                countdownHandler.sendMessage(message);
                if (listener != null) {
                    listener.onResend();
                }
                break;
            case R.id.voice_verification_btn:
                if (listener != null) {
                    // Confirm only reports the trimmed code; it does not close the dialog, so the
                    // listener decides whether to dismiss.
                    listener.onConfirm(contentEdit.getText().toString().trim());
                }
                break;
            default:
        }
    }


    /**
     * Runs on the looper of the thread that built the dialog. A message with count n above zero
     * shows n, zero-padded below 10, and queues n-1 one second later. For example, 30 shows "30" …
     * "09" … "01", and then 0 re-enables the trigger about 30 seconds after the tap. Only what ==
     * 0 is acted on.
     */
    private Handler countdownHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                int time = msg.arg1;
                if (msg.arg1 < 1) {
                    setTriggerEnabled(true);
                    setTriggerText(getContext().getString(R.string.resend_voice_captcha));
                    // Replaces messageView's text with the result of linkify, given messageView,
                    // phoneNumber and a click action that calls IntentUtil.callPhone with the
                    // service_phone_number string.
                    messageView.setText(StringFormatUtil.linkify(messageView,phoneNumber,R.color.blue,getContext(),v -> IntentUtil.callPhone(getContext(), getContext().getString(R.string.service_phone_number)))); 
                    errorView.setText("");
                } else {
                    setTriggerEnabled(false);
                    setTriggerText(getContext().getString(R.string.resend_voice_captcha_formatter, time < 10 ? "0" + time : String.valueOf(time)));
                    Message mesMsg = countdownHandler.obtainMessage(0);
                    mesMsg.arg1 = time - 1;
                    countdownHandler.sendMessageDelayed(mesMsg, 1000);
                }
            }
            // Returns true for every message, so the Handler treats each one as handled.
            return true;
        }
    });


    /**
     * Callbacks for the three clickable views; onConfirm receives the field text after trim.
     */
    public interface OnActionListener {
        void onCancel();

        void onResend();

        void onConfirm(String voiceValidate);
    }
}
