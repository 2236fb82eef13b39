/*
 * Binds TradeRecord objects to trade-history rows, caching each row's views in a ViewHolder stored
 * as its tag. getView fills the name, channel, date, state and a formatted signed amount, and
 * shows a forward arrow only when the record has a detail URL. It notifies the registered
 * IOnLastItemVisibleListener whenever the last position is bound.
 */
package com.dranevex.zhiwang.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.TradeRecord;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.List;

public class TradeRecordAdapter extends BaseAdapter implements ILoadMoreAdapter {

    private List<TradeRecord> records;
    private LayoutInflater inflater = null;
    private IOnLastItemVisibleListener lastItemListener = null;
    private Context context = null;

    public TradeRecordAdapter(Context context, List<TradeRecord> list) {
        this.records = list;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem and getItemId give null and 0 for every position, so callers read records from
        // the list they passed in rather than through the adapter.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_trade_record, parent, false);
            holder = new ViewHolder();

            holder.divider = convertView.findViewById(R.id.view_top_divider);

            holder.productName = (TextView) convertView.findViewById(R.id.tv_trade_product_name);
            holder.bank = (TextView) convertView.findViewById(R.id.tv_trade_bank);
            holder.date = (TextView) convertView.findViewById(R.id.tv_trade_date);
            holder.value = (TextView) convertView.findViewById(R.id.tv_trade_value);
            holder.state = (TextView) convertView.findViewById(R.id.tv_trade_state);
            holder.forward = (ImageView) convertView.findViewById(R.id.forward);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TradeRecord record = records.get(position);

        if (position == 0) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        // Set on every bind because rows are recycled; a record with a null or empty detail URL
        // shows no arrow.
        holder.forward.setVisibility(TextUtils.isEmpty(record.detail_url) ? View.GONE : View.VISIBLE);
        holder.productName.setText(record.product_name);
        holder.bank.setText(record.order_channel);
        holder.date.setText(record.create_at);
        // The text is built as the sign, then DecimalUtil.formatCents of the raw amount, then the
        // unit, where a null unit adds nothing. record.getColor picks the text color through
        // Util.getColorSafe.
        holder.value.setText(record.getSymbol() + DecimalUtil.formatCents(record.amount) + (record.amount_unit == null ? "" : record.amount_unit));
        holder.value.setTextColor(Util.getColorSafe(context, record.getColor()));
        holder.state.setText(record.description);

        // Repeats on each bind of the final row, so the listener can be called more than once for
        // the same end of the list.
        if (position == getCount() - 1) { //最后一项可能是用来加载更多的
            if (lastItemListener != null) {
                lastItemListener.onLastItemVisible();
            }
        }

        return convertView;
    }


    class ViewHolder {
        View divider;

        TextView productName;
        TextView bank;
        TextView date;
        TextView value;
        TextView state;
        ImageView forward;
    }

    public void setOnLastItemVisibleListener(IOnLastItemVisibleListener listener) {
        lastItemListener = listener;
    }
}
