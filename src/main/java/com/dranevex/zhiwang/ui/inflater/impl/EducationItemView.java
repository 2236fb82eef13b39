/*
 * Represents one row of the education plan detail list, tied to a single item type such as
 * "risk_level" or "redeem". createView builds the row and keeps it. bindData reads that kept row,
 * so it must come after createView; it fills the title, the extra text and an optional left icon
 * from the matching detail-tips entry and sets a click handler that routes by type. hasItemData
 * lets the owning group skip types that are absent from the data.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.asset.education.EducationRecordListActivity;
import com.dranevex.zhiwang.activity.asset.fund.FundDailyInterestActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.ItemView;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

public class EducationItemView {
    /**
     * Used both to find the tip entry and to choose the fallback title and the click action.
     */
    private String itemType;
    /**
     * Null until createView runs; reused across later binds.
     */
    private View itemView;

    public EducationItemView(String itemType) {
        this.itemType = itemType;
    }

    public View getItemView() {
        return itemView;
    }

    public View createView(Context context) {
        ItemView itemView = new ItemView(context);
        // The top margin separates rows stacked in a vertical container.
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = Util.getDimensionPixels(R.dimen.margin_10);
        itemView.setLayoutParams(params);
        this.itemView = itemView;
        return itemView;
    }

    /**
     * Call only after createView and only when hasItemData is true for the same array; the plan id
     * and name are passed on to the daily yield and trade record screens.
     */
    public void bindData(KeyValue[] keyValues, final long leboPlanId, final String leboPlanName) {
        final ItemView itemView = (ItemView) getItemView();

        final KeyValue value = KeyValueUtil.findById(keyValues, itemType);
        itemView.setVisibility(View.VISIBLE);
        itemView.setDividerVisible(false);

        // The server label wins; an empty key falls back to the local title, e.g. an empty key for
        // "redeem" gives the redeem string resource.
        String title = TextUtils.isEmpty(value.key) ? getItemTitle(itemView.getContext(), itemType) : value.key;
        String extra = value.extra;

        itemView.setItemData(title, extra, null, v -> {
            // Tracking uses the local title rather than the server label, so the event name stays
            // fixed for a type whatever the server sends.
            TrackingUtil.trackClick(v.getContext(), getItemTitle(itemView.getContext(), itemType));
            handleItemClick(v.getContext(), value, leboPlanId, leboPlanName);
        });

        // GONE rather than INVISIBLE, so a row without an icon leaves no blank space at its left.
        if (!TextUtils.isEmpty(value.icon)) {
            TextView tvIcon = (TextView) itemView.findViewById(R.id.tv_left_icon);
            tvIcon.setVisibility(View.VISIBLE);
            tvIcon.setText(value.icon);
        } else {
            TextView tvIcon = (TextView) itemView.findViewById(R.id.tv_left_icon);
            tvIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Routes on the row's type, not on the entry. risk_level, auto_invest and redeem open the
     * entry's URL. daily_yield opens FundDailyInterestActivity with asset id and title extras.
     * trade_records opens the record list for the plan with a null order type. Unknown types do
     * nothing.
     */
    private void handleItemClick(Context context, KeyValue keyValue, long leboPlanId, String leboPlanName) {
        switch (itemType) {
            case "risk_level":
                ContextUtil.openUrl(context, keyValue.value);
                break;
            case "daily_yield": {
                Intent intent = new Intent(context, FundDailyInterestActivity.class);
                intent.putExtra("asset_id", leboPlanId);
                intent.putExtra("asset_title", leboPlanName);
                context.startActivity(intent);
            }
            break;
            case "trade_records":
                context.startActivity(EducationRecordListActivity.createOrderTypeIntent(context, leboPlanId, null));
                break;
            case "auto_invest": {
                ContextUtil.openUrl(context, keyValue.value);
            }
            break;
            case "redeem": {
                ContextUtil.openUrl(context, keyValue.value);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Returns "" for a type outside the five known ones.
     */
    private String getItemTitle(Context context, String itemType) {
        String title = "";
        switch (itemType) {
            case "risk_level":
                title = context.getString(R.string.risk_level);
                break;
            case "daily_yield":
                title = context.getString(R.string.daily_interest_detail);
                break;
            case "trade_records":
                title = context.getString(R.string.trade_records);
                break;
            case "auto_invest":
                title = context.getString(R.string.auto_invest_manage);
                break;
            case "redeem":
                title = context.getString(R.string.redeem);
                break;
            default:
                break;
        }
        return title;
    }

    /**
     * True when KeyValueUtil.findById finds an entry for this row's type in the array.
     */
    public boolean hasItemData(KeyValue[] keyValues) {
        KeyValue value = KeyValueUtil.findById(keyValues, itemType);
        return value != null;
    }
}
