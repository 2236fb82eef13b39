/*
 * Two-button prompt with a settable message, button labels and listeners. initView looks up the
 * views once and keeps them in fields, so the setters can update text at any time after
 * construction. A click on either button runs its listener if one is set and then always
 * dismisses. The back key and outside touches never close the dialog.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dranevex.zhiwang.R;

/**
 * 手机号已存在
 */
public class PhoneExistDialog extends Dialog {

    private TextView messageView;
    private TextView cancelView;
    private TextView confirmView;
    private View.OnClickListener cancelListener;
    private View.OnClickListener confirmListener;

    public PhoneExistDialog(Context context) {
        this(context, R.style.QxfAlertDialog_Light);
    }

    public PhoneExistDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView(context);
    }

    private void initView(Context context) {
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_phone_exist, null);
        messageView = (TextView) layout.findViewById(R.id.tv_dialog_message);
        cancelView = (TextView) layout.findViewById(R.id.tv_cancel);
        confirmView = (TextView) layout.findViewById(R.id.tv_confirm);
        setContentView(layout);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        Window window = getWindow();
        if (window != null) {
            // The window width is 70% of the screen width, truncated by the cast. For example,
            // 1080 px gives 756 px.
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = (int) (screenWidth * 0.7);
            window.setAttributes(params);
        }

        // The listener runs before dismiss, so it sees the dialog still showing. A null listener
        // only dismisses.
        cancelView.setOnClickListener(v -> {
            if (cancelListener != null) {
                cancelListener.onClick(v);
            }
            dismiss();
        });

        confirmView.setOnClickListener(v -> {
            if (confirmListener != null) {
                confirmListener.onClick(v);
            }
            dismiss();
        });
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setConfirmText(String text) {
        confirmView.setText(text);
    }

    public void setCancelText(String text) {
        cancelView.setText(text);
    }

    /**
     * The click lambdas read the listener fields at click time, so listeners can be set before or
     * after show.
     */
    public void setConfirmListener(View.OnClickListener listener) {
        confirmListener = listener;
    }

    public void setCancelListener(View.OnClickListener listener) {
        cancelListener = listener;
    }
}
