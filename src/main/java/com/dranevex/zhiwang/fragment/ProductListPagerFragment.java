/*
 * Shows one category of products in a pull-to-refresh pinned-section list with a search header, as
 * a flat run of group placeholder rows and product rows. The first data comes from the
 * product_category argument in onActivityCreated. A pull refresh fetches all categories and posts
 * an OnProductListRefreshEvent, which every registered page receives, each taking the category at
 * its own tab_index. applyCategory copies the groups, flattens them through flattenProducts and
 * appendGroup, and hands the rows to the adapter. onCreateView runs before onActivityCreated, so
 * queryContainer exists by the time applyCategory first uses it.
 */
package com.dranevex.zhiwang.fragment;


import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.FundQueryActivity;
import com.dranevex.zhiwang.activity.FundTopicActivity;
import com.dranevex.zhiwang.adapter.ProductListAdapter;
import com.dranevex.zhiwang.bean.BonusInfo;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.bean.ProductCategory;
import com.dranevex.zhiwang.bean.ProductGroup;
import com.dranevex.zhiwang.event.OnProductListRefreshEvent;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.http.QxfResponseListener;
import com.dranevex.zhiwang.ui.LocalPtrRefreshLayout;
import com.dranevex.zhiwang.ui.PinnedSectionListView;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.ProductUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import com.google.gson.reflect.TypeToken;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ProductListPagerFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * The flattened rows handed to the adapter, rebuilt in place by each applyCategory.
     */
    private List<Product> products = new ArrayList<>();
    private List<ProductGroup> productGroups = new ArrayList<>();

    private BaseActivity activity;
    private PinnedSectionListView listView;
    private LocalPtrRefreshLayout ptrLayout;
    private ProductListAdapter adapter;
    private ProductCategory category;
    /**
     * Stays -1 until onActivityCreated reads tab_index; while it is negative, onEvent ignores
     * refresh events.
     */
    private int tabIndex = -1;

    /**
     * Sold-out rows of the normal group, kept across calls to flattenProducts; the comment there
     * gives the rule for when this list is filled and emptied.
     */
    private List<Product> soldOutProducts = new ArrayList<>();


    /**
     * tabIndex and category are stored as arguments and read back in onActivityCreated.
     */
    public static ProductListPagerFragment newInstance(int tabIndex, ProductCategory category) {
        ProductListPagerFragment listPagerFragment = new ProductListPagerFragment();
        Bundle argus = new Bundle();
        argus.putInt("tab_index", tabIndex);
        argus.putSerializable("product_category", category);

        listPagerFragment.setArguments(argus);
        return listPagerFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept as BaseActivity for openProductDetailById, getPageTitle and the response listener;
        // a host of any other type throws ClassCastException.
        this.activity = (BaseActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events reach the page only between these
        // calls.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product_list_pager, container, false);
        bindViews(view);
        setupList();
        return view;
    }

    private void bindViews(View view) {
        ptrLayout = (LocalPtrRefreshLayout) view.findViewById(R.id.ptr_layout);
        listView = (PinnedSectionListView) view.findViewById(R.id.pinned_list_view);
    }


    private LinearLayout queryContainer;

    private void setupList() {
        adapter = new ProductListAdapter(activity, null);
        // Inflated without a parent. The header holds the search entry, whose query container
        // stays hidden until a category with search_info is applied.
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.fund_subject_header_layout, null);
        queryContainer  = (LinearLayout) headerView.findViewById(R.id.fund_subject_query_content);
        queryContainer.setVisibility(View.GONE);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FundQueryActivity.class);
                // searchInfo is read at click time, so the search page gets whatever the most
                // recently applied category set.
                intent.putExtra("search_info",searchInfo);
                startActivity(intent);
                TrackingUtil.onEvent(getActivity(), "Button", "Click", "搜索");
            }
        });
        // Added with null data and not selectable, so the header handles taps through its own
        // click listener. It also shifts item positions by one, which onItemClick absorbs by
        // asking the list's wrapping adapter for the item.
        listView.addHeaderView(headerView,null,false);
        listView.setOnItemClickListener(this);
        listView.setShadowVisible(false);
        listView.setAdapter(adapter);

        Util.setupRefreshLayout(ptrLayout);
        ptrLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull calls prefetchDefaultData and then loadProducts; resetRefresh stops the
                // spinner on every outcome of the request.
                ProductHttper.prefetchDefaultData();
                loadProducts();
                TrackingUtil.onEvent(ProductListPagerFragment.this.getActivity(), "Page", "Refresh", ((BaseActivity) ProductListPagerFragment.this.getActivity()).getPageTitle().toString());
            }
        });
    }

    /***************************更新list数据******************************************************************/
    private void loadProducts() {
        QxfResponseListener l = new CommonQxfResponseListener(activity, null) {

            @Override
            public void onSuccess(JSONObject response) {
                // The spinner stops and the sold-out rows are cleared before parsing. If
                // product_categories is missing or empty, nothing is posted and every page keeps
                // its current rows.
                resetRefresh();
                List<ProductCategory> categoryList = GsonUtil.fromJsonType(response.optString("product_categories"), new TypeToken<List<ProductCategory>>() {
                }.getType());
                if (null != categoryList && !categoryList.isEmpty()) {
                    OnProductListRefreshEvent event = new OnProductListRefreshEvent();
                    event.productCategories = categoryList;
                    event.bonusInfo = GsonUtil.getGson().fromJson(response.optString("bonus_info"), BonusInfo.class);
                    // Posted to every registered page, this one included; each page picks its own
                    // category in onEvent.
                    EventBus.getDefault().post(event);
                }
            }

            @Override
            public void onBusinessError(JSONObject jsonObject) {
                // On a business error and on a network error alike, the base listener handles the
                // error first; then the spinner stops and prefetchDefaultData is called again.
                super.onBusinessError(jsonObject);
                resetRefresh();
                ProductHttper.prefetchDefaultData();
            }

            @Override
            public void onError(VolleyError volleyError) {
                super.onError(volleyError);
                resetRefresh();
                ProductHttper.prefetchDefaultData();
            }
        };
        ProductHttper.fetchDefaultData(l);
    }

    @Subscribe
    public void onEvent(OnProductListRefreshEvent event) {
        // Applies only when tabIndex is set and lies inside the list; with three categories,
        // indexes 0 to 2 apply, and a page with index 3 keeps its rows. soldOutProducts is emptied
        // first so flattenProducts collects this result's sold-out products afresh.
        if (null != event.productCategories && tabIndex >= 0 && tabIndex <= event.productCategories.size() - 1) {
            soldOutProducts.clear();
            applyCategory(event.productCategories.get(tabIndex));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (null != getArguments()) {
            // This is the page's first bind; it runs after onCreateView, so the list and header
            // views already exist.
            tabIndex = getArguments().getInt("tab_index", -1);
            applyCategory((ProductCategory) getArguments().getSerializable("product_category"));
        }
    }
    /***************************更新list数据******************************************************************/

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list's adapter wraps the header, so position maps straight to an item; the header
        // gives null and is skipped.
        Product product = (Product) parent.getAdapter().getItem(position);
        if (null != product) {
            if (product.isGroupPlaceHolder) {
                // A group placeholder row acts only when it has a description or is the liquidate
                // group, in any letter case; other placeholder rows ignore taps.
                if (!TextUtils.isEmpty(product.groupDesc) || "liquidate".equalsIgnoreCase(product.group_id)) {
                    ProductUtil.onProductClicked(activity, product);
                }
            } else {
                // An intro URL wins first. Otherwise a product that is a fund subject in a
                // fund-subject group opens its topic page by product_id, and any other product
                // opens its detail page. Tracking fires for every product row but never for
                // placeholder rows.
                if (!TextUtils.isEmpty(product.intro_url)) {
                    ContextUtil.openUrl(getActivity(), product.intro_url);
                } else {
                    if (product.isGroupFundSubject() && product.isFundSubject()) {
                        Intent intent = new Intent(getContext(), FundTopicActivity.class);
                        intent.putExtra("subject_id",product.product_id);
                        startActivity(intent);
                    } else {
                        activity.openProductDetailById(product.product_id);
                    }
                }
                TrackingUtil.onEvent(activity, "Button", "Click", product.name + "-\u4ea7\u54c1\u4ecb\u7ecd", TrackingUtil.productParams(product));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The bus is unregistered here, so no event is applied after the page is gone.
        EventBus.getDefault().unregister(this);
    }

    private void resetRefresh() {
        // Called from every response path, so each refreshed result starts with no collected
        // sold-out rows; the null check covers a response that arrives before onCreateView has set
        // the layout.
        soldOutProducts.clear();
        if (null != ptrLayout && ptrLayout.isRefreshing()) {
            ptrLayout.refreshComplete();
        }
    }

    /**
     * Set from the most recently applied category that had groups, and sent to the search page
     * with the intent.
     */
    private ProductCategory.SearchInfoBean searchInfo;

    private void applyCategory(ProductCategory category) {
        this.category = category;
        // Hidden on each apply and shown again only when the new category has groups and
        // search_info. With a null category or null groups, nothing else changes and the old rows
        // stay.
        queryContainer.setVisibility(View.GONE);
        if (null != category) {
            List<ProductGroup> groups = category.product_groups;
            if (null != groups) {
                searchInfo = category.search_info;
                if (searchInfo != null) {
                    queryContainer.setVisibility(View.VISIBLE);
                }
                productGroups.clear();
                // The groups are copied into this fragment's own list, but the Product objects are
                // shared; flattenProducts edits them, and their groups' lists, in place.
                productGroups.addAll(groups);

                products.clear();
                products.addAll(flattenProducts(productGroups));

                refreshAdapter();
                // The adapter is notified first, and then updateProducts hands it the new rows.
                adapter.updateProducts(products);
            }
        }

    }

    private List<Product> flattenProducts(List<ProductGroup> groups) {
        List<Product> flattenProductList = new ArrayList<>();
        if (null != groups) {
            // 剔除不需要显示的产品
            for (ProductGroup group : groups) {
                // Removal goes through the iterator, so it edits group.products itself, and the
                // category object passed in loses those products as well.
                Iterator<Product> iterator = group.products.iterator();
                while (iterator.hasNext()) {
                    Product product = iterator.next();

                    // Non-normal groups keep only products with should_display. The normal group
                    // also keeps sold-out products that are hidden, so they can be moved below:
                    // normal [A shown, B hidden, C hidden and sold out] keeps A and C.
                    if (!"normal".equals(group.group_id)) {
                        if (!product.should_display) {
                            iterator.remove();
                        }
                    } else {
                        if (!product.should_display && !product.is_sell_out) {
                            iterator.remove();
                        }
                    }
                }

                if ("normal".equals(group.group_id)) {
                    //将售罄产品置于当前分组的底部
                    Iterator<Product> soldOutIterator = group.products.iterator();
                    // Sold-out products are collected only while soldOutProducts is empty.
                    // Otherwise they are still removed from the group, and the list collected
                    // earlier is appended in their place. Every page empties it before each
                    // refreshed result is applied.
                    boolean firstCome = soldOutProducts.size() == 0;

                    // For example, normal [A, B sold out, C] gives a placeholder, A (first), C
                    // (last), then B (first and last, group sold_out) with no placeholder of its
                    // own.
                    while (soldOutIterator.hasNext()) {
                        Product product = soldOutIterator.next();
                        if (product.is_sell_out) {
                            if (firstCome){
                                soldOutProducts.add(product);
                            }
                            soldOutIterator.remove();
                        }
                    }
                    appendGroup(flattenProductList, group);

                    // Flags and group fields are rewritten on every flatten because the same
                    // objects may carry values from an earlier pass. The rows take the normal
                    // group's name and descriptions but the group_id sold_out.
                    for (int i = 0; i< soldOutProducts.size();i ++){
                        Product product = soldOutProducts.get(i);
                        product.isGroupFirst = false;
                        product.isGroupLast = false;
                        if (i == 0) {
                            product.isGroupFirst = true;
                        }

                        if (i == soldOutProducts.size() - 1) {
                            product.isGroupLast = true;
                        }
                        product.group_id = "sold_out";
                        product.groupName = group.group_name;
                        product.groupDesc = group.group_desc;
                        product.groupSubName = group.group_sub_name;
                    }

                    flattenProductList.addAll(soldOutProducts);
                } else {
                    appendGroup(flattenProductList, group);
                }
            }
        }
        return flattenProductList;
    }

    private void appendGroup(List<Product> flattenProductList, ProductGroup group) {
        // An empty group adds nothing, not even a placeholder; a normal group whose products are
        // all sold out is therefore followed only by its sold-out rows.
        for (int i = 0; i < group.products.size(); i++) {
            Product product = group.products.get(i);
            product.isGroupFirst = false;
            product.isGroupLast = false;

            if (i == 0) {
                product.isGroupFirst = true;
                // The placeholder is a bare Product flagged isGroupPlaceHolder, inserted before
                // the group's first product and carrying the group's id, names, description and
                // info; onItemClick treats it as a header row.
                Product productGroupPlaceHolder = new Product();
                productGroupPlaceHolder.isGroupPlaceHolder = true;
                productGroupPlaceHolder.group_id = group.group_id;
                productGroupPlaceHolder.groupName = group.group_name;
                productGroupPlaceHolder.groupDesc = group.group_desc;
                productGroupPlaceHolder.groupSubName = group.group_sub_name;
                productGroupPlaceHolder.info = group.info;
                flattenProductList.add(productGroupPlaceHolder);
            }

            if (i == group.products.size() - 1) {
                product.isGroupLast = true;
            }

            // Each product gets the group's id, name and description but not its sub-name, which
            // only the placeholder and the sold-out rows receive.
            product.group_id = group.group_id;
            product.groupName = group.group_name;
            product.groupDesc = group.group_desc;
        }

        flattenProductList.addAll(group.products);

    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }


}
