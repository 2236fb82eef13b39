/*
 * Inflates the child education plan entry card, sets its title from a string resource, and wires
 * its button to open the given URL and record a click labelled with the plan title and the button
 * text joined by "-".
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

public class EducationCalculateInflater implements DataViewInflater<String> {
    @Override
    public View inflateView(Context context, ViewGroup viewGroup, String url) {
        View view = LayoutInflater.from(context).inflate(R.layout.inflater_education_calculate, viewGroup, false);
        TextView textView = (TextView) view.findViewById(R.id.title);
        textView.setText(R.string.child_education_plan);
        view.findViewById(R.id.btn_go_education).setOnClickListener(v -> {
            ContextUtil.openUrl(context, url);
            TrackingUtil.trackClick(context, StringUtil.concatNonEmpty(context.getString(R.string.child_education_plan), "-", context.getString(R.string.button_education)));
        });
        return view;
    }
}
