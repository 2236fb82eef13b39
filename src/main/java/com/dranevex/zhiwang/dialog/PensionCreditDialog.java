/*
 * Shows a centred dialog that the user cannot cancel, plays its icon's frame animation once, then
 * closes itself and runs an optional callback. The constructor inflates the layout, starts the
 * animation and schedules the close, so the countdown begins at construction rather than at
 * show(). setInfo only changes the text and can be called after construction.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;

public class PensionCreditDialog extends Dialog {

    /**
     * Optional. It is checked for null before it runs, so a null callback only closes the dialog.
     */
    private Runnable finishCallback;

    public PensionCreditDialog(Context context, Runnable finishCallback) {
        super(context, R.style.loading_dialog);
        this.finishCallback = finishCallback;
        initView(context);
    }

    private void initView(Context context) {
        View layout = LayoutInflater.from(context).inflate(R.layout.layout_pension_credit_dialog, null);
        setContentView(layout);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        startAnimation();
    }

    public void setInfo(String info) {
        TextView infoText = (TextView) findViewById(R.id.dialog_info);
        infoText.setText(info);
    }

    /**
     * 播放一遍帧动画后关闭弹窗并执行回调
     */
    private void startAnimation() {
        // The icon's drawable must be an AnimationDrawable, or the cast throws ClassCastException.
        ImageView icon = (ImageView) findViewById(R.id.dialog_icon);
        AnimationDrawable animationDrawable = (AnimationDrawable) icon.getDrawable();
        animationDrawable.start();
        // The delay is the sum of the frame durations, so the dialog closes when one pass ends.
        // For example, 10 frames of 100 ms give 1000 ms.
        icon.postDelayed(() -> {
            animationDrawable.stop();
            dismiss();
            if (finishCallback != null) {
                finishCallback.run();
            }
        }, getTotalDuration(animationDrawable));
    }

    /**
     * Adds up each frame's own duration. With zero frames it returns 0, so the close runs on the
     * next message loop turn.
     */
    private long getTotalDuration(AnimationDrawable animationDrawable) {
        long totalDuration = 0;
        for (int i = 0; i < animationDrawable.getNumberOfFrames(); i++) {
            totalDuration += animationDrawable.getDuration(i);
        }
        return totalDuration;
    }
}
