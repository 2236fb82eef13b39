/*
 * Builds a vertical list of `EntranceView` rows from `Recommend.entrance`, one row per array
 * element, in order. All rows share one click listener. That listener dispatches on the entry's
 * id: it opens an in-app fund reassess screen or a URL, and it records a click for some ids. No
 * state is kept between `inflateView` calls; the listener is a single field reused by every row.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.asset.fund.FundReassessActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Recommend;
import com.dranevex.zhiwang.ui.EntranceView;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

public class RecommendEntranceInflater implements DataViewInflater<Recommend> {

    @Override
    public View inflateView(final Context context, ViewGroup parent, Recommend recommend) {
        // Only the recommend data is checked here; `context` is used as-is to inflate.
        if (recommend == null || recommend.entrance == null || recommend.entrance.length == 0) {
            return null;
        }
        // Inflated against `parent` without attaching, so the layout parameters come from the
        // parent type while the caller decides when to add the view.
        View view = LayoutInflater.from(context).inflate(R.layout.view_recommend_entrance_inflater, parent, false);
        LinearLayout container = view.findViewById(R.id.linear_entrance_container);
        KeyValue value;
        EntranceView entranceView;
        // Adds one EntranceView per entry, in array order. EntranceView logs the "Show" event of
        // an entry; a null entry is logged here, with an empty label.
        for (int i = 0; i < recommend.entrance.length; i++) {
            value = recommend.entrance[i];
            if (value == null) TrackingUtil.onEvent(context, "Show", "");
            entranceView = new EntranceView(context);
            entranceView.setEntranceData(value, entranceClickListener);
            // The first row hides its top divider so the list does not start with a line.
            if (i == 0) {
                entranceView.setTopDividerVisible(false);
            }
            container.addView(entranceView);
        }
        return view;
    }

    /**
     * Receives the clicked view and its entry; the context comes from the view, so the listener
     * needs no captured state.
     */
    private EntranceView.OnEntranceClickListener entranceClickListener = (v, value) -> {
        if (value == null) return;
        final Context context = v.getContext();
        // A null value.id is switched on as an empty id, so it takes the default branch.
        switch (value.id == null ? "" : value.id) {
            // A non-empty value is treated as a URL to open; otherwise the native
            // `FundReassessActivity` is started. This branch records no click.
            case "fund_reassess":
                if (!TextUtils.isEmpty(value.value)) {
                    ContextUtil.openUrl(context, value.value);
                } else {
                    ContextUtil.startIntentSafely(context, new Intent(context, FundReassessActivity.class));
                }
                break;
            // Records the click under the entry's key, then opens the value only if it is a
            // non-empty http URL.
            case "portfolio_pension":
                TrackingUtil.trackClick(context, value.key);
                if (!TextUtils.isEmpty(value.value) && StringUtil.isHttpUrl(value.value)) {
                    ContextUtil.openUrl(context, value.value);
                }
                break;
            // Opens the value directly, with no click tracking and no emptiness or URL check here.
            case "sign_in":
                ContextUtil.openUrl(context, value.value);
                break;
            // Behaves the same as "portfolio_pension", so every unlisted id is tracked and opens
            // its value only if it is an http URL.
            default:
                TrackingUtil.trackClick(context, value.key);
                if (!TextUtils.isEmpty(value.value) && StringUtil.isHttpUrl(value.value)) {
                    ContextUtil.openUrl(context, value.value);
                }
                break;
        }
    };
}
