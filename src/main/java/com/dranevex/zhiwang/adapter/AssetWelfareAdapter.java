/*
 * Lays out KeyValue entries as tiles in a RecyclerView, showing key as the title, value as the
 * amount and icon as an image. Tile width is chosen at bind time from the item count and the
 * screen width. A click opens extra as a page when it is an http URL and is always tracked.
 * setItems replaces the array and refreshes everything.
 */
package com.dranevex.zhiwang.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DisplayMetricsUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

public class AssetWelfareAdapter extends RecyclerView.Adapter<AssetWelfareAdapter.ViewHolder> {
    /**
     * Null until setItems; getItemCount treats null as empty.
     */
    private KeyValue[] items;
    private Context context;

    public AssetWelfareAdapter(Context context) {
        this.context = context;
    }

    public void setItems(KeyValue[] items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent; the width is assigned in onBindViewHolder.
        View view = LayoutInflater.from(context).inflate(R.layout.item_layout_assets_welfare, null, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // This guard also covers a null array, and it ensures the division below never sees a
        // count of 0.
        if (getItemCount() == 0) {
            return;
        }
        KeyValue keyValue = items[position];
        if (keyValue == null) {
            return;
        }
        ViewGroup.LayoutParams params;
        // Fewer than 5 items share the screen width equally, e.g. 3 items on 1080px get 360px
        // each. With 5 or more, each tile is width/4.5, 240px on 1080px, so about four and a half
        // show.
        if (getItemCount() < 5) {
            // Integer division drops the remainder, for example 1080 / 7 is not reached here but
            // 1080 / 4 is 270 exactly, while 1000 / 3 gives 333.
            params = new ViewGroup.LayoutParams(DisplayMetricsUtil.getScreenWidth() / getItemCount(), ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            params = new ViewGroup.LayoutParams((int) (DisplayMetricsUtil.getScreenWidth() / 4.5), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        viewHolder.itemView.setLayoutParams(params);

        if (!TextUtils.isEmpty(keyValue.icon)) {
            Util.loadImage(viewHolder.icon, keyValue.icon);
        } else {
            // Setting the placeholder explicitly keeps a recycled tile from showing the previous
            // item's icon.
            viewHolder.icon.setImageResource(R.drawable.icon_image_loading_place_holder);
        }
        viewHolder.itemView.setOnClickListener(view -> {
            if (StringUtil.isHttpUrl(keyValue.extra)) {
                ContextUtil.openUrl(context, keyValue.extra);
            }
            // The tracked label joins the my_welfare string and the key with a dash.
            TrackingUtil.trackClick(context, context.getString(R.string.my_welfare) + "-" + keyValue.key);
        });

        viewHolder.titleText.setText(keyValue.key);
        viewHolder.amountText.setText(keyValue.value);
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
        ImageView icon;
        TextView titleText;
        TextView amountText;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.assets_welfare_item_icon);
            titleText = (TextView) itemView.findViewById(R.id.assets_welfare_item_title);
            amountText = (TextView) itemView.findViewById(R.id.assets_welfare_item_amount);
        }
    }
}
