/*
 * Home-page fund list built on AbsProductListAdapter. Rows are inflated here but filled by the
 * inherited productInfoManager.bindFund, and the bottom divider is hidden under the last row. The
 * products, activity and productInfoManager fields come from the superclass, and getPageName
 * returns "home" for it.
 */
package com.dranevex.zhiwang.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.Product;

import java.util.List;

public class FundListAdapter extends AbsProductListAdapter {
    private LayoutInflater inflater;

    public FundListAdapter(BaseActivity activity, List<Product> products) {
        super(activity, products);
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return products != null ? products.size() : 0;
    }

    public Product getProduct(int position) {
        // Returns null when the product list is null; otherwise an out-of-range position throws.
        return products != null ? products.get(position) : null;
    }

    @Override
    public Object getItem(int position) {
        return getProduct(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_fund_list, null);
            holder = new ViewHolder();
            // bindFund writes through these holder fields, so the id each field is filled from
            // decides which view displays which value.
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_yield_key);
            holder.maskView = (TextView) convertView.findViewById(R.id.tv_yield_value);
            holder.valueView = (TextView) convertView.findViewById(R.id.tv_yield_unit);
            holder.statusView = (TextView) convertView.findViewById(R.id.tv_fund_name);
            holder.iconView1 = (TextView) convertView.findViewById(R.id.tv_fund_tip1);
            holder.iconView2 = (TextView) convertView.findViewById(R.id.tv_fund_tip2);
            holder.bottomDivider = convertView.findViewById(R.id.bottom_view_divider);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Product fund = getProduct(position);
        productInfoManager.bindFund(activity, holder, fund);
        // The divider is reset to visible before the last-row check, because a recycled view may
        // have been the last row earlier.
        holder.bottomDivider.setVisibility(View.VISIBLE);
        if (position == getCount() - 1) {
            holder.bottomDivider.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    protected String getPageName() {
        return "home";
    }

    /**
     * Extends the shared FundViewHolder so it can be passed to bindFund, and adds the divider that
     * only this adapter controls.
     */
    private class ViewHolder extends ProductInfoManager.FundViewHolder {
        View bottomDivider;
    }
}
