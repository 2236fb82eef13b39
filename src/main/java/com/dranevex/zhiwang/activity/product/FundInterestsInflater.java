/*
 * Shows two headline figures of a product in a two-cell grid, coloured by sign. createView builds
 * the grid, attaches an InterestAdapter and stores both in a FundInterestsHolder as the view tag.
 * bindView hands the product to the adapter. The adapter keeps the product and its intro items
 * and, in getView, picks the entry for each cell from the product's fund type. Empty intro items
 * give no view from createView and hide an existing view in bindView.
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
import com.dranevex.zhiwang.ui.AutoHeightGridView;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.Util;

public class FundInterestsInflater extends AbsInflater {

    @Override
    public View createView(Product product, Context context) {
        // A product without intro items gets no grid at all, so callers must handle a null view.
        if (product == null || product.product_intro_items == null || product.product_intro_items.length == 0) {
            return null;
        }
        View gridView = LayoutInflater.from(context).inflate(R.layout.product_grid_view_layout, null);
        FundInterestsHolder holder = new FundInterestsHolder();
        holder.gridView = (AutoHeightGridView) gridView.findViewById(R.id.product_detail_grid_view);
        holder.adapter = new InterestAdapter(context);
        holder.gridView.setAdapter(holder.adapter);
        gridView.setTag(holder);
        bindView(gridView, product, context);
        return gridView;
    }

    @Override
    void bindView(View view, Product product, Context context) {
        if (view == null) {
            return;
        }
        // Rebinding with a product that has no intro items hides the view; the VISIBLE call below
        // shows it again on a later bind with data.
        if (product.product_intro_items == null || product.product_intro_items.length == 0) {
            view.setVisibility(View.GONE);
            return;
        }
        FundInterestsHolder holder = (FundInterestsHolder) view.getTag();

        // Both branches update the adapter the same way; which entries the cells show is decided
        // later in getView from the product type.
        if ("fund_combination".equalsIgnoreCase(product.channel)) {
            KeyValue[] values = new KeyValue[]{
                    KeyValueUtil.findById(product.product_intro_items, "yield_rate"),
                    KeyValueUtil.findById(product.product_intro_items, "daily_change")
            };
            holder.adapter.updateProduct(product);
        } else {
            holder.adapter.updateProduct(product);
        }
        view.setVisibility(View.VISIBLE);
    }

    class FundInterestsHolder {
        AutoHeightGridView gridView;
        InterestAdapter adapter;
    }

    private class InterestAdapter extends BaseAdapter {

        private Context context;
        private Product product;
        private KeyValue[] items;

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public InterestAdapter(Context context) {
            this.context = context;
        }

        public KeyValue getItemAt(int index) {
            // Returns null while no items are set; otherwise the index must lie inside the intro
            // item array.
            return items != null ? items[index] : null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            ViewHolder viewHolder;
            // A recycled cell reuses the ViewHolder cached in its tag; a new cell inflates the
            // layout and caches its three text views there.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.layout_key_value_red, null);

                viewHolder.titleView = (TextView) view.findViewById(R.id.tv_title_hint);
                viewHolder.contentView = (TextView) view.findViewById(R.id.tv_content_hint);
                viewHolder.unitView = (TextView) view.findViewById(R.id.tv_value_unit);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // Cell 0 shows the main figure and cell 1 the daily one, each looked up by id
            // according to the fund kind. Money funds use "income_ratio" and "hf_income_ratio",
            // bond funds use "newest_net_value" and "daily_change", and combinations use
            // "yield_rate" and "daily_change". Any other kind, or a missing entry, leaves the
            // cell's previous text. updateProduct must have run before the grid draws, because
            // product is read here without a null check.
            KeyValue keyValue = null;
            if (0 == position) {
                if (product.isFund()) {
                    if (product.isMoneyFund()) {
                        keyValue = KeyValueUtil.findById(items, "income_ratio");
                    } else if (product.isBondFund()) {
                        keyValue = KeyValueUtil.findById(items, "newest_net_value");
                    }
                } else if (product.isFundCombination()) {
                    keyValue = KeyValueUtil.findById(items, "yield_rate");
                }
            } else if (1 == position) {
                if (product.isFund()) {
                    if (product.isMoneyFund()) {
                        keyValue = KeyValueUtil.findById(items, "hf_income_ratio");
                    } else if (product.isBondFund()) {
                        keyValue = KeyValueUtil.findById(items, "daily_change");
                    }
                } else if (product.isFundCombination()) {
                    keyValue = KeyValueUtil.findById(items, "daily_change");
                }
            }

            if (keyValue != null) {
                viewHolder.titleView.setText(keyValue.key);
                viewHolder.contentView.setText(keyValue.value);
                viewHolder.unitView.setText(keyValue.extra);

                // Only a leading "-" turns the value and unit green; "+1.2%", "0.8%" and a null
                // value all show red.
                String value = keyValue.value;
                if (value == null || value.startsWith("+")) {
                    viewHolder.contentView.setTextColor(Util.getColorSafe(context, R.color.g_red));
                    viewHolder.unitView.setTextColor(Util.getColorSafe(context, R.color.g_red));
                } else if (value.startsWith("-")) {
                    viewHolder.contentView.setTextColor(Util.getColorSafe(context, R.color.i_green));
                    viewHolder.unitView.setTextColor(Util.getColorSafe(context, R.color.i_green));
                } else {
                    viewHolder.contentView.setTextColor(Util.getColorSafe(context, R.color.g_red));
                    viewHolder.unitView.setTextColor(Util.getColorSafe(context, R.color.g_red));
                }
            }

            return view;
        }


        /**
         * 根据 key-value 的 id 来确定取 的数据
         */
        public void updateProduct(Product product) {
            // The product is kept as well as its items because getView needs its type checks;
            // notifyDataSetChanged then redraws both cells.
            this.product = product;
            this.items = product.product_intro_items;

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // The grid always has exactly two cells, at positions 0 and 1.
            return 2;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        private class ViewHolder {
            TextView titleView;
            TextView contentView;
            TextView unitView;
        }
    }
}
