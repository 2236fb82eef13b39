/*
 * Shows a picture loaded from a URL through Volley's NetworkImageView and the shared image loader,
 * with a confirm button and a close icon. Confirm passes BUTTON_POSITIVE to the listener and
 * leaves dismissing to it, or dismisses itself when no listener is set. Close reports
 * BUTTON_NEGATIVE and then dismisses. The back key closes the dialog normally and also logs a
 * tracking event when a tracking tag was given.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.util.TrackingUtil;

public class ConfirmWithPicDialog extends Dialog {

    private NetworkImageView pictureView;
    private ImageView closeButton;
    private Button confirmButton;

    /**
     * A null or empty tag turns off the back-key tracking event.
     */
    private String trackingTag = null;

    private OnClickListener clickListener;

    public ConfirmWithPicDialog(Context context, String trackingTag) {
        super(context, R.style.ThemeDialogCustom);
        setContentView(R.layout.dialog_confirm_with_pic);
        this.trackingTag = trackingTag;

        initViews();
    }

    @Override
    public void onBackPressed() {
        // The default back handling closes the dialog, and the event is logged afterwards.
        super.onBackPressed();

        if (!TextUtils.isEmpty(trackingTag)) {
            TrackingUtil.onEvent(getContext(), "Button", "Click", "关闭", trackingTag, null);
        }
    }

    private void initViews() {
        pictureView = (NetworkImageView) findViewById(R.id.niv_pic);
        closeButton = (ImageView) findViewById(R.id.iv_close);
        confirmButton = (Button) findViewById(R.id.bt_confirm);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // A listener that is set must dismiss the dialog itself on confirm.
                    clickListener.onClick(ConfirmWithPicDialog.this, DialogInterface.BUTTON_POSITIVE);
                } else {
                    dismiss();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(ConfirmWithPicDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }

                // Close dismisses whether or not a listener exists, after notifying it.
                dismiss();
            }
        });
    }

    public void setPictureUrl(String pictureUrl) {
        // Loads the image asynchronously through the loader that RequestManager provides.
        pictureView.setImageUrl(pictureUrl, RequestManager.getImageLoader());

    }

    /**
     * The same listener handles both buttons, distinguished by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE.
     */
    public void setConfirmListener(OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setConfirmText(String text) {
        confirmButton.setText(text);
    }

}
