/*
 * Asks for the login password in a titleless dialog with a confirm button and a close button.
 * Confirm starts disabled, and the dialog hands itself, as a Clickable, to GroupClickableWatcher
 * along with the password field. The caller sets the confirm text and a DialogInterface listener
 * through setConfirmAction, and the keyboard is forced visible whenever the dialog shows.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.ui.ClearableEditText;
import com.dranevex.zhiwang.ui.Clickable;
import com.dranevex.zhiwang.ui.GroupClickableWatcher;

public class InputLoginPasswordDialog extends Dialog implements DialogInterface, Clickable {

    public ClearableEditText passwordInput;
    private Button confirmButton;
    private ImageView closeButton;
    private DialogInterface.OnClickListener clickListener = null;
    /**
     * Must be a BaseActivity, because setClickable casts it to one; any other context throws
     * ClassCastException.
     */
    private Context context;

    public InputLoginPasswordDialog(Context context) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_input_login_password);
        setCanceledOnTouchOutside(false);
        initViews();
    }

    private void initViews() {

        confirmButton = (Button) findViewById(R.id.bt_confirm);
        passwordInput = (ClearableEditText) findViewById(R.id.ce_input_password);
        closeButton = (ImageView) findViewById(R.id.iv_close);
        confirmButton.setOnClickListener((v -> {
            // With no listener, confirm just dismisses; with one, it reports BUTTON_NEUTRAL and
            // leaves dismissing to the listener.
            if (clickListener == null) {
                dismiss();
            } else {
                clickListener.onClick(this, DialogInterface.BUTTON_NEUTRAL);
            }
        }));
        // Confirm starts disabled.
        setClickable(false);
        GroupClickableWatcher.attach(this, passwordInput, "verify_password");

        closeButton.setOnClickListener((v -> {
            if (clickListener == null) {
                dismiss();
            } else {
                // Close reports BUTTON_NEGATIVE and then dismisses in every case.
                clickListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
                dismiss();
            }
        }));
    }

    @Override
    public void setClickable(boolean clickable) {
        ((BaseActivity) context).setButtonEnabled(clickable, confirmButton);
    }

    @Override
    public void show() {
        // The soft input mode is set right after this call, once the window is showing.
        super.show();
        //弹出窗口时始终显示键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Call after construction; the listener replaces any earlier one, and null restores plain
     * dismissing.
     */
    public void setConfirmAction(CharSequence text, DialogInterface.OnClickListener listener) {
        clickListener = listener;
        confirmButton.setText(text);
    }

}
