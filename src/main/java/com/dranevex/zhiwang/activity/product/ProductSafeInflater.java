/*
 * Shows a product's "safe" intro entries. Entries with id "safe" whose extra is not "title" fill a
 * horizontal RecyclerView: each cell loads an image from extra and shows key and value. The first
 * "safe" entry whose extra is "title" becomes a header row above the list, and the header is
 * hidden when there is none. The header opens its value as a URL and logs a tracking event with
 * product parameters, but only when the value is non-empty. createView returns null unless some
 * intro item has id "safe".
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.adapter.CommonAdapter;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DisplayMetricsUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.List;

public class ProductSafeInflater extends AbsInflater {

    @Override
    public View createView(Product product, Context context) {
        if (product == null || product.product_intro_items == null
                || product.product_intro_items.length == 0
                || !KeyValueUtil.containsId(product.product_intro_items, "safe")) {
            return null;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.layout_product_safe, null);
        bindView(view, product, context);
        return view;
    }

    @Override
    void bindView(View convertView, final Product product, final Context context) {
        final List<KeyValue> safeIntroItems = KeyValueUtil.filter(product.product_intro_items, new KeyValueUtil.FilterCondition() {
            @Override
            public boolean matches(KeyValue keyValue) {
                // Items marked with extra "title" are excluded here because they feed the header
                // row instead of the list.
                return TextUtils.equals("safe", keyValue.id) && !TextUtils.equals("title", keyValue.extra);
            }
        });
        View rlH5ItemContainer = convertView.findViewById(R.id.rl_h5_item_container);
        TextView tvH5Title = (TextView) convertView.findViewById(R.id.tv_h5_title);
        TextView tvH5Extra = (TextView) convertView.findViewById(R.id.tv_h5_extra);

        RecyclerView recyclerView = (RecyclerView) convertView.findViewById(R.id.recycler_product_safe);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // Forcing count to at least 1 avoids dividing by zero when there are no list items.
        int count = safeIntroItems.size() > 0 ? safeIntroItems.size() : 1;
        // Cells split the full screen width evenly. For example, 3 items on a 1080-pixel-wide
        // screen give 360 pixels each.
        final int itemWidth = DisplayMetricsUtil.getScreenWidth() / count;
        recyclerView.setAdapter(new CommonAdapter<KeyValue>(context, safeIntroItems) {
            @Override
            public void onBindItem(ViewHolder viewHolder, int position, int type) {
                // Setting the layout params on each bind gives every recycled cell the same fixed
                // width.
                viewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                ImageView imgSafeIcon = viewHolder.findImageView(R.id.img_safe_icon);
                TextView tvSafeKey = viewHolder.findTextView(R.id.tv_safe_key);
                TextView tvSafeValue = viewHolder.findTextView(R.id.tv_safe_value);

                KeyValue keyValue = safeIntroItems.get(position);
                Util.loadImage(imgSafeIcon, keyValue.extra);
                tvSafeKey.setText(StringUtil.objectToString(keyValue.key));
                tvSafeValue.setText(StringUtil.objectToString(keyValue.value));
            }

            @Override
            public int getLayoutRes(int type) {
                return R.layout.item_product_safe;
            }
        }.getRecyclerAdapter());

        // This uses the same "safe" id test as the list filter, but keeps only entries whose extra
        // is "title".
        List<KeyValue> titleH5Items = KeyValueUtil.filter(product.product_intro_items, new KeyValueUtil.FilterCondition() {
            @Override
            public boolean matches(KeyValue keyValue) {
                return TextUtils.equals("safe", keyValue.id) && TextUtils.equals("title", keyValue.extra);
            }
        });

        if (titleH5Items != null && titleH5Items.size() > 0) {
            rlH5ItemContainer.setVisibility(View.VISIBLE);
            final KeyValue keyValue = titleH5Items.get(0);
            tvH5Title.setText(StringUtil.objectToString(keyValue.key));
            // Without a value, the header shows only its title: the extra view is hidden and no
            // click handler is attached.
            if (!TextUtils.isEmpty(keyValue.value)) {
                tvH5Extra.setVisibility(View.VISIBLE);
                tvH5Extra.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.forward, 0);
                rlH5ItemContainer.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        ContextUtil.openUrl(context, keyValue.value);
                        TrackingUtil.onEvent(context, "Button", "Click", keyValue.key,
                                StringUtil.concatNonEmpty(product.name, "-产品介绍"),
                                TrackingUtil.productParams(product));
                    }
                });
            } else {
                tvH5Extra.setVisibility(View.GONE);
            }
        } else {
            rlH5ItemContainer.setVisibility(View.GONE);
        }
    }
}
