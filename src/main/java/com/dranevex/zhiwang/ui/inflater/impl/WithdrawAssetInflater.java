/*
 * Inflates and fills an asset-entrance row for a single KeyValue. createView inflates the layout,
 * and bindView hides the left value and right key/value slots and shows the icon, the key as the
 * label and the value in the right-extra slot. The red dot depends on the map passed to
 * setRedDotMap, which every bind reads, so it should be set before rows are bound.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.inflater.ViewInflater;
import com.dranevex.zhiwang.util.Util;

import java.util.Map;

public class WithdrawAssetInflater implements ViewInflater<KeyValue> {
    /**
     * Keyed by KeyValue.key; a dot shows only for a key mapped to a non-empty string, and a null
     * map shows no dots.
     */
    private Map<String, String> redDotMap;

    public void setRedDotMap(Map<String, String> redDotMap) {
        this.redDotMap = redDotMap;
    }

    public View createView(Context context, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.item_layout_asset_entrance, parent, false);
    }

    /**
     * A null view is ignored, but data must not be null. When isPrivate is true the real value is
     * shown; when it is false the value is masked as "****".
     */
    public void bindView(View view, KeyValue data, boolean isPrivate) {
        if (view == null) {
            return;
        }
        view.findViewById(R.id.tv_left_value).setVisibility(View.GONE);
        view.findViewById(R.id.tv_right_key).setVisibility(View.GONE);
        view.findViewById(R.id.tv_right_value).setVisibility(View.GONE);
        view.findViewById(R.id.tv_right_extra).setVisibility(View.VISIBLE);
        ImageView iconView = (ImageView) view.findViewById(R.id.iv_icon);
        // An empty icon leaves the ImageView as it was.
        if (!TextUtils.isEmpty(data.icon)) {
            Util.loadImage(iconView, data.icon);
        }
        TextView aliasView = (TextView) view.findViewById(R.id.tv_left_key);
        aliasView.setText(data.key);
        TextView balanceView = (TextView) view.findViewById(R.id.tv_right_extra);
        balanceView.setTextColor(ContextCompat.getColor(view.getContext(), R.color.color_363636));
        if (isPrivate) {
            balanceView.setText(data.value);
        } else {
            balanceView.setText("****");
        }

        // Visibility is set both ways on every bind, so a reused view does not keep an earlier
        // dot; with a map of {"Cash":"1"}, for example, the "Cash" row shows the dot and other
        // keys hide it.
        if (redDotMap != null && redDotMap.containsKey(data.key) && !TextUtils.isEmpty(redDotMap.get(data.key))) {
            view.findViewById(R.id.v_red_dot).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.v_red_dot).setVisibility(View.GONE);

        }
    }

}
