/*
 * Shows a product's prod_intro_tips as title/content rows inside a NonScrollableListView.
 * createView returns null when the tips array is null or empty. Otherwise it inflates the
 * container, keeps the list in a ViewHolder tag and lets bindView attach an AttrAdapter. The
 * adapter turns each KeyValue into one row, with key as the title and value as the content.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.ui.NonScrollableListView;

/**
 * 产品属性列表
 */

public class LiquidateAttrsInflater extends AbsInflater {

    @Override
    public View createView(Product product, Context context) {
        if (product == null || product.prod_intro_tips == null || product.prod_intro_tips.length == 0) {
            return null;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.lqdt_attrs_layout, null);
        view.setLayoutParams(createTopMarginParams(context));
        ViewHolder holder = new ViewHolder();
        holder.listView = view.findViewById(R.id.lqdt_attrs_list);
        view.setTag(holder);
        bindView(view, product, context);
        return view;
    }

    @Override
    void bindView(View view, Product product, Context context) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // A new adapter is built on every bind, so rebinding with another product replaces all
        // rows rather than updating them.
        holder.listView.setAdapter(new AttrAdapter(context, product.prod_intro_tips));
    }

    /**
     * Adapter over a fixed KeyValue array; a null array counts as zero rows.
     */
    private class AttrAdapter extends BaseAdapter {
        private Context context;
        private KeyValue[] values;

        public AttrAdapter(Context context, KeyValue[] values) {
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            return values != null ? values.length : 0;
        }

        /**
         * A position outside the array throws ArrayIndexOutOfBoundsException, so callers must stay
         * below getCount.
         */
        public KeyValue getKeyValue(int position) {
            return values != null ? values[position] : null;
        }

        @Override
        public Object getItem(int position) {
            return getKeyValue(position);
        }

        @Override
        public long getItemId(int position) {
            // The row index doubles as the id.
            return values != null ? position : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            // Rows are recycled. A row is inflated and its two TextViews cached only when there is
            // no convertView; otherwise the cached holder is reused. The same ViewHolder class
            // serves both the container and the rows, and each uses only its own fields.
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.lqdt_attrs_item_layout, null);
                holder = new ViewHolder();
                holder.titleView = view.findViewById(R.id.lqdt_attrs_item_title);
                holder.contentView = view.findViewById(R.id.lqdt_attrs_item_content);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // A null element in the array throws here, since key and value are read without a
            // check.
            KeyValue keyValue = getKeyValue(position);
            holder.titleView.setText(keyValue.key);
            holder.contentView.setText(keyValue.value);

            return view;
        }
    }

    private class ViewHolder {
        NonScrollableListView listView;
        TextView titleView;
        TextView contentView;
    }
}
