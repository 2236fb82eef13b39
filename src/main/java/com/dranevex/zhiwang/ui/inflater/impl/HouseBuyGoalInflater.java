/*
 * Builds the buy-goal summary card from the program's sub_section entries. inflateView returns
 * null for a null program or an empty sub_section; otherwise it inflates view_house_buy_plan
 * without attaching it and hands the array to bindPlanValues. bindPlanValues fills the title and
 * two top/bottom stat pairs from the entries found under "target", "first_invest_amount" and
 * "plan_time".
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
import com.dranevex.zhiwang.util.Util;

public class HouseBuyGoalInflater implements DataViewInflater<HouseCalculateProgram> {

    @Override
    public View inflateView(Context context, ViewGroup parent, HouseCalculateProgram mainData) {
        if (mainData == null || mainData.sub_section == null || mainData.sub_section.length == 0) {
            return null;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.view_house_buy_plan, parent, false);

        bindPlanValues((ViewGroup) view, mainData.sub_section);

        return view;
    }

    /**
     * Each lookup stands alone, so a missing entry only leaves that part of the layout as it was
     * inflated. Note that the title takes the key of "target", not its value. For the two stat
     * lines, value and extra are joined with extra inside square brackets. That text is formatted
     * with scales 0.65 and 1 in the same color_363636, and the entry's key goes on the bottom
     * line.
     */
    private void bindPlanValues(final ViewGroup groupView, KeyValue[] data) {
        KeyValue item = KeyValueUtil.findById(data, "target");
        if (item != null) {
            ((TextView) groupView.findViewById(R.id.title)).setText(item.key);
        }

        item = KeyValueUtil.findById(data, "first_invest_amount");
        if (item != null) {
            ((TextView) groupView.findViewById(R.id.init_top)).setText(
                    StringFormatUtil.applyColorAndScaleTags(StringUtil.concatNonEmpty(item.value, "["
                            , item.extra, "]"), 0.65f, Util.getColorSafe(groupView.getContext(), R.color.color_363636)
                            , 1f, Util.getColorSafe(groupView.getContext(), R.color.color_363636)));
            ((TextView) groupView.findViewById(R.id.init_bottom)).setText(item.key);
        }

        item = KeyValueUtil.findById(data, "plan_time");
        if (item != null) {
            ((TextView) groupView.findViewById(R.id.time_top)).setText(
                    StringFormatUtil.applyColorAndScaleTags(StringUtil.concatNonEmpty(item.value, "["
                            , item.extra, "]"), 0.65f, Util.getColorSafe(groupView.getContext(), R.color.color_363636)
                            , 1f, Util.getColorSafe(groupView.getContext(), R.color.color_363636)));
            ((TextView) groupView.findViewById(R.id.time_bottom)).setText(item.key);
        }
    }
}
