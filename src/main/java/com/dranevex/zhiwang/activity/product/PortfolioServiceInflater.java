/*
 * Builds a product page's service section from the product's intro items filtered by the id
 * "service". createView stores the filtered list as the view's tag and then calls bindView, which
 * reads the list back from that tag, so bindView only works on a view made by createView. Items
 * whose extra is "title" fill the header row and make its right-hand text a link. Every other item
 * becomes a key/value row. The method returns null when there are no intro items or none match.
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

public class PortfolioServiceInflater extends AbsInflater {
    @Override
    public View createView(Product product, Context context) {
        if (product == null || product.product_intro_items == null || product.product_intro_items.length == 0) {
            return null;
        }
        List<KeyValue> keyValues = KeyValueUtil.filterById(product.product_intro_items, "service");
        if (keyValues == null || keyValues.isEmpty()) {
            return null;
        }
        // Inflated with no parent, so the container's layout params do not apply until the caller
        // adds the view.
        View view = LayoutInflater.from(context).inflate(R.layout.view_portfolio_service_inflater, null);
        // The tag carries the filtered list to bindView, which ignores its product argument and
        // reads only this.
        view.setTag(keyValues);
        bindView(view, product, context);
        return view;
    }

    @Override
    void bindView(View view, Product product, Context context) {
        List<KeyValue> values = (List<KeyValue>) view.getTag();
        final FrameLayout mTitleContainer = (FrameLayout) view.findViewById(R.id.fl_title_container);
        TextView mTitleLeft = (TextView) view.findViewById(R.id.tv_title_left);
        TextView mTitleRight = (TextView) view.findViewById(R.id.tv_title_right);
        LinearLayout mServiceContainer = (LinearLayout) view.findViewById(R.id.linear_portfolio_service_container);
        // Cleared first so that binding the same view again does not stack duplicate rows.
        mServiceContainer.removeAllViews();
        for (final KeyValue item : values) {
            // If several items are marked as title, each one rebinds the same header, so the last
            // one wins.
            if (TextUtils.equals("title", item.extra)) {
                bindTitleRow(context, mTitleContainer, mTitleLeft, mTitleRight, item);
            } else {
                View serviceItemView = createServiceItem(context, mServiceContainer, item);
                if (serviceItemView != null) {
                    mServiceContainer.addView(serviceItemView);
                }
            }
        }
    }

    private void bindTitleRow(final Context context, ViewGroup container, TextView left, TextView right, final KeyValue item) {
        if (item == null) {
            container.setVisibility(View.GONE);
            return;
        }
        container.setVisibility(View.VISIBLE);
        left.setText(item.key);
        right.setText(item.unit);
        // A click on the right title logs its unit text and then opens item.value as a URL.
        right.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                TrackingUtil.trackClick(context, item.unit);
                ContextUtil.openUrl(context, item.value);
            }
        });

    }

    private View createServiceItem(Context context, ViewGroup parent, KeyValue item) {
        if (item == null) {
            return null;
        }
        // Inflated against the parent to get its layout params but not attached; bindView adds the
        // row itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_portfolio_service, parent, false);
        TextView mLeftTextView = (TextView) itemView.findViewById(R.id.tv_service_left);
        TextView mRightTextView = (TextView) itemView.findViewById(R.id.tv_service_right);
        mLeftTextView.setText(item.key);
        mRightTextView.setText(item.value);
        return itemView;
    }
}
