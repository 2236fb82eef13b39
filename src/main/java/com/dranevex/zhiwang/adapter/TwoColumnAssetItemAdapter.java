/*
 * Binds a list of asset summaries to recycled rows of item_asset_list. getView inflates a row
 * once, caches its views in a CommonViewHolder tag, and on every bind calls bindItem, which fills
 * tags, title, icons, interest tip and status in turn. The hideExtras flag is fixed at
 * construction and shared by two places: the holder constructor hides the interest tip and
 * continue-invest icon once per inflated row, and bindIcons and bindInterest then skip those views
 * entirely. Row and icon clicks go to the listener, which may be null.
 */
package com.dranevex.zhiwang.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.AssetItemSimpleInfo;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.util.KeyValueUtil;

import java.util.List;

public class TwoColumnAssetItemAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<AssetItemSimpleInfo> items;
    private AssetItemAdapter.ItemOnClickListener listener;
    /**
     * When true, the interest tip and continue-invest icon are hidden at inflation, and the bind
     * methods never touch them again, so they stay gone for the row's whole life.
     */
    private boolean hideExtras;

    public TwoColumnAssetItemAdapter(Context context, List<AssetItemSimpleInfo> items, AssetItemAdapter.ItemOnClickListener listener,boolean hideExtras) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
        this.hideExtras = hideExtras;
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
        // The id is the item's asset_id rather than its position.
        return items.get(position).asset_id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with a null parent, so the row gets no layout params from the list; the
            // holder is built only here and reused for every later bind of this view.
            convertView = inflater.inflate(R.layout.item_asset_list, null);
            CommonViewHolder holder = new CommonViewHolder(convertView,hideExtras);
            convertView.setTag(holder);
        }

        // A recycled view keeps its holder and whatever state the previous item left, which is why
        // each bind method below resets its views before setting them.
        CommonViewHolder holder = (CommonViewHolder) convertView.getTag();
        bindItem(holder, items.get(position));

        // A new listener is set on each bind because a recycled row may now stand for a different
        // position; the captured position picks the item at click time.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null != listener){
                    listener.onItemClick(items.get(position));
                }
            }
        });
        return convertView;
    }

    /**
     * bindTags and bindIcons both read asset_tips, but each bind method writes its own separate
     * set of views, so their order does not change the result.
     */
    private void bindItem(CommonViewHolder holder, final AssetItemSimpleInfo info) {
        bindTags(info.asset_tips, holder);
        holder.title.setText(info.asset_title);
        bindIcons(holder, info);
        bindInterest(holder, info);
        bindStatus(holder, info);
    }

    private class CommonViewHolder {
        TextView keyLeft;
        TextView valueLeft;
        TextView keyRight;
        TextView valueRight;
        TextView title;
        NetworkImageView continueInvestIcon;
        TextView interestTip;
        TextView statusTip;
        TextView statusTipAdd;
        ViewGroup statusContainer;
        NetworkImageView liquidateIcon;

        /**
         * The lookups run once per inflated view; hiding the two views here is enough in
         * hideExtras mode, because bindInterest and bindIcons then never change them.
         */
        CommonViewHolder(View view, boolean hideExtras) {
            keyLeft = (TextView) view.findViewById(R.id.tv_key_left);
            valueLeft = (TextView) view.findViewById(R.id.tv_value_left);
            keyRight = (TextView) view.findViewById(R.id.tv_key_right);
            valueRight = (TextView) view.findViewById(R.id.tv_value_right);
            title = (TextView) view.findViewById(R.id.tv_title);
            continueInvestIcon = (NetworkImageView) view.findViewById(R.id.iv_continue_invest_state);
            interestTip = (TextView) view.findViewById(R.id.tv_extra_interest_tip);
            statusTip = (TextView) view.findViewById(R.id.tv_extra_tip);
            statusTipAdd = (TextView) view.findViewById(R.id.tv_extra_tip_add);
            statusContainer = (ViewGroup) view.findViewById(R.id.rl_extra_tip_container);
            liquidateIcon = (NetworkImageView) view.findViewById(R.id.iv_liquidate_status);

            if (hideExtras){
                interestTip.setVisibility(View.GONE);
                continueInvestIcon.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Only the first two tips are shown, left then right; extra tips are ignored here. With null
     * tips, all four views are hidden.
     */
    private void bindTags(KeyValue[] tips, CommonViewHolder holder) {
        // INVISIBLE rather than GONE keeps both columns' space in the layout, and resetting first
        // clears tags left by the previous item; for example, one tip shows only the left pair,
        // and the right pair stays blank but still takes up space.
        holder.keyLeft.setVisibility(View.INVISIBLE);
        holder.keyRight.setVisibility(View.INVISIBLE);
        holder.valueLeft.setVisibility(View.INVISIBLE);
        holder.valueRight.setVisibility(View.INVISIBLE);
        if (null != tips) {
            if (tips.length > 0) {
                holder.keyLeft.setText(tips[0].key);
                holder.valueLeft.setText(tips[0].value);
                holder.keyLeft.setVisibility(View.VISIBLE);
                holder.valueLeft.setVisibility(View.VISIBLE);
            }
            if (tips.length > 1) {
                holder.keyRight.setText(tips[1].key);
                holder.valueRight.setText(tips[1].value);
                holder.keyRight.setVisibility(View.VISIBLE);
                holder.valueRight.setVisibility(View.VISIBLE);
            }
        }
    }

    private void bindStatus(CommonViewHolder holder, AssetItemSimpleInfo info) {
        // The container shows if either text is non-empty. Each text then hides itself with
        // INVISIBLE, so an empty one keeps its place beside the other; for example, an empty tip
        // with a non-empty add text shows the container with only the add text.
        boolean hasStatus = !(TextUtils.isEmpty(info.asset_status_tip) && TextUtils.isEmpty(info.asset_status_tip_add));
        holder.statusContainer.setVisibility(hasStatus ? View.VISIBLE : View.GONE);

        if (TextUtils.isEmpty(info.asset_status_tip)) {
            holder.statusTip.setVisibility(View.INVISIBLE);
        } else {
            holder.statusTip.setVisibility(View.VISIBLE);
            holder.statusTip.setText(info.asset_status_tip);
        }

        if (TextUtils.isEmpty(info.asset_status_tip_add)) {
            holder.statusTipAdd.setVisibility(View.INVISIBLE);
        } else {
            holder.statusTipAdd.setVisibility(View.VISIBLE);
            holder.statusTipAdd.setText(info.asset_status_tip_add);
        }
    }

    private void bindInterest(CommonViewHolder holder, AssetItemSimpleInfo info) {
        if (!hideExtras) {
            // Visibility and text are set together on every bind so a recycled row never keeps a
            // previous item's tip.
            holder.interestTip.setVisibility(TextUtils.isEmpty(info.interest_tip) ? View.GONE : View.VISIBLE);
            holder.interestTip.setText(info.interest_tip);
        }
    }

    private void bindIcons(CommonViewHolder holder, final AssetItemSimpleInfo info) {
        if (!hideExtras){
            // Both icons are reset first, so a recycled row shows no stale icon when this item has
            // no icon entry or an unmatched key.
            holder.continueInvestIcon.setVisibility(View.GONE);
            holder.liquidateIcon.setVisibility(View.GONE);


            // The icon entry comes from the same asset_tips array that bindTags reads; its key
            // picks which image view shows, and its value is passed as the image URL to the shared
            // image loader.
            KeyValue icon = KeyValueUtil.findById(info.asset_tips, "icon");
            if (null != icon) {
                String key = icon.key;
                if (TextUtils.equals("cont_invest", key)) {
                    holder.continueInvestIcon.setVisibility(View.VISIBLE);
                    holder.continueInvestIcon.setImageUrl(icon.value, RequestManager.getImageLoader());
                    holder.continueInvestIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != listener) {
                                listener.onContinueInvestClick(info);
                            }
                        }
                    });
                } else if (TextUtils.equals("zanqianbao", key)) {
                    holder.continueInvestIcon.setVisibility(View.VISIBLE);
                    holder.continueInvestIcon.setImageUrl(icon.value, RequestManager.getImageLoader());
                    // The click listener is cleared so a recycled row that earlier held a
                    // continue-invest item does not forward clicks for this one.
                    holder.continueInvestIcon.setOnClickListener(null);
                } else if (TextUtils.equals("liquidate", key)) {
                    holder.liquidateIcon.setVisibility(View.VISIBLE);
                    holder.liquidateIcon.setImageUrl(icon.value, RequestManager.getImageLoader());
                } else if (TextUtils.equals("fund_combination", key)) {
                    holder.liquidateIcon.setVisibility(View.VISIBLE);
                    holder.liquidateIcon.setImageUrl(icon.value, RequestManager.getImageLoader());
                }
            }
        }

    }

    public interface ItemOnClickListener {}
}
