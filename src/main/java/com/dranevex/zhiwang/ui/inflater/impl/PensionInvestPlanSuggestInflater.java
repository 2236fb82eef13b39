/*
 * Builds and refreshes a pension investment-advice panel with three parts: a header, a list of
 * holding suggestions and a three-column table of allocation suggestions. The panel is inflated
 * once and cached, so later inflate calls rebind the same view. Each list clears its container
 * before adding rows, so repeated calls replace rows instead of adding to them. An empty header is
 * hidden, and an empty list hides its title container and returns early. Clicks are recorded as
 * tracking events before they open a URL, a fund analysis screen or a product page.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.asset.pension.ProductAnalysisActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PensionInvestmentAdvice;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

public class PensionInvestPlanSuggestInflater {
    /**
     * Inflated on the first inflate call and reused; its context is used later to inflate rows and
     * read resources.
     */
    private View suggestView;

    /**
     * Null advice returns null and leaves the cached view as it was; parent only supplies layout
     * params, because the view is not attached (attachToRoot false).
     */
    public View inflate(Context context, ViewGroup parent, PensionInvestmentAdvice advice) {
        if (advice == null) {
            return null;
        }

        if (suggestView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            suggestView = inflater.inflate(R.layout.pension_plan_suggestion, parent, false);
        }
        bindHeader(advice);

        bindHoldAdvice(advice);
        bindConfigAdvice(advice);

        return suggestView;
    }

    private void bindHeader(PensionInvestmentAdvice advice) {
        View header = suggestView.findViewById(R.id.fl_suggest_header);
        // A null or empty header array hides the whole header block.
        if (advice.header == null || advice.header.length == 0) {
            header.setVisibility(View.GONE);
            return;
        }

        header.setVisibility(View.VISIBLE);
        KeyValue title = KeyValueUtil.findById(advice.header, "title");
        if (title != null) {
            TextView titleView = (TextView) header.findViewById(R.id.suggest_title);
            titleView.setText(title.value);
        }
        KeyValue detail = KeyValueUtil.findById(advice.header, "title_detail");
        TextView detailText = (TextView) header.findViewById(R.id.suggest_detail);
        // The header is clickable only when the detail entry has a non-empty extra, used as the
        // URL; otherwise the listener is cleared and clickable is turned off, so a rebind removes
        // an earlier click target.
        if (detail != null && !TextUtils.isEmpty(detail.extra)) {
            detailText.setVisibility(View.VISIBLE);
            detailText.setText(detail.value);
            header.setOnClickListener(v -> {
                // The tracking label is the detail text as shown, which is detail.value.
                TrackingUtil.trackClick(v.getContext(), detailText.getText().toString());
                ContextUtil.openUrl(v.getContext(), detail.extra);
            });
        } else {
            detailText.setVisibility(View.GONE);
            header.setOnClickListener(null);
            header.setClickable(false);
        }
    }

    private void bindHoldAdvice(PensionInvestmentAdvice advice) {
        if (advice.hold_advice == null || advice.hold_advice.length == 0) {
            suggestView.findViewById(R.id.ll_hold_title).setVisibility(View.GONE);
            return;
        }
        suggestView.findViewById(R.id.ll_hold_title).setVisibility(View.VISIBLE);
        TextView holdTitle = (TextView) suggestView.findViewById(R.id.hold_title);
        holdTitle.setText(advice.hold_advice_title);
        ViewGroup holdSuggest = (ViewGroup) suggestView.findViewById(R.id.ll_hold_suggest);
        // Old rows are removed first because the same cached container is refilled on every
        // inflate call.
        holdSuggest.removeAllViews();
        for (KeyValue hold : advice.hold_advice) {
            LayoutInflater inflater = LayoutInflater.from(suggestView.getContext());
            View item = inflater.inflate(R.layout.action_view_two_line, holdSuggest, false);
            // Inflating with the parent gives the row the parent's params type; the fallback
            // creates margin params if none were set.
            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) item.getLayoutParams();
            if (margin == null) {
                margin = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            TextView top = (TextView) item.findViewById(R.id.top_tv);
            TextView bottom = (TextView) item.findViewById(R.id.bottom_tv);

            // An entry with extra "1" is a heading row: top text only, black, size 15, icon
            // hidden, 20 margin above and below, and no click. Any other entry is a two-line
            // clickable row with only a bottom margin.
            if (TextUtils.equals(hold.extra, "1")) {
                margin.topMargin = suggestView.getContext().getResources().getDimensionPixelOffset(R.dimen.margin_20);
                margin.bottomMargin = margin.topMargin;
                item.setLayoutParams(margin);
                bottom.setVisibility(View.GONE);
                item.findViewById(R.id.icon).setVisibility(View.GONE);
                // The single-argument setTextSize reads 15 as sp.
                top.setTextSize(15);
                top.setTextColor(Color.BLACK);
                top.setText(hold.value);
            } else {
                margin.bottomMargin = suggestView.getContext().getResources().getDimensionPixelOffset(R.dimen.margin_20);
                item.setLayoutParams(margin);
                top.setText(hold.key);
                bottom.setText(hold.value);

                item.setOnClickListener(v -> {
                    TrackingUtil.trackClick(v.getContext(), top.getText().toString());
                    // icon "fund" opens fund analysis with the key and unit parsed as an int; any
                    // other icon opens the product page with unit parsed as a long. A non-numeric
                    // unit becomes 0, and the cast needs a BaseActivity context.
                    if (TextUtils.equals(hold.icon, "fund")) {
                        Intent i = ProductAnalysisActivity.newIntent(v.getContext(),
                                hold.key, StringUtil.parseIntOrZero(hold.unit));
                        v.getContext().startActivity(i);
                    } else {
                        ((BaseActivity) v.getContext()).openProductWithoutBuyButton(StringUtil.parseLongOrZero(hold.unit));
                    }
                });
            }
            holdSuggest.addView(item);
        }
    }

    private void bindConfigAdvice(PensionInvestmentAdvice advice) {
        if (advice.config_advice == null || advice.config_advice.length == 0) {
            suggestView.findViewById(R.id.ll_configure_title).setVisibility(View.GONE);
            return;
        }
        suggestView.findViewById(R.id.ll_configure_title).setVisibility(View.VISIBLE);
        TextView configTitle = (TextView) suggestView.findViewById(R.id.configure_title);
        configTitle.setText(advice.config_advice_title);
        ViewGroup configSuggest = (ViewGroup) suggestView.findViewById(R.id.ll_configure_suggest);
        configSuggest.removeAllViews();
        for (KeyValue config : advice.config_advice) {
            LayoutInflater inflater = LayoutInflater.from(suggestView.getContext());
            // Each allocation entry becomes one table row: key, value and extra in the three
            // columns.
            View item = inflater.inflate(R.layout.item_table_3_column, configSuggest, false);
            TextView col1 = (TextView) item.findViewById(R.id.column1);
            TextView col2 = (TextView) item.findViewById(R.id.column2);
            TextView col3 = (TextView) item.findViewById(R.id.column3);

            col1.setText(config.key);
            col2.setText(config.value);
            col3.setText(config.extra);

            // unit "1" shades the row grey; other rows keep the layout background.
            if (TextUtils.equals(config.unit, "1")) {
                item.setBackgroundColor(Util.getColorSafe(suggestView.getContext(), R.color.color_f7f7f7));
            }

            configSuggest.addView(item);
        }
    }

}
