/*
 * Shows the products of one product group, picked by the name, id and unique id passed in the
 * launching intent. Each resume, each pull-to-refresh and each tap on the no-result view fetches
 * the default product data. The response's categories are flattened into productGroups, and
 * buildProducts then takes the matching group's products and hands them to the adapter. The
 * no-result layout appears when that list is empty or the request fails. Tapping a row opens the
 * product's intro page, a fund topic screen or the product detail page, and records a click event.
 */
package com.dranevex.zhiwang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.adapter.SpecificProductsAdapter;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.bean.ProductCategory;
import com.dranevex.zhiwang.bean.ProductGroup;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.http.QxfResponseListener;
import com.dranevex.zhiwang.ui.LocalPtrRefreshLayout;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SpecificProductsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private LocalPtrRefreshLayout ptrRefreshLayout;
    private ListView listView;
    private SpecificProductsAdapter adapter;
    private String groupName;
    private String groupId;
    /**
     * Matched together with groupId in buildProducts; it is 0 when the intent carries no
     * "unique_id" extra.
     */
    private int uniqueId;
    private LinearLayout noResultLayout;
    private ImageView noResultImage;
    private TextView noResultText;

    /**
     * Groups from the latest successful response. The list is rebuilt only when product_categories
     * parses to a non-null list; otherwise the previous groups are kept and matched again.
     */
    private List<ProductGroup> productGroups = new ArrayList<ProductGroup>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_specific_products);
        findViews();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, including the first one right after onCreate, with no progress
        // dialog.
        loadProducts(false);
    }

    private void findViews() {
        listView = (ListView) findViewById(R.id.grouped_product_listview);
        ptrRefreshLayout = (LocalPtrRefreshLayout) findViewById(R.id.grouped_product_ptr);
        noResultLayout = (LinearLayout) findViewById(R.id.pdt_no_result_layout);
        noResultImage = (ImageView) findViewById(R.id.pdt_no_result_img);
        noResultText = (TextView) findViewById(R.id.pdt_no_result_text);
    }

    private void initData() {
        groupName = getIntent().getStringExtra("group_name");
        groupId = getIntent().getStringExtra("group_id");
        uniqueId = getIntent().getIntExtra("unique_id", 0);
        setTitle(groupName);
        adapter = new SpecificProductsAdapter(this,null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        Util.setupRefreshLayout(ptrRefreshLayout);

        ptrRefreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // The work runs 100 ms after the pull: prefetchDefaultData is called, then the
                // same loadProducts(false) the resume path uses.
                frame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProductHttper.prefetchDefaultData();
                        loadProducts(false);
                        TrackingUtil.onEvent(SpecificProductsActivity.this, "Page", "Refresh", SpecificProductsActivity.this.getToolbarTitleText().toString());
                    }
                }, 100);
            }
        });

        noResultLayout.setVisibility(View.GONE);
        noResultImage.setOnClickListener(this);
        noResultText.setOnClickListener(this);
        noResultText.setText("没有"+groupName+"产品");
    }

    private void loadProducts(boolean showDialog) {
        // A progress dialog is created only when showDialog is true, as for the no-result retry
        // tap; otherwise the listener gets null.
        ProductHttper.fetchDefaultData((QxfResponseListener) new BaseQxfResponseListener(this, showDialog ? DialogUtil.showProgressDialog(this) : null) {
            @Override
            public void onSuccessResponse(JSONObject response) {
                super.onSuccessResponse(response);
                // A missing return_code reads as -1 and counts as failure. On failure the product
                // list and the no-result layout stay as they were, but the refresh indicator is
                // still stopped below.
                if (response.optInt("return_code", -1) == 0) {
                    Gson gson = GsonUtil.getGson();
                    List<ProductCategory> productCategories = gson.fromJson(response.optString("product_categories"), new TypeToken<List<ProductCategory>>(){}.getType());
                    if (productCategories != null){
                        productGroups.clear();
                        for (ProductCategory c: productCategories
                             ) {
                            // Null categories are skipped, and so are categories whose group list
                            // is null or empty.
                            if (c != null && c.product_groups != null && c.product_groups.size() != 0) {
                                productGroups.addAll(c.product_groups);
                            }
                        }
                    }

                    List<Product> data = buildProducts();
                    adapter.updateProducts(data);
                    if (adapter.isEmpty()) {
                        noResultLayout.setVisibility(View.VISIBLE);
                    } else {
                        noResultLayout.setVisibility(View.GONE);
                    }
                }
                // Runs for every successful response, whatever its return_code, so the
                // pull-to-refresh indicator always ends.
                ptrRefreshLayout.refreshComplete();
            }

            @Override
            public void onVolleyError(VolleyError error) {
                super.onVolleyError(error);
                // A failed request shows the no-result layout even if older products are still in
                // the list.
                noResultLayout.setVisibility(View.VISIBLE);
                if(ptrRefreshLayout.isRefreshing()){
                    ptrRefreshLayout.refreshComplete();
                }
            }
        });
    }

    /**
     * Only the first group whose group_id equals groupId, ignoring case, and whose unique_id
     * equals uniqueId is used. If no group matches, the result is an empty list.
     */
    private List<Product> buildProducts(){
        List<Product> products = new ArrayList<>();
        ProductGroup targetPG = null;
        for (ProductGroup pg: productGroups) {
            if(pg.group_id.equalsIgnoreCase(groupId) && pg.unique_id == uniqueId){
                targetPG = pg;
                break;
            }
        }

        if(targetPG != null){
            if (targetPG.products != null && targetPG.products.size()>0) {
                products.addAll(targetPG.products);
            }

            // addAll copies references, so these assignments also change the Product objects held
            // in productGroups. Each product gets its group's id, description, name and sub-name.
            for (Product product : products) {
                product.group_id = targetPG.group_id;
                product.groupDesc = targetPG.group_desc;
                product.groupName = targetPG.group_name;
                product.groupSubName = targetPG.group_sub_name;
            }
        }

        return products;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pdt_no_result_img:
            case R.id.pdt_no_result_text:
                loadProducts(true);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Product product = (Product) parent.getAdapter().getItem(position);
        if (product != null) {
            // An intro URL wins over both other routes.
            if (!TextUtils.isEmpty(product.intro_url)) {
                ContextUtil.openUrl(this, product.intro_url);
            } else {
                // Both checks must pass; a fund subject in a group that is not a fund-subject
                // group goes to the detail page instead.
                if(product.isGroupFundSubject() && product.isFundSubject()){
                    Intent intent = new Intent(this,FundTopicActivity.class);
                    intent.putExtra("subject_id",product.product_id);
                    startActivity(intent);
                } else{
                    openProductDetailById(product.product_id);
                }
            }
            Map<String, String> params = TrackingUtil.productParams(product);
            // intro_url may be empty here, because the event is recorded for every route, not just
            // the intro-page one.
            params.put("target_url", product.intro_url);
            TrackingUtil.onEvent(this, "Click", product.name + "-产品介绍", params);
        }
    }
}
