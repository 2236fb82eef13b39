/*
 * A non-cancelable dialog that collects a six-character trade password in a QxfPassword field and
 * passes confirmation to a caller-supplied listener. Entering exactly six characters enables the
 * buy button and clicks it automatically. getEncryptedPassword returns the input as a salted MD5
 * hash. The title, message and bank hint rows are hidden when given empty text. The host context
 * must be a BaseActivity, because enabling and disabling the button goes through it.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.ui.Clickable;
import com.dranevex.zhiwang.ui.QxfPassword;
import com.dranevex.zhiwang.util.Md5Util;
import com.dranevex.zhiwang.util.TrackingUtil;

public class InputTradePasswordDialog extends Dialog implements Clickable {

    /**
     * Receives the encrypted password when the dialog is confirmed.
     */
    public interface Callback {
        void onInput(String password);
    }

    private TextView messageView;
    private TextView titleView;
    private View titleLine;
    private TextView bankHintView;
    public QxfPassword passwordInput;
    private Button buyButton;
    private ImageView closeImage;
    private DialogInterface.OnClickListener confirmClickListener;
    private BaseActivity activity;


    public InputTradePasswordDialog(Context context) {
        super(context, R.style.ThemeDialogCustom);
        // This cast throws ClassCastException for any context that is not a BaseActivity, and
        // setClickable needs the reference.
        activity = (BaseActivity) context;
        setContentView(R.layout.dialog_input_trade_password);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        messageView = (TextView)findViewById(R.id.message);
        titleView = (TextView)findViewById(R.id.title);
        titleLine = (View)findViewById(R.id.title_line);
        //默认不显示
        titleView.setVisibility(View.GONE);
        titleLine.setVisibility(View.GONE);
        bankHintView = (TextView)findViewById(R.id.tv_bank_hint);

        passwordInput = (QxfPassword)findViewById(R.id.pw_password);

        closeImage = (ImageView)findViewById(R.id.iv_close);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The current message text is sent as the tracking label, so the event records
                // which prompt was cancelled.
                TrackingUtil.onEvent(context, "Popup", "Click", "取消", messageView.getText().toString(), null);
            }
        });

        buyButton = (Button)findViewById(R.id.bt_password_buy);
        // Captured so the anonymous click handler can pass the dialog itself, not the clicked
        // view, to the listener.
        final DialogInterface dialog = this;
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When a listener is set, the dialog does not dismiss itself; the listener must
                // dismiss it or leave it open, for example after a wrong password.
                if (confirmClickListener != null) {
                    confirmClickListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                } else {
                    dialog.dismiss();
                }
            }
        });

        passwordInput.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only an exact length of six triggers this. Typing the sixth digit enables the
                // button and auto-confirms, and deleting back to five disables it again.
                if (passwordInput.getText().toString().length() == 6) {
                    setClickable(true);
                    if (buyButton != null) {
                        buyButton.performClick();
                    }
                } else {
                    setClickable(false);
                }
            }
        });
        // The field starts empty, so the button starts disabled until six characters are entered.
        setClickable(false);
    }

    public String getEncryptedPassword() {
        // Surrounding whitespace is trimmed before hashing, so callers get a hash of the trimmed
        // text.
        return Md5Util.md5WithSalt(passwordInput.getText().toString().trim());
    }

    public void clearPassword() {
        passwordInput.clearText();
    }

    public void setMessage(CharSequence message) {
        if (TextUtils.isEmpty(message)) {
            messageView.setVisibility(View.GONE);
            titleLine.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
            titleLine.setVisibility(View.VISIBLE);
            messageView.setText(message);
            // Without LinkMovementMethod, clickable spans in the message would show but not
            // respond to taps.
            if (message instanceof Spannable) {
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    public void setBuyButton(int buttonText, DialogInterface.OnClickListener listener) {
        buyButton.setText(buttonText);
        confirmClickListener = listener;
    }

    public void setBuyButton(CharSequence buttonText, DialogInterface.OnClickListener listener) {
        buyButton.setText(buttonText);
        confirmClickListener = listener;
    }

    /**
     * Unlike the CharSequence overload, this one leaves the visibility of the message and title
     * line unchanged.
     */
    public void setMessage (int resID){
        messageView.setText(resID);
    }

    @Override
    public void setTitle(CharSequence title) {
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
            titleLine.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleLine.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }

    public void setBankHint(String bankDesc) {
        // The bank description is formatted into the R.string.bank_hint template before being
        // shown.
        setBankHintText(getContext().getString(R.string.bank_hint, bankDesc));
    }

    public void setBankHintText(String bankHint) {
        if (TextUtils.isEmpty(bankHint)) {
            bankHintView.setVisibility(View.GONE);
        } else {
            bankHintView.setVisibility(View.VISIBLE);
            bankHintView.setText(bankHint);
        }
    }

    @Override
    public void setClickable(boolean isClickable) {
        // The enabled state and look of the button are left to the hosting activity.
        activity.setButtonEnabled(isClickable, buyButton);
    }

    @Override
    public void show() {
        super.show();
        // Asks for the soft keyboard to be shown whenever the dialog appears, so the user can type
        // the password at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

}
