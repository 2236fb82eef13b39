/*
 * Builds a vertical block that describes a sub-product: an optional header row from the record's
 * type entry, followed by one label/value row for each entry in its infos array. Header rows are
 * styled in code and can carry a forward arrow that opens a link; item rows only copy the key and
 * value. Null data gives no view at all, and null entries are skipped rather than drawn.
 */
package com.dranevex.zhiwang.ui.inflater;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.SubProductInfo;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

public class SubProductInflater implements DataViewInflater<SubProductInfo> {

    @Override
    public View inflateView(Context context, ViewGroup parent, SubProductInfo data) {
        if (data == null) {
            return null;
        }
        // The container fills the parent's width and wraps its rows, which stack top to bottom in
        // the order they are added.
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setLayoutParams(
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = LayoutInflater.from(context);

        if (data.type != null) {
            View titleView = createTitleRow(context, inflater, data.type);

            if (titleView != null) {
                view.addView(titleView);
            }
        }

        if (data.infos != null) {
            KeyValue[] infos = data.infos;
            View itemView;
            for (KeyValue item : infos) {
                itemView = createItemRow(inflater, item);
                if (itemView != null) {
                    view.addView(itemView);
                }
            }
        }

        return view;
    }

    private View createTitleRow(Context context, LayoutInflater inflater, KeyValue info) {
        if (info == null) {
            return null;
        }

        // Inflated without a parent, so the header's size is set here in code: full width, with
        // the bt_height dimension as its height.
        View row = inflater.inflate(R.layout.layout_product_inflater_title, null);

        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelOffset(R.dimen.bt_height)));

        TextView labelTextView = (TextView) row.findViewById(R.id.tv_title_left);
        TextView valueTextView = (TextView) row.findViewById(R.id.tv_title_right);

        labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimensionPixelSize(R.dimen.font_13));
        labelTextView.setTextColor(Util.getColorSafe(context, R.color.color_999999));
        labelTextView.setText(info.key);

        // The right-hand text appears only when the entry has a value; otherwise it is GONE and
        // the extra field is ignored.
        if (!TextUtils.isEmpty(info.value)) {
            valueTextView.setVisibility(View.VISIBLE);
            valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimensionPixelSize(R.dimen.font_13));
            valueTextView.setTextColor(Util.getColorSafe(context, R.color.color_999999));
            valueTextView.setText(info.value);

            // A non-empty extra turns the value into a link: the forward arrow is drawn at its
            // end, and a tap opens extra as a URL and then records a click labelled with the
            // realize_details string.
            if (!TextUtils.isEmpty(info.extra)) {
                valueTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.forward, 0);
                valueTextView.setOnClickListener(v -> {
                    ContextUtil.openUrl(context, info.extra);
                    TrackingUtil.trackClick(context, context.getString(R.string.realize_details));
                });
            } else {
                // Clears any end drawable so a value without a link shows no arrow.
                valueTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        } else {
            valueTextView.setVisibility(View.GONE);
        }

        return row;
    }

    private View createItemRow(LayoutInflater inflater, KeyValue info) {
        if (info == null) {
            return null;
        }

        // Item rows are also inflated without a parent but get no explicit layout params, unlike
        // the header; the label takes the key and the right text takes the value, with no empty
        // check.
        View row = inflater.inflate(R.layout.item_house_portfolio_product, null);

        TextView labelTextView = (TextView) row.findViewById(R.id.tv_left);
        TextView valueTextView = (TextView) row.findViewById(R.id.tv_right);

        labelTextView.setText(info.key);
        valueTextView.setText(info.value);

        return row;
    }
}
