/*
 * Builds a product page's strategy section from the product's intro items: a header, a strategy
 * description, a hint line and a list of portfolio rows. bindView filters the items twice. The
 * "strategy" entries fill the fixed views, and the "product" entries become rows in the portfolio
 * container. Each fixed part is hidden when it has no matching entry. createView returns a view
 * whenever any intro items exist, even if none carry these ids.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.asset.pension.ProductAnalysisActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

import java.util.List;

public class PortfolioStrategyInflater extends AbsInflater {
    @Override
    public View createView(Product product, Context context) {
        if (product == null || product.product_intro_items == null || product.product_intro_items.length == 0) {
            return null;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.view_portfolio_strategy_inflater, null);
        bindView(view, product, context);
        return view;
    }

    @Override
    void bindView(View view, Product product, Context context) {
        FrameLayout mTitleContainer = (FrameLayout) view.findViewById(R.id.fl_title_container);
        TextView mTitleLeft = (TextView) view.findViewById(R.id.tv_title_left);
        TextView mTitleRight = (TextView) view.findViewById(R.id.tv_title_right);
        TextView mStrategyDesHint = (TextView) view.findViewById(R.id.tv_strategy_des_hint);
        TextView mStrategyDesContent = (TextView) view.findViewById(R.id.tv_strategy_des_content);
        TextView mPortfolioHint = (TextView) view.findViewById(R.id.tv_portfolio_hint);
        LinearLayout mPortfolioContainer = (LinearLayout) view.findViewById(R.id.linear_portfolio_container);
        // Each strategy item lands in one of these three slots, and a later item of the same kind
        // replaces an earlier one.
        KeyValue hint = null;
        KeyValue detail = null;
        KeyValue title = null;
        List<KeyValue> strategyKVList = KeyValueUtil.filterById(product.product_intro_items, "strategy");
        for (KeyValue item : strategyKVList) {
            if (TextUtils.equals("title", item.extra)) {
                title = item;
            } else if (!TextUtils.isEmpty(item.value)) {
                detail = item;
            } else if (TextUtils.isEmpty(item.value)) {
                hint = item;
            }
        }
        if (title == null) {
            mTitleContainer.setVisibility(View.GONE);
        } else {
            mTitleContainer.setVisibility(View.VISIBLE);
            mTitleLeft.setText(title.key);
            mTitleRight.setText(title.unit);
            // Copied to a final local so the listener keeps the URL. The tracked label is read
            // from the view at click time, which is title.unit as set above.
            final String value = title.value;
            mTitleRight.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    TrackingUtil.trackClick(context, mTitleRight.getText().toString());
                    ContextUtil.openUrl(context, value);
                }
            });
        }
        if (detail == null) {
            mStrategyDesHint.setVisibility(View.GONE);
            mStrategyDesContent.setVisibility(View.GONE);
        } else {
            mStrategyDesHint.setVisibility(View.VISIBLE);
            mStrategyDesContent.setVisibility(View.VISIBLE);
            mStrategyDesHint.setText(detail.key);
            mStrategyDesContent.setText(detail.value);
        }
        if (hint == null) {
            mPortfolioHint.setVisibility(View.GONE);
        } else {
            mPortfolioHint.setVisibility(View.VISIBLE);
            mPortfolioHint.setText(hint.key);
        }
        // Product rows come from a second filter of the same intro items, this time with the id
        // "product".
        populateProductRows(context, mPortfolioContainer, KeyValueUtil.filterById(product.product_intro_items, "product"));
    }

    private void populateProductRows(Context context, LinearLayout container, List<KeyValue> keyValues) {
        // With nothing to show, it returns before removeAllViews, so rows from an earlier bind
        // stay in place.
        if (container == null || keyValues == null || keyValues.isEmpty()) {
            return;
        }
        container.removeAllViews();
        for (KeyValue item : keyValues) {
            View view;
            // Title-marked entries become header rows showing key on the left and value on the
            // right. Other entries become content rows. For example, an entry whose extra is "30%"
            // gives a content row that shows 30% as its percentage.
            if (TextUtils.equals("title", item.extra)) {
                view = createTitleRow(context, container, item);
            } else {
                view = createContentRow(context, container, item);
            }
            if (view != null) {
                container.addView(view);
            }
        }
    }

    private View createTitleRow(Context context, ViewGroup container, KeyValue item) {
        if (item == null) {
            return null;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.view_portfolio_title, container, false);
        TextView mLeftTitle = (TextView) view.findViewById(R.id.tv_portfolio_title_left);
        TextView mRightTitle = (TextView) view.findViewById(R.id.tv_portfolio_title_right);
        mLeftTitle.setText(item.key);
        mRightTitle.setText(item.value);
        return view;
    }

    private View createContentRow(Context context, ViewGroup container, final KeyValue item) {
        if (item == null) {
            return null;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.view_portfolio_content, container, false);
        TextView mProductName = (TextView) view.findViewById(R.id.tv_product_name);
        TextView mProductDesc = (TextView) view.findViewById(R.id.tv_product_desc);
        TextView mPercentage = (TextView) view.findViewById(R.id.tv_portfolio_percentage);
        mProductName.setText(item.key);
        // The description line collapses when value is empty, so the row then shows only the name
        // and percentage.
        if (!TextUtils.isEmpty(item.value)) {
            mProductDesc.setVisibility(View.VISIBLE);
            mProductDesc.setText(item.value);
        } else {
            mProductDesc.setVisibility(View.GONE);
        }
        mPercentage.setText(item.extra);
        view.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // A row with an empty unit ignores clicks. Otherwise the click tracks the key,
                // parses unit with StringUtil.parseLongOrZero, and passes the result with the key
                // to ProductAnalysisActivity.newIntent.
                if (!TextUtils.isEmpty(item.unit)) {
                    TrackingUtil.trackClick(context, item.key);
                    Intent intent = ProductAnalysisActivity.newIntent(context, item.key,
                            StringUtil.parseLongOrZero(item.unit));
                    context.startActivity(intent);
                }
            }
        });
        return view;
    }
}
