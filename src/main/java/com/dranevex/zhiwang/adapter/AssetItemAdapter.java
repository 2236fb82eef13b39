/*
 * Shows asset summary rows in the item_asset_basic_info layout. getView inflates a row once and
 * caches its views in CommonViewHolder. On each bind, bindItem fills up to three key/value columns
 * from asset_tips and the title. It also sets an icon picked by the asset_tips entry found by id
 * "icon", the interest tip and the status tips, then shows or hides the bottom divider. In compact
 * mode the interest tip and the continue-invest icon are hidden when the holder is built, and
 * their bind steps are skipped. Row clicks and clicks on the cont_invest icon go to
 * ItemOnClickListener, and an optional ItemViewShowListener is told about every bind.
 */
package com.dranevex.zhiwang.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.AssetItemSimpleInfo;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.List;

/**
 * 资产列表的Adapter
 */
public class AssetItemAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<AssetItemSimpleInfo> items;
    private ItemOnClickListener onClickListener;
    private ItemViewShowListener viewShowListener;
    private Context context;

    /**
     * Fixed at construction; it decides both what the holder hides and whether bindIcon and
     * bindInterestTip run.
     */
    private boolean compact = false;
    /**
     * The four-argument constructor passes false, so rows have no bottom divider unless it is
     * asked for.
     */
    private boolean showDivider;

    public AssetItemAdapter(Context context, List<AssetItemSimpleInfo> items, ItemOnClickListener listener, boolean compact) {
        // Delegates with showDivider set to false.
        this(context, items, listener, compact, false);
    }

    public AssetItemAdapter(Context context, List<AssetItemSimpleInfo> items, ItemOnClickListener listener, boolean compact, boolean showDivider) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.onClickListener = listener;
        this.compact = compact;
        this.showDivider = showDivider;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are the asset_id values, not positions.
        return items.get(position).asset_id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_asset_basic_info, null);
            // compact is baked into the holder here; since the adapter's compact never changes,
            // every recycled holder matches it.
            convertView.setTag(new CommonViewHolder(convertView, compact));
        }
        bindItem((CommonViewHolder) convertView.getTag(), items.get(position));
        // The listener is recreated on each bind so it captures this bind's position, and it is
        // checked for null at click time, so with no listener the rows do nothing.
        convertView.setOnClickListener(v -> {
            if (null != onClickListener) {
                onClickListener.onItemClick(items.get(position));
            }
        });
        // Called after binding and for every bind, including recycled views, so the listener sees
        // the filled row and may be told about the same position more than once.
        if (null != viewShowListener) {
            viewShowListener.onItemViewShow(position, convertView);
        }
        return convertView;
    }

    /**
     * Caches the row's views so findViewById runs only when a row is inflated.
     */
    class CommonViewHolder {
        TextView keyLeft;
        TextView valueLeft;
        TextView keyMedium;
        TextView valueMedium;
        TextView keyRight;
        TextView valueRight;
        TextView title;
        ImageView continueInvestIcon;
        TextView extraInterestTip;
        TextView extraTip;
        TextView extraTipAdd;
        ViewGroup extraTipContainer;
        ImageView liquidateIcon;
        View dividerBottom;

        public CommonViewHolder(View view, boolean compact) {
            keyLeft = (TextView) view.findViewById(R.id.tv_key_left);
            valueLeft = (TextView) view.findViewById(R.id.tv_value_left);

            keyMedium = (TextView) view.findViewById(R.id.tv_key_medium);
            valueMedium = (TextView) view.findViewById(R.id.tv_value_medium);

            keyRight = (TextView) view.findViewById(R.id.tv_key_right);
            valueRight = (TextView) view.findViewById(R.id.tv_value_right);

            title = (TextView) view.findViewById(R.id.tv_title);
            continueInvestIcon = (ImageView) view.findViewById(R.id.iv_continue_invest_state);
            extraInterestTip = (TextView) view.findViewById(R.id.tv_extra_interest_tip);
            extraTip = (TextView) view.findViewById(R.id.tv_extra_tip);
            extraTipAdd = (TextView) view.findViewById(R.id.tv_extra_tip_add);
            extraTipContainer = (ViewGroup) view.findViewById(R.id.rl_extra_tip_container);
            liquidateIcon = (ImageView) view.findViewById(R.id.iv_liquidate_status);
            dividerBottom = view.findViewById(R.id.v_divider_bottom);

            // Hidden only once; in compact mode bindIcon and bindInterestTip return early, so
            // these two views are never made visible again.
            if (compact) {//隐藏加息提示和续投图标
                extraInterestTip.setVisibility(View.GONE);
                continueInvestIcon.setVisibility(View.GONE);
            }
        }
    }

    private void bindItem(CommonViewHolder viewHolder, AssetItemSimpleInfo item) {
        bindKeyValues(item.asset_tips, viewHolder);
        viewHolder.title.setText(item.asset_title);
        bindIcon(viewHolder, item);
        bindInterestTip(viewHolder, item);
        bindStatusTips(viewHolder, item);
        // Set on every bind because recycled views keep whatever visibility they had before.
        if (showDivider) {
            viewHolder.dividerBottom.setVisibility(View.VISIBLE);
        } else {
            viewHolder.dividerBottom.setVisibility(View.GONE);
        }
    }

    private void bindKeyValues(KeyValue[] keyValues, CommonViewHolder viewHolder) {
        // All are hidden first, so a row with fewer entries, or a null array, shows nothing left
        // over. INVISIBLE keeps their space, so the columns stay aligned.
        viewHolder.keyLeft.setVisibility(View.INVISIBLE);
        viewHolder.keyMedium.setVisibility(View.INVISIBLE);
        viewHolder.keyRight.setVisibility(View.INVISIBLE);

        viewHolder.valueLeft.setVisibility(View.INVISIBLE);
        viewHolder.valueMedium.setVisibility(View.INVISIBLE);
        viewHolder.valueRight.setVisibility(View.INVISIBLE);
        if (null == keyValues) {
            return;
        }

        // Columns fill from left to right by array index: two entries show left and medium and
        // keep right invisible, and entries past the third are not shown.
        if (keyValues.length > 0) {
            viewHolder.keyLeft.setText(keyValues[0].key);
            viewHolder.valueLeft.setText(keyValues[0].value);
            viewHolder.keyLeft.setVisibility(View.VISIBLE);
            viewHolder.valueLeft.setVisibility(View.VISIBLE);
        }

        if (keyValues.length > 1) {
            viewHolder.keyMedium.setText(keyValues[1].key);
            viewHolder.valueMedium.setText(keyValues[1].value);
            viewHolder.keyMedium.setVisibility(View.VISIBLE);
            viewHolder.valueMedium.setVisibility(View.VISIBLE);
        }

        if (keyValues.length > 2) {
            viewHolder.keyRight.setText(keyValues[2].key);
            viewHolder.valueRight.setText(keyValues[2].value);
            viewHolder.keyRight.setVisibility(View.VISIBLE);
            viewHolder.valueRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 自定义标签
     */
    private void bindStatusTips(CommonViewHolder viewHolder, AssetItemSimpleInfo item) {
        // The container shows when either tip is non-empty; each child is then shown or hidden on
        // its own.
        boolean isStatusTipVisiable = !TextUtils.isEmpty(item.asset_status_tip) || !TextUtils.isEmpty(item.asset_status_tip_add);
        viewHolder.extraTipContainer.setVisibility(isStatusTipVisiable ? View.VISIBLE : View.GONE);

        if (TextUtils.isEmpty(item.asset_status_tip)) {
            viewHolder.extraTip.setVisibility(View.GONE);
        } else {
            viewHolder.extraTip.setVisibility(View.VISIBLE);
            viewHolder.extraTip.setText(item.asset_status_tip);
            // Type 1 gets color_ec4c00 text with icon_yunying_normal at its start. Any other type
            // gets color_999999 and clears the drawable, which a recycled row might still carry.
            if (item.asset_status_tip_type == 1) {
                viewHolder.extraTip.setTextColor(ContextCompat.getColor(context, R.color.color_ec4c00));
                viewHolder.extraTip.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_yunying_normal, 0, 0, 0);
            } else {
                viewHolder.extraTip.setTextColor(ContextCompat.getColor(context, R.color.color_999999));
                viewHolder.extraTip.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }

        if (TextUtils.isEmpty(item.asset_status_tip_add)) {
            viewHolder.extraTipAdd.setVisibility(View.GONE);
        } else {
            viewHolder.extraTipAdd.setVisibility(View.VISIBLE);
            viewHolder.extraTipAdd.setText(item.asset_status_tip_add);
        }
    }

    private void bindInterestTip(CommonViewHolder viewHolder, AssetItemSimpleInfo item) {
        if (compact) {
            return;
        }
        // The text is set even when it is empty and hidden, which clears a recycled row's old tip.
        viewHolder.extraInterestTip.setVisibility(TextUtils.isEmpty(item.interest_tip) ? View.GONE : View.VISIBLE);
        viewHolder.extraInterestTip.setText(item.interest_tip);
    }

    private void bindIcon(CommonViewHolder viewHolder, AssetItemSimpleInfo item) {
        if (compact) {
            return;
        }
        // Both icons are hidden first, so a recycled row keeps no earlier item's icon, and no icon
        // entry or an unknown key leaves both hidden.
        viewHolder.continueInvestIcon.setVisibility(View.GONE);
        viewHolder.liquidateIcon.setVisibility(View.GONE);
        KeyValue keyValue = KeyValueUtil.findById(item.asset_tips, "icon");
        if (keyValue != null) {
            if(TextUtils.equals(keyValue.key, "cont_invest")) {
                viewHolder.continueInvestIcon.setVisibility(View.VISIBLE);
                Util.loadScaledBitmap(viewHolder.continueInvestIcon, keyValue.value, viewHolder.continueInvestIcon.getContext().getResources().getDimensionPixelOffset(R.dimen.reinvest_status_ic_height), false);
                // Only "cont_invest" reports clicks; its value is the image given to
                // loadScaledBitmap.
                viewHolder.continueInvestIcon.setOnClickListener(v -> {
                    if(null != onClickListener) {
                        onClickListener.onContinueInvestClick(item);
                    }
                });
            } else if (TextUtils.equals(keyValue.key, "zanqianbao")){
                viewHolder.continueInvestIcon.setVisibility(View.VISIBLE);
                Util.loadScaledBitmap(viewHolder.continueInvestIcon, keyValue.value, viewHolder.continueInvestIcon.getContext().getResources().getDimensionPixelOffset(R.dimen.reinvest_status_ic_height), false);
                // Removes a listener left over when this view was last bound to a cont_invest
                // item, so these icons report no clicks.
                viewHolder.continueInvestIcon.setOnClickListener(null);
            } else if (TextUtils.equals(keyValue.key, "liquidate")) {
                viewHolder.liquidateIcon.setVisibility(View.VISIBLE);
                // The liquidate icon goes to its own view through loadImage, without the fixed
                // height used for the other two icons.
                Util.loadImage(viewHolder.liquidateIcon, keyValue.value);
            }
        }
    }

    /**
     * Can be set after construction; it takes effect from the next bind.
     */
    public void setItemViewShowListener(ItemViewShowListener listener) {
        viewShowListener = listener;
    }

    /**
     * onItemClick fires for a row tap, and onContinueInvestClick only for a tap on a cont_invest
     * icon.
     */
    public interface ItemOnClickListener {
        void onItemClick(AssetItemSimpleInfo item);
        void onContinueInvestClick(AssetItemSimpleInfo item);
    }

    /**
     * Receives the position and the already-bound row view on each getView.
     */
    public interface ItemViewShowListener {
        void onItemViewShow(int position, View view);
    }
}
