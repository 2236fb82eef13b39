/*
 * RecyclerView adapter for one category's product rows. It keeps its own list, sorted by the
 * comparator on the column at selectedIndex; setItems replaces the contents and setSelectedIndex
 * changes the column, and both re-sort and refresh. Binding fills each holder with the name, the
 * code, the first entry of the first item row and the selected entry of the second row, colouring
 * each by category or sign.
 */
package com.dranevex.zhiwang.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.GroupedFundProfitBean;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class FundListFragment$FundAdapter extends RecyclerView.Adapter {

    /**
     * Filled by addAll in setItems, so the caller's list object is not held, though the beans are
     * shared.
     */
    private List<GroupedFundProfitBean> items = new ArrayList<>();
    BaseActivity activity;
    /**
     * Column of items.get(1) to display and sort on. An index outside a row's range shows a
     * mismatch message, and the comparator treats that pair as equal.
     */
    int selectedIndex = 0;
    private FundListFragment$FundAdapter$GroupedFundProfitComparator comparator;

    final FundListFragment fragment;
    
    public FundListFragment$FundAdapter(FundListFragment fragment, BaseActivity activity, List<GroupedFundProfitBean> list) {
        this.fragment = fragment;
        this.activity = activity;
        // The comparator reads selectedIndex through this adapter, so it is created before
        // setItems sorts.
        comparator = new FundListFragment$FundAdapter$GroupedFundProfitComparator(this);
        setItems(list);
    }

    private GroupedFundProfitBean getItem(int dataPosition) {
        return items.get(dataPosition);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
        return createFundViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((FundListFragment$FundViewHolder) holder, position);
    }

    public void bindViewHolder(FundListFragment$FundViewHolder javaHolder, int position) {
        final GroupedFundProfitBean data = getItem(position);

        // A new listener on each bind captures this row's bean, so reused holders open the fund
        // now shown.
        javaHolder.container.setOnClickListener(new FundListFragment$FundAdapter$1(this, data));

        javaHolder.nameText.setText(data.name);
        javaHolder.codeText.setText(data.number);
        // Cleared first because holders are reused; a bean without two item rows would otherwise
        // show the previous fund's figures.
        javaHolder.valueText.setText("");
        javaHolder.profitText.setText("");

        if (data.items != null && data.items.size() >= 2) {
            List<KeyValue> itemList1 = data.items.get(0);
            if (itemList1 != null && itemList1.size() > 0) {
                KeyValue kv = itemList1.get(0);
                javaHolder.valueText.setText(kv.value + kv.extra);
                // Value colour depends on the fragment's category key: moneyFund rows are red, all
                // others black.
                if ("moneyFund".equals(fragment.fundType)) {
                    javaHolder.valueText.setTextColor(Util.getColor(activity, R.color.red));
                } else {
                    javaHolder.valueText.setTextColor(Util.getColor(activity, R.color.black));
                }
            }
            List<KeyValue> itemList2 = data.items.get(1);
            // Shows a Chinese "data length mismatch" message when the second row is missing or too
            // short, for example selectedIndex 2 against a row of two entries.
            if (itemList2 == null || selectedIndex <= -1 || selectedIndex >= itemList2.size()) {
                javaHolder.profitText.setText("数据长度不匹配");
            } else {
                KeyValue kv2 = itemList2.get(selectedIndex);
                javaHolder.profitText.setText(kv2.value + kv2.extra);
            }

            // Colour follows the leading sign of the displayed text: "+1.2%" is red, "-0.5%"
            // green, and anything else, including the mismatch message, black.
            if (javaHolder.profitText.getText().toString().startsWith("+")) {
                javaHolder.profitText.setTextColor(Util.getColor(activity, R.color.red));
            } else if (javaHolder.profitText.getText().toString().startsWith("-")) {
                javaHolder.profitText.setTextColor(Util.getColor(activity, R.color.green));
            } else {
                javaHolder.profitText.setTextColor(Util.getColor(activity, R.color.black));
            }
        }
    }

    public void setItems(List<GroupedFundProfitBean> list) {
        // A null list is ignored; setupRecyclerView passes null, so the adapter starts empty until
        // bindData.
        if (list != null) {
            items.clear();
            items.addAll(list);
            Collections.sort(items, comparator);
            notifyDataSetChanged();
        }
    }

    public FundListFragment$FundViewHolder createFundViewHolder(ViewGroup parent, int viewType) {

        return new FundListFragment$FundViewHolder(fragment, LayoutInflater.from(activity).inflate(
                R.layout
                        .item_fund, null));
    }

    public void setSelectedIndex(int idx) {
        this.selectedIndex = idx;
        // Re-sorts before refreshing, so rows reorder as well as change their second-column text.
        Collections.sort(items, comparator);
        notifyDataSetChanged();
    }
}
