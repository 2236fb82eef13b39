/*
 * Shows the plan settings card and reports which setting the user taps. inflateView returns null
 * for a null program or an empty set_plan; otherwise it inflates view_house_make_plan, and
 * bindPlanValues fills the title plus three key/value groups from "plan_time",
 * "monthly_invest_amount" and "plan_invest_amount". Each group that is filled also gets a click
 * listener that tracks the entry's key and passes a fixed code to the Callback. The callback field
 * is read only when a click happens, so setCallback works whether it is called before or after
 * inflation. With no callback, a click is only tracked.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.HouseCalculateProgram;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

public class HouseMakePlanInflater implements DataViewInflater<HouseCalculateProgram> {

    /**
     * One field serves every view this instance inflates, so setting a new callback also redirects
     * taps on views bound earlier.
     */
    private Callback callback;

    @Override
    public View inflateView(Context context, ViewGroup parent, HouseCalculateProgram mainData) {
        if (mainData == null || mainData.set_plan == null || mainData.set_plan.length == 0) {
            return null;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.view_house_make_plan, parent, false);

        bindPlanValues((ViewGroup) view, mainData.set_plan);

        return view;
    }

    private void bindPlanValues(final ViewGroup groupView, KeyValue[] data) {
        KeyValue item = KeyValueUtil.findById(data, "plan_title");
        if (item != null) {
            ((TextView) groupView.findViewById(R.id.make_title)).setText(item.value);
        }

        // The value text joins value and bracketed extra and is formatted with scales 0.6 and 1 in
        // one color. A group whose entry is missing keeps its layout text and gets no listener.
        final KeyValue timeItem = KeyValueUtil.findById(data, "plan_time");
        if (timeItem != null) {
            ((TextView) groupView.findViewById(R.id.time_key)).setText(timeItem.key);
            ((TextView) groupView.findViewById(R.id.time_value)).setText(
                    StringFormatUtil.applyColorAndScaleTags(StringUtil.concatNonEmpty(timeItem.value, "["
                            , timeItem.extra, "]"), 0.6f, Util.getColorSafe(groupView.getContext(), R.color.color_363636)
                            , 1f, Util.getColorSafe(groupView.getContext(), R.color.color_363636)));
            groupView.findViewById(R.id.time_group).setOnClickListener(
                    view -> {
                        TrackingUtil.trackClick(groupView.getContext(), timeItem.key);
                        if (callback != null) {
                            // Codes identify the tapped group: 1000 for plan time, 2000 for the
                            // monthly amount and 3000 for the initial amount. Receivers must match
                            // on these exact numbers.
                            callback.onPlanSelected(1000);
                        }
                    });
        }

        final KeyValue monthItem = KeyValueUtil.findById(data, "monthly_invest_amount");
        if (monthItem != null) {
            ((TextView) groupView.findViewById(R.id.month_key)).setText(monthItem.key);
            ((TextView) groupView.findViewById(R.id.month_value)).setText(
                    StringFormatUtil.applyColorAndScaleTags(StringUtil.concatNonEmpty(monthItem.value, "["
                            , monthItem.extra, "]"), 0.6f, Util.getColorSafe(groupView.getContext(), R.color.color_363636)
                            , 1f, Util.getColorSafe(groupView.getContext(), R.color.color_363636)));
            groupView.findViewById(R.id.month_group).setOnClickListener(
                    view -> {
                        TrackingUtil.trackClick(groupView.getContext(), monthItem.key);
                        if (callback != null) {
                            callback.onPlanSelected(2000);
                        }
                    });
        }

        final KeyValue initialItem = KeyValueUtil.findById(data, "plan_invest_amount");
        if (initialItem != null) {
            ((TextView) groupView.findViewById(R.id.initial_key)).setText(initialItem.key);
            ((TextView) groupView.findViewById(R.id.initial_value)).setText(
                    StringFormatUtil.applyColorAndScaleTags(StringUtil.concatNonEmpty(initialItem.value, "["
                            , initialItem.extra, "]"), 0.6f, Util.getColorSafe(groupView.getContext(), R.color.color_363636)
                            , 1f, Util.getColorSafe(groupView.getContext(), R.color.color_363636)));
            groupView.findViewById(R.id.initial_group).setOnClickListener(
                    view -> {
                        TrackingUtil.trackClick(groupView.getContext(), initialItem.key);
                        if (callback != null) {
                            callback.onPlanSelected(3000);
                        }
                    });
        }

    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Receives the code of the tapped settings group, which is 1000, 2000 or 3000.
     */
    public interface Callback {
        void onPlanSelected(int which);
    }
}
