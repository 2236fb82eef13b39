/*
 * Shows an array of KeyValue entries as fixed-height action rows in a RecyclerView. setItems swaps
 * in the array and triggers a full refresh. onBindViewHolder then fills each row and attaches a
 * click handler that chooses its action from the entry's id. The Context given at construction is
 * used for inflation, dimensions, starting screens and click tracking, and liquidation is started
 * only when that context is a BaseActivity.
 */
package com.dranevex.zhiwang.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.more.MoreActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

public class AssetServiceAdapter extends RecyclerView.Adapter<AssetServiceAdapter.ViewHolder> {
    /**
     * Stays null until setItems is called, and getItemCount reports 0 in that case.
     */
    private KeyValue[] items;
    private Context context;

    public AssetServiceAdapter(Context context) {
        this.context = context;
    }

    public void setItems(KeyValue[] items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the row has no layout params here, which is why
        // onBindViewHolder creates them when they are missing.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_action_view, null, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // A null entry returns early, so the recycled row keeps whatever its previous binding put
        // there.
        KeyValue keyValue = items[position];
        if (keyValue == null) {
            return;
        }
        ViewGroup.LayoutParams params = viewHolder.itemView.getLayoutParams();
        if (params == null) {
            // The height is fixed at dp_45. Params that are already set
            // are kept as they are.
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.dp_45));
        }
        viewHolder.itemView.setLayoutParams(params);
        // Hiding the divider on row 0 keeps the list from starting with a line, and the else
        // branch is needed because recycled rows may have had it hidden.
        if (position == 0) {
            viewHolder.topLine.setVisibility(View.GONE);
        } else {
            viewHolder.topLine.setVisibility(View.VISIBLE);
        }
        // The same margin indents both the top divider and the title so they line up; the casts
        // assume the layout places them in a RelativeLayout.
        int margin = context.getResources().getDimensionPixelSize(R.dimen.margin_15);
        ((RelativeLayout.LayoutParams) viewHolder.topLine.getLayoutParams()).leftMargin = margin;
        // The shared row layout also has a bottom line, an icon and a content text, which this
        // list does not use.
        viewHolder.bottomLine.setVisibility(View.GONE);
        viewHolder.titleIcon.setVisibility(View.GONE);
        viewHolder.contentText.setVisibility(View.GONE);

        viewHolder.titleText.setText(keyValue.key);
        ((RelativeLayout.LayoutParams) viewHolder.titleText.getLayoutParams()).leftMargin = margin;
        // The id "liquidate" starts liquidation, "more" opens MoreActivity, and any other id opens
        // value as a page when it is an http URL and does nothing otherwise; the click is tracked
        // in every case.
        viewHolder.itemView.setOnClickListener(view -> {
            if ("liquidate".equals(keyValue.id)) {
                if (context instanceof BaseActivity) {
                    ((BaseActivity) context).startLiquidate();
                }
            } else if ("more".equals(keyValue.id)) {
                context.startActivity(new Intent(context, MoreActivity.class));
            } else {
                if (StringUtil.isHttpUrl(keyValue.value)) {
                    ContextUtil.openUrl(context, keyValue.value);
                }
            }
            // The label is the other_service string, a dash and the key, for example
            // "<other_service>-Help" when the key is "Help".
            TrackingUtil.trackClick(context, context.getString(R.string.other_service) + "-" + keyValue.key);
        });
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.length;
        } else {
            return 0;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View topLine, bottomLine;
        ImageView titleIcon;
        TextView titleText;
        View redDot;
        TextView contentText;

        public ViewHolder(View itemView) {
            super(itemView);
            topLine = itemView.findViewById(R.id.line_top);
            bottomLine = itemView.findViewById(R.id.line_bottom);
            titleIcon = (ImageView) itemView.findViewById(R.id.img_line_title);
            titleText = (TextView) itemView.findViewById(R.id.tv_action_view_title);
            redDot = itemView.findViewById(R.id.v_red_dot);
            contentText = (TextView) itemView.findViewById(R.id.tv_action_view_content);
        }
    }

}
