/*
 * Shows asset summaries in a list. Each row has a title, up to three key/value columns, an
 * optional line of status tips, and top and bottom dividers. getView reuses the CommonViewHolder
 * kept in the row's tag, fills it through bindAsset, and then attaches a click listener that
 * reports the asset at that position to the ItemOnClickListener. The list is held by reference
 * rather than copied, so the caller's changes appear after notifyDataSetChanged, and a null list
 * makes getCount throw.
 */
package com.dranevex.zhiwang.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.AssetItemSimpleInfo;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.util.Util;

import java.util.List;

public class FundAssetListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<AssetItemSimpleInfo> assets;
    /**
     * May be null, in which case row clicks are ignored.
     */
    private ItemOnClickListener itemClickListener;
    /**
     * Fixed at construction time and applied to every row, including the last one.
     */
    private boolean showBottomDivider;

    public FundAssetListAdapter(Context context, List<AssetItemSimpleInfo> assets, ItemOnClickListener listener, boolean showBottomDivider) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.assets = assets;
        this.itemClickListener = listener;
        this.showBottomDivider = showBottomDivider;
    }

    @Override
    public int getCount() {
        return assets.size();
    }

    @Override
    public Object getItem(int position) {
        return assets.get(position);
    }

    /**
     * 以资产id作为唯一id
     */
    @Override
    public long getItemId(int position) {
        // Two assets that share an asset_id also share an item id.
        return assets.get(position).asset_id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CommonViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_asset_list, null);
            holder = new CommonViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CommonViewHolder) convertView.getTag();
        }

        bindAsset(holder, position);
        // A new listener is attached on every bind and captures the current position. A recycled
        // row therefore reports the asset it shows now, read from the list at click time.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(assets.get(position));
                }
            }
        });
        return convertView;
    }

    private void bindAsset(CommonViewHolder holder, int position) {
        AssetItemSimpleInfo asset = assets.get(position);
        // The first row hides its top divider, and every other row shows one. Both cases are set
        // explicitly because views are recycled.
        if (position == 0) {
            holder.topDivider.setVisibility(View.GONE);
        } else {
            holder.topDivider.setVisibility(View.VISIBLE);
        }
        bindKeyValues(asset.asset_tips, holder);
        holder.title.setText(asset.asset_title);
        bindStatusTips(holder, asset);
        if (showBottomDivider) {
            holder.bottomDivider.setVisibility(View.VISIBLE);
        } else {
            holder.bottomDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the columns from left to right by array length: 0 hides all three, 1 shows left, 2
     * shows left and mid, and 3 or more shows all three, ignoring any extra entries. Only the mid
     * and right values get a trend colour; the left value keeps the colour set by the layout. A
     * null array is treated as empty.
     */
    private void bindKeyValues(KeyValue[] items, CommonViewHolder holder) {
        if (items == null) items = new KeyValue[0];
        if (items.length > 0) {
            holder.leftContainer.setVisibility(View.VISIBLE);
            holder.leftKey.setText(items[0].key);
            holder.leftValue.setText(items[0].value);
        } else {
            holder.leftContainer.setVisibility(View.GONE);
        }
        if (items.length > 1) {
            holder.midContainer.setVisibility(View.VISIBLE);
            holder.midKey.setText(items[1].key);
            holder.midValue.setText(items[1].value);
            // The colour is derived from the value's text by Util.getTrendColor.
            holder.midValue.setTextColor(Util.getTrendColor(context, items[1].value));
        } else {
            holder.midContainer.setVisibility(View.GONE);
        }
        if (items.length > 2) {
            holder.rightContainer.setVisibility(View.VISIBLE);
            holder.rightKey.setText(items[2].key);
            holder.rightValue.setText(items[2].value);
            holder.rightValue.setTextColor(Util.getTrendColor(context, items[2].value));
        } else {
            holder.rightContainer.setVisibility(View.GONE);
        }
    }

    private void bindStatusTips(CommonViewHolder holder, AssetItemSimpleInfo asset) {
        // The container shows when at least one of the two tips is non-empty.
        boolean isShow = !(TextUtils.isEmpty(asset.asset_status_tip)
                && TextUtils.isEmpty(asset.asset_status_tip_add));
        holder.extraTipContainer.setVisibility(isShow ? View.VISIBLE : View.GONE);
        if (TextUtils.isEmpty(asset.asset_status_tip)) {
            // An empty tip becomes INVISIBLE rather than GONE, so it still takes up its space. For
            // example, if only asset_status_tip_add is set, the container shows with a blank slot
            // where the first tip would be.
            holder.extraTip.setVisibility(View.INVISIBLE);
        } else {
            holder.extraTip.setVisibility(View.VISIBLE);
            holder.extraTip.setText(asset.asset_status_tip);
        }
        if (TextUtils.isEmpty(asset.asset_status_tip_add)) {
            holder.extraTipAdd.setVisibility(View.INVISIBLE);
        } else {
            holder.extraTipAdd.setVisibility(View.VISIBLE);
            holder.extraTipAdd.setText(asset.asset_status_tip_add);
        }
    }

    /**
     * Non-static inner class whose constructor looks up every row view once, by id, from the
     * inflated layout.
     */
    private class CommonViewHolder {
        TextView title;
        LinearLayout leftContainer; // left资产值容器
        LinearLayout midContainer; // mid资产值容器
        LinearLayout rightContainer; // right资产值容器
        TextView leftKey;
        TextView leftValue;
        TextView midKey;
        TextView midValue;
        TextView rightKey;
        TextView rightValue;

        ViewGroup extraTipContainer;
        TextView extraTip;
        TextView extraTipAdd;
        View topDivider;
        View bottomDivider;

        CommonViewHolder(View convertView) {
            title = (TextView) convertView.findViewById(R.id.tv_title);
            leftContainer = (LinearLayout) convertView.findViewById(R.id.linear_left);
            midContainer = (LinearLayout) convertView.findViewById(R.id.linear_mid);
            rightContainer = (LinearLayout) convertView.findViewById(R.id.linear_right);
            leftKey = (TextView) convertView.findViewById(R.id.tv_left_key);
            leftValue = (TextView) convertView.findViewById(R.id.tv_left_value);
            midKey = (TextView) convertView.findViewById(R.id.tv_mid_key);
            midValue = (TextView) convertView.findViewById(R.id.tv_mid_value);
            rightKey = (TextView) convertView.findViewById(R.id.tv_right_key);
            rightValue = (TextView) convertView.findViewById(R.id.tv_right_value);
            extraTip = (TextView) convertView.findViewById(R.id.tv_extra_tip);
            extraTipAdd = (TextView) convertView.findViewById(R.id.tv_extra_tip_add);
            extraTipContainer = (ViewGroup) convertView.findViewById(R.id.rl_extra_tip_container);
            topDivider = convertView.findViewById(R.id.v_divider_top);
            bottomDivider = convertView.findViewById(R.id.v_divider_bottom);
        }
    }

    /**
     * The callback receives the asset object itself rather than its position.
     */
    public interface ItemOnClickListener {
        void onItemClick(AssetItemSimpleInfo asset);
    }
}
