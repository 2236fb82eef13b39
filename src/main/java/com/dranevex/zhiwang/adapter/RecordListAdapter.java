/*
 * Binds a list of TradeRecord objects to list rows, reusing recycled rows through a ViewHolder
 * kept in each row's tag. getView fills the title, channel, date and state text. It shows or hides
 * an optional colored tag and an optional colored amount description, and hides the top divider on
 * the first row. When the last position is bound, the registered IOnLastItemVisibleListener is
 * told, so the host can fetch and append more records; with a null listener no callback is made.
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
import com.dranevex.zhiwang.util.Util;

import java.util.List;

public class RecordListAdapter extends BaseAdapter implements ILoadMoreAdapter {

    /**
     * Held by reference, so changes the caller makes to this list show after notifyDataSetChanged.
     * getCount reads its size directly, so it must not be null.
     */
    private List<TradeRecord> records;
    private LayoutInflater inflater = null;
    private IOnLastItemVisibleListener lastItemListener = null;
    private Context context;

    public RecordListAdapter(Context context, List<TradeRecord> list) {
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
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row is available, so the layout is inflated and its
        // child views are looked up once and cached in the holder; reuse skips the findViewById
        // calls.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_child_edu_transaction_record_list, parent, false);
            holder = new ViewHolder();

            holder.divider = convertView.findViewById(R.id.view_top_divider);

            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tagView = (TextView) convertView.findViewById(R.id.tv_title_tag);
            holder.bankCardType = (TextView) convertView.findViewById(R.id.tv_bank_card_type);

            holder.date = (TextView) convertView.findViewById(R.id.tv_date);
            holder.benefit = (TextView) convertView.findViewById(R.id.tv_benefit);
            holder.state = (TextView) convertView.findViewById(R.id.tv_state);
            holder.detailIcon = (ImageView) convertView.findViewById(R.id.iv_detail);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TradeRecord record = records.get(position);

        // Both branches set visibility because rows are recycled: a row first used at position 0
        // would otherwise keep its divider hidden at later positions.
        if (position == 0) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        //根据类型标签不同，设置不同颜色
        if (!TextUtils.isEmpty(record.order_description)) {
            holder.tagView.setVisibility(View.VISIBLE);
            holder.tagView.setText(record.order_description);
            holder.tagView.setTextColor(Util.getColorSafe(context, record.getProductTypeColor()));
        } else {
            holder.tagView.setVisibility(View.GONE);
        }

        holder.title.setText(record.product_name);
        holder.bankCardType.setText(record.order_channel);
        holder.date.setText(record.create_at);

        // As with the tag, GONE is set explicitly so that a recycled row does not keep the
        // previous record's amount text.
        if (!TextUtils.isEmpty(record.amount_description)) {
            holder.benefit.setVisibility(View.VISIBLE);
            holder.benefit.setText(record.amount_description);
            holder.benefit.setTextColor(Util.getColorSafe(context, record.getDescriptionColor()));
        } else {
            holder.benefit.setVisibility(View.GONE);
        }

        holder.state.setText(record.description);

        // Fires on every bind of the last position, including rebinds after scrolling back, so the
        // listener can be called more than once for the same end of the list.
        if (position == getCount() - 1) { //最后一项可能是用来加载更多的
            if (lastItemListener != null) {
                lastItemListener.onLastItemVisible();
            }
        }

        return convertView;
    }

    class ViewHolder {
        View divider;

        //标题
        TextView title;
        TextView tagView;

        //银行卡类型
        TextView bankCardType;

        //日期
        TextView date;

        //预期收益
        TextView benefit;

        //交易状态
        TextView state;

        //详情
        ImageView detailIcon;
    }

    public void setOnLastItemVisibleListener(IOnLastItemVisibleListener listener) {
        lastItemListener = listener;
    }

}
