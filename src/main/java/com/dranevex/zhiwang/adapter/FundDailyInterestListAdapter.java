/*
 * Shows daily-interest entries as key/value rows and doubles as a load-more trigger: whenever
 * getView binds the last position, it calls the registered IOnLastItemVisibleListener. Values are
 * passed through StringFormatUtil.colorize before display. The list is held by reference, so the
 * caller appends entries and then notifies the adapter.
 */
package com.dranevex.zhiwang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.util.StringFormatUtil;

import java.util.List;

public class FundDailyInterestListAdapter extends BaseAdapter implements ILoadMoreAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<KeyValue> items;
    private IOnLastItemVisibleListener lastItemListener;

    public FundDailyInterestListAdapter(List<KeyValue> items, Context context) {
        this.items = items;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // A position at or past the end returns null instead of throwing; a negative position
        // still throws from List.get.
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_fund_daily_interest, parent, false);
            holder = new ViewHolder();
            holder.keyText = (TextView) convertView.findViewById(R.id.tv_key);
            holder.valueText = (TextView) convertView.findViewById(R.id.tv_value);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        KeyValue item = items.get(position);
        // A null key or value is shown as empty text, so a recycled row does not keep the previous
        // entry's text.
        holder.keyText.setText(item.key != null ? item.key : "");
        if (item.value != null) {
            holder.valueText.setText(StringFormatUtil.colorize(context, item.value));
        } else {
            holder.valueText.setText("");
        }

        // This fires every time the last row is bound, including re-binds after scrolling back or
        // a redraw. The listener must therefore tolerate repeated calls, for example by ignoring
        // them while a load is already running.
        if (position == getCount() - 1 && lastItemListener != null) {
            lastItemListener.onLastItemVisible();
        }
        return convertView;
    }

    public void setLastItemListener(IOnLastItemVisibleListener lastItemListener) {
        this.lastItemListener = lastItemListener;
    }

    private static class ViewHolder {
        TextView keyText;
        TextView valueText;
    }
}
