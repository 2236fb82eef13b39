/*
 * Shows a red packet image with a close button over a transparent window. Each click dismisses the
 * dialog first and then reports to an optional listener whether the close button or the image was
 * hit. The caller must supply the image through setPacketImage before show; without an image,
 * show() returns without displaying anything.
 */
package com.dranevex.zhiwang.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.util.BitmapResizeUtil;

/**
 * 红包弹窗视图
 */
public class RedPacketDialog extends AppCompatDialog implements View.OnClickListener {
    /**
     * Optional; when null, clicks only dismiss.
     */
    private OnActionListener actionListener;

    private ImageView closeButton;

    private ImageView packetImage;

    /**
     * 点击事件监听接口
     */
    public interface OnActionListener {
        /**
         * 关闭回调
         */
        public void onCloseClick();

        /**
         * 红包点击回调
         */
        public void onPacketClick();
    }

    /**
     * Returns this so it can be chained with setPacketImage and show.
     */
    public RedPacketDialog setOnActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
        return this;
    }

    public RedPacketDialog(Context context) {
        super(context);
        this.initView();
    }

    private void initView() {

        // 获取渲染视图
        final View redPacketView = LayoutInflater.from(getContext()).inflate(
                R.layout.dialog_red_packet, null);

        closeButton = (ImageView) redPacketView.findViewById(R.id.red_packet_close);
        packetImage = (ImageView) redPacketView.findViewById(R.id.red_packet_img);

        closeButton.setOnClickListener(this);
        packetImage.setOnClickListener(this);

        setContentView(redPacketView);

        // A transparent window background leaves only the layout's image and close button visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    public RedPacketDialog setPacketImage(Bitmap packetImage) {
        // The bitmap goes through BitmapResizeUtil.resizeToFullHd before it is set on the view.
        this.packetImage.setImageBitmap(BitmapResizeUtil.resizeToFullHd(getContext(), packetImage));
        return this;
    }

    @Override
    public void onClick(View v) {
        // dismiss runs before the switch, so a click on either registered view closes the dialog
        // before the listener is called.
        dismiss();
        switch (v.getId()) {
            case R.id.red_packet_close:
                if (actionListener != null) {
                    actionListener.onCloseClick();
                }
                break;

            case R.id.red_packet_img:
                if (actionListener != null) {
                    actionListener.onPacketClick();
                }
                break;
        }
    }

    @Override
    public void show() {
        // Show is skipped when there is no drawable, or when the drawable is a BitmapDrawable
        // holding a null bitmap.
        if (packetImage.getDrawable() == null || (packetImage.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable)packetImage.getDrawable()).getBitmap() == null)) {
            return;
        }
        super.show();
    }
}
