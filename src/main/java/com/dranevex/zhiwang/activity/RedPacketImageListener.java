/*
 * Shows a red-packet dialog when an image finishes loading for a TabContainerActivity. The bitmap
 * goes through BitmapResizeUtil.resizeToFullHd into a RedPacketDialog. A tap on the packet is
 * tracked and opens the red packet from keyValues. Load failures and null bitmaps show nothing.
 */
package com.dranevex.zhiwang.activity;

import android.graphics.Bitmap;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.dialog.RedPacketDialog;
import com.dranevex.zhiwang.http.BaseImageListener;
import com.dranevex.zhiwang.util.BitmapResizeUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

 class RedPacketImageListener extends BaseImageListener {

        @Override
        protected void onImageFailed()
        {
            // 加载失败时不处理
        }

        @Override
        protected void onImageLoaded(Bitmap bitmap)
        {
            // A null bitmap returns before the dialog is built, so no Show event is tracked
            // either.
            if (bitmap == null) return;
            new RedPacketDialog(activity)
                   .setPacketImage(BitmapResizeUtil.resizeToFullHd(activity, bitmap))
                   .setOnActionListener(new RedPacketDialog.OnActionListener()
                   {
                       @Override
                       public void onCloseClick()
                       {
                       }

                       @Override
                       public void onPacketClick()
                       {
                           TrackingUtil.onEvent(activity, "Click", activity.getString(R.string.open_red_packet));
                           ContextUtil.showRedPacketFromValues(activity, keyValues);
                       }
                   })
                   .show();
            // Show is tracked only after the dialog's show() call, once for each loaded image.
            TrackingUtil.onEvent(activity, "Show", activity.getString(R.string.open_red_packet_pop));
        }

        /**
         * Read without a null check in onImageLoaded, so it must be set before a non-null bitmap
         * arrives.
         */
        TabContainerActivity activity;

        /**
         * Passed unchanged to ContextUtil.showRedPacketFromValues when the packet is tapped.
         */
        KeyValue[] keyValues;

    }
