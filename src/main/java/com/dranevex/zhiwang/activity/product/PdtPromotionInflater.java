/*
 * Renders a product's promotion activity as a description, an icon and a clickable bottom area.
 * createView returns null when the product has no activity; otherwise it caches the icon and text
 * views in a ViewHolder tag and calls bindView. bindView hides the description or the icon when
 * its field is empty. When activity_url is set, a tap opens that address and logs a tracking event
 * labelled with the activity description and the product.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.bean.ProductActivity;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

/**
 * 渲染活动信息，如：【活动:086 活动名称名...】
 */
public class PdtPromotionInflater extends AbsInflater {
    @Override
    public View createView(Product product, Context context) {
        if (product == null || product.activity == null) {
            return null;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.product_activity_layout, null);
        ViewHolder tag = new ViewHolder();
        tag.icon = (ImageView) view.findViewById(R.id.product_activity_icon);
        tag.description = (TextView) view.findViewById(R.id.product_activity_text);
        view.setTag(tag);

        bindView(view, product, context);

        return view;
    }

    @Override
    void bindView(View view, final Product product, final Context context) {
        if (view == null) {
            return;
        }

        if ((product == null || product.activity == null)) {
            view.setVisibility(View.GONE);
            return;
        }

        view.setVisibility(View.VISIBLE);
        final ViewHolder tag = (ViewHolder) view.getTag();
        final ProductActivity productActivity = product.activity;

        //renderDesc
        if (TextUtils.isEmpty(productActivity.description)) {
            tag.description.setVisibility(View.GONE);
        } else {
            tag.description.setText(productActivity.description);
            tag.description.setVisibility(View.VISIBLE);
        }

        //renderIcon
        if (TextUtils.isEmpty(productActivity.icon_url)) {
            tag.icon.setVisibility(View.GONE);
        } else {

            // The default activity drawable is set first as a placeholder, then Util.loadImage is
            // given icon_url.
            tag.icon.setImageResource(R.drawable.icon_default_activity_big);
            Util.loadImage(tag.icon, productActivity.icon_url);
            tag.icon.setVisibility(View.VISIBLE);
        }

        //renderUrl
        View bottomContainer = view.findViewById(R.id.rl_bottom_container);
        // Setting the listener to null when activity_url is empty removes any handler left from an
        // earlier bind of the same view.
        if (TextUtils.isEmpty(productActivity.activity_url)) {
            bottomContainer.setOnClickListener(null);

        } else {
            bottomContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The context is cast to BaseActivity on each click, so this view has to be
                    // created with a BaseActivity context, or the cast throws ClassCastException.
                    BaseActivity activity = (BaseActivity) context;
                    //点击事件
                    ContextUtil.openUrl(context, productActivity.activity_url);
                    // The event label is built by StringUtil.concatNonEmpty from the product name
                    // and "-产品介绍", and the product's tracking params are attached.
                    TrackingUtil.onEvent(activity, "Button",
                            "Click", productActivity.description,
                            StringUtil.concatNonEmpty(new CharSequence[]{product.name, "-产品介绍"}),
                            TrackingUtil.productParams(product));

                }
            });
        }

    }

    class ViewHolder {
        ImageView icon;
        TextView description;
    }
}
