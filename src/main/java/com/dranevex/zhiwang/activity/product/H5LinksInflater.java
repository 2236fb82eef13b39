/*
 * Builds a list of link rows from product_h5_intro_items. createView returns null when that array
 * is null or empty, adds a top margin only for the "fund" channel, stores a ViewHolder as the
 * root's tag and binds. bindView clears the container and adds one row per entry. An entry whose
 * id is "service_phone" becomes a phone row whose content click listener logs a tracking event.
 * Any other entry becomes a tappable row that opens the entry's value as a URL and logs its key.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.ui.ActionViewWrapper;
import com.dranevex.zhiwang.ui.ItemViewFormatter;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

public class H5LinksInflater extends AbsInflater {
    /**
     * Holds the container that bindView empties and refills on each bind.
     */
    class ViewHolder {
        LinearLayout linkLayout;
    }

    @Override
    public View createView(final Product data, final Context context) {
        if (data == null || data.product_h5_intro_items == null || data.product_h5_intro_items.length == 0) {
            return null;
        }
        View root = LayoutInflater.from(context).inflate(R.layout.pdt_h5_links_layout, null);
        // The literal is the receiver, so a null channel just fails the test and the root keeps no
        // explicit params.
        if("fund".equalsIgnoreCase(data.channel)) {
            root.setLayoutParams(createTopMarginParams(context));
        }
        ViewHolder holder = new ViewHolder();
        holder.linkLayout = (LinearLayout) root.findViewById(R.id.pdt_h5_link_layout);
        root.setTag(holder);
        bindView(root, data, context);
        
        return root;
    }

    @Override
    void bindView(View root, final Product product, final Context context) {
        if (root == null) {
            return;
        }

        // A root with nothing to show is hidden, not left with rows from an earlier bind.
        if (product == null || product.product_h5_intro_items == null || product.product_h5_intro_items.length == 0) {
            root.setVisibility(View.GONE);
            return;
        }

        ViewHolder holder = (ViewHolder) root.getTag();
        // Clearing first means a rebind replaces rows rather than appending, while duplicate
        // entries in the array still give duplicate rows.
        holder.linkLayout.removeAllViews();
        
        KeyValue[] keyValues = product.product_h5_intro_items;
        // The context must be a BaseActivity or this cast throws, and the activity is only used as
        // the tracking target.
        final BaseActivity activity = (BaseActivity) context;
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < keyValues.length; i++) {
            final KeyValue item = keyValues[i];

            View v;
            // The id is compared ignoring case, and a null id does not throw because the literal
            // is the receiver.
            if ("service_phone".equalsIgnoreCase(item.id)) {
                // Set phone number action view:
                v = inflater.inflate(R.layout.layout_action_phone, holder.linkLayout, false);
                TextView title = (TextView) v.findViewById(R.id.tv_action_view_title);
                // TextUtils.isEmpty is true for both null and "", so the layout's default title
                // stays in those cases.
                if (!TextUtils.isEmpty(item.key)) {
                    title.setText(item.key);
                }

                TextView content = (TextView) v.findViewById(R.id.tv_action_view_content);
                content.setTextColor(Util.getColorSafe(context, R.color.f_link));
                content.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        TrackingUtil.onEvent(activity,
                                "Button",
                                "Click",
                                StringUtil.concatNonEmpty(product.name, item.key), StringUtil.concatNonEmpty(product.name, "-产品介绍"),
                                TrackingUtil.productParams(product));
                    }
                });

                // The phone number text is applied only when value is non-empty.
                if (!TextUtils.isEmpty(item.value)) {
                    content.setText(item.value);
                }
            }
            else {
                v = inflater.inflate(R.layout.layout_action_view, holder.linkLayout, false);
                ViewCompat.setBackground(v, context.getResources().getDrawable(R.drawable.selector_my_list2));
                
                // Only left padding is set, which also clears any padding the layout gave the
                // other three sides.
                int padding = context.getResources().getDimensionPixelSize(R.dimen.margin_5);
                v.setPadding(padding, 0, 0, 0);
                
                ActionViewWrapper wrapper = new ActionViewWrapper(v);
                wrapper.setTitle(item.key);
                
                ItemViewFormatter.applyLines(v, false, false, false, false, ItemViewFormatter.defaultMargin);
                
                if (!TextUtils.isEmpty(item.extra)) {
                    // Color tags in extra are rendered in g_red, and an empty extra leaves the
                    // layout's default content.
                    wrapper.setContent(StringFormatUtil.applyColorTags(item.extra, Util.getColorSafe(context, R.color.g_red)));
                }
                
                // For the "费用" row with content, INVISIBLE hides the forward arrow but keeps its
                // space, so the text lines up with the other rows.
                if("费用".equals(item.key)&&!TextUtils.isEmpty(item.extra)) {
                    v.findViewById(R.id.iv_forward).setVisibility(View.INVISIBLE);
                }
                // The entry is stored on the row, and the listener reads it back from the clicked
                // view.
                v.setTag(item);
                
                v.setOnClickListener(v1 -> {
                        // Rows whose tag is not a KeyValue do nothing when tapped.
                        if (v1.getTag() != null && v1.getTag() instanceof KeyValue) {
                            final KeyValue clickedItem = (KeyValue) v1.getTag();
                            // clickedItem.value is the link opened on tap.
                            ContextUtil.openUrl(context, clickedItem.value);
    
                            TrackingUtil.onEvent(activity,
                                    "Button",
                                    "Click",
                                    clickedItem.key,
                                    StringUtil.concatNonEmpty(product.name, "-产品介绍"),
                                    TrackingUtil.productParams(product));
                        }
                });
                
            }
            
            holder.linkLayout.addView(v);
        }
    }

}
