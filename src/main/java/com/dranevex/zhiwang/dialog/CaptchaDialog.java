/*
 * Shows a non-cancelable dialog in which the user types the text of a captcha image that the
 * caller supplies. The submit button is enabled only while the input holds 4 to 8 characters, and
 * the caller attaches its own submit and image-click listeners. The dialog registers itself as its
 * own dismiss listener, so on dismissal it clears the image, forwards to the caller's listener,
 * then hides the keyboard. Each show() empties the input and focuses it, which makes the focus
 * handler force the soft keyboard visible.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;

public class CaptchaDialog extends Dialog implements
        DialogInterface.OnDismissListener, View.OnClickListener,
        View.OnFocusChangeListener {

    /**
     * Holds the caller's listener, because the overridden setOnDismissListener only stores it here
     * while the dialog itself stays registered with the superclass.
     */
    private DialogInterface.OnDismissListener dismissListener;
    private TextView titleView;
    private TextView errorView;
    private EditText captchaInput;
    private ImageView captchaImage;
    private Button submitButton;
    private ImageView cancelView;

    public CaptchaDialog(Context context, int theme) {
        super(context, theme);
        initView(context);
    }

    public CaptchaDialog(Context context) {
        this(context, R.style.QxfAlertDialog_Light);
    }

    private void initView(Context context) {
        View content = LayoutInflater.from(context).inflate(
                R.layout.layout_dialog_captcha, null);
        titleView = (TextView) content.findViewById(R.id.dialog_captcha_title);
        errorView = (TextView) content.findViewById(R.id.dialog_captcha_error);
        captchaInput = (EditText) content
                .findViewById(R.id.dialog_captcha_content);
        captchaImage = (ImageView) content
                .findViewById(R.id.dialog_captcha_content_pic);
        submitButton = (Button) content.findViewById(R.id.dialog_captcha_btn);
        cancelView = (ImageView) content.findViewById(R.id.dialog_captcha_cancel);
        setContentView(content);
        // With both flags off, the back key and outside touches do nothing, so only the cancel
        // icon or a call to dismiss closes the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Stays disabled until the text watcher sees an acceptable length.
        submitButton.setEnabled(false);
        captchaInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2,
                                          int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2,
                                      int i3) {
                // The length counts untrimmed characters, so spaces count: "abc" (3) disables,
                // "abcd" (4) enables, and 9 characters disable again.
                if (charSequence.length() >= 4 && charSequence.length() <= 8) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Calls super directly because the override below would only store the listener instead of
        // registering this dialog.
        super.setOnDismissListener(this);
        captchaInput.setOnFocusChangeListener(this);
        cancelView.setOnClickListener(this);
    }


    /**
     * Replaces the stored listener; onDismiss calls it after the image is cleared.
     */
    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void showError(CharSequence error) {
        errorView.setText(error);
    }

    public void setCaptchaImage(Bitmap captchaImage) {
        this.captchaImage.setImageBitmap(captchaImage);
    }

    public void setSubmitListener(View.OnClickListener listener) {
        submitButton.setOnClickListener(listener);
    }

    /**
     * Trims, so "  ab12 " returns "ab12" even though the button was enabled on 7 characters.
     */
    public String getInputText() {
        return captchaInput.getText().toString().trim();
    }

    public void setInputHint(CharSequence hint) {
        captchaInput.setHint(hint);
    }

    public void setSubmitText(CharSequence text) {
        submitButton.setText(text);
    }

    public void setCaptchaImageListener(View.OnClickListener listener) {
        captchaImage.setOnClickListener(listener);
    }

    @Override
    public void show() {
        // Emptying the text fires onTextChanged with length 0, which disables submit for each new
        // showing.
        captchaInput.setText("");
        // Gaining focus runs onFocusChange, which sets the soft-input mode before the window
        // appears.
        captchaInput.requestFocus();
        super.show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Drops the bitmap on every dismissal, so a later showing needs setCaptchaImage again.
        captchaImage.setImageBitmap(null);
        if (null != dismissListener) {
            dismissListener.onDismiss(dialog);
        }
        // Runs after the caller's listener, using the input's window token to close the keyboard.
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(captchaInput.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the cancel icon is registered with this click handler.
            case R.id.dialog_captcha_cancel:
                this.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.dialog_captcha_content:
              // The mode is set only when focus is gained; losing focus leaves it unchanged.
              if (hasFocus) {
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
              }
                break;
            default:
                break;
        }
    }
}
