/*
 * Bottom-anchored share sheet with seven share targets and a close button. Each target's click
 * first dismisses the dialog, then passes that target's fixed "which" code to the
 * DialogInterface.OnClickListener set with setOnShareListener. setVisibleItems shows or hides the
 * targets using its own integer keys, which are separate from the "which" codes.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;

import java.util.Set;

public class ShareDialog extends Dialog {
    private TextView wxView;
    private TextView wxFriendView;
    private TextView sinaView;
    private TextView qzoneView;
    private TextView qqView;
    private TextView longImageView;
    private TextView copyLinkView;
    private LinearLayout moreLayout;

    /**
     * Null until setOnShareListener is called; taps then only dismiss.
     */
    private DialogInterface.OnClickListener listener;

    public ShareDialog(Context context) {
        super(context, R.style.ThemeDialogCustom);

        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_share, null);
        wxView = layout.findViewById(R.id.tv_share_wx);
        wxFriendView = layout.findViewById(R.id.tv_share_wx_friend);
        qzoneView = layout.findViewById(R.id.tv_share_qzone);
        qqView = layout.findViewById(R.id.tv_share_qq);
        sinaView = layout.findViewById(R.id.tv_share_sina);
        longImageView = layout.findViewById(R.id.tv_share_long_image);
        copyLinkView = layout.findViewById(R.id.tv_copy_link);
        moreLayout = layout.findViewById(R.id.ll_share_more);
        ImageView closeView = layout.findViewById(R.id.img_close);

        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.shareDialogStyle);
            window.getDecorView().setPadding(0, 0, 0, 0);

            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }

        setContentView(layout);

        // The share target is passed to the listener as the "which" index
        wxView.setOnClickListener(v -> {
            // The dialog is already dismissed when the listener runs.
            dismiss();
            if (listener != null)
                listener.onClick(this, 0);
        });
        wxFriendView.setOnClickListener(v -> {
            dismiss();
            if (listener != null)
                listener.onClick(this, 1);
        });
        // The codes follow the target, not the order of these listeners: wx 0, wx friend 1, sina
        // 2, qzone 3, qq 4, long image 5, copy link 6.
        qzoneView.setOnClickListener(v -> {
            dismiss();
            if (listener != null)
                listener.onClick(this, 3);
        });
        qqView.setOnClickListener(v -> {
            dismiss();
            if (listener != null)
                listener.onClick(this, 4);
        });
        sinaView.setOnClickListener(v -> {
            dismiss();
            if (listener != null)
                listener.onClick(this, 2);
        });
        longImageView.setOnClickListener(v -> {
            dismiss();
            if (listener != null)
                listener.onClick(this, 5);
        });
        copyLinkView.setOnClickListener(v -> {
            dismiss();
            if (listener != null)
                listener.onClick(this, 6);
        });
        // Close never calls the share listener.
        closeView.setOnClickListener(v -> dismiss());
    }

    public void setOnShareListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * The set must not be null. Keys: 1 wx, 2 wx friend, 3 qzone, 4 sina, 5 qq, 6 long image, 7
     * copy link; any target whose key is absent is set to GONE.
     */
    public void setVisibleItems(Set<Integer> visibleItems) {
        if (visibleItems.contains(1)) {
            wxView.setVisibility(View.VISIBLE);
        } else {
            wxView.setVisibility(View.GONE);
        }
        if (visibleItems.contains(2)) {
            wxFriendView.setVisibility(View.VISIBLE);
        } else {
            wxFriendView.setVisibility(View.GONE);
        }
        if (visibleItems.contains(4)) {
            sinaView.setVisibility(View.VISIBLE);
        } else {
            sinaView.setVisibility(View.GONE);
        }
        if (visibleItems.contains(3)) {
            qzoneView.setVisibility(View.VISIBLE);
        } else {
            qzoneView.setVisibility(View.GONE);
        }
        if (visibleItems.contains(5)) {
            qqView.setVisibility(View.VISIBLE);
        } else {
            qqView.setVisibility(View.GONE);
        }
        // moreLayout is only ever made visible here; with neither 6 nor 7 present it keeps
        // whatever visibility it already had.
        if (visibleItems.contains(6)) {
            moreLayout.setVisibility(View.VISIBLE);
            longImageView.setVisibility(View.VISIBLE);
        } else {
            longImageView.setVisibility(View.GONE);
        }
        if (visibleItems.contains(7)) {
            moreLayout.setVisibility(View.VISIBLE);
            copyLinkView.setVisibility(View.VISIBLE);
        } else {
            copyLinkView.setVisibility(View.GONE);
        }
    }
}
