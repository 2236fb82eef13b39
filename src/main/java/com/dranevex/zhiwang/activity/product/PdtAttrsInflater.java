/*
 * Builds a grid of title and value cells for a product. When the product has a non-empty
 * prod_intro_tips array, those entries are shown as they are; otherwise four cells are built from
 * the product's fields. createView inflates the grid, stores a ViewHolder holding the grid and its
 * PairAdapter as the view tag, then calls bindView, which hands the product to the adapter and
 * picks the column count. The adapter rebuilds its KeyValue array on each setProduct call and
 * recycles cell views through its own holder. A cell whose extra text is non-empty gets a reminder
 * icon that opens a message dialog showing that text.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.ui.AutoHeightGridView;
import com.dranevex.zhiwang.util.DialogUtil;

/**
 * 渲染宫格类型的属性列表，如：【期限360天】【成交起始日】...
 */
public class PdtAttrsInflater extends AbsInflater {
    @Override
    public View createView(final Product product, Context context) {
        if (product == null) {
            return null;
        }

        // Inflated without a parent, so the XML root's layout params are not applied; the params
        // from createVerticalMarginParams are set on the next line instead.
        View view = LayoutInflater.from(context).inflate(R.layout.product_grid_view_layout, null);
        view.setLayoutParams(createVerticalMarginParams(context));
        ViewHolder tag = new ViewHolder();
        tag.gridView = (AutoHeightGridView) view.findViewById(R.id.product_detail_grid_view);
        tag.adapter = new PairAdapter(context);
        tag.gridView.setAdapter(tag.adapter);
        // bindView reads this tag back, so it must be set before bindView is called, and any view
        // later passed to bindView must come from createView.
        view.setTag(tag);
        bindView(view, product, context);

        return view;
    }

    @Override
    void bindView(View view, Product product, Context context) {
        if (view == null) {
            return;
        }

        // A null product only hides the view; the adapter keeps whatever items it was last given.
        if (product == null) {
            view.setVisibility(View.GONE);
            return;
        }

        view.setVisibility(View.VISIBLE);
        final ViewHolder tag = (ViewHolder) view.getTag();
        tag.adapter.setProduct(product);

        // Suixinbao products spread the same cells over three columns; all others use two, so the
        // four default cells form a 2x2 grid.
        if (product.isSuixinbao()) {
            tag.gridView.setNumColumns(3);
        } else {
            tag.gridView.setNumColumns(2);
        }
    }

    /**
     * Adapter over a KeyValue array. A null array counts as zero items, so the grid stays empty
     * until setProduct has run.
     */
    private class PairAdapter extends BaseAdapter {
        private KeyValue[] items;
        private Context context;

        PairAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return items != null ? items.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return getKeyValue(position);
        }

        public KeyValue getKeyValue(int position) {
            return items != null ? items[position] : null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id, so ids shift whenever setProduct replaces the
            // array.
            return items != null ? position : 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Cell views are inflated once and then recycled by the grid; the holder caches the
            // three child views so a recycled cell is only rebound.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(this.context).inflate(R.layout.layout_key_value, null);
                holder.title = (TextView) convertView.findViewById(R.id.tv_title_hint);
                holder.content = (TextView) convertView.findViewById(R.id.tv_content_hint);
                holder.reminderIcon = (ImageView) convertView.findViewById(R.id.iv_reminder_label);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final KeyValue keyValue = getKeyValue(position);
            holder.title.setText(keyValue.key);
            holder.content.setText(keyValue.value);

            // The else branch clears the listener because a recycled cell may still carry the
            // click handler of an earlier entry that had extra text.
            if (!TextUtils.isEmpty(keyValue.extra)) {
                holder.reminderIcon.setVisibility(View.VISIBLE);
                holder.reminderIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtil.buildMessageDialogRes(context, keyValue.extra, R.string.get_it, null);
                    }
                });
            } else {
                holder.reminderIcon.setVisibility(View.GONE);
                holder.reminderIcon.setOnClickListener(null);
            }

            return convertView;
        }

        /**
         * Server-supplied prod_intro_tips take priority when non-empty; otherwise YueXiTong
         * products get their own four cells, and every other product gets the default four.
         */
        private KeyValue[] buildItems(Product product) {
            if (product != null && product.prod_intro_tips != null && product.prod_intro_tips.length > 0) {
                return product.prod_intro_tips;
            }
            if (product.isYueXiTong()) {
                return buildYueXiTongItems(product);
            }
            return buildDefaultItems(product);
        }

        private KeyValue[] buildDefaultItems(Product product) {
            KeyValue[] items = new KeyValue[4];
            items[0] = new KeyValue();
            items[0].key = context.getString(R.string.during);
            items[0].value = product.duration_str;

            items[1] = new KeyValue();
            items[1].key = context.getString(R.string.start_date);
            items[1].value = product.start_date;

            items[2] = new KeyValue();
            items[2].key = context.getString(R.string.min_amount);
            // min_amount is divided by 100 and 元 is appended, so a stored 500000 shows as 5000元
            // when the field is an integer type.
            items[2].value = product.min_amount / 100 + "元";

            items[3] = new KeyValue();
            items[3].key = context.getString(R.string.due_date);
            items[3].value = product.due_date_str;

            return items;
        }

        /**
         * 月息通
         *
         * @param product 月息通产品
         */
        private KeyValue[] buildYueXiTongItems(Product product) {
            KeyValue[] items = new KeyValue[4];
            items[0] = new KeyValue();
            items[0].key = context.getString(R.string.during);
            items[0].value = product.duration_str;

            items[1] = new KeyValue();
            // Cells 1 and 3 use literal key text instead of string resources and show
            // month_rate_str and pay_date in place of the start and due dates.
            items[1].key = "每月返息";
            items[1].value = product.month_rate_str;

            items[2] = new KeyValue();
            items[2].key = context.getString(R.string.min_amount);
            items[2].value = product.min_amount / 100 + "元";

            items[3] = new KeyValue();
            items[3].key = "每月回款";
            items[3].value = product.pay_date;

            return items;
        }

        public void setProduct(Product product) {
            // Replaces the whole array and notifies the grid, so visible cells rebind to the new
            // entries.
            this.items = buildItems(product);
            notifyDataSetChanged();
        }

        /**
         * Per-cell holder caching the title, content and reminder icon views.
         */
        private class ViewHolder {
            TextView title;
            TextView content;
            ImageView reminderIcon;
        }
    }

    /**
     * Root-view tag created in createView and read back in bindView.
     */
    class ViewHolder {
        AutoHeightGridView gridView;
        PairAdapter adapter;
    }
}
