/*
 * Shows a product's intro picture as a single image. createView returns null when the product has
 * no picture URL. Otherwise it stores a ViewHolder as the tag and calls bindView, which fetches
 * the image and shows the view only once the image has loaded.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.http.BaseImageListener;
import com.dranevex.zhiwang.util.BitmapResizeUtil;
import com.dranevex.zhiwang.util.Util;

public class YXTHistoryInflater extends AbsInflater {
    @Override
    public View createView(Product data, Context context) {
        if (data == null || TextUtils.isEmpty(data.prod_intro_pic)) {
            return null;
        }

        View layout = LayoutInflater.from(context).inflate(R.layout.yuexitong_interest_history_layout, null);
        ViewHolder holder = new ViewHolder();
        holder.image = (ImageView) layout.findViewById(R.id.iv_yxt_interests);
        layout.setTag(holder);

        bindView(layout, data, context);

        return layout;
    }

    @Override
    void bindView(View view, Product data, final Context context) {
        if (view == null) {
            return;
        }

        // With no picture to show, the view is hidden rather than left with an earlier image.
        if (data == null || TextUtils.isEmpty(data.prod_intro_pic)) {
            view.setVisibility(View.GONE);
            return;
        }

        // The tag is expected to be the ViewHolder stored by createView.
        final ViewHolder holder = (ViewHolder) view.getTag();

        Util.fetchImage(data.prod_intro_pic, new BaseImageListener() {

            @Override
            protected void onImageLoaded(Bitmap bitmap) {
                // Visibility is set on both success and failure, so a view hidden by a failed load
                // appears again when a later load succeeds.
                view.setVisibility(View.VISIBLE);
                // Before display, the bitmap is rescaled by BitmapResizeUtil.scaleByScreenWidth.
                bitmap = BitmapResizeUtil.scaleByScreenWidth(context, bitmap, 960);
                holder.image.setImageBitmap(bitmap);
            }

            @Override
            protected void onImageFailed() {
                view.setVisibility(View.GONE);
            }
        });
    }

    class ViewHolder {
        ImageView image;
    }
}
