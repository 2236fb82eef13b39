/*
 * Draws an earnings trend chart for one asset and links it to that asset's daily-interest screen.
 * In initView it reads a trend record, an asset id and a title from the fragment arguments, then
 * shows either an empty-data hint or the first tag's baseline chart. When data exists, a caption
 * with an icon comes from the first category's pic_tip. A click on the chart opens the
 * daily-interest screen with the stored id and title and logs a tracking event.
 */
package com.dranevex.zhiwang.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseFragment;
import com.dranevex.zhiwang.activity.asset.fund.FundDailyInterestActivity;
import com.dranevex.zhiwang.bean.NetValueTag;
import com.dranevex.zhiwang.bean.TrendNetValue;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.chartview.LineChartView;
import com.dranevex.zhiwang.util.ChartViewUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

@Layout(R.layout.fragment_earn_trend)
public class EarnTrendFragment extends BaseFragment {

    @InjectView(R.id.trend_chart)
    private LineChartView trendChart;

    @InjectView(R.id.tv_chart_bottom_hint)
    private TextView bottomHintText;
    @InjectView(R.id.tv_empty_hint)
    private TextView emptyHintText;

    /**
     * Stays null when there are no arguments or no "trend_data" entry, which sends initView down
     * the empty-hint path.
     */
    private TrendNetValue trendData;

    /**
     * Defaults to 0 when the "asset_id" argument is missing, and is passed on unchanged by the
     * click handler.
     */
    private long assetId;
    private String assetTitle;


    @Override
    public void initView() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            trendData = (TrendNetValue) bundle.getSerializable("trend_data");
            assetId = bundle.getLong("asset_id", 0);
            assetTitle = bundle.getString("asset_title");
        }


        // A null record, a null tag list and an empty tag list are all treated as no data, so no
        // baseline is drawn and no click listener is attached.
        if (trendData == null || trendData.tags == null || trendData.tags.isEmpty()) {
            bottomHintText.setVisibility(View.GONE);
            emptyHintText.setVisibility(View.VISIBLE);
            emptyHintText.setText(getActivity().getResources().getString(R.string.fund_no_earn_data));
        } else {
            // Only the first tag is drawn, and any later tags are ignored.
            NetValueTag netValueTag = trendData.tags.get(0);

            // With null or empty categories, the caption's visibility and text stay as the layout
            // defined them.
            if (netValueTag.categories != null && netValueTag.categories.size() > 0) {
                String hintText = netValueTag.categories.get(0).pic_tip;
                Drawable hintDrawable = Util.getDrawableCompat(getContext(), R.drawable.icon_click);
                bottomHintText.setCompoundDrawablesWithIntrinsicBounds(hintDrawable, null, null, null);
                bottomHintText.setVisibility(View.VISIBLE);
                bottomHintText.setText(hintText);
            }

            // The baseline is drawn whether or not a caption was set above.
            ChartViewUtil.renderBaseLine(getActivity(), trendChart, netValueTag);

            trendChart.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    Activity activity = getActivity();
                    // The click is skipped when getActivity() yields null, so no screen opens and nothing is
                    // tracked.
                    if (activity != null) {
                        Intent intent = new Intent(activity, FundDailyInterestActivity.class);
                        // These keys match the argument keys read in initView, so the
                        // daily-interest screen receives the same asset.
                        intent.putExtra("asset_id", assetId);
                        intent.putExtra("asset_title", assetTitle);
                        activity.startActivity(intent);

                        TrackingUtil.onEvent(getContext(), "Button", "Click", "每日收益");
                    }
                }
            });
        }
    }
}
