/*
 * Builds a card that shows a product's prod_intro_pic image. createView inflates the layout, keeps
 * the ImageView in a ViewHolder tag and calls bindView. bindView fetches the picture and scales it
 * to the view's width minus the image's horizontal margins. No card is built when the product or
 * its picture URL is missing, and a failed fetch hides the card.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.http.BaseImageListener;
import com.dranevex.zhiwang.util.BitmapResizeUtil;
import com.dranevex.zhiwang.util.Util;

/**
 * 历史业绩图片Inflater
 */

public class JJGHistoryInflater extends AbsInflater {

    @Override
    public View createView(Product product, Context context) {
        // Returning null means no card at all, while bindView's own empty check only hides an
        // existing view.
        if (product == null || TextUtils.isEmpty(product.prod_intro_pic)) {
            return null;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.monthly_plus_history_layout, null);
        view.setLayoutParams(createBottomMarginParams(context));
        ViewHolder holder = new ViewHolder();
        holder.image = view.findViewById(R.id.product_jjg_history);
        // bindView reads the holder back from the tag, so the tag must be set before the call
        // below.
        view.setTag(holder);
        bindView(view, product, context);
        return view;
    }

    @Override
    void bindView(View view, Product product, Context context) {
        if (view == null) return;

        if (TextUtils.isEmpty(product.prod_intro_pic)) {
            // 空图片不显示
            view.setVisibility(View.GONE);
            return;
        }

        view.setVisibility(View.VISIBLE);
        final ViewHolder holder = (ViewHolder) view.getTag();
        Util.fetchImage(product.prod_intro_pic, new BaseImageListener() {
            @Override
            protected void onImageLoaded(Bitmap bitmap) {
                ViewGroup.LayoutParams params = holder.image.getLayoutParams();
                // The left and right margins become the width delta, so margins of 15 and 15
                // pixels give 30. The delta stays 0 when the params carry no margins.
                int delta = 0;
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                    delta = marginParams.leftMargin + marginParams.rightMargin;
                }

                Bitmap bmp = BitmapResizeUtil.resizeByWidthDelta(holder.image.getContext(), bitmap, delta);
                holder.image.setImageBitmap(bmp);
            }

            @Override
            protected void onImageFailed() {
                // The whole card is hidden on failure, not just the image.
                view.setVisibility(View.GONE);
            }
        });
    }

    class ViewHolder {
        ImageView image;
    }
}
