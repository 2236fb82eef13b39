/*
 * Builds a titled product list from a recommend page's portfolio plan. Intro items with id "title"
 * fill the header and those with id "tip" fill the tips view, each hidden when absent. The
 * products array is wrapped by the adapter's list and also indexed directly by the row callback
 * and the click handler, so list positions and array indices coincide. Each product gets a Show
 * event when the view is built, and a tap records a click and opens the product.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.adapter.ProductListAdapter;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.bean.Recommend;
import com.dranevex.zhiwang.ui.ProductIconTipsView;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.ProductUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

import java.util.Arrays;
import java.util.List;

public class RecommendPortfolioPensionInflater implements DataViewInflater<Recommend> {
    @Override
    public View inflateView(final Context context, ViewGroup viewGroup, Recommend recommend) {
        // Without a portfolio plan nothing is shown.
        if (context == null || null == recommend || null == recommend.portfolio_plan) {
            return null;
        }

        final View view = LayoutInflater.from(context).inflate(R.layout.layout_recommend_invest_package, viewGroup, false);

        TextView vInvestPackageTitle = (TextView)view.findViewById(R.id.tv_area_name);
        ProductIconTipsView vProductIconTipsView = (ProductIconTipsView)view.findViewById(R.id.view_product_icon_tips);
        ListView vInvestPackageProducts = (ListView)view.findViewById(R.id.list_invest_package_products);

        KeyValue titleTips = KeyValueUtil.findById(recommend.portfolio_plan.intro_items, "title");

        if (null != titleTips) {
            vInvestPackageTitle.setVisibility(View.VISIBLE);
            vInvestPackageTitle.setText(titleTips.key);
        } else {
            vInvestPackageTitle.setVisibility(View.GONE);
        }

        List<KeyValue> tipsList = KeyValueUtil.filterById(recommend.portfolio_plan.intro_items, "tip");
        if (null != tipsList && tipsList.size() > 0) {
            vProductIconTipsView.setVisibility(View.VISIBLE);
            vProductIconTipsView.setTipInfos(tipsList);
        } else {
            vProductIconTipsView.setVisibility(View.GONE);
        }

        // Marks the last product by writing onto the Product object itself, so the flag stays on
        // the Recommend data after this call; a null last entry is left alone.
        if(null != recommend.portfolio_plan.products && recommend.portfolio_plan.products.length > 0
                && null != recommend.portfolio_plan.products[recommend.portfolio_plan.products.length - 1]) {
            recommend.portfolio_plan.products[recommend.portfolio_plan.products.length - 1].isGroupLast = true;
        }

        // With no products the view is still returned with its title and tips, but without an
        // adapter or click handler.
        if (null == recommend.portfolio_plan.products) {
            return view;
        }

        // Arrays.asList wraps the array without copying, which is why the callbacks below can
        // index recommend.portfolio_plan.products with adapter positions.
        List<Product> products = Arrays.asList(recommend.portfolio_plan.products);
        for (Product product : products) {
            // A null product is tracked with an empty label instead of being skipped.
            TrackingUtil.onEvent(context, "Show", product == null ? "" : product.name + "-产品介绍");
        }
        ProductListAdapter adapter = new ProductListAdapter((BaseActivity)context, products);

        // 最后一个养老组合产品不显示底部分割线
        adapter.setItemCallback((i, itemView) -> {
            // Only the row at the last array index is checked, and its divider is hidden only if
            // that product is a portfolio pension; any other last product keeps the divider.
            int position = recommend.portfolio_plan.products.length - 1;
            if(i == position){
                if(null != recommend.portfolio_plan.products[position]
                        && recommend.portfolio_plan.products[position].isPortfolioPension()) {
                    View bottomDividerView = itemView.findViewById(R.id.list_item_bottom_divider);
                    bottomDividerView.setVisibility(View.GONE);
                }
            }
        });

        vInvestPackageProducts.setAdapter(adapter);

        vInvestPackageProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i maps straight into the array; a null entry is still passed to
                // onProductClicked and tracked with an empty label.
                Product product = recommend.portfolio_plan.products[i];

                ProductUtil.onProductClicked(context, product);
                TrackingUtil.trackClick(context, product == null ? "" : product.name + "-产品介绍");
            }
        });

        return view;
    }
}
