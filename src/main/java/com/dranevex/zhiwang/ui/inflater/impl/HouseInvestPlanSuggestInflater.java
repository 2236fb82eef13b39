/*
 * Lists the holding advice rows. inflateView returns null for a null program or an empty
 * hold_advice; otherwise it inflates house_plan_suggestion, and bindSuggestions sets
 * hold_advice_title and adds one two-line row per advice entry. An entry whose extra is "1" is
 * shown as a plain black heading with its value. Every other entry shows its key and value and
 * opens a product screen when tapped.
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
import com.dranevex.zhiwang.bean.HouseCalculateProgram;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

public class HouseInvestPlanSuggestInflater implements DataViewInflater<HouseCalculateProgram> {

    @Override
    public View inflateView(Context context, ViewGroup parent, HouseCalculateProgram mainData) {
        if (mainData == null || mainData.hold_advice == null || mainData.hold_advice.length == 0) {
            return null;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.house_plan_suggestion, parent, false);

        bindSuggestions((ViewGroup) view, mainData);

        return view;
    }

    private void bindSuggestions(ViewGroup groupView, HouseCalculateProgram programData) {
        ((TextView) groupView.findViewById(R.id.suggest_title))
                .setText(programData.hold_advice_title);
        ViewGroup holdSuggestLayout = (ViewGroup) groupView.findViewById(R.id.ll_hold_suggest);
        // Clearing first keeps a repeated bind from stacking new rows on top of earlier ones.
        holdSuggestLayout.removeAllViews();
        for (final KeyValue data : programData.hold_advice) {
            View actionView = LayoutInflater.from(groupView.getContext()).inflate(R.layout.action_view_two_line
                    , holdSuggestLayout, false);
            // The params come from inflating against holdSuggestLayout; a fresh MATCH_PARENT by
            // WRAP_CONTENT set is built only when none were attached.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) actionView.getLayoutParams();
            if (lp == null) {
                lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                        , ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            final TextView titleView = (TextView) actionView.findViewById(R.id.top_tv);
            final TextView descView = (TextView) actionView.findViewById(R.id.bottom_tv);
            // Heading rows get margin_20 above and below, lose the description and icon, and use
            // 15sp black text. They get no click listener.
            if (TextUtils.equals(data.extra, "1")) {
                lp.topMargin = groupView.getContext().getResources()
                        .getDimensionPixelOffset(R.dimen.margin_20);
                lp.bottomMargin = lp.topMargin;
                actionView.setLayoutParams(lp);
                descView.setVisibility(View.GONE);
                actionView.findViewById(R.id.icon).setVisibility(View.GONE);
                titleView.setTextSize(15);
                titleView.setTextColor(Color.BLACK);
                titleView.setText(data.value);
            } else {
                // Only a bottom margin is set here, so each product row is separated from the next
                // by margin_20.
                lp.bottomMargin = groupView.getContext().getResources()
                        .getDimensionPixelOffset(R.dimen.margin_20);
                actionView.setLayoutParams(lp);
                titleView.setText(data.key);
                descView.setText(data.value);
                actionView.setOnClickListener(v -> {
                    TrackingUtil.trackClick(v.getContext(), titleView.getText().toString());
                    // unit carries the product id. An icon of "fund" opens ProductAnalysisActivity
                    // with the key and the id as an int. Anything else casts the row's context to
                    // BaseActivity and opens product details with the id as a long, so the row has
                    // to sit inside a BaseActivity.
                    if (TextUtils.equals(data.icon, "fund")) {
                        Intent intent = ProductAnalysisActivity.newIntent(v.getContext()
                                , data.key
                                , StringUtil.parseIntOrZero(data.unit));
                        v.getContext().startActivity(intent);
                    } else {
                        ((BaseActivity) v.getContext()).openProductDetailById(StringUtil.parseLongOrZero(data.unit));
                    }
                });
            }
            holdSuggestLayout.addView(actionView);
        }
    }
}
