/*
 * Loading dialog that the user cannot cancel. Its image animation runs only while the dialog is
 * visible: show() starts it after the window appears, and dismiss() stops it before the window
 * closes.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.dranevex.zhiwang.R;

/**
 * loading dialog
 */
public class ProgressDialog extends Dialog {

    private ImageView loadingImage;

    public ProgressDialog(Context context) {
        super(context, R.style.loading_dialog);
        initView(context);
    }

    private void initView(Context context) {
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        setContentView(layout);
        setCancelable(false);
        loadingImage = (ImageView) layout.findViewById(R.id.img);
    }

    @Override
    public void show() {
        super.show();
        // The instanceof check lets the layout use a static image without a ClassCastException.
        // Such an image is simply not animated.
        if (loadingImage.getDrawable() instanceof AnimationDrawable) {
            ((AnimationDrawable) loadingImage.getDrawable()).start();
        }
    }

    @Override
    public void dismiss() {
        // The animation is stopped first so it does not keep running after the dialog is
        // dismissed.
        if (loadingImage.getDrawable() instanceof AnimationDrawable) {
            ((AnimationDrawable) loadingImage.getDrawable()).stop();
        }
        super.dismiss();
    }
}
