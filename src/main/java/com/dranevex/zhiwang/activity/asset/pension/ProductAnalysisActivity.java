/*
 * Shows the fund analysis of one product, fetched from the server by the id in the intent.
 * onCreate sets the optional title, then calls ProductHttper.fetchProductById with a listener that
 * also receives a progress dialog. When the data arrives, the "product" JSON is parsed with Gson.
 * FundAnalysisInfoInflater builds a view from it, and that view replaces the container's content.
 */
package com.dranevex.zhiwang.activity.asset.pension;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.product.FundAnalysisInfoInflater;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;

import org.json.JSONObject;

/**
 * The fund behind one part of a pension or house plan: its company and manager, from the product.
 */
@Layout(R.layout.activity_product_analysis)
public class ProductAnalysisActivity extends BaseActivity {

    @InjectView(R.id.linear_content_container)
    private LinearLayout contentContainer;

    public static Intent newIntent(Context context, String title, long productId) {
        Intent intent = new Intent(context, ProductAnalysisActivity.class);
        intent.putExtra("activity_title", title);
        intent.putExtra("product_id", productId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbarWithBack(true);
        String title = getIntent().getStringExtra("activity_title");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        // With no "product_id" extra the id defaults to 0, and the request is still sent with that
        // value.
        long productId = getIntent().getLongExtra("product_id", 0);
        ProductHttper.fetchProductById(productId, new CommonQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            public void onDataReceived(JSONObject json) {
                Product product = GsonUtil.fromJson(json.optString("product"), Product.class);
                View view = new FundAnalysisInfoInflater().createView(product, ProductAnalysisActivity.this);
                // If the inflater gives null, the container keeps what it already shows, so a
                // product it cannot present does not blank the screen.
                if (view != null) {
                    contentContainer.removeAllViews();
                    contentContainer.addView(view);
                }
            }
        });
    }
}
