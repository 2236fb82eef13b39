/*
 * Shows a payback list in a RecyclerView: one summary header row followed by one row per entry of
 * the asset's payback_assets array. getItemViewType marks position 0 as type 1, onCreateViewHolder
 * inflates the header or item layout from that type, and onBindViewHolder sends each holder to
 * bindHeader or bindItem, shifting item positions down by one. Every row reads from the single
 * JiejiegaoAsset passed to the constructor. Tapping an item row starts JiejiegaoRecordActivity
 * with that entry's detail, its tip text and the asset name as the screen title.
 */
package com.dranevex.zhiwang.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.asset.JiejiegaoRecordActivity;
import com.dranevex.zhiwang.bean.JiejiegaoAsset;
import com.dranevex.zhiwang.bean.JiejiegaoAssetInfo;
import com.dranevex.zhiwang.util.Util;

public class JiejiegaoPbAssetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;

    private JiejiegaoAsset asset;

    /**
     * Resolved once in the constructor and read by every ItemViewHolder, which as an inner class
     * can see this adapter's field.
     */
    private int lightGreyColor;

    public JiejiegaoPbAssetAdapter(Context context, JiejiegaoAsset asset) {
        this.context = context;
        this.asset = asset;
        lightGreyColor = Util.getColorSafe(context, R.color.c_light_grey);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 is the header, which getItemViewType returns only for position 0; type 0 and any
        // unknown type fall back to the item layout.
        switch (viewType) {
            case 1:
                return new HeaderViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.header_payback, parent, false));
            case 0:
            default:
                return new ItemViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.item_asset_basic_info, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            bindHeader((HeaderViewHolder) holder);
        } else if (holder instanceof ItemViewHolder) {
            // Position 0 is taken by the header
            bindItem((ItemViewHolder) holder, position - 1);
        }
    }

    private void bindItem(ItemViewHolder holder, int position) {
        // The position has already been shifted by onBindViewHolder, so adapter row 1 maps to
        // index 0; with three entries, rows 1 to 3 read payback_assets[0] to payback_assets[2].
        final JiejiegaoAssetInfo info = asset.payback_assets[position];
        holder.title.setText(info.product.name);

        holder.keyLeft.setText(info.total_amount.key);
        holder.valueLeft.setText(info.total_amount.value);
        holder.keyMedium.setText(info.payback_interest.key);
        holder.valueMedium.setText(info.payback_interest.value);
        holder.keyRight.setText(info.payback_date.key);
        holder.valueRight.setText(info.payback_date.value);

        // The listener captures this row's info, and a new listener is set on every bind, so a
        // recycled holder always opens the entry it currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, JiejiegaoRecordActivity.class);
                intent.putExtra("jiejiegao_asset_detail", info.asset_detail);
                intent.putExtra("jiejiegao_asset_tip_str", info.tip_str);
                // The title comes from the whole asset's name, not from the entry's product name
                // shown in the row.
                intent.putExtra("activity_title", asset.name);
                context.startActivity(intent);
            }
        });
    }

    private void bindHeader(HeaderViewHolder holder) {
        // The header shows totals for the whole asset, each a key/value pair split between a title
        // view and a value view.
        holder.paybackListTitle.setText(asset.payback_assets_tip);
        holder.totalPaybackAsset.setText(asset.total_payback_amount.value);
        holder.totalPaybackAssetTitle.setText(asset.total_payback_amount.key);
        holder.totalPaybackInterest.setText(asset.total_payback_interest.value);
        holder.totalPaybackInterestTitle.setText(asset.total_payback_interest.key);
    }

    @Override
    public int getItemCount() {
        // A null asset or a null array gives no rows at all, header included; otherwise one extra
        // row is added for the header, so 3 entries give 4 rows.
        return asset == null || asset.payback_assets == null ? 0 : asset.payback_assets.length + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // This must agree with the type switch in onCreateViewHolder and the position - 1 shift in
        // onBindViewHolder.
        return position == 0 ? 1 : 0;
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView totalPaybackAssetTitle;
        public TextView totalPaybackAsset;
        public TextView totalPaybackInterestTitle;
        public TextView totalPaybackInterest;
        public TextView paybackListTitle;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            totalPaybackAssetTitle = (TextView) itemView.findViewById(R.id.tv_total_payback_asset_title);
            totalPaybackAsset = (TextView) itemView.findViewById(R.id.tv_total_payback_asset);
            totalPaybackInterestTitle = (TextView) itemView.findViewById(R.id.tv_total_payback_interest_title);
            totalPaybackInterest = (TextView) itemView.findViewById(R.id.tv_total_payback_interest);
            paybackListTitle = (TextView) itemView.findViewById(R.id.tv_payback_list_title);

        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView keyLeft;
        public TextView valueLeft;
        public TextView keyMedium;
        public TextView valueMedium;
        public TextView keyRight;
        public TextView valueRight;

        public ItemViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tv_title);
            keyLeft = (TextView) itemView.findViewById(R.id.tv_key_left);
            valueLeft = (TextView) itemView.findViewById(R.id.tv_value_left);
            keyMedium = (TextView) itemView.findViewById(R.id.tv_key_medium);
            valueMedium = (TextView) itemView.findViewById(R.id.tv_value_medium);
            keyRight = (TextView) itemView.findViewById(R.id.tv_key_right);
            valueRight = (TextView) itemView.findViewById(R.id.tv_value_right);

            // Every text in an item row gets the same light grey colour once, when the holder is
            // created, because bindItem only changes the text.
            title.setTextColor(lightGreyColor);
            keyLeft.setTextColor(lightGreyColor);
            valueLeft.setTextColor(lightGreyColor);
            keyMedium.setTextColor(lightGreyColor);
            valueMedium.setTextColor(lightGreyColor);
            keyRight.setTextColor(lightGreyColor);
            valueRight.setTextColor(lightGreyColor);
        }

    }
}
