/*
 * Fills a three-column summary of a pension program from its "age", "amount" and
 * "investment_target" details, and wires the back control to close the hosting activity. For each
 * detail found, its value and extra are combined into one styled string in the upper view of its
 * column, with its key as a small grey label below. A missing detail leaves its column untouched.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PensionProgram;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

public class PensionGoalInflater
{
    public void bindProgram(View root, final PensionProgram program)
    {
        // Returns before any view is touched, so the back control also gets no listener in this
        // case.
        if (program == null || program.details == null)
        {
            return;
        }
        KeyValue age = KeyValueUtil.findById(program.details, "age");
        if (age != null)
        {
            bindItem(root.getContext(), StringUtil.concatNonEmpty("[", age.value, "]", age.extra), age.key, (TextView) root.findViewById(R.id.tv_key_left), (TextView) root.findViewById(R.id.tv_value_left));
        }

        KeyValue amount = KeyValueUtil.findById(program.details, "amount");
        if (amount != null)
        {
            bindItem(root.getContext(), StringUtil.concatNonEmpty("[", amount.value, "]", amount.extra), amount.key, (TextView) root.findViewById(R.id.tv_key_center), (TextView) root.findViewById(R.id.tv_value_center));
        }

        KeyValue target = KeyValueUtil.findById(program.details, "investment_target");
        if (target != null)
        {
            bindItem(root.getContext(), StringUtil.concatNonEmpty("[", target.value, "]", target.extra), target.key, (TextView) root.findViewById(R.id.tv_key_right), (TextView) root.findViewById(R.id.tv_value_right));
        }
        root.findViewById(R.id.go_back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Assumes the root view's context is a BaseActivity, because the cast on the next
                // line closes it.
                TrackingUtil.trackClick(root.getContext(), "修改退休目标");

                ((BaseActivity) root.getContext()).finish();
            }
        });

    }

    private void bindItem(Context context, String value, String key, TextView keyView, TextView valueView)
    {
        // The text built by concatNonEmpty is styled with scales 1.67 and 1.08, both in
        // color_363636, so the larger text goes in keyView while the key string goes in valueView.
        keyView.setText(StringFormatUtil.applyColorAndScaleTags(value, 1.67f, Util.getColorSafe(context, R.color.color_363636), 1.08f, Util.getColorSafe(context, R.color.color_363636)));
        valueView.setText(key);
        // COMPLEX_UNIT_PX is needed because getDimensionPixelSize already returns pixels, and the
        // default unit would scale them a second time.
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.font_12));
        valueView.setTextColor(Util.getColorSafe(context, R.color.color_999999));
    }
}
