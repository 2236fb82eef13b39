/*
 * Builds the risk-warning block from a KeyValue array. The "warn" and "ban" entries each fill one
 * text view with their key and log a show event. On tap they log a click and open the entry's
 * value as a URL when it is non-empty. A null context or array yields null. A missing entry leaves
 * its text view as the layout defines it, with no listener.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

public class FundEvaluateRiskWarnInflater implements DataViewInflater<KeyValue[]> {
    @Override
    public View inflateView(final Context context, ViewGroup container, KeyValue[] data) {
        if (context == null || data == null) {
            return null;
        }

        View layout = LayoutInflater.from(context).inflate(R.layout.layout_evaluate_risk_warn, null);
        //风险提示
        TextView riskWarn = (TextView) layout.findViewById(R.id.tv_fund_warn);
        // The click listener captures this final entry and reads its value at tap time.
        final KeyValue kvRisk = KeyValueUtil.findById(data, "warn");
        if (kvRisk != null) {
            riskWarn.setText(kvRisk.key);
            TrackingUtil.onEvent(context, "Show", context.getString(R.string.about_dranevex));
            riskWarn.setOnClickListener(v -> {
                // An empty URL makes the tap do nothing, including no click tracking.
                if (TextUtils.isEmpty(kvRisk.value) == false) {
                    TrackingUtil.trackClick(context,context.getString(R.string.about_dranevex));
                    ContextUtil.openUrl(context, kvRisk.value);
                }
            });
        }
        //禁止行为
        TextView prohibitWarn = (TextView) layout.findViewById(R.id.tv_fund_ban);
        // Handled the same way as the warning above, with its own tracking label.
        final KeyValue kvProhibit = KeyValueUtil.findById(data, "ban");
        if (kvProhibit != null) {
            prohibitWarn.setText(kvProhibit.key);
            TrackingUtil.onEvent(context, "Show", context.getString(R.string.about_ban_behavior));
            prohibitWarn.setOnClickListener(v -> {
                if (TextUtils.isEmpty(kvProhibit.value) == false) {
                    TrackingUtil.trackClick(context,context.getString(R.string.about_ban_behavior) );
                    ContextUtil.openUrl(context, kvProhibit.value);
                }
            });
        }
        return layout;
    }

}
