/*
 * Extends the base alert dialog with an optional close icon and a network picture. The close icon
 * reports a negative-button click through dispatchClick, and setPictureUrl loads a URL through the
 * shared image loader.
 */
package com.dranevex.zhiwang.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.http.RequestManager;

public class EventAlertDialog extends AlertOnCreateBaseDialog {

    ImageView closeView;
    NetworkImageView pictureView;

    public EventAlertDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void initViews() {
        super.initViews();

        closeView = (ImageView) findViewById(R.id.iv_close);
        pictureView = (NetworkImageView) findViewById(R.id.niv_pic);

        // The layout may lack the close icon, so the listener is set only when the icon is found.
        if (closeView != null) {
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchClick(AlertDialog.BUTTON_NEGATIVE);
                }
            });
        }
    }

    public void setPictureUrl(String pictureUrl) {
        // An empty URL or a missing picture view leaves the picture unchanged; pictureView is
        // assigned only in initViews.
        if (TextUtils.isEmpty(pictureUrl) || pictureView == null) {

        } else {
            pictureView.setImageUrl(pictureUrl, RequestManager.getImageLoader());
        }
    }
}
