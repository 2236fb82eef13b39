/*
 * Shows a short table of recent net values from a RecentNetValue passed in the fragment arguments
 * under "recent_data". onCreateView inflates the layout and calls bindData. bindData puts the
 * column header unit first and the data rows after it into one list, hands that list to the inner
 * adapter, and makes the key text open a linked URL when clicked. The adapter shows at most six
 * rows, and the header row gets its own text colour.
 */
package com.dranevex.zhiwang.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseFragment;
import com.dranevex.zhiwang.bean.NetValueBean;
import com.dranevex.zhiwang.bean.NetValueUnit;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;
import java.util.List;

public class NetWorthHistoryFragment extends BaseFragment implements View.OnClickListener {

    private ListView listView;
    private TextView keyText;
    private LVAdapter adapter;
    /**
     * Index 0 holds the header unit (netvalue_cols), and data rows follow, so header and data
     * share one NetValueUnit type and one row layout.
     */
    private List<NetValueUnit> netValues;
    private NetValueBean.RecentNetValue recentData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_net_worth, container, false);
        keyText = (TextView) view.findViewById(R.id.recent_key);
        listView = (ListView) view.findViewById(R.id.my_holding_lv);
        // Runs after keyText and listView are found, since bindData writes to both.
        bindData();
        return view;
    }

    private void bindData() {
        netValues = new ArrayList<>();
        // A null arguments bundle, recent_data, more_data or netvalue_datas throws
        // NullPointerException in this method.
        recentData = (NetValueBean.RecentNetValue) getArguments().getSerializable("recent_data");
        keyText.setText(recentData.more_data.key);
        netValues.add(recentData.netvalue_cols);
        netValues.addAll(recentData.netvalue_datas);
        adapter = new LVAdapter(getActivity(), netValues);
        listView.setAdapter(adapter);
        // The listener is set only after recentData is assigned, because onClick reads
        // recentData.more_data.value.
        keyText.setOnClickListener(this);
    }

    @Override
    public void initView() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recent_key:
                // The shown text is more_data.key, and its paired value is the URL opened here.
                ContextUtil.openUrl(getActivity(), recentData.more_data.value);
                break;
        }
    }

    private class ViewHolder {
        TextView dateView;
        TextView totalNetValueView;
        TextView netValueView;
        TextView dailyChangeView;
    }

    private class LVAdapter extends BaseAdapter {

        private Context context;

        private List<NetValueUnit> netValues;

        public LVAdapter(Context context, List<NetValueUnit> netValues) {
            this.context = context;
            this.netValues = netValues;
        }

        @Override
        public int getCount() {
            // Caps rows at six. For example, a header plus nine data rows (10 units) shows the
            // header and the first five data rows. A null list gives 0.
            return netValues != null
                    ? (netValues.size() > 6 ? 6 : netValues.size()) : 0;
        }

        @Override
        public Object getItem(int position) {
            return getUnit(position);
        }

        /**
         * 获取item
         */
        public NetValueUnit getUnit(int pos) {
            // No bounds check is needed for list positions, since getCount never exceeds the list
            // size.
            return netValues != null ? netValues.get(pos) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A new row inflates and caches its four text views in the tag, and a recycled row
            // reuses that tag instead of calling findViewById again.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.lv_item_net_worth, null);
                viewHolder.dateView = (TextView) convertView.findViewById(R.id.net_worth_time);
                viewHolder.totalNetValueView = (TextView) convertView.findViewById(R.id.net_worth_totles);
                viewHolder.netValueView = (TextView) convertView.findViewById(R.id.net_worth_net_value);
                viewHolder.dailyChangeView = (TextView) convertView.findViewById(R.id.net_worth_growth_rate);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            NetValueUnit unit = getUnit(position);
            // Colours are set on every bind in both branches because a recycled row may last have
            // shown the header.
            if (position == 0) {
                viewHolder.dateView.setTextColor(Util.getColorSafe(context, R.color.data));
                viewHolder.totalNetValueView.setTextColor(Util.getColorSafe(context, R.color.data));
                viewHolder.netValueView.setTextColor(Util.getColorSafe(context, R.color.data));
            } else {
                viewHolder.dateView.setTextColor(Util.getColorSafe(context, R.color.text_deep));
                viewHolder.totalNetValueView.setTextColor(Util.getColorSafe(context, R.color.text_deep));
                viewHolder.netValueView.setTextColor(Util.getColorSafe(context, R.color.text_deep));
            }
            viewHolder.dateView.setText(unit.date);
            viewHolder.totalNetValueView.setText(unit.total_net_value);
            viewHolder.netValueView.setText(unit.net_value);
            // daily_change must be non-null. Its leading sign picks the colour: "+0.12" uses
            // profit_increase, "-0.05" uses profit_descend, and anything else, such as the
            // header's label, uses the data colour.
            if (unit.daily_change.startsWith("+")) {
                viewHolder.dailyChangeView.setTextColor(Util.getColorSafe(context, R.color.profit_increase));
            } else if (unit.daily_change.startsWith("-")) {
                viewHolder.dailyChangeView.setTextColor(Util.getColorSafe(context, R.color.profit_descend));
            } else {
                viewHolder.dailyChangeView.setTextColor(Util.getColorSafe(context, R.color.data));
            }
            viewHolder.dailyChangeView.setText(unit.daily_change);
            return convertView;
        }
    }
}
