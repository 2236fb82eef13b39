/*
 * Shows a list of products, each row holding a name, up to three label/value pairs and a checkbox,
 * and tracks which rows are ticked. setProducts copies the given list into its own list, sizes a
 * boolean array to match and seeds each flag from the product's data. getView binds each row from
 * that array and flips the row's flag when the row is tapped, then notifies the optional callback.
 * getSelectedProducts reads the same array back, so the array and the product list must stay the
 * same length, which setProducts keeps.
 */
package com.dranevex.zhiwang.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.util.KeyValueUtil;

import java.util.ArrayList;
import java.util.List;

public class FundReassessListAdapter extends BaseAdapter {
    /**
     * Owned list whose contents are replaced by setProducts; the caller's list is only read from,
     * so later changes to it do not reach the adapter.
     */
    private List<Product> products = new ArrayList<>();
    private Context context;
    /**
     * One flag per entry of products, at the same index. It is null until the first setProducts
     * call; until then products is empty and getCount returns 0, so getView is not asked for rows.
     */
    private boolean selected[];
    private OnSelectCallback selectCallback;

    public FundReassessListAdapter(Context context) {
        this.context = context;
    }

    public void setOnSelectCallback(OnSelectCallback selectCallback) {
        this.selectCallback = selectCallback;
    }

    /**
     * Clears and refills the list rather than swapping the reference, so a null or empty argument
     * leaves an empty list and a zero-length array. Flags toggled by earlier taps are discarded,
     * because the array is rebuilt and seeded again from the product data.
     */
    public void setProducts(List<Product> products) {
        this.products.clear();

        if (products != null && products.size() > 0) {
            this.products.addAll(products);
        }

        selected = new boolean[this.products.size()];
        refreshSelection();
        notifyDataSetChanged();
    }

    /**
     * A product starts ticked only when its "selected" entry exists and that entry's extra is
     * exactly "1". An extra of "0" or null, or a missing entry, gives false.
     */
    private void refreshSelection() {
        for (int i = 0; i < products.size(); i++) {
            KeyValue extra = KeyValueUtil.findById(products.get(i).product_list_items, "selected");
            if (extra != null) {
                selected[i] = TextUtils.equals("1", extra.extra);
            } else {
                selected[i] = false;
            }
        }
    }

    /**
     * Walks the flags in index order, so the result keeps list order: flags [true, false, true]
     * return products 0 and 2. Returns a new, possibly empty list, even when setProducts has never
     * run.
     */
    public List<Product> getSelectedProducts() {
        List<Product> selected = new ArrayList<>();

        if (this.selected != null && this.selected.length > 0) {
            for (int i = 0; i < this.selected.length; i++) {
                if (this.selected[i]) {
                    selected.add(products.get(i));
                }
            }
        }

        return selected;
    }

    @Override
    public int getCount() {
        return products != null ? products.size() : 0;
    }

    public Product getProduct(int position) {
        return products != null ? products.get(position) : null;
    }

    @Override
    public Object getItem(int position) {
        return getProduct(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so it does not follow a product after setProducts
        // reorders or replaces the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Row views are reused: a new view is inflated and its child views are looked up once,
        // then cached in a ViewHolder stored as the view's tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_fund_reassess_list, null);
            holder = new ViewHolder();
            holder.productName = (TextView) convertView.findViewById(R.id.tv_product_name);
            holder.info1Layout = (LinearLayout) convertView.findViewById(R.id.linear_info1);
            holder.info2Layout = (LinearLayout) convertView.findViewById(R.id.linear_info2);
            holder.info3Layout = (LinearLayout) convertView.findViewById(R.id.linear_info3);
            holder.hint1 = (TextView) convertView.findViewById(R.id.tv_info_hint1);
            holder.hint2 = (TextView) convertView.findViewById(R.id.tv_info_hint2);
            holder.hint3 = (TextView) convertView.findViewById(R.id.tv_info_hint3);
            holder.content1 = (TextView) convertView.findViewById(R.id.tv_info_content1);
            holder.content2 = (TextView) convertView.findViewById(R.id.tv_info_content2);
            holder.content3 = (TextView) convertView.findViewById(R.id.tv_info_content3);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Product product = getProduct(position);
        if (product != null) {
            holder.productName.setText(product.name);

            // 产品详情信息
            KeyValue amountItem = KeyValueUtil.findById(product.product_list_items, "amount");
            // Every branch below sets a visibility, because a reused view may still show the slots
            // of the product it held before. INVISIBLE keeps each slot's space, so rows keep the
            // same height.
            if (amountItem != null) {
                holder.info1Layout.setVisibility(View.VISIBLE);
                holder.hint1.setText(amountItem.key);
                holder.content1.setText(amountItem.value);
            } else {
                holder.info1Layout.setVisibility(View.INVISIBLE);
            }

            // Only the first two "detail" entries are shown, in slots 2 and 3. Three details fill
            // both slots and the third is dropped; one detail fills slot 2 and hides slot 3.
            List<KeyValue> detailItems = KeyValueUtil.filterById(product.product_list_items, "detail");

            if (detailItems != null) {
                if (detailItems.size() > 0) {
                    holder.info2Layout.setVisibility(View.VISIBLE);
                    holder.hint2.setText(detailItems.get(0).key);
                    holder.content2.setText(detailItems.get(0).value);
                } else {
                    holder.info2Layout.setVisibility(View.INVISIBLE);
                }

                if (detailItems.size() > 1) {
                    holder.info3Layout.setVisibility(View.VISIBLE);
                    holder.hint3.setText(detailItems.get(1).key);
                    holder.content3.setText(detailItems.get(1).value);
                } else {
                    holder.info3Layout.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.info2Layout.setVisibility(View.INVISIBLE);
                holder.info3Layout.setVisibility(View.INVISIBLE);
            }

            // The checkbox is set from the array and never from its own previous state, so a
            // reused view shows this row's selection.
            holder.checkBox.setChecked(selected[position]);
        }

        // A final copy so the click listener below can reach the holder of this binding.
        final ViewHolder boundHolder = holder;

        // A new listener is set on every bind, so the captured position always matches the row the
        // view currently shows. A tap flips the flag and the checkbox directly, without a full
        // refresh, then calls the callback so its owner can read getSelectedProducts again.
        convertView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                selected[position] = !selected[position];
                boundHolder.checkBox.setChecked(selected[position]);

                if (selectCallback != null) {
                    selectCallback.onSelectionChanged();
                }
            }
        });

        return convertView;
    }

    /**
     * Holds the looked-up child views of one row; it is stored as the row view's tag.
     */
    private static class ViewHolder {
        TextView productName;
        LinearLayout info1Layout;
        LinearLayout info2Layout;
        LinearLayout info3Layout;
        TextView hint1;
        TextView hint2;
        TextView hint3;
        TextView content1;
        TextView content2;
        TextView content3;
        CheckBox checkBox;
    }

    /**
     * Called after each tap toggles a row. It carries no arguments, so the listener has to query
     * getSelectedProducts for the current state.
     */
    public interface OnSelectCallback {
        void onSelectionChanged();
    }
}
