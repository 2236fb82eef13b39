/*
 * Renders the product's header image from the "prod_image" entry in product_intro_items, together
 * with a share button. createView returns null when that entry is missing; otherwise it caches the
 * image and the share button in a ViewHolder tag and calls bindView. bindView wires the share
 * button to a ShareDialog, whose chosen option is passed with share_config to the hosting
 * BaseShareActivity, and makes the image open the entry's extra address. It then fetches the image
 * from the entry's value; the whole view is shown when the fetch succeeds and hidden when it
 * fails.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.BaseShareActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.dialog.ShareDialog;
import com.dranevex.zhiwang.http.BaseImageListener;
import com.dranevex.zhiwang.util.BitmapResizeUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.Util;

/**
 * 渲染产品介绍头图，并处理分享逻辑
 */
public class PdtShareInflater extends AbsInflater {
    @Override
    public View createView(Product product, Context context) {
        if (product == null
                || KeyValueUtil.findById(product.product_intro_items, "prod_image") == null) {
            return null;
        }
        View viewProductImage = LayoutInflater.from(context).inflate(R.layout.product_intro_header_layout, null);
        ViewHolder tag = new ViewHolder();
        tag.image = (ImageView) viewProductImage.findViewById(R.id.img_product_intro_header);
        tag.shareButton = (ImageView) viewProductImage.findViewById(R.id.tv_img_share);
        viewProductImage.setTag(tag);

        bindView(viewProductImage, product, context);

        return viewProductImage;
    }

    @Override
    void bindView(final View view, final Product product, final Context context) {
        //ProdImage直接取展示的
        final KeyValue prodImage = KeyValueUtil.findById(product.product_intro_items, "prod_image");
        if (product == null
                || view == null
                || prodImage == null) {
            return;
        }
        final ViewHolder tag = (ViewHolder) view.getTag();
        // The share button is shown only when the product has a share_config.
        if (product.share_config == null) {
            tag.shareButton.setVisibility(View.GONE);
        } else {
            tag.shareButton.setVisibility(View.VISIBLE);
        }

        // The context must be a BaseActivity, and also a BaseShareActivity for sharing, since both
        // casts are applied to it.
        BaseActivity activity = (BaseActivity) context;
        tag.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareDialog shareDialog = new ShareDialog(activity);
                shareDialog.setOnShareListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before sharing starts; which, the option
                        // reported by ShareDialog, is passed on unchanged with share_config.
                        dialog.dismiss();
                        ((BaseShareActivity) activity).shareWithConfig(which, product.share_config);
                    }
                });
                shareDialog.show();
            }
        });

        tag.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For prod_image entries, extra holds the address opened when the image is tapped,
                // and value holds the image that is fetched below.
                ContextUtil.openUrl(context, prodImage.extra);
            }
        });

        Util.fetchImage(prodImage.value, new BaseImageListener() {
            @Override
            protected void onImageLoaded(Bitmap bitmap) {
                // The bitmap is scaled by BitmapResizeUtil.resizeToBitmapWidth before display, and
                // this callback is the only place the view is made visible.
                tag.image.setImageBitmap(BitmapResizeUtil.resizeToBitmapWidth(activity, bitmap));
                view.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onImageFailed() {
                // A failed fetch hides the whole header, share button included.
                view.setVisibility(View.GONE);
            }
        });
    }

    class ViewHolder {
        ImageView image;
        ImageView shareButton;
    }
}
