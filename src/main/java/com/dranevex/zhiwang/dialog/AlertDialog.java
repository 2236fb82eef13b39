/*
 * Two-button modal dialog built from a fixed layout. The constructor hides the title and turns off
 * both back-key and outside-touch cancel, so only a button or a code call closes the dialog. Each
 * button passes BUTTON_NEGATIVE or BUTTON_POSITIVE to its listener when one is set, and otherwise
 * just dismisses. A listener that is set must dismiss the dialog itself. Setters change a button's
 * text and listener together.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dranevex.zhiwang.R;

/**
 * 风格统一的dialog
 */
public class AlertDialog extends Dialog implements DialogInterface {

    private TextView titleView;
    private TextView messageView;
    private TextView negativeButton;
    private TextView positiveButton;

    /**
     * Package-private. A null listener means the matching button only dismisses the dialog.
     */
    DialogInterface.OnClickListener positiveListener;
    DialogInterface.OnClickListener negativeListener;

    public AlertDialog(Context context) {
        super(context, R.style.alert_dialog);
        setContentView(R.layout.dialog_alert);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // 标题
        titleView = (TextView) findViewById(R.id.title);
        // Stays hidden until a title is set, so a dialog without a title shows no empty header.
        titleView.setVisibility(View.GONE);
        // 文本
        messageView = (TextView) findViewById(R.id.message);
        // 左边（取消）按钮
        negativeButton = (TextView) findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeListener != null) {
                    negativeListener.onClick(AlertDialog.this, BUTTON_NEGATIVE);
                } else {
                    dismiss();
                }
            }
        });
        // 右边（确认）按钮
        positiveButton = (TextView) findViewById(R.id.positive_button);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positiveListener != null) {
                    positiveListener.onClick(AlertDialog.this, BUTTON_POSITIVE);
                } else {
                    dismiss();
                }
            }
        });
    }

    public void setMessage(int messageId) {
        messageView.setText(messageId);
    }

    public void setPositiveButton(int textId, OnClickListener listener) {
        positiveButton.setText(textId);
        positiveListener = listener;
    }


    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    public void setPositiveButton(CharSequence text, OnClickListener listener) {
        positiveButton.setText(text);
        positiveListener = listener;
    }

    /**
     * Keeps the new label but drops the listener, so a later tap simply dismisses.
     */
    public void resetPositiveButton(int textId) {
        positiveButton.setText(textId);
        positiveListener = null;
    }

    public void setNegativeButton(int textId, OnClickListener listener) {
        negativeButton.setText(textId);
        negativeListener = listener;
    }

    public void setNegativeButton(CharSequence text, OnClickListener listener) {
        negativeButton.setText(text);
        negativeListener = listener;
    }

    /**
     * Always makes the title visible, even when the resource text is empty, unlike the
     * CharSequence overload.
     */
    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
        titleView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Null or empty text hides the header. For example, setTitle("") after setTitle("Notice")
        // hides it again.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
    }

}
