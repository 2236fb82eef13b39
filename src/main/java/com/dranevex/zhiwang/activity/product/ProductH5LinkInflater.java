/*
 * Builds a vertical list of rows, one for each entry in the product's H5 intro items. createView
 * returns null when there are no items; otherwise it makes the container and lets bindView fill
 * it. bindView picks a phone-row layout for entries whose id is "service_phone" and a link-row
 * layout for every other entry. Link rows open the entry's value as a URL and log a tracking
 * event, but only when the value is non-empty. Phone rows show the value as a number and log the
 * same kind of tracking event on click.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

public class ProductH5LinkInflater extends AbsInflater {

    @Override
    public View createView(final Product product, Context context) {
        if (product == null || product.product_h5_intro_items == null || product.product_h5_intro_items.length == 0) {
            return null;
        }
        // The container width matches the parent and its height wraps the rows, so the list grows
        // with the number of items.
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        bindView(ll, product, context);
        return ll;
    }

    @Override
    void bindView(View convertView, final Product product, final Context context) {
        if (convertView == null || product == null) {
            return;
        }
        LinearLayout ll = (LinearLayout) convertView;
        // Clearing first lets bindView run again on the same container without stacking duplicate
        // rows.
        ll.removeAllViews();
        for (final KeyValue keyValue : product.product_h5_intro_items) {
            if (!isServicePhone(keyValue)) {
                ll.addView(createLinkView(context, product, keyValue));
            } else {
                ll.addView(createCallPhoneView(context, product, keyValue));
            }
        }
    }

    /**
     * The row's extra text is made visible on every call. The forward arrow and the click handler
     * are added only when keyValue.value is non-empty, so an entry with no URL shows as a plain,
     * non-clickable row.
     */
    private View createLinkView(final Context context, final Product product, final KeyValue keyValue) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_h5_link_view, null);
        TextView tvH5Title = (TextView) view.findViewById(R.id.tv_h5_title);
        TextView tvH5Extra = (TextView) view.findViewById(R.id.tv_h5_extra);

        tvH5Title.setText(StringUtil.objectToString(keyValue.key));
        tvH5Extra.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(keyValue.value)) {
            tvH5Extra.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.forward, 0);
            view.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    ContextUtil.openUrl(context, keyValue.value);
                    // The tracking label is the product name joined with the "-产品介绍" suffix by
                    // concatNonEmpty.
                    TrackingUtil.onEvent(context, "Button", "Click", keyValue.key, StringUtil.concatNonEmpty(product.name, "-产品介绍"), null);
                }
            });
        } else {
            tvH5Extra.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        // Extra text is styled only when present; an empty extra leaves whatever text the layout
        // already holds.
        if (!TextUtils.isEmpty(keyValue.extra)) {
            tvH5Extra.setText(StringFormatUtil.applyColorTags(keyValue.extra, Util.getColorSafe(context, R.color.g_red)));
        }
        return view;
    }

    /**
     * The phone number shown is keyValue.value; the click handler here only logs the tracking
     * event.
     */
    private View createCallPhoneView(final Context context, final Product product, final KeyValue keyValue) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_product_call_phone, null);
        TextView tvH5Title = (TextView) view.findViewById(R.id.tv_h5_title);
        TextView tvPhoneNum = (TextView) view.findViewById(R.id.tv_phone_num);

        tvH5Title.setText(StringUtil.objectToString(keyValue.key));
        tvPhoneNum.setText(StringUtil.objectToString(keyValue.value));
        view.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                TrackingUtil.onEvent(context, "Button", "Click", keyValue.key, StringUtil.concatNonEmpty(product.name, "-产品介绍"), null);
            }
        });
        return view;
    }

    /**
     * A null entry counts as not a service phone, so it is routed to createLinkView.
     */
    private boolean isServicePhone(KeyValue keyValue) {
        if (keyValue == null) {
            return false;
        }
        return TextUtils.equals("service_phone", keyValue.id);
    }
}
