/*
 * Shows a set of trend line charts: one equal-width top tab per TrendNetValue, a row of duration
 * tabs built from the selected value's tags, and a LineChartView drawn for the chosen tag. Control
 * runs setData → populateTabs → selectTab → refreshDurations → buildDurationTabs → selectDuration,
 * and selectDuration updates the category legend, mark legend and empty state, then renders the
 * chart. durationIndexes, indexed by selectedTab, remembers the duration picked in each tab, so
 * returning to a tab restores its duration. While the chart is touched, the highlight panel shows
 * the date and values at the touched point. topContainer's visibility is shared by updateFaq and
 * updateMarkDesc, so updateFaq must run first.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.pension.CoverActivity;
import com.dranevex.zhiwang.bean.Category;
import com.dranevex.zhiwang.bean.DateValuePair;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.NetValueTag;
import com.dranevex.zhiwang.bean.TrendNetValue;
import com.dranevex.zhiwang.ui.chartview.LineChartView;
import com.dranevex.zhiwang.ui.chartview.OnTouchIndexChangedListener;
import com.dranevex.zhiwang.util.ChartViewUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.List;

public class FundChartGroupView extends FrameLayout implements OnTouchIndexChangedListener {
    private LinearLayout tabContainer;
    private FundCategoryView categoryView;
    private TextView emptyView;
    private LineChartView chartView;
    private LinearLayout durationContainer;
    private RelativeLayout highlightLayout;
    private TextView timeView;
    private View categoryData1;
    private View categoryData2;
    private LinearLayout markDescContainer;
    private RelativeLayout topContainer;
    private ImageView faqView;

    /**
     * The list from setData, one entry per top tab; tabViews and durationIndexes are indexed in
     * step with it.
     */
    private List<TrendNetValue> netValues;
    private TextView[] tabViews;
    private TextView[] durationViews;
    // 标志位:每个tab内部区间选择了第几个index
    private int[] durationIndexes;
    private OnTabSelectedListener tabSelectedListener;

    /**
     * Kept across setData calls; populateTabs resets it to 0 only when it is out of range for the
     * new tab count.
     */
    private int selectedTab;
    /**
     * Always netValues.get(selectedTab) once a tab is selected; the duration, FAQ and touch
     * handlers all read it.
     */
    private TrendNetValue selectedValue;

    public FundChartGroupView(Context context) {
        this(context, null);
    }

    public FundChartGroupView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FundChartGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attaches the layout to this view, so every findViewById below resolves against it.
        inflate(context, R.layout.view_fund_chart_group, this);
        tabContainer = (LinearLayout) findViewById(R.id.linear_tab_container);
        categoryView = (FundCategoryView) findViewById(R.id.view_fund_category);
        emptyView = (TextView) findViewById(R.id.tv_empty);
        chartView = (LineChartView) findViewById(R.id.trend_chart);
        durationContainer = (LinearLayout) findViewById(R.id.linear_duration_tab_container);
        highlightLayout = (RelativeLayout) findViewById(R.id.rl_highlight_category);
        timeView = (TextView) findViewById(R.id.tv_time);
        categoryData1 = findViewById(R.id.v_category_data1);
        categoryData2 = findViewById(R.id.v_category_data2);
        markDescContainer = (LinearLayout) findViewById(R.id.linear_mark_desc);
        topContainer = (RelativeLayout) findViewById(R.id.rl_top_container);
        faqView = (ImageView) findViewById(R.id.img_faq);
        // Routes chart touches to onTouchIndexChanged and onTouchEnded below.
        chartView.setOnTouchIndexChangedListener(this);
    }

    public void setData(List<TrendNetValue> netValues) {
        this.netValues = netValues;
        // A null or empty list hides the whole group and leaves the old tabs and indexes
        // untouched.
        if (this.netValues == null || this.netValues.isEmpty()) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        populateTabs();
    }

    public void populateTabs() {
        // 校准数组大小
        this.tabViews = new TextView[netValues.size()];
        // The remembered durations are kept when the tab count is unchanged; for example 3 tabs
        // then 3 tabs keeps each choice, but 3 then 4 starts all tabs at duration 0.
        if (this.durationIndexes == null || durationIndexes.length != netValues.size()) {
            this.durationIndexes = new int[netValues.size()];
        }

        tabContainer.setVisibility(VISIBLE);
        // Old tabs are dropped first so repeated setData calls do not stack rows.
        tabContainer.removeAllViews();

        for (int i = 0; i < netValues.size(); i++) {
            TextView tabView = new TextView(getContext());
            // Zero width with weight 1 splits the container equally among all tabs.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1;
            tabView.setLayoutParams(layoutParams);
            tabView.setGravity(Gravity.CENTER);
            tabView.setTextColor(Util.getColorSafe(getContext(), R.color.color_999999));
            tabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.font_15));
            tabView.setIncludeFontPadding(false);
            tabView.setAllCaps(false);
            tabView.setText(netValues.get(i).pic_name);
            tabContainer.addView(tabView);

            tabViews[i] = tabView;
        }

        // 设置Tab的点击事件
        for (int i = 0; i < tabViews.length; i++) {
            // A separate method gives each click lambda its own final index.
            setTabClickListener(i);
        }

        // 选定默认的tab
        if (selectedTab >= tabViews.length) {
            selectedTab = 0;
        }
        selectTab(selectedTab);
    }

    private void setTabClickListener(final int index) {
        // Only a user click notifies tabSelectedListener; selections made by populateTabs or
        // setDefaultShowTap do not.
        tabViews[index].setOnClickListener(view -> {
            TrackingUtil.trackClick(getContext(), tabViews[index].getText().toString());
            selectTab(index);
            if (tabSelectedListener != null) {
                tabSelectedListener.onTabSelected(index);
            }
        });
    }

    private void selectTab(final int index) {
        // tabViews stays null until populateTabs has run once.
        if (tabViews == null) {
            return;
        }
        for (int i = 0; i < tabViews.length; i++) {
            if (i == index) {
                tabViews[i].setTextColor(Util.getColorSafe(getContext(), R.color.color_363636));
                tabViews[i].setBackgroundResource(android.R.color.white);
            } else {
                tabViews[i].setTextColor(Util.getColorSafe(getContext(), R.color.color_999999));
                tabViews[i].setBackgroundResource(R.color.color_fbfbfc);
            }
        }
        this.selectedTab = index;
        // Must be set before refreshDurations, which reads selectedValue.
        this.selectedValue = netValues.get(index);
        refreshDurations();
    }

    public void setDefaultShowTap(int index) {
        // Needs setData to have run with a non-empty list, since tabViews.length is read without a
        // null check; an out-of-range index is ignored.
        if (index < 0 || index >= tabViews.length) {
            return;
        }
        selectTab(index);
    }

    private void refreshDurations() {
        // 重新生成区间tab
        if (this.selectedValue == null || this.selectedValue.tags == null || this.selectedValue.tags.isEmpty()) {
            // With no tags the duration row is hidden (INVISIBLE keeps its space), the empty text
            // is shown, and the category and mark legends are cleared.
            durationContainer.setVisibility(INVISIBLE);
            updateEmptyState(null);
            updateCategory(null);
            updateMarkDesc(null);
            return;
        }
        durationContainer.setVisibility(VISIBLE);

        updateFaq();

        buildDurationTabs();
        // read position
        selectDuration(durationIndexes[this.selectedTab]);
    }

    /**
     * topContainer is made visible here when a FAQ exists. Hiding it is left to updateMarkDesc, which knows
     * whether marks exist. The click reads selectedValue when clicked, not when bound.
     */
    private void updateFaq() {
        if (selectedValue.faq != null) {
            topContainer.setVisibility(VISIBLE);
            faqView.setVisibility(VISIBLE);
            faqView.setOnClickListener(view -> {
                Intent intent = CoverActivity.createIntent(getContext(), selectedValue.faq.key, selectedValue.faq.value);
                getContext().startActivity(intent);
                TrackingUtil.trackClick(getContext(), selectedValue.pic_name + "说明");
            });
        } else {
            faqView.setVisibility(GONE);
        }
    }

    private void buildDurationTabs() {
        // 已选区间的位置越界时重置为第一个
        if (durationIndexes[selectedTab] >= selectedValue.tags.size()) {
            durationIndexes[selectedTab] = 0;
        }
        // durationViews is one pool shared by all tabs and resized to the current tag count; for
        // example 3 views and 5 tags copies 3 and creates 2, while 3 views and 2 tags keeps the
        // first 2.
        if (durationViews == null || durationViews.length == 0) {
            durationViews = new TextView[selectedValue.tags.size()];
            for (int i = 0; i < durationViews.length; i++) {
                durationViews[i] = createDurationTextView();
            }
        } else {
            // 校准数组
            if (durationViews.length < selectedValue.tags.size()) {
                TextView[] tmp = durationViews;
                durationViews = new TextView[selectedValue.tags.size()];
                System.arraycopy(tmp, 0, durationViews, 0, tmp.length);
                for (int i = tmp.length; i < durationViews.length; i++) {
                    durationViews[i] = createDurationTextView();
                }
            } else if (durationViews.length > selectedValue.tags.size()) {
                TextView[] tmp = durationViews;
                durationViews = new TextView[selectedValue.tags.size()];
                System.arraycopy(tmp, 0, durationViews, 0, durationViews.length);
            }
        }

        // The reused TextViews must be detached before addView, or they would still have a parent.
        durationContainer.removeAllViews();
        // render duration tabs
        for (int i = 0; i < selectedValue.tags.size(); i++) {
            NetValueTag netValueTag = selectedValue.tags.get(i);
            if (netValueTag != null) {
                durationViews[i].setText(netValueTag.name);
            } else {
                // A null tag gets a blank but still clickable tab.
                durationViews[i].setText("");
            }
            setDurationTabClickListener(i);
            durationContainer.addView(durationViews[i]);
        }
    }

    private void setDurationTabClickListener(final int index) {
        durationViews[index].setOnClickListener(view -> {
            // Selects first, then tracks "tagName-pic_name", with an empty name for a null tag.
            selectDuration(index);
            TrackingUtil.trackClick(getContext(), (selectedValue.tags.get(index) != null ? selectedValue.tags.get(index).name : "") + "-" + selectedValue.pic_name);
        });
    }

    private TextView createDurationTextView() {
        TextView tabView = new TextView(getContext());
        tabView.setTextColor(Util.getColorSafe(getContext(), R.color.color_999999));
        tabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_11));
        tabView.setAllCaps(false);
        tabView.setIncludeFontPadding(false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.weight = 1.0f;
        tabView.setLayoutParams(lp);
        tabView.setGravity(Gravity.CENTER);
        // The background is the same for every tab; the selection shows only through the text
        // color set in refreshDurationColors.
        tabView.setBackgroundResource(R.drawable.bg_fund_chart_tab);
        return tabView;
    }

    private void selectDuration(int index) {
        // Stored before refreshDurationColors, which reads durationIndexes[selectedTab] to pick
        // the dark tab.
        durationIndexes[selectedTab] = index;
        refreshDurationColors();
        // The tag may be null; each update method below handles null on its own.
        NetValueTag netValueTag = selectedValue.tags.get(index);
        updateCategory(netValueTag);
        updateMarkDesc(netValueTag);
        updateEmptyState(netValueTag);
        ChartViewUtil.renderChart(getContext(), chartView, netValueTag);
    }

    private void refreshDurationColors() {
        for (int i = 0; i < durationViews.length; i++) {
            if (i == durationIndexes[selectedTab]) {
                durationViews[i].setTextColor(Util.getColorSafe(getContext(), R.color.color_363636));
            } else {
                durationViews[i].setTextColor(Util.getColorSafe(getContext(), R.color.color_999999));
            }
        }
    }

    private void updateCategory(NetValueTag netValueTag) {
        if (netValueTag == null) {
            categoryView.setVisibility(INVISIBLE);
            return;
        }

        categoryView.setVisibility(VISIBLE);
        categoryView.setFundCategory(netValueTag.categories);
    }

    private void updateEmptyState(NetValueTag netValueTag) {
        // The chart counts as empty when the tag, its data or the data list is missing; lines and
        // marks are then cleared.
        if (netValueTag == null || netValueTag.data == null || netValueTag.data.isEmpty()) {
            chartView.clearMarks();
            chartView.clearLines();
            emptyView.setVisibility(VISIBLE);
            emptyView.setText(getContext().getString(R.string.string_for_empty_data));
        } else {
            emptyView.setVisibility(GONE);
        }
    }

    private void updateValues(NetValueTag netValueTag, int index) {
        // index comes from the chart touch; a negative index or missing lists leave the panel as
        // it was.
        if (netValueTag == null || netValueTag.categories == null || netValueTag.data == null || index < 0) {
            return;
        }
        // With two or more categories only the first two are shown, in categoryData1 and
        // categoryData2; with exactly one, it goes into categoryData2 and categoryData1 is hidden;
        // with none, nothing changes.
        if (netValueTag.categories.size() > 1) {
            categoryData2.setVisibility(VISIBLE);
            categoryData1.setVisibility(VISIBLE);
            // valuePair.values needs one entry per category shown, in the same order as
            // categories.
            DateValuePair valuePair = netValueTag.data.get(index);
            timeView.setText(valuePair.date);
            bindCategoryValue(categoryData1, netValueTag.categories.get(0), valuePair.values.get(0), netValueTag.unit);
            bindCategoryValue(categoryData2, netValueTag.categories.get(1), valuePair.values.get(1), netValueTag.unit);
        } else if (netValueTag.categories.size() > 0) {
            categoryData2.setVisibility(VISIBLE);
            categoryData1.setVisibility(GONE);
            DateValuePair valuePair = netValueTag.data.get(index);
            timeView.setText(valuePair.date);
            bindCategoryValue(categoryData2, netValueTag.categories.get(0), valuePair.values.get(0), netValueTag.unit);
        }
    }

    private void bindCategoryValue(View categoryLayout, Category category, String value, String unit) {
        View typeView = categoryLayout.findViewById(R.id.view_category_type);
        TextView categoryNameView = (TextView) categoryLayout.findViewById(R.id.tv_category_name);
        TextView categoryDataView = (TextView) categoryLayout.findViewById(R.id.tv_category_data);
        if (category != null) {
            // The legend swatch takes the category's line color, matching the chart line.
            typeView.setBackgroundColor(Util.parseHexColor(category.line_color));
            categoryNameView.setText(category.pic_tip);
        }
        // An empty value leaves the previous text and color in place.
        if (!TextUtils.isEmpty(value)) {
            double dataValue = StringUtil.parseDoubleOrZero(value);
            // Positive values are red, negative green and zero dark; for example "1.25" with unit
            // "%" shows red formatAmount(1.25) followed by "%".
            if (dataValue > 0) {
                categoryDataView.setTextColor(Util.getColorSafe(getContext(), R.color.g_red));
            } else if (dataValue < 0) {
                categoryDataView.setTextColor(Util.getColorSafe(getContext(), R.color.i_green));
            } else {
                categoryDataView.setTextColor(Util.getColorSafe(getContext(), R.color.color_363636));
            }
            categoryDataView.setText(String.format("%s%s", DecimalUtil.formatAmount(dataValue), unit));
        }
    }

    @Override
    public void onTouchIndexChanged(int index) {
        // The panel is shown on every index change and hidden again in onTouchEnded.
        highlightLayout.setVisibility(VISIBLE);
        int tagIndex = durationIndexes[selectedTab];
        // Guards against a remembered index beyond the current tag list.
        if (tagIndex >= selectedValue.tags.size()) {
            return;
        }
        NetValueTag value = selectedValue.tags.get(tagIndex);
        updateValues(value, index);
    }

    @Override
    public void onTouchEnded() {
        highlightLayout.setVisibility(GONE);
        if (selectedValue != null) {
            // Tracked once per completed swipe, not per index change.
            TrackingUtil.trackClick(getContext(), selectedValue.pic_name + "曲线滑动");
        }
    }

    private void updateMarkDesc(NetValueTag netValueTag) {
        if (netValueTag == null || netValueTag.mark_desc == null || netValueTag.mark_desc.length == 0) {
            markDescContainer.setVisibility(GONE);
            // topContainer also holds the FAQ icon, so it is hidden only when there is no FAQ;
            // updateFaq may already have made it visible.
            if (selectedValue.faq == null) {
                // 如果没有FAQ（在上面），隐藏父容器
                topContainer.setVisibility(GONE);
            }
            return;
        } else {
            markDescContainer.setVisibility(VISIBLE);
            topContainer.setVisibility(VISIBLE);
        }

        markDescContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < netValueTag.mark_desc.length; i++) {
            KeyValue keyValue = netValueTag.mark_desc[i];
            View markDescView = inflater.inflate(R.layout.item_mark_desc, markDescContainer, false);
            DotView dotView = (DotView) markDescView.findViewById(R.id.dot_view_mark_desc);
            TextView markDescTextView = (TextView) markDescView.findViewById(R.id.tv_mark_desc);
            // A color without a leading '#' gets one added, so "FF0000" and "#FF0000" both parse
            // to the same color; an empty value leaves the dot's default color.
            if (!TextUtils.isEmpty(keyValue.value) && !keyValue.value.startsWith("#")) {
                dotView.setColor(Color.parseColor("#" + keyValue.value));
            } else if (!TextUtils.isEmpty(keyValue.value) && keyValue.value.startsWith("#")) {
                dotView.setColor(Color.parseColor(keyValue.value));
            }
            markDescTextView.setText(keyValue.key);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Only items after the first get the margin_8 left gap.
            if (i > 0) {
                layoutParams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.margin_8);
            }
            markDescView.setLayoutParams(layoutParams);
            markDescContainer.addView(markDescView);
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener tabSelectedListener) {
        this.tabSelectedListener = tabSelectedListener;
    }

    /**
     * Called with the tab index, only after a user click on a top tab.
     */
    public interface OnTabSelectedListener {
        void onTabSelected(int index);
    }
}
