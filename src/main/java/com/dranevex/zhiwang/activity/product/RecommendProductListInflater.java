/*
 * Shows a recommend page's product groups as one flat, non-scrolling list. A tap records a click
 * event with the product's tracking parameters and then opens the product through ProductUtil.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.adapter.ProductListAdapter;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.bean.Recommend;
import com.dranevex.zhiwang.ui.NonScrollableListView;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.util.ProductUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

public class RecommendProductListInflater implements DataViewInflater<Recommend> {
	@Override
	public View inflateView(final Context context, ViewGroup viewGroup, final Recommend account) {
		// account 如果为null,则直接不展示, 该条件中包含了group的判断
		if (context == null || null == account || null == account.product_groups || account.product_groups.isEmpty()) {
			return null;
		}

		// Inflated without a parent, so the layout root gets no layout params from a container
		// here.
		final View view = LayoutInflater.from(context).inflate(R.layout.layout_recommend_product_list, null);
		NonScrollableListView listView = (NonScrollableListView) view.findViewById(R.id.listView_products);
		// The adapter starts with no products and is attached to the list before updateProducts
		// fills it with every group flattened into one sequence.
		ProductListAdapter adapter = new ProductListAdapter((BaseActivity)context, null);

		listView.setAdapter(adapter);
		adapter.updateProducts(ProductUtil.flattenProductGroups(account.product_groups));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// The product is read back from the adapter, so the position matches the flattened
				// list rather than the grouped input.
				Product product = (Product) adapterView.getAdapter().getItem(i);

				TrackingUtil.onEvent(context, "Click", "产品card-" + product.name, TrackingUtil.productParams(product));

				ProductUtil.onProductClicked(context, product);
			}
		});

		return view;
	}
}
