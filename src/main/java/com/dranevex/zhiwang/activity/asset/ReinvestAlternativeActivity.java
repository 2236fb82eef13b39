/*
 * Shows a list of products passed in by the caller and returns the tapped one as the activity
 * result. onCreate reads the current product id and the product array from the intent extras,
 * builds the list and wires the adapter. A tap hands back that item's product_id with RESULT_OK
 * and finishes.
 */
package com.dranevex.zhiwang.activity.asset;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.adapter.ReinvestAltAdapter;
import com.dranevex.zhiwang.bean.Product;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择替代产品
 */
@Layout(R.layout.reinvest_replaced)
public class ReinvestAlternativeActivity extends BaseActivity {
    /**
     * Built in setupListView; finishWithProduct reads the tapped item from it, so it must exist
     * before any click arrives.
     */
    ReinvestAltAdapter adapter;

    @InjectView(R.id.listView)
    ListView listView;
    /**
     * Defaults to -1 when the caller passes no "product_id" extra, and is handed to the adapter
     * unchanged.
     */
    private long productId;
    private List<Product> products;

    private void finishWithProduct(int position) {
        Intent data = new Intent();
        Product product = (Product) adapter.getItem(position);

        data.putExtra("product_id", product.product_id);
        setResult(RESULT_OK, data);
        finish();
    }

    private void setupListView() {
        adapter = new ReinvestAltAdapter(this, products, productId);
        listView.setAdapter(adapter);

        // 选中替代产品
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                finishWithProduct(position);
            }
        });
    }

    /**
     * load products to list
     */
    private void loadProducts() {
        // Expects the "products" extra as an array whose elements are all Product; an element of
        // any other type fails the cast below with ClassCastException.
        Object[] objects = (Object[]) getIntent().getExtras().get("products");
        products = new ArrayList<Product>();
        for (Object object : objects) {
            products.add((Product) object); // object to Product
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // loadProducts must run before setupListView, because the adapter is constructed with the
        // products list.
        productId = getIntent().getLongExtra("product_id", -1);
        loadProducts();
        setupListView();
    }
}
