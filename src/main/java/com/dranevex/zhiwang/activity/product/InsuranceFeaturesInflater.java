/*
 * Lists product_intro_items inside a NonScrollableListView. createView returns null when the
 * product or its items are missing, otherwise it caches the list view in the root's tag and binds.
 * Each bind sets a fresh AttrAdapter over the items array. The adapter has two row types: position
 * 0 is a brief row showing only the entry's value, and every later position shows the key as title
 * and the value as content, reusing convert views through an inner holder.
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

public class InsuranceFeaturesInflater extends AbsInflater {

    private class ViewHolder {
        NonScrollableListView listView;
    }

    @Override
    void bindView(View root, Product product, Context context) {
        if (root == null || root.getTag() == null) {
            return;
        }

        ViewHolder holder = (ViewHolder) root.getTag();

        // A new adapter is made on every bind; it keeps a reference to the product's array.
        AttrAdapter adapter = new AttrAdapter(context, product.product_intro_items);
        holder.listView.setAdapter(adapter);
    }

    @Override
    public View createView(Product product, Context context) {
        if (product == null || product.product_intro_items == null) {
            return null;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.insurance_features_layout, null);

        ViewHolder holder = new ViewHolder();
        holder.listView = (NonScrollableListView) view.findViewById(R.id.insurance_feature_listview);

        view.setTag(holder);
        bindView(view, product, context);

        return view;
    }

    private class AttrAdapter extends BaseAdapter {

        /**
         * May be null, in which case the adapter reports zero rows and getView is never called.
         */
        private KeyValue[] items;
        private Context context;

        public AttrAdapter(Context context, KeyValue[] items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            if (items != null) {
                return items.length;
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return getKeyValue(position);
        }

        /**
         * There is no bounds check, so positions must be below getCount.
         */
        public KeyValue getKeyValue(int position) {
            if (items != null) {
                return items[position];
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position itself serves as the row id.
            if (items != null) {
                return position;
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            KeyValue item = getKeyValue(position);
            // The brief row is inflated fresh each time and ignores convertView, which ListView
            // only hands back for rows of the same type.
            if (getItemViewType(position) == 0) {
                View view =
                        LayoutInflater.from(context).inflate(R.layout.insurance_features_item_layout_1, null);
                TextView tv = (TextView) view.findViewById(R.id.insurance_feature_brief);
                tv.setText(item.value);
                return view;
            }

            ItemViewHolder name = null;

            // Content rows create their holder once and find it again from the recycled view's
            // tag.
            if (convertView == null) {
                convertView =
                        LayoutInflater.from(context).inflate(R.layout.insurance_features_item_content_layout, null);
                name = new ItemViewHolder();
                name.title = (TextView) convertView.findViewById(R.id.insurance_attrs_item_title);
                name.content = (TextView) convertView.findViewById(R.id.insurance_attrs_item_content);
                convertView.setTag(name);

            }
            else {
                name = (ItemViewHolder) convertView.getTag();
            }
            name.title.setText(item.key);
            name.content.setText(item.value);
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // This must match the number of distinct values from getItemViewType, 0 and 1, because
            // ListView keeps one recycle pool per type.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // For example, with three items, position 0 is the brief row and positions 1 and 2 are
            // title/content rows.
            if (position == 0) {
                return 0;// brief type
            }
            return 1;// 普通
        }

        private class ItemViewHolder {
            TextView title;
            TextView content;
        }
    }
}
