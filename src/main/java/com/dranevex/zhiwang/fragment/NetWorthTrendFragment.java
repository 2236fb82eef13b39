/*
 * Shows a net-worth trend chart with one duration tab per tag in the serialized TrendNetValue
 * passed in the arguments. onCreate reads the data and keeps the host activity, and initView calls
 * bindTrend, which sets the title, builds the tabs and binds the first tag. Binding a tag fills up
 * to three legend rows, renders the chart through ChartViewUtil and shows or hides the empty-data
 * text; each later tab selection repeats this for the chosen tag. trendData and activity are
 * shared by all of these steps, so onCreate has to run before any binding.
 */
package com.dranevex.zhiwang.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.BaseFragment;
import com.dranevex.zhiwang.bean.NetValueTag;
import com.dranevex.zhiwang.bean.TrendNetValue;
import com.dranevex.zhiwang.ui.chartview.LineChartView;
import com.dranevex.zhiwang.util.ChartViewUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

@Layout(R.layout.fragment_net_worth_trend)
public class NetWorthTrendFragment extends BaseFragment {

    @InjectView(R.id.tv_chart_title)
    TextView chartTitle;

    @InjectView(R.id.linear_category1)
    private LinearLayout category1Layout;

    @InjectView(R.id.tv_category_name1)
    private TextView category1Name;

    @InjectView(R.id.tv_category_data1)
    private TextView category1Data;

    @InjectView(R.id.view_category_type1)
    private View category1Type;

    @InjectView(R.id.linear_category2)
    private LinearLayout category2Layout;

    @InjectView(R.id.tv_category_name2)
    private TextView category2Name;

    @InjectView(R.id.tv_category_data2)
    private TextView category2Data;

    @InjectView(R.id.view_category_type2)
    private View category2Type;

    @InjectView(R.id.tv_empty)
    private TextView emptyView;

    @InjectView(R.id.linear_category3)
    private LinearLayout category3Layout;

    @InjectView(R.id.tv_category_name3)
    private TextView category3Name;

    @InjectView(R.id.tv_category_data3)
    private TextView category3Data;

    @InjectView(R.id.view_category_type3)
    private View category3Type;

    @InjectView(R.id.trend_chart)
    private LineChartView trendChart;

    @InjectView(R.id.tabLayout_duration)
    private TabLayout durationTabs;

    /**
     * Null when there were no arguments or no trend_data; bindTrend then binds nothing.
     */
    private TrendNetValue trendData;
    private BaseActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle argus = getArguments();
        if (null != argus) {
            trendData = (TrendNetValue) argus.getSerializable("trend_data");
        }
        // Cast to BaseActivity because the tracking label uses getPageTitle; a host of any other
        // type throws ClassCastException here.
        activity = (BaseActivity) getContext();

    }

    @Override
    public void initView() {
        bindTrend();
    }

    private void bindTrend() {
        if (null != trendData && null != trendData.tags) {
            // The arguments are read here without a null check; this code runs only when trendData
            // is non-null, which in turn requires that the arguments were present.
            String title = getArguments().getString("chart_title");
            chartTitle.setText(StringUtil.objectToString(title));
            // Titles longer than ten characters drop to 12 scaled pixels; an 11-character title
            // shrinks, while a 10-character one keeps the layout's size.
            if (null != title && title.length() > 10) {
                chartTitle.setTextSize(12f);
            }
            // The tabs are built before the empty check, so an empty tag list still clears the old
            // tabs before the empty state shows.
            setupTabs();

            if (trendData.tags.isEmpty()) {
                bindEmptyState(null);
                return;
            }
            // The first tag is bound directly because TabLayout selects the first tab as it is
            // added, before the listener exists, so onTabSelected never fires for it.
            bindCategories(trendData.tags.get(0));
            ChartViewUtil.renderChart(getActivity(), trendChart, trendData.tags.get(0));
            bindEmptyState(trendData.tags.get(0));
        }
    }

    private void setupTabs() {
        // Removing old tabs first keeps exactly one tab per tag; tab order matches tag order, and
        // onTabSelected relies on that to map a position back to a tag.
        durationTabs.removeAllTabs();
        for (int i = 0; i < trendData.tags.size(); i++) {
            NetValueTag tabData = trendData.tags.get(i);
            durationTabs.addTab(durationTabs.newTab().setText(tabData.name));
        }

        durationTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // Ignores any tab position that has no matching tag.
                if (position < trendData.tags.size()) {
                    NetValueTag tabData = trendData.tags.get(position);
                    bindCategories(tabData);
                    bindEmptyState(tabData);
                    ChartViewUtil.renderChart(getActivity(), trendChart, tabData);
                    // Logs the tab name under a label made from the host page title plus a fixed
                    // suffix.
                    TrackingUtil.onEvent(activity, "Button", "Click", tabData.name, activity.getPageTitle() + "-\u4ea7\u54c1\u4ecb\u7ecd", null);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void bindCategories(NetValueTag tab) {
        // All three rows are hidden first so a tag with fewer categories does not keep rows from
        // the previous tag. Categories past the third are not shown: two categories show rows one
        // and two, and row three stays gone.
        category1Layout.setVisibility(View.GONE);
        category2Layout.setVisibility(View.GONE);
        category3Layout.setVisibility(View.GONE);
        if (null == tab.categories || tab.categories.size() == 0) {
            return ;
        }

        if (tab.categories.size() > 0) {
            category1Layout.setVisibility(View.VISIBLE);
            category1Name.setText(tab.categories.get(0).pic_tip);
            // The row's type view is filled with the category's line_color, parsed as a hex color.
            category1Type.setBackgroundColor(Util.parseHexColor(tab.categories.get(0).line_color));
            category1Data.setText(StringFormatUtil.colorize(getActivity(), tab.categories.get(0).extra));
        }

        if (tab.categories.size() > 1) {
            category2Layout.setVisibility(View.VISIBLE);
            category2Name.setText(tab.categories.get(1).pic_tip);
            category2Type.setBackgroundColor(Util.parseHexColor(tab.categories.get(1).line_color));
            category2Data.setText(StringFormatUtil.colorize(getActivity(), tab.categories.get(1).extra));
        }

        if (tab.categories.size() > 2) {
            category3Layout.setVisibility(View.VISIBLE);
            category3Name.setText(tab.categories.get(2).pic_tip);
            category3Type.setBackgroundColor(Util.parseHexColor(tab.categories.get(2).line_color));
            category3Data.setText(StringFormatUtil.colorize(getActivity(), tab.categories.get(2).extra));
        }

    }


    private void bindEmptyState(NetValueTag net) {

        // A null tag, null data and empty data all count as empty: the chart is cleared and
        // redrawn blank, and the empty text is shown. Otherwise only the text is hidden and the
        // chart stays as rendered.
        if (net == null ||  net.data == null  ||  net.data.isEmpty()){

            trendChart.clearData();
            trendChart.refresh();
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(activity.getString(R.string.string_for_empty_data));
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

}
