/*
 * Fills the fund header with key figures and colored tag badges from product_intro_items. bindView
 * chooses one of two blocks. A bond fund gets the three-column block with recent rate, daily
 * change and newest net value. Otherwise a money fund gets the two-column block with income ratio
 * and hf income ratio. Each figure sets a hint, a value and an optional unit; an empty unit is
 * hidden, and the value and unit share a trend color. After that, each fund_icons entry becomes a
 * badge TextView whose text and background colors come from hex strings in the entry.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.List;

public class FundBasicInfoInflater extends AbsInflater {

    @Override
    void bindView(View rootView, Product product, Context context) {
        if (rootView == null) return;
        // With no items the view is left as inflated; createView already returns null in that
        // case.
        if (product == null || product.product_intro_items == null || product.product_intro_items.length == 0)
        {
            return;
        }

        KeyValue[] kvlist = product.product_intro_items;

        // Bond is tested first, so a product that passes both tests gets the bond block. A product
        // that passes neither keeps both blocks as inflated, and only the badges are bound.
        if (product.isBondFund())
        {
            rootView.findViewById(R.id.linear_bond_fund_info).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.linear_money_fund_info).setVisibility(View.GONE);

            TextView tvLeftHint = (TextView)rootView.findViewById(R.id.tv_left_hint);
            TextView tvLeftContent = (TextView)rootView.findViewById(R.id.tv_left_content);
            TextView tvLeftUnit = (TextView)rootView.findViewById(R.id.tv_left_unit);
            TextView tvMidHint = (TextView)rootView.findViewById(R.id.tv_mid_hint);
            TextView tvMidContent = (TextView)rootView.findViewById(R.id.tv_mid_content);
            TextView tvMidUnit = (TextView)rootView.findViewById(R.id.tv_mid_unit);
            TextView tvRightHint = (TextView)rootView.findViewById(R.id.tv_right_hint);
            TextView tvRightContent = (TextView)rootView.findViewById(R.id.tv_right_content);
            TextView tvRightUnit = (TextView)rootView.findViewById(R.id.tv_right_unit);

            KeyValue recentRate = KeyValueUtil.findById(kvlist, "recent_rate");
            if (recentRate != null)
            {
                tvLeftHint.setText(recentRate.key);

                // The trend color falls back to color_363636.
                int color = Util.getTrendColorOrDefault(context, recentRate.value, R.color.color_363636);
                // For a money fund, a positive rate switches to the named color g. For example
                // "2.5" parses above zero and uses g, while a value that parses to zero or below
                // keeps the trend color.
                if (product.isMoneyFund() && StringUtil.parseDoubleOrZero(recentRate.value) > 0) {
                    color = Util.getNamedColor(context, "g");
                }

                tvLeftContent.setTextColor(color);
                tvLeftUnit.setTextColor(color);

                tvLeftContent.setText(recentRate.value);
                if (!TextUtils.isEmpty(recentRate.extra))
                {
                    tvLeftUnit.setVisibility(View.VISIBLE);
                    tvLeftUnit.setText(recentRate.extra);
                }
                else
                {
                    // INVISIBLE keeps the unit's space in the layout, unlike GONE.
                    tvLeftUnit.setVisibility(View.INVISIBLE);
                }
            }


            KeyValue dailyChange = KeyValueUtil.findById(kvlist, "daily_change");
            if (dailyChange != null)
            {
                tvMidHint.setText(dailyChange.key);

                tvMidContent.setText(dailyChange.value);
                if (!TextUtils.isEmpty(dailyChange.extra))
                {
                    tvMidUnit.setVisibility(View.VISIBLE);
                    tvMidUnit.setText(dailyChange.extra);
                }
                else
                {
                    tvMidUnit.setVisibility(View.INVISIBLE);
                }

                // Daily change gets its trend color from getTrendColor, with no fallback color,
                // unlike the left column.
                int color = Util.getTrendColor(context, StringUtil.objectToString(dailyChange.value));
                tvMidContent.setTextColor(color);
                tvMidUnit.setTextColor(color);
            }

            // maxPrice holds the newest_net_value entry and fills the right column.
            KeyValue maxPrice = KeyValueUtil.findById(kvlist, "newest_net_value");
            if (maxPrice != null)
            {
                tvRightHint.setText(StringUtil.objectToString(maxPrice.key));
                tvRightContent.setText(StringUtil.objectToString(maxPrice.value));
                if (!TextUtils.isEmpty(maxPrice.extra))
                {
                    tvRightUnit.setVisibility(View.VISIBLE);
                    tvRightUnit.setText(StringUtil.objectToString(maxPrice.extra));
                }
                else
                {
                    tvRightUnit.setVisibility(View.INVISIBLE);
                }

                int color = Util.getTrendColor(context, StringUtil.objectToString(maxPrice.value));
                tvRightContent.setTextColor(color);
                tvRightUnit.setTextColor(color);
            }
        }
        else if (product.isMoneyFund())
        {
            rootView.findViewById(R.id.linear_bond_fund_info).setVisibility(View.GONE);
            rootView.findViewById(R.id.linear_money_fund_info).setVisibility(View.VISIBLE);
            TextView tvLeftHintB = (TextView)rootView.findViewById(R.id.tv_left_hint_b);
            TextView tvLeftContentB = (TextView)rootView.findViewById(R.id.tv_left_content_b);
            TextView tvLeftUnitB = (TextView)rootView.findViewById(R.id.tv_left_unit_b);
            TextView tvRightHintB = (TextView)rootView.findViewById(R.id.tv_right_hint_b);
            TextView tvRightContentB = (TextView)rootView.findViewById(R.id.tv_right_content_b);
            TextView tvRightUnitB = (TextView)rootView.findViewById(R.id.tv_right_unit_b);


            // Same rules as the bond block's left column, here reading income_ratio into the left
            // column of the money block.
            KeyValue recentRate = KeyValueUtil.findById(kvlist, "income_ratio");
            if (recentRate != null)
            {
                tvLeftHintB.setText(recentRate.key);

                int color = Util.getTrendColorOrDefault(context, recentRate.value, R.color.color_363636);
                if (product.isMoneyFund() && StringUtil.parseDoubleOrZero(recentRate.value) > 0) {
                    color = Util.getNamedColor(context, "g");
                }

                tvLeftContentB.setTextColor(color);
                tvLeftUnitB.setTextColor(color);

                tvLeftContentB.setText(recentRate.value);
                if (!TextUtils.isEmpty(recentRate.extra))
                {
                    tvLeftUnitB.setVisibility(View.VISIBLE);
                    tvLeftUnitB.setText(recentRate.extra);
                }
                else
                {
                    tvLeftUnitB.setVisibility(View.INVISIBLE);
                }
            }

            // hf_income_ratio fills the right column and is colored by trend, as in the bond
            // block.
            KeyValue maxPrice = KeyValueUtil.findById(kvlist, "hf_income_ratio");
            if (maxPrice != null)
            {
                tvRightHintB.setText(StringUtil.objectToString(maxPrice.key));
                tvRightContentB.setText(StringUtil.objectToString(maxPrice.value));
                if (!TextUtils.isEmpty(maxPrice.extra))
                {
                    tvRightUnitB.setVisibility(View.VISIBLE);
                    tvRightUnitB.setText(StringUtil.objectToString(maxPrice.extra));
                }
                else
                {
                    tvRightUnitB.setVisibility(View.INVISIBLE);
                }

                int color = Util.getTrendColor(context, StringUtil.objectToString(maxPrice.value));
                tvRightContentB.setTextColor(color);
                tvRightUnitB.setTextColor(color);
            }
        }

        LinearLayout iconsContainer = (LinearLayout)rootView.findViewById(R.id.linear_icons_container);
        // Cleared on every bind so badges do not pile up on a rebind. This part runs for bond
        // funds, money funds and products that are neither.
        iconsContainer.removeAllViews();
        // Each entry in the returned list becomes one badge, in list order.
        List<KeyValue> fundIcons = KeyValueUtil.filterById(kvlist, "fund_icons");
        if (fundIcons != null && !fundIcons.isEmpty())
        {
            iconsContainer.setVisibility(View.VISIBLE);
            for (int i = 0 ; i < fundIcons.size(); i++)
            {
                KeyValue pair = fundIcons.get(i);

                TextView text = new TextView(context);
                // The size is set in raw pixels from the dimension, so it is not scaled a second
                // time.
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.font_13));
                text.setGravity(Gravity.CENTER);
                text.setIncludeFontPadding(false);
                text.setAllCaps(false);

                LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Only the badges after the first get a left margin, so there are gaps between
                // badges and none before the first.
                if (i > 0)
                {
                    lps.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.margin_10);
                }
                text.setLayoutParams(lps);

                text.setText(pair.key);
                if (!TextUtils.isEmpty(pair.extra))
                {
                    try {
                        // extra holds the text color as hex without '#', so "FF6600" becomes
                        // "#FF6600". A bad value throws, is logged, and the text keeps its default
                        // color.
                        text.setTextColor(Color.parseColor("#" + pair.extra));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    // With no text color given, the text is white.
                    text.setTextColor(Util.getColorSafe(context, R.color.white));
                }


                if (!TextUtils.isEmpty(pair.value)) {
                    // mutate so each icon's color does not change the shared drawable state
                    GradientDrawable drawable = (GradientDrawable)ContextCompat.getDrawable(context, R.drawable.bg_fund_icon).mutate();
                    try {
                        // value holds the background fill the same way. On a bad value the mutated
                        // drawable keeps its default fill.
                        drawable.setColor(Color.parseColor("#" + pair.value));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    text.setBackgroundDrawable(drawable);
                }
                else
                {
                    // With no value, the drawable resource is used unchanged.
                    text.setBackgroundResource(R.drawable.bg_fund_icon);
                }

                iconsContainer.addView(text);
            }
        }
        else
        {
            iconsContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public View createView(Product product, Context context) {
        // Returns null, meaning no section, when there are no intro items.
        if (product == null || product.product_intro_items == null || product.product_intro_items.length == 0)
        {
            return null;
        }

        View root = LayoutInflater.from(context).inflate(R.layout.layout_fund_basic_info, null);

        bindView(root, product, context);
        return root;
    }
}
