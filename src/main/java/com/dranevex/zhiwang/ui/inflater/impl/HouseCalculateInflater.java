/*
 * Builds the fixed house-calculator teaser: createView inflates group_house_calculate with no
 * parent, then bindViews sets the title, the question text and the button's click handling.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.house.HouseCalculateActivity;
import com.dranevex.zhiwang.util.SpanStringBuilder;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

public class HouseCalculateInflater {
    public View createView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.group_house_calculate, null);
        bindViews(context, view);
        return view;
    }

    private void bindViews(Context context, View rootView) {
        // The question is built in order, with the numbers 3 and 30 appended in color and scaled
        // by 1.15 between plain text pieces. Reordering the appends therefore changes the
        // sentence.
        SpanStringBuilder sb = new SpanStringBuilder();
        sb.appendColorScaled("3", Util.getColorSafe(context, R.color.color_363636), 1.15f);
        sb.append(" 年后存够首付款 ");
        sb.appendColorScaled("30", Util.getColorSafe(context, R.color.color_363636), 1.15f);
        sb.append(" 万，能实现吗？");

        ((TextView) rootView.findViewById(R.id.title)).setText(R.string.house_invest_plan);
        ((TextView) rootView.findViewById(R.id.tv_house_plan_question)).setText(sb.getBuilder());
        // The click records the button's current label before opening HouseCalculateActivity from
        // the same context passed to createView.
        rootView.findViewById(R.id.btn_goto_next).setOnClickListener(v -> {
            TrackingUtil.trackClick(context, ((Button) v).getText().toString());
            context.startActivity(new Intent(context, HouseCalculateActivity.class));
        });
    }
}
