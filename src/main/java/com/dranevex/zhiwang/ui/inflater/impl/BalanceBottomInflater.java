/*
 * Builds the footer of the balance screen from account_items. Three feature rows are looked up by
 * the ids "grow", "convenience" and "ability", and each one is hidden when its entry is missing.
 * An optional tip line shows the tip's value and opens its extra URL on tap. The method returns
 * null when the item or its account_items is null, so callers must handle a null view. Each call
 * inflates a new view and keeps no state between calls.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.BalanceAccount;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

/**
 * 账户余额底部条目
 */

public class BalanceBottomInflater implements DataViewInflater<BalanceAccount> {
    @Override
    public View inflateView(final Context context, ViewGroup parent, BalanceAccount item) {
        if (item == null) {
            return null;
        }
        if (item.account_items == null) {
            return null;
        }

        // Inflated with a null root, so the layout root's own layout_ attributes aren't applied
        // and the parent argument isn't used.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.layout_balance_safe_share, null);

        LinearLayout gainLayout = (LinearLayout) view.findViewById(R.id.linear_gain);
        LinearLayout storeLayout = (LinearLayout) view.findViewById(R.id.linear_store);
        LinearLayout payLayout = (LinearLayout) view.findViewById(R.id.linear_pay);

        TextView firstKeyText = (TextView) view.findViewById(R.id.tv_first_key);
        TextView secondKeyText = (TextView) view.findViewById(R.id.tv_second_key);
        TextView thirdKeyText = (TextView) view.findViewById(R.id.tv_third_key);

        TextView firstValueText = (TextView) view.findViewById(R.id.tv_first_value);
        TextView secondValueText = (TextView) view.findViewById(R.id.tv_second_value);
        TextView thirdValueText = (TextView) view.findViewById(R.id.tv_third_value);

        TextView tipText = (TextView) view.findViewById(R.id.tv_tip);

        // 生息
        KeyValue grow = KeyValueUtil.findById(item.account_items, "grow");
        // Each feature row follows the same pattern: key and value go into the row's two texts, or
        // the whole row is set to GONE when the id is absent.
        if (grow != null) {
            firstKeyText.setText(StringUtil.objectToString(grow.key));
            firstValueText.setText(StringUtil.objectToString(grow.value));
        } else {
            gainLayout.setVisibility(View.GONE);
        }

        // 便捷
        KeyValue convenience = KeyValueUtil.findById(item.account_items, "convenience");
        if (convenience != null) {
            secondKeyText.setText(StringUtil.objectToString(convenience.key));
            secondValueText.setText(StringUtil.objectToString(convenience.value));
        } else {
            storeLayout.setVisibility(View.GONE);
        }

        // 全能
        KeyValue ability = KeyValueUtil.findById(item.account_items, "ability");
        if (ability != null) {
            thirdKeyText.setText(StringUtil.objectToString(ability.key));
            thirdValueText.setText(StringUtil.objectToString(ability.value));
        } else {
            payLayout.setVisibility(View.GONE);
        }

        final KeyValue tip = KeyValueUtil.findById(item.account_items, "tip");
        // Visibility is set in both branches, so the tip line never relies on the layout's
        // default.
        if (tip != null) {
            tipText.setVisibility(View.VISIBLE);
            tipText.setText(StringUtil.objectToString(tip.value));

            // The handler captures the final tip, opens its extra as a URL and then logs the click
            // under the balance_text_operation string.
            tipText.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    ContextUtil.openUrl(context, tip.extra);
                    TrackingUtil.onEvent(context, "Button", "Click", context.getString(R.string.balance_text_operation));
                }
            });
        } else {
            tipText.setVisibility(View.GONE);
        }

        return view;
    }
}
