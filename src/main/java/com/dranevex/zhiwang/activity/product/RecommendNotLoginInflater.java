/*
 * Builds one product card for the logged-out recommend page. It shows the name with an optional
 * icon, a flag image, rate text, a period, a safety link and a buy button. createView inflates the
 * layout, gives it a weight-based height and passes it to bindView. bindView looks up
 * product_list_items by id ("name_icon", "recommend_flag", "annual_rate_info", "intro_tips",
 * "safety_desc") and fills each part only when its item exists. Buy and card clicks cast context
 * to BaseActivity, so the card must live in a BaseActivity.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.http.BaseImageListener;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.util.BitmapResizeUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

/**
 * 未登录时的推荐产品视图
 */

public class RecommendNotLoginInflater extends AbsInflater {

    @Override
    void bindView(final View itemView, final Product product, final Context context) {
        TextView productDescription = (TextView) itemView.findViewById(R.id.tv_product_desc);
        TextView tvExpectedInterestHint = (TextView) itemView.findViewById(R.id.tv_expected_interest_hint);
        TextView tvExpectedInterestValue = (TextView) itemView.findViewById(R.id.tv_expected_interest_value);
        TextView tvExpectedInterestExtra = (TextView) itemView.findViewById(R.id.tv_expected_interest_extra);
        ImageView imgFlag = (ImageView) itemView.findViewById(R.id.img_flag);
        TextView tvProductPeriod = (TextView) itemView.findViewById(R.id.tv_product_period);
        TextView tvSafetyDescription = (TextView) itemView.findViewById(R.id.tv_safety_description);
        final Button btnBuy = (Button) itemView.findViewById(R.id.btn_buy);

        //绑定产品名称
        productDescription.setText(StringUtil.objectToString(product.name));

        // The icon URL is in the value; loading runs asynchronously, and the icon appears left of
        // the name when it arrives.
        KeyValue keyValue = KeyValueUtil.findById(product.product_list_items, "name_icon");
        if (keyValue != null) {
            loadIcon(context, productDescription, StringUtil.objectToString(keyValue.value));
        }

        // The flag image is shown only when a "recommend_flag" item exists and is hidden
        // otherwise.
        keyValue = KeyValueUtil.findById(product.product_list_items, "recommend_flag");
        if (keyValue != null) {
            imgFlag.setVisibility(View.VISIBLE);
            Util.loadImage(imgFlag, StringUtil.objectToString(keyValue.value));
        } else {
            imgFlag.setVisibility(View.GONE);
        }
        keyValue = KeyValueUtil.findById(product.product_list_items, "annual_rate_info");
        // When there is no "annual_rate_info" item, the three rate views keep whatever text the
        // layout gives them.
        if (keyValue != null) {
            tvExpectedInterestHint.setText(StringUtil.objectToString(keyValue.key));
            tvExpectedInterestValue.setText(StringUtil.objectToString(keyValue.value));
            tvExpectedInterestExtra.setText(StringUtil.objectToString(keyValue.extra));
        }
        keyValue = KeyValueUtil.findById(product.product_list_items, "intro_tips");
        if (keyValue != null && !TextUtils.isEmpty(keyValue.value)) {
            // Only the first comma-separated part is shown: "3 months,low risk" displays "3
            // months", and a value without a comma is shown whole.
            String[] strings = keyValue.value.split(",");
            tvProductPeriod.setText(strings[0]);
        }
        keyValue = KeyValueUtil.findById(product.product_list_items, "safety_desc");
        // The key is the visible text and the value is the URL opened on click; a shield icon is
        // drawn to its left.
        if (keyValue != null) {
            tvSafetyDescription.setText(StringUtil.objectToString(keyValue.key));
            final KeyValue finalKeyValue = keyValue;
            tvSafetyDescription.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    ContextUtil.openUrl(context, StringUtil.objectToString(finalKeyValue.value));
                }
            });
            tvSafetyDescription.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.icon_safety), null, null, null);
        }
        //绑定购买按钮数据
        btnBuy.setText(StringUtil.objectToString(product.sell_tag));
        // The enabled state follows can_sell. The click listener is still set, but a disabled
        // button does not deliver clicks.
        if (product.can_sell) { // 可购买产品
            btnBuy.setEnabled(true);
        } else {
            btnBuy.setEnabled(false);
        }
        btnBuy.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                ((BaseActivity) context).buyProduct(product);
                // The event label is the button text, which is the product's sell_tag.
                TrackingUtil.onEvent(context, "Button", "Click", btnBuy.getText().toString());
            }
        });
        // A tap anywhere else on the card opens the product detail page by product_id.
        itemView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                ((BaseActivity) context).openProductDetailById(product.product_id);
                TrackingUtil.onEvent(context, "Button", "Click", product.name + context.getString(R.string.product_detail_suffix));
            }
        });
    }

    @Override
    public View createView(Product bean, Context context) {
        // A null product produces no view.
        if (bean == null) {
            return null;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.layout_recommend_not_login, null);
        // Height 0 with weight 1 lets sibling cards in a vertical LinearLayout share its height
        // equally.
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        bindView(view, bean, context);
        return view;
    }

    /**
     * Fetches the bitmap, resizes it with resizeToFullHd and wraps it with the context's resources
     * so density applies. It then sets it as the left compound drawable, replacing the other three
     * drawables with null. A failed fetch leaves the TextView unchanged.
     */
    private void loadIcon(final Context context, final TextView dest, String url) {

        Util.fetchImage(url, new BaseImageListener() {
            @Override
            protected void onImageLoaded(Bitmap bitmap) {
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                        BitmapResizeUtil.resizeToFullHd(context, bitmap));

                dest.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }

            @Override
            protected void onImageFailed() {
            }

        });
    }
}
