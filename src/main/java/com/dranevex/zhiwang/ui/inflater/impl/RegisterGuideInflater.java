/*
 * Inflates a shortcut entry from a KeyValue: key becomes the colour-tagged title, extra is an
 * optional icon image, and value decides where a tap leads.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

public class RegisterGuideInflater implements DataViewInflater<KeyValue> {

    @Override
    public View inflateView(Context context, ViewGroup parent, KeyValue item) {
        // A null context or item yields no view.
        if(context == null || item == null) return null;
        // Inflated with a null root, so parent is not used and layout attributes on the layout's
        // root element are not applied.
        View convertView = LayoutInflater.from(context).inflate(R.layout.product_activity_layout, null);

        final ImageView ivIcon = (ImageView) convertView.findViewById(R.id.product_activity_icon);
        final TextView tvTitle = (TextView) convertView.findViewById(R.id.product_activity_text);
        tvTitle.setText(StringFormatUtil.applyColorTags(item.key, Util.getColorSafe(context, R.color.g_red)));
        if (!TextUtils.isEmpty(item.extra)) {
            ivIcon.setVisibility(View.VISIBLE);
            Util.loadImage(ivIcon, item.extra);
        } else {
            ivIcon.setVisibility(View.GONE);
        }

        convertView.findViewById(R.id.rl_bottom_container).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The event label is the title text joined with a fixed suffix.
                TrackingUtil.onEvent(context, "Button", "Click",
                        StringUtil.concatNonEmpty(tvTitle.getText().toString(), "-\u5feb\u6377\u5165\u53e3"));
                // value is routed by its form. All digits, such as "1024", opens that product's
                // detail and needs context to be a BaseActivity. An http URL goes to
                // ContextUtil.openUrl. Anything else starts login with register_type set to guide.
                if (StringUtil.isDigitsOnly(item.value)) {
                    ((BaseActivity) context).openProductDetailById(StringUtil.parseLongOrZero(item.value));
                } else if (StringUtil.isHttpUrl(item.value)) {
                    ContextUtil.openUrl(context, item.value);
                } else {
                    Intent intent = BaseActivity.createLoginIntent(context);
                    intent.putExtra("register_type", "guide");
                    context.startActivity(intent);
                }
            }
        });

        return convertView;
    }
}
