/*
 * Builds a house-purchase down-payment forecast card: a colored summary title, an explanation line
 * and a list of payment details. inflateView inflates the layout and hands it, with data.report,
 * to bindReport. bindReport finds entries by id in the report's header and explanation arrays and
 * fills a NonScrollableRecyclerView through a CommonAdapter over down_payment_details. When a Q&A
 * header entry exists, tapping the title opens a CoverActivity with that entry's key and value.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.pension.CoverActivity;
import com.dranevex.zhiwang.adapter.CommonAdapter;
import com.dranevex.zhiwang.bean.HouseCalculateProgram;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.NonScrollableRecyclerView;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.Arrays;

public class InitialPaymentForecastInflater implements DataViewInflater<HouseCalculateProgram> {


    @Override
    public View inflateView(Context context, ViewGroup parent, HouseCalculateProgram data) {
        // Without a report nothing is inflated and the caller receives null.
        if (data == null || data.report == null)
            return null;

        View view = LayoutInflater.from(context).inflate(R.layout.view_initial_payment_forecast,
                parent, false);

        bindReport((ViewGroup) view, data.report);
        return view;
    }

    private void bindReport(ViewGroup parent, HouseCalculateProgram.Report report) {
        KeyValue title = KeyValueUtil.findById(report.report_header, "report_summary");

        TextView titleView = (TextView) parent.findViewById(R.id.title);
        // Without a report_summary entry the title keeps its layout text and gets no click
        // handler.
        if (title != null) {
            titleView.setText(StringFormatUtil.applyColorTags(title.key, Util.getColorSafe(parent.getContext(), R.color.color_e81532)));

            final KeyValue qa = KeyValueUtil.findById(report.report_header, "report_summary_qa");
            if (qa == null) {
                // Without a Q&A entry, any drawables the layout puts around the title are removed
                // and the title stays unclickable.
                titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else {
                titleView.setOnClickListener(v -> {
                    // The tracking label is qa.key joined with "说明" by concatNonEmpty.
                    TrackingUtil.trackClick(parent.getContext(), StringUtil.concatNonEmpty(qa.key, "说明"));
                    Intent intent = CoverActivity.createIntent(parent.getContext(), qa.key, qa.value);
                    parent.getContext().startActivity(intent);
                });
            }
        }

        final KeyValue extra = KeyValueUtil.findById(report.down_payment_explain, "down_payment_explain_content");
        // Without this entry the extra text keeps its layout value.
        if (extra != null) {
            TextView extraView = (TextView) parent.findViewById(R.id.extra);
            extraView.setText(extra.value);
        }


        NonScrollableRecyclerView contentView = (NonScrollableRecyclerView) parent.findViewById(R.id.content);
        // The adapter's list is backed by down_payment_details, and onBindItem reads the same
        // array at the same position.
        CommonAdapter<KeyValue> adapter = new CommonAdapter<KeyValue>(parent.getContext(), Arrays.asList(report.down_payment_details)) {

            @Override
            public int getLayoutRes(int position) {
                return R.layout.item_initial_payment_forecast;
            }

            @Override
            public void onBindItem(ViewHolder holder, int position, int viewType) {
                // Each row's inflated params are replaced with full width and wrapped height.
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                holder.itemView.setLayoutParams(lp);

                final KeyValue detail = report.down_payment_details[position];
                // A null detail leaves that row's views untouched.
                if (detail != null) {
                    Util.loadImage(holder.findImageView(R.id.icon), detail.icon);
                    // The value is formatted by applyColorAndScaleTags with scales 1.54 and 1,
                    // both paired with color_e81532. The key fills the center line and extra the
                    // bottom line.
                    holder.findTextView(R.id.top).setText(StringFormatUtil.applyColorAndScaleTags(detail.value,
                            1.54f, Util.getColorSafe(parent.getContext(), R.color.color_e81532), 1f,
                            Util.getColorSafe(parent.getContext(), R.color.color_e81532)));
                    holder.findTextView(R.id.center).setText(detail.key);
                    holder.findTextView(R.id.bottom).setText(detail.extra);
                }
            }
        };
        // The RecyclerView receives the adapter returned by getRecyclerAdapter, not the
        // CommonAdapter object itself.
        contentView.setAdapter(adapter.getRecyclerAdapter());
    }
}
