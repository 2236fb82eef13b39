/*
 * Shows a fixed six-row preview of a monthly interest schedule: the first three entries, an
 * ellipsis row, then the last two entries, on alternating row backgrounds. getView caches row
 * views in a holder, and bindRow fills them from getItem.
 */
package com.dranevex.zhiwang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.MonthInterest;

public class MonthInterestAdapter extends BaseAdapter {

    private Context context;
    private MonthInterest[] interests;

    public MonthInterestAdapter(Context context, MonthInterest[] interests) {
        this.context = context;
        this.interests = interests;
    }

    @Override
    public int getCount() {
        // 不需要显示全部数据，显示6条数据，其中之一是省略号。
        return 6;
    }

    @Override
    public Object getItem(int i) {
        // Rows 0 to 3 index directly, and rows 4 and 5 map to the last two entries. Example: with
        // 12 entries, row 4 reads index 10 and row 5 reads index 11. Row 3 still reads index 3, so
        // at least four entries are needed, and five avoid showing an entry twice.
        if (i <= 3)
            return interests[i];
        else
            return interests[interests.length - 6 + i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {// 初始化
            // The holder is built only for new views. Recycled views keep theirs in the tag, which
            // bindRow reads back.
            view = LayoutInflater.from(context).inflate(R.layout.item_yuexitong, null);
            ViewHolder holder = new ViewHolder();
            holder.rowLayout = (RelativeLayout) view.findViewById(R.id.rl_yuexitong_interst);
            holder.serialText = (TextView) view.findViewById(R.id.tv_serial_str);
            holder.dueDateText = (TextView) view.findViewById(R.id.tv_due_date);
            holder.expectAmountText = (TextView) view.findViewById(R.id.tv_expect_amount);
            holder.tipText = (TextView) view.findViewById(R.id.tv_tip);

            view.setTag(holder);
        }
        bindRow(i, view);
        return view;
    }

    private void bindRow(int i, View view) {
        MonthInterest interest = (MonthInterest) getItem(i);


        ViewHolder viewHolder = (ViewHolder) view.getTag();

        // Even rows get the tinted background and odd rows white.
        if (i % 2==0) {
            viewHolder.rowLayout.setBackgroundColor(context.getResources()
                    .getColor(R.color.duration_interest_bg));
        } else {
            viewHolder.rowLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        // The else branch restores the hidden views, since a recycled ellipsis row could otherwise
        // reappear with fields missing.
        if (i == 3) {//第四条目改成“......”
            viewHolder.serialText.setVisibility(View.GONE);

            viewHolder.dueDateText.setText("......");

            //隐藏对应内容
            viewHolder.expectAmountText.setVisibility(View.GONE);
            viewHolder.tipText.setVisibility(View.GONE);
        } else {
            viewHolder.serialText.setVisibility(View.VISIBLE);
            viewHolder.serialText.setText(interest.serial_str);

            viewHolder.dueDateText.setText(interest.due_date);

            viewHolder.expectAmountText.setVisibility(View.VISIBLE);
            viewHolder.expectAmountText.setText(interest.expect_amount);

            viewHolder.tipText.setVisibility(View.VISIBLE);
            viewHolder.tipText.setText(interest.tip);
        }


    }

    private class ViewHolder {
        RelativeLayout rowLayout;
        TextView serialText, dueDateText, expectAmountText, tipText;
    }
}
