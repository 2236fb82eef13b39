/*
 * Builds the header of the balance screen from account_items. The balance, yesterday's interest
 * and total interest are looked up by id, and each amount is animated into its text with
 * AnimationUtil. The yesterday and total rows and the description icon open URLs taken from their
 * entries. A missing entry leaves its views at the layout defaults rather than hiding them. The
 * method returns null on a null item or null account_items, and it inflates a new view on every
 * call.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.BalanceAccount;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.util.AnimationUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

/**
 * 账户余额头条
 */

public class BalanceHeadInflater implements DataViewInflater<BalanceAccount> {
    @Override
    public View inflateView(final Context context, ViewGroup parent, BalanceAccount item) {
        if (item == null) {
            return null;
        }
        if (item.account_items == null) {
            return null;
        }

        // A null root means the layout root's own layout_ attributes are ignored and the parent
        // argument goes unused.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.layout_balance_header, null);

        TextView balanceHintText = (TextView) view.findViewById(R.id.tv_balance_amount_hint);
        TextView balanceText = (TextView) view.findViewById(R.id.tv_balance_amount);
        ImageView descImg = (ImageView) view.findViewById(R.id.img_balance_desc);
        TextView availableText = (TextView) view.findViewById(R.id.tv_balance_usable_amount);
        TextView yesterdayHintText = (TextView) view.findViewById(R.id.tv_balance_yesterday_gain_hint);
        TextView yesterdayText = (TextView) view.findViewById(R.id.tv_balance_yesterday_gain);
        TextView totalHintText = (TextView) view.findViewById(R.id.tv_balance_total_gain_hint);
        TextView totalText = (TextView) view.findViewById(R.id.tv_balance_total_gain);

        // 余额
        KeyValue amount = KeyValueUtil.findById(item.account_items, "amount");
        if (amount != null) {
            // One entry feeds three views: the key is the hint, the extra is the usable amount and
            // the value is the animated balance.
            balanceHintText.setText(StringUtil.objectToString(amount.key));

            availableText.setText(StringUtil.objectToString(amount.extra));
            // All three amounts are animated through the same call with the same third argument,
            // 1000.
            AnimationUtil.animateAmountText(balanceText, StringUtil.objectToString(amount.value), 1000);
        }

        // 昨日收益
        final KeyValue yesterdayInterest = KeyValueUtil.findById(item.account_items, "yesterday_interest");
        if (yesterdayInterest != null) {
            yesterdayHintText.setText(StringUtil.objectToString(yesterdayInterest.key));
            AnimationUtil.animateAmountText(yesterdayText, StringUtil.objectToString(yesterdayInterest.value), 1000);

            // The row gets a click handler only when its entry exists, so without data the row is
            // not tappable.
            View yesterdayParent = view.findViewById(R.id.linear_yesterday_gain);
            yesterdayParent.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Opens the entry's extra, not its value, since the value is the displayed
                    // amount.
                    ContextUtil.openUrl(context, StringUtil.objectToString(yesterdayInterest.extra));
                    TrackingUtil.onEvent(context, "Button", "Click", context.getString(R.string.balance_total_interest));
                }
            });
        }

        // 累计盈利
        final KeyValue totalInterest = KeyValueUtil.findById(item.account_items, "total_interest");
        if (totalInterest != null) {
            totalHintText.setText(StringUtil.objectToString(totalInterest.key));
            AnimationUtil.animateAmountText(totalText, StringUtil.objectToString(totalInterest.value), 1000);

            View totalParent = view.findViewById(R.id.linear_total_gain);
            totalParent.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    ContextUtil.openUrl(context, StringUtil.objectToString(totalInterest.extra));
                    TrackingUtil.onEvent(context, "Button", "Click", context.getString(R.string.balance_total_interest));
                }
            });
        }

        // 描述
        final KeyValue outline = KeyValueUtil.findById(item.account_items, "outline");
        // Unlike the rows, the icon always gets a handler, and the handler does nothing when there
        // is no "outline" entry.
        descImg.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (outline != null) {
                    // The description URL comes from outline's value, whereas the gain rows use
                    // extra.
                    ContextUtil.openUrl(context, StringUtil.objectToString(outline.value));
                    TrackingUtil.onEvent(context, "Button", "Click", context.getString(R.string.balance_description));
                }
            }
        });

        return view;
    }
}
