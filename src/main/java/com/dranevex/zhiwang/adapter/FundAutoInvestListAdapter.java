/*
 * Lists auto-investment plans. Each row shows the plan name and up to three key/value info blocks,
 * and the divider is hidden under the last row. A null list is tolerated: getCount returns 0 and
 * getBean returns null. The click listener is optional, can be set after construction, and
 * receives the clicked view, the position and an id equal to that position.
 */
package com.dranevex.zhiwang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.FundAutoInvestBean;

import java.util.List;

public class FundAutoInvestListAdapter extends BaseAdapter {
    private Context context;
    private OnItemClickListener itemClickListener;
    private List<FundAutoInvestBean> beans;

    public FundAutoInvestListAdapter(Context context, List<FundAutoInvestBean> beans) {
        // Builds the adapter with no listener; one can be attached later with
        // setItemClickListener.
        this(context, beans, null);
    }

    public FundAutoInvestListAdapter(Context context, List<FundAutoInvestBean> beans,
                                     OnItemClickListener listener) {
        this.context = context;
        this.beans = beans;
        this.setItemClickListener(listener);
    }

    @Override
    public int getCount() {
        return beans != null ? beans.size() : 0;
    }

    public FundAutoInvestBean getBean(int position) {
        // Returns null only when the list itself is null; otherwise an out-of-range position
        // throws.
        return beans != null ? beans.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return getBean(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_asset_fund_auto_invest, null);
            holder = new ViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_product_name);
            holder.info1Container = (LinearLayout) convertView.findViewById(R.id.linear_auto_invest_info1);
            holder.info2Container = (LinearLayout) convertView.findViewById(R.id.linear_auto_invest_info2);
            holder.info3Container = (LinearLayout) convertView.findViewById(R.id.linear_auto_invest_info3);
            holder.hint1Text = (TextView) convertView.findViewById(R.id.tv_info_hint1);
            holder.hint2Text = (TextView) convertView.findViewById(R.id.tv_info_hint2);
            holder.hint3Text = (TextView) convertView.findViewById(R.id.tv_info_hint3);
            holder.content1Text = (TextView) convertView.findViewById(R.id.tv_info_content1);
            holder.content2Text = (TextView) convertView.findViewById(R.id.tv_info_content2);
            holder.content3Text = (TextView) convertView.findViewById(R.id.tv_info_content3);
            holder.bottomDivider = convertView.findViewById(R.id.v_divider_bottom);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FundAutoInvestBean bean = getBean(position);
        if (bean != null) {
            holder.nameText.setText(bean.name);
            // All three blocks are reset to INVISIBLE, and then one block is shown per info entry.
            // A recycled row therefore hides blocks it no longer needs while keeping their space.
            // For example, two entries show blocks 1 and 2 and leave block 3 blank. bean.info is
            // read without a null check, so every bean needs a non-null info list.
            holder.info1Container.setVisibility(View.INVISIBLE);
            holder.info2Container.setVisibility(View.INVISIBLE);
            holder.info3Container.setVisibility(View.INVISIBLE);

            if (bean.info.size() > 0) {
                holder.info1Container.setVisibility(View.VISIBLE);
                holder.hint1Text.setText(bean.info.get(0).key);
                holder.content1Text.setText(bean.info.get(0).value);
            }

            if (bean.info.size() > 1) {
                holder.info2Container.setVisibility(View.VISIBLE);
                holder.hint2Text.setText(bean.info.get(1).key);
                holder.content2Text.setText(bean.info.get(1).value);
            }

            if (bean.info.size() > 2) {
                holder.info3Container.setVisibility(View.VISIBLE);
                holder.hint3Text.setText(bean.info.get(2).key);
                holder.content3Text.setText(bean.info.get(2).value);
            }

        }

        // Only the final row drops its divider, and the visibility is set both ways because views
        // are recycled.
        if (position == getCount() - 1) {
            holder.bottomDivider.setVisibility(View.GONE);
        } else {
            holder.bottomDivider.setVisibility(View.VISIBLE);
        }

        // The lambda captures this bind's position and reads the listener at click time, so a
        // listener set later also handles rows already on screen.
        convertView.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, position, getItemId(position));
            }
        });
        return convertView;
    }

    /**
     * Can be replaced or cleared with null at any time.
     */
    public void setItemClickListener(OnItemClickListener clickListener) {
        this.itemClickListener = clickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position, long id);
    }

    private static class ViewHolder {
        TextView nameText;
        LinearLayout info1Container;
        LinearLayout info2Container;
        LinearLayout info3Container;
        TextView hint1Text;
        TextView hint2Text;
        TextView hint3Text;
        TextView content1Text;
        TextView content2Text;
        TextView content3Text;
        View bottomDivider;
    }
}
