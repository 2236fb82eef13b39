/*
 * Renders the investment forecast report. inflateView returns null when the program or its report
 * is absent; otherwise it inflates view_house_invest_forecast and lets bindReport fill it.
 * bindReport sets the title and target probability from report_header, and makes the probability
 * label open an explanation screen when a QA entry exists. It then fills the break-even title and
 * summary and, only if break_even_histogram has entries, builds a horizontal bar chart in a
 * RecyclerView. Bar heights come from getBarHeightRatio, which compares each value with the
 * largest one found by getMaxValue.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.pension.CoverActivity;
import com.dranevex.zhiwang.adapter.CommonAdapter;
import com.dranevex.zhiwang.bean.HouseCalculateProgram;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.Arrays;

public class HouseInvestForecastInflater implements DataViewInflater<HouseCalculateProgram> {

    @Override
    public View inflateView(Context context, ViewGroup parent, HouseCalculateProgram mainData) {
        if (mainData == null || mainData.report == null) {
            return null;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.view_house_invest_forecast, parent, false);

        bindReport((ViewGroup) view, mainData.report);

        return view;
    }

    private void bindReport(final ViewGroup groupView, final HouseCalculateProgram.Report report) {
        KeyValue item = KeyValueUtil.findById(report.report_header, "report_title");
        if (item != null) {
            ((TextView) groupView.findViewById(R.id.title)).setText(item.value);
        }

        final KeyValue targetItem = KeyValueUtil.findById(report.report_header, "target_probability");
        if (targetItem != null) {
            ((TextView) groupView.findViewById(R.id.probability_key)).setText(targetItem.key);
            ((TextView) groupView.findViewById(R.id.probability_value)).setText(targetItem.value);
            ((TextView) groupView.findViewById(R.id.probability_extra)).setText(targetItem.extra);
        }

        // The listener is attached only when the QA entry exists. It tracks the tap and starts
        // CoverActivity with that entry's key and value, captured at bind time.
        final KeyValue targetQAItem = KeyValueUtil.findById(report.report_header, "target_probability_qa");
        if (targetQAItem != null) {
            groupView.findViewById(R.id.probability_key).setOnClickListener(
                    v -> {
                        TrackingUtil.trackClick(groupView.getContext(), "目标实现概率说明");
                        Intent intent = CoverActivity.createIntent(groupView.getContext()
                                , targetQAItem.key, targetQAItem.value);
                        groupView.getContext().startActivity(intent);
                    });
        }

        ((TextView) groupView.findViewById(R.id.break_even_title)).setText(report.break_even_title);
        // The summary text goes through applyColorTags with color_ff7800; when the entry is
        // missing, the view keeps its inflated text.
        item = KeyValueUtil.findById(report.break_even_desc, "break_even_summary");
        if (item != null) {
            ((TextView) groupView.findViewById(R.id.break_even_extra))
                    .setText(StringFormatUtil.applyColorTags(item.value
                            , Util.getColorSafe(groupView.getContext(), R.color.color_ff7800)));
        }

        // With no histogram entries, the RecyclerView gets neither a layout manager nor an
        // adapter, so the chart area stays empty.
        if (report.break_even_histogram == null || report.break_even_histogram.length == 0) {
            return;
        }

        RecyclerView recyclerView = (RecyclerView) groupView.findViewById(R.id.break_even_recv);
        recyclerView.setLayoutManager(new LinearLayoutManager(groupView.getContext(),
                LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(new CommonAdapter<KeyValue>(groupView.getContext(),
                Arrays.asList(report.break_even_histogram)) {
            @Override
            public int getLayoutRes(int viewType) {
                return R.layout.item_break_even_rate;
            }

            @Override
            public void onBindItem(ViewHolder holder, int position, int viewType) {
                // Every item is forced to dp_65 wide and dp_192 tall, replacing whatever size the
                // item layout declares.
                int barWidth = groupView.getContext().getResources().getDimensionPixelOffset(R.dimen.dp_65);
                int maxHeight = groupView.getContext().getResources().getDimensionPixelOffset(R.dimen.dp_192);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(barWidth, maxHeight);
                holder.itemView.setLayoutParams(lp);

                ImageView iconView = holder.findImageView(R.id.icon);
                lp = iconView.getLayoutParams();
                // The icon serves as the bar: its height is margin_130 in pixels times the ratio,
                // truncated to an int.
                lp.height = (int) (groupView.getContext().getResources().getDimensionPixelOffset(R.dimen.margin_130)
                        * getBarHeightRatio(position, report.break_even_histogram));
                iconView.setLayoutParams(lp);

                // A null entry gets a zero-height bar, and its text views are not set here.
                final KeyValue item = report.break_even_histogram[position];
                if (item != null) {
                    holder.findTextView(R.id.probability).setText(String.format("%s%s%s", item.value, item.extra
                            , item.unit));
                    holder.findTextView(R.id.rate).setText(item.key);
                }
            }
        }.getRecyclerAdapter());
    }

    /**
     * Returns the bar height fraction as (value / max) raised to 0.6, which lifts small bars
     * compared with a linear scale. For example, 40 against a max of 100 gives 0.4^0.6 ≈ 0.58
     * instead of 0.4. A null entry gives 0. When the entry and the largest value are both 0, 0/0
     * yields NaN, and the int cast in onBindItem turns that into a height of 0.
     */
    private float getBarHeightRatio(int position, KeyValue[] data) {
        if (data == null || data.length == 0) {
            return 1f;
        }
        if (data[position] == null) {
            return 0f;
        }
        return (float) Math.pow(
                StringUtil.parseFloatOrZero(data[position].value) / getMaxValue(data), 0.6);
    }

    /**
     * Scans for the largest parsed value, skipping null entries. Because it starts from 0, values
     * that are all zero or negative give 0. It is recomputed for every bar that is bound.
     */
    private float getMaxValue(KeyValue[] data) {
        float max = 0f;
        for (KeyValue item : data) {
            if (item == null) {
                continue;
            }
            float value = StringUtil.parseFloatOrZero(item.value);
            if (value > max) {
                max = value;
            }
        }
        return max;
    }

}
