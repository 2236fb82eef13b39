/*
 * Builds a three-column row of key/value pairs from an array. inflateView looks up entries by the
 * ids "newest_yield", "positions_revenue" (or "gain_balance" when that one is missing) and
 * "total_share", then hands each entry to bindKeyValue with its column's key and value TextViews.
 * The left and center values are passed through StringFormatUtil.colorize, and the right value is
 * shown as plain text.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;

public class ThreeKeyValueInflater implements DataViewInflater<KeyValue[]> {

    @Override
    public View inflateView(Context context, ViewGroup parent, KeyValue[] data) {
        // Returns null rather than a view when the context is null or the array is empty, so
        // callers must handle a null result.
        if (context == null) {
            return null;
        }
        if (data == null || data.length == 0) {
            return null;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false, so parent only supplies layout params and the caller decides
        // where the view is added.
        View view = inflater.inflate(R.layout.view_three_key_value, parent, false);
        KeyValue leftKV = KeyValueUtil.findById(data, "newest_yield");
        KeyValue centerKV = KeyValueUtil.findById(data, "positions_revenue");
        KeyValue rightKV = KeyValueUtil.findById(data, "total_share");

        // Fall back to the gain balance when there is no positions revenue
        if (centerKV == null) {
            centerKV = KeyValueUtil.findById(data, "gain_balance");
        }
        bindKeyValue(context, leftKV,
                (TextView) view.findViewById(R.id.tv_key_left),
                (TextView) view.findViewById(R.id.tv_value_left), true);
        bindKeyValue(context, centerKV,
                (TextView) view.findViewById(R.id.tv_key_center),
                (TextView) view.findViewById(R.id.tv_value_center), true);
        bindKeyValue(context, rightKV,
                (TextView) view.findViewById(R.id.tv_key_right),
                (TextView) view.findViewById(R.id.tv_value_right), false);
        return view;
    }

    /**
     * Does nothing for a null entry, so an id not found in the array leaves that column as the
     * layout defines it.
     */
    private void bindKeyValue(Context context, KeyValue kv, TextView keyView, TextView valView, boolean shouldColorize) {
        if (kv == null) {
            return;
        }
        keyView.setText(kv.key);
        valView.setText(kv.value);
        if (shouldColorize) {
            // Replaces the plain text set just above with the colorized form of the same value.
            valView.setText(StringFormatUtil.colorize(context, kv.value));
        }
    }
}
