/*
 * Single-button modal dialog. The constructor inflates a layout with an icon, title, message and
 * confirm button, hides the icon and title, and blocks back-key and outside-touch cancel. The
 * confirm button passes BUTTON_NEUTRAL to the listener stored by setButton, or dismisses when no
 * listener is set. setButtonText changes only the label and keeps the listener.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;

/**
 * 风格统一的dialog
 */
public class ConfirmDialog extends Dialog implements DialogInterface {

    private TextView titleView;
    private TextView messageView;
    private ImageView iconView;
    private TextView confirmButton;

    /**
     * Listener for the single confirm button. If it is null, tapping the button dismisses the
     * dialog.
     */
    DialogInterface.OnClickListener negativeListener;

    public ConfirmDialog(Context context) {
        super(context, R.style.alert_dialog);
        setContentView(R.layout.dialog_confirm);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        // 文本
        messageView = (TextView) findViewById(R.id.message);

        // 图标
        iconView = (ImageView) findViewById(R.id.alert_icon);
        // Hidden here, and no method in this class shows it again.
        iconView.setVisibility(View.GONE);

        // 标题
        titleView = (TextView) findViewById(R.id.title);
        titleView.setVisibility(View.GONE);

        // 确认按钮
        confirmButton = (TextView) findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeListener != null) {
                    negativeListener.onClick(ConfirmDialog.this, BUTTON_NEUTRAL);
                } else {
                    dismiss();
                }
            }
        });
    }

    /**
     * 左对齐
     */
    public void alignMessageToStart() {
        // The cast requires the message view's parent to be a RelativeLayout. The view is pinned
        // to the parent's left edge and its text aligned to the start.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) messageView.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        messageView.setLayoutParams(params);
        messageView.setGravity(Gravity.START);
    }

    public void setMessage(int messageId) {
        messageView.setText(messageId);
    }

    public void setButton(int textId, OnClickListener listener) {
        confirmButton.setText(textId);
        negativeListener = listener;
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
        // LinkMovementMethod lets clickable spans in the message react to taps. Plain text leaves
        // the movement method as it was.
        if (message instanceof Spannable) {
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }

    }

    public void setButton(CharSequence text, OnClickListener listener) {
        confirmButton.setText(text);
        negativeListener = listener;
    }

    /**
     * Changes only the label. The current listener stays.
     */
    public void setButtonText(int textId) {
        confirmButton.setText(textId);
    }

    public void setButtonText(CharSequence text) {
        confirmButton.setText(text);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Null or empty text hides the title view instead of showing a blank row.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }
}
