/*
 * Shows a one-line notification bar built from the "transfer_info" tip of an education asset, cut
 * with an ellipsis at the end. The tip's extra selects what a tap does: "1" starts the transfer
 * flow for the asset, "2" opens the detail of the pending portfolio transfer order, and "3" opens
 * the tip's URL when there is one. Any other value, including null, only records the click.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.asset.education.TransferWarehouseDetailActivity;
import com.dranevex.zhiwang.activity.asset.education.TransferWarehouseStartActivity;
import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.TradeRecord;
import com.dranevex.zhiwang.ui.inflater.PortfolioAssetInflater;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

public class EducationTopSignInflater extends PortfolioAssetInflater {
    @Override
    protected View createView(Context context, ViewGroup viewGroup, AssetItemRecord data) {
        return LayoutInflater.from(context).inflate(R.layout.layout_notification, viewGroup, false);
    }

    @Override
    protected void updateView(AssetItemRecord data) {
        View view = getItemView();
        KeyValue keyValue = KeyValueUtil.findById(data.asset_detail_tips, "transfer_info");
        final TextView textView = (TextView) view.findViewById(R.id.tv_notification_text);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // Single line with an end ellipsis keeps the bar one row high, however long the text is.
        textView.setSingleLine();
        textView.setText(keyValue.key);

        view.setOnClickListener(v -> {
            // The label is a fixed prefix plus the text on screen at the time of the tap.
            TrackingUtil.trackClick(v.getContext(), "小黄条-" + textView.getText().toString());
            // A null extra is mapped to "", since a switch on a null String throws
            // NullPointerException.
            switch (keyValue.extra == null ? "" : keyValue.extra) {
                case "1": {
                    Intent intent = TransferWarehouseStartActivity.createIntent(view.getContext(), data.asset_id);
                    view.getContext().startActivity(intent);
                }
                break;
                case "2": {
                    // The order id is 0 when no pending portfolio_transfer trade is found.
                    Intent intent = TransferWarehouseDetailActivity.createIntent(view.getContext(), data.asset_id, findPortfolioTransferOrderId(data));
                    view.getContext().startActivity(intent);
                }
                break;

                case "3": {
                    if (keyValue.value != null) {
                        ContextUtil.openUrl(view.getContext(), keyValue.value);
                    }
                }
                break;

                default:
                    break;
            }
        });
    }

    /**
     * Returns the order id of the first pending trade whose order_type equals "portfolio_transfer"
     * ignoring case, skipping null records; returns 0 for a null record, a null list or no match.
     * For example, [buy #5, PORTFOLIO_TRANSFER #9] gives 9.
     */
    private long findPortfolioTransferOrderId(AssetItemRecord data){
        if(data == null || data.tobe_confirmed == null){
            return 0;
        }
        for (TradeRecord record : data.tobe_confirmed){
            if(record !=null && record.order_type.equalsIgnoreCase("portfolio_transfer")){
                return record.order_id;
            }
        }
        return 0;
    }

    @Override
    protected boolean shouldShow(AssetItemRecord data) {
        // Shown whenever the transfer_info entry exists, even if its text is empty.
        if (data == null || data.asset_detail_tips == null || data.asset_detail_tips.length <= 0) {
            return false;
        }
        KeyValue value = KeyValueUtil.findById(data.asset_detail_tips, "transfer_info");
        return value != null;
    }
}
