/*
 * Builds the rules card from intro items with id "rule". createView stores them as the view tag
 * and calls bindView, which walks the list in order. An item whose extra is "title" fills the
 * header, and every other item becomes a two-column row with its key on the left and its value on
 * the right.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

import java.util.List;

public class PortfolioRuleInflater extends AbsInflater{
    @Override
    public View createView(Product product, Context context) {
        if (product == null || product.product_intro_items == null||product.product_intro_items.length==0) {
            return null;
        }
        // No "rule" items means no view.
        List<KeyValue> filterList = KeyValueUtil.filterById(product.product_intro_items, "rule");
        if (filterList == null || filterList.isEmpty()) {
            return null;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.view_portfolio_rule_inflater, null);
        view.setTag(filterList);
        bindView(view, product, context);
        return view;
    }

    @Override
    void bindView(View view, Product product, Context context) {
        List<KeyValue> tag = (List<KeyValue>) view.getTag();

        FrameLayout flTitleContainer = view.findViewById(R.id.fl_title_container);
        TextView tvTitleLeft = view.findViewById(R.id.tv_title_left);
        TextView tvTitleRight = view.findViewById(R.id.tv_title_right);
        LinearLayout llRuleContainer = view.findViewById(R.id.linear_rule_container);

        // Clears rows from an earlier bind so rebinding does not duplicate them.
        llRuleContainer.removeAllViews();

        // Rows keep the list's order. If several title items exist, each one rebinds the header
        // and the last one wins; if none exists, the header's visibility is left as it was.
        for (KeyValue keyValue : tag) {
            if (TextUtils.equals("title", keyValue.extra)) {
                bindTitle(context, flTitleContainer, tvTitleLeft, tvTitleRight, keyValue);
            } else{
                View serviceItem = createServiceItem(context, llRuleContainer, keyValue);
                if (serviceItem != null) {
                    llRuleContainer.addView(serviceItem);
                }
            }
        }

    }

    /**
     * A null title hides the header. Otherwise key and unit fill the two texts, and a click logs
     * the unit and opens the value as a URL.
     */
    private void bindTitle(final Context context, ViewGroup titleContainer, TextView tvTitleLeft, TextView tvTitleRight,
                           final KeyValue title) {
        if (title == null) {
            titleContainer.setVisibility(View.GONE);
            return;
        }

        titleContainer.setVisibility(View.VISIBLE);
        tvTitleLeft.setText(title.key);
        tvTitleRight.setText(title.unit);
        tvTitleRight.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                TrackingUtil.trackClick(context, title.unit);
                ContextUtil.openUrl(context, title.value);
            }
        });
    }

    private View createServiceItem(Context context, ViewGroup container, KeyValue keyValue){
        if(keyValue==null){
            return null;
        }
        // Inflated against the container to get its layout params but not attached; bindView adds
        // it.
        View view = LayoutInflater.from(context).inflate(R.layout.item_portfolio_service, container, false);
        TextView tvLeft = view.findViewById(R.id.tv_service_left);
        TextView tvRight = view.findViewById(R.id.tv_service_right);
        tvLeft.setText(keyValue.key);
        tvRight.setText(keyValue.value);
        return view;
    }
}
