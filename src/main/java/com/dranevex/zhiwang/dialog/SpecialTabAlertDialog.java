/*
 * Full-image alert with a close button that does not close on outside touches. The constructor
 * sizes the image to 85% of the screen width at a 4:3 height. It wires image and close taps to
 * dismiss and then call whichever listener show last stored. show sets the bitmap and both
 * listeners.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dranevex.zhiwang.R;

public class SpecialTabAlertDialog extends Dialog {
    private ImageView backgroundView;
    private ImageView closeView;

    private View.OnClickListener backgroundListener;
    private View.OnClickListener closeListener;

    public SpecialTabAlertDialog(Context context) {
        super(context, R.style.ThemeDialogCustom);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_home, null);
        backgroundView = view.findViewById(R.id.img_alert_background);
        closeView = view.findViewById(R.id.img_close_alert);

        // 85% of the screen width, height at 4:3 of the width
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) backgroundView
                .getLayoutParams();
        // Example: a 1080 px wide screen gives a width of 918 px and a height of 918 × 4 / 3 =
        // 1224 px.
        layoutParams.width = (int) (context.getResources().getDisplayMetrics().widthPixels
                * 0.85F);
        layoutParams.height = (int) (layoutParams.width * 4f / 3f);

        // The params object is changed in place before the view is set as content, so no
        // setLayoutParams call is needed.
        setContentView(view);
        // Only outside touches are disabled; the back key still cancels unless made non-cancelable
        // elsewhere.
        setCanceledOnTouchOutside(false);

        // With a null listener the tap only dismisses.
        closeView.setOnClickListener(v -> {
            dismiss();
            if (closeListener != null) {
                closeListener.onClick(v);
            }
        });

        backgroundView.setOnClickListener(v -> {
            dismiss();
            if (backgroundListener != null) {
                backgroundListener.onClick(v);
            }
        });
    }

    /**
     * Each call replaces any earlier listeners, and null is accepted for either.
     */
    public void show(Bitmap backgroundBitmap, View.OnClickListener backgroundListener,
            View.OnClickListener closeListener) {
        backgroundView.setImageBitmap(backgroundBitmap);
        this.backgroundListener = backgroundListener;
        this.closeListener = closeListener;
    }
}
