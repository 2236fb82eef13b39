/*
 * Shows a pull-to-refresh pinned-section list of discounted products for one category. The
 * category and discount string arrive as fragment arguments and are rendered once the activity
 * exists; a pull refresh re-requests the discount list with the same discount and redraws from the
 * first category returned. showCategory is the single render path: it removes the header and
 * footer views it added last time, then rebuilds the entrance rows, the risk-warning footer, the
 * search and intro visibility, and the flattened product list given to the adapter. Tapping the
 * fixed search header opens a fund query screen with the current search info, and tapping a
 * product row passes the product to a shared click handler before tracking.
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
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.FundQueryActivity;
import com.dranevex.zhiwang.activity.asset.fund.FundReassessActivity;
import com.dranevex.zhiwang.activity.product.FundEvaluateRiskWarnInflater;
import com.dranevex.zhiwang.adapter.ProductListAdapter;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.bean.ProductCategory;
import com.dranevex.zhiwang.bean.ProductGroup;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.ui.EntranceView;
import com.dranevex.zhiwang.ui.LocalPtrRefreshLayout;
import com.dranevex.zhiwang.ui.PinnedSectionListView;
import com.dranevex.zhiwang.ui.ProductIconTipsView;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.ProductUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 折扣理财列表fragment
 */

public class DiscountProductListFragment extends Fragment implements AdapterView.OnItemClickListener {
    private LocalPtrRefreshLayout ptrLayout;
    private PinnedSectionListView listView;

    private BaseActivity activity;
    /**
     * Header views added by showCategory, kept so the next render removes exactly these and leaves
     * the fixed search header in place.
     */
    private List<View> headerViews = new ArrayList<>();
    /**
     * Footer views added by showCategory, removed and cleared at the start of each render.
     */
    private List<View> footerViews = new ArrayList<>();
    private LinearLayout queryContent;
    /**
     * Discount filter read from the arguments and sent as the only request parameter on refresh;
     * null until onActivityCreated runs or when no arguments were given.
     */
    private String discount;

    private FundEvaluateRiskWarnInflater riskWarnInflater;//组合基金风险警告信息
    /**
     * Flattened and regrouped product rows handed to the adapter; cleared and refilled on each
     * render that has product groups.
     */
    private List<Product> products = new ArrayList<>();
    private List<ProductGroup> productGroups = new ArrayList<>();
    private ProductListAdapter adapter;
    private ProductCategory category;//当前选中的类别
    private ProductIconTipsView fundIntroView;
    /**
     * Search info of the current category, read by the header listener at click time; it keeps its
     * previous value when a new category has no product groups, because it is assigned only after
     * that check.
     */
    private ProductCategory.SearchInfoBean searchInfo;

    /**
     * The argument keys "discount" and "product_category" must match the reads in onActivityCreated.
     */
    public static DiscountProductListFragment newInstance(ProductCategory category, String discount) {
        DiscountProductListFragment fragment = new DiscountProductListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("discount", discount);
        bundle.putSerializable("product_category", category);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a BaseActivity; any other host throws
        // ClassCastException here.
        this.activity = (BaseActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discount_product_list, container, false);
        // Views must be bound first because initViews configures listView and ptrLayout.
        bindViews(view);
        initViews();
        return view;
    }

    private void bindViews(View view) {
        ptrLayout = (LocalPtrRefreshLayout) view.findViewById(R.id.ptr_layout);
        listView = (PinnedSectionListView) view.findViewById(R.id.pinned_list_view);
    }

    private void initViews() {
        // The adapter starts empty; showCategory fills it through updateProducts.
        adapter = new ProductListAdapter(activity, null);
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.fund_subject_header_layout, null);
        queryContent = (LinearLayout) v.findViewById(R.id.fund_subject_query_content);
        fundIntroView = (ProductIconTipsView) v.findViewById(R.id.view_fund_intro);
        // The search row and intro stay hidden until a category with product groups supplies
        // search info or fund_intro entries.
        queryContent.setVisibility(View.GONE);
        fundIntroView.setVisibility(View.GONE);
        // 头部点击进入基金搜索
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FundQueryActivity.class);
                intent.putExtra("search_info", searchInfo);
                startActivity(intent);
                // 搜索icon 点击属于 listview中的 点击埋点。
                TrackingUtil.trackClick(getActivity(), getString(R.string.search));
            }
        });
        riskWarnInflater = new FundEvaluateRiskWarnInflater();
        // Added with no data and as not selectable, and never put in headerViews, so showCategory
        // never removes it; taps reach its own click listener instead of onItemClick.
        listView.addHeaderView(v, null, false);
        listView.setOnItemClickListener(this);
        listView.setShadowVisible(false);
        listView.setAdapter(adapter);

        Util.setupRefreshLayout(ptrLayout);
        ptrLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull prefetches the shared product data and reloads the categories;
                // loadCategories ends the refresh animation on both success and error.
                ProductHttper.prefetchDefaultData();
                loadCategories();
                TrackingUtil.onEvent(getActivity(), "Page", "Refresh", ((BaseActivity) getActivity()).getToolbarTitleText().toString());
            }
        });
    }

    /**
     * Requests the discount list with the stored discount and renders only the first category; a
     * null or empty array or a null first element returns early and leaves the current list as it
     * is.
     */
    private void loadCategories() {
        Map<String, String> params = new HashMap<>();
        params.put("discount", discount);
        CommonHttper.requestWithParams(URLConfig.productDiscountListUrl, params, new BaseQxfResponseListener(activity, null) {
            @Override
            public void onSuccessResponse(JSONObject response) {
                super.onSuccessResponse(response);
                // The refresh animation stops before parsing, so the early return below cannot
                // leave it running.
                stopRefresh();
                String data = response.optString("product_categories");
                ProductCategory[] categories = GsonUtil.fromJson(data, ProductCategory[].class);
                if (categories == null || categories.length == 0 || categories[0] == null) return;
                showCategory(categories[0]);
            }

            @Override
            public void onVolleyError(VolleyError error) {
                super.onVolleyError(error);
                stopRefresh();
            }
        });
    }

    /**
     * Arguments are read here rather than in onCreateView, which has already run, so queryContent
     * and listView exist when showCategory uses them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            discount = getArguments().getString("discount");
            ProductCategory category = (ProductCategory) getArguments().getSerializable("product_category");
            showCategory(category);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // parent.getAdapter() is the list's header-wrapping adapter, so positions include headers
        // and footers; rows added without data give null and return early, and tracking fires only
        // when ProductUtil.onProductClicked returns true.
        Product product = (Product) parent.getAdapter().getItem(position);
        if (product == null || !ProductUtil.onProductClicked(activity, product)) return;
        TrackingUtil.onEvent(activity, "Click", product.name + "-产品介绍", TrackingUtil.productParams(product));
    }

    private void stopRefresh() {
        // Only called from the load callbacks; the checks skip the call when the layout is unbound
        // or no refresh is in progress.
        if (ptrLayout != null && ptrLayout.isRefreshing()) ptrLayout.refreshComplete();
    }

    /**
     * Removal runs first for every call, so a null category clears the extra headers and footers
     * but leaves the previous products in the adapter.
     */
    private void showCategory(ProductCategory category) {
        this.category = category;
        queryContent.setVisibility(View.GONE);
        for (View v : headerViews) {
            listView.removeHeaderView(v);
        }
        headerViews.clear();
        for (View v : footerViews) {
            listView.removeFooterView(v);
        }
        footerViews.clear();
        if (category == null) return;

        /*入口*/
        KeyValue fundReassessKv = KeyValueUtil.findById(category.infos, "fund_reassess");
        if (fundReassessKv != null) {
            EntranceView evalReport = new EntranceView(activity);
            evalReport.setEntranceData(fundReassessKv, entranceClickListener, R.drawable.icon_evaluate);
            evalReport.setTopDividerVisible(false);
            evalReport.setBottomDividerVisible(true);
            listView.addHeaderView(evalReport);
            headerViews.add(evalReport);
        }

        /* 养老入口 */
        KeyValue portfolioPensionKv = KeyValueUtil.findById(category.infos, "portfolio_pension");
        if (portfolioPensionKv != null) {
            EntranceView pensionEntranceView = new EntranceView(activity);
            pensionEntranceView.setEntranceData(portfolioPensionKv, entranceClickListener, R.drawable.icon_evaluate);
            pensionEntranceView.setTopDividerVisible(false);
            pensionEntranceView.setBottomDividerVisible(true);
            listView.addHeaderView(pensionEntranceView);
            headerViews.add(pensionEntranceView);
        }

        KeyValue riskWarnKv = KeyValueUtil.findById(category.infos, "warn");
        // The warning footer appears only when an entry with id warn exists, and the inflater is
        // given the whole infos list, not just that entry.
        if (category.infos != null && riskWarnKv != null) {
            View riskWarnView = riskWarnInflater.inflateView(activity, null, category.infos);
            listView.addFooterView(riskWarnView);
            footerViews.add(riskWarnView);
        }

        List<ProductGroup> newProductGroups = category.product_groups;
        // Without product groups the adapter keeps its previous rows, and searchInfo and the intro
        // view keep their earlier state.
        if (newProductGroups == null) return;

        searchInfo = category.search_info;
        // The search row was hidden at the top of this method, so it becomes visible only when
        // this category has search info.
        if (searchInfo != null) {
            queryContent.setVisibility(View.VISIBLE);
        }
        // 一句话介绍
        List<KeyValue> s = KeyValueUtil.filterById(category.infos, "fund_intro");
        if (s != null && s.size() > 0) {
            fundIntroView.setVisibility(View.VISIBLE);
            fundIntroView.setTipInfos(s);
        } else {
            fundIntroView.setVisibility(View.GONE);
        }
        // Groups are copied, flattened into product rows, and then regrouped in place on the flat
        // list for fund subjects and privileges before the adapter is updated.
        productGroups.clear();
        productGroups.addAll(newProductGroups);
        products.clear();
        products.addAll(ProductUtil.flattenProductGroups(productGroups));
        ProductUtil.groupFundSubjects(products);
        ProductUtil.groupPrivileges(products);
        adapter.updateProducts(products);
    }

    /**
     * Handles taps on the entrance header rows by the id of their KeyValue; any other id does
     * nothing.
     */
    private EntranceView.OnEntranceClickListener entranceClickListener = new EntranceView.OnEntranceClickListener() {
        @Override
        public void onEntranceClick(View entranceView, KeyValue keyValue) {
            if (keyValue == null) return;
            switch (keyValue.id) {
                case "fund_reassess":
                    // A non-empty value is opened as a URL; otherwise the native reassessment
                    // screen is started.
                    if (!TextUtils.isEmpty(keyValue.value)) {
                        ContextUtil.openUrl(activity, keyValue.value);
                    } else {
                        Intent intent = new Intent(activity, FundReassessActivity.class);
                        ContextUtil.startIntentSafely(activity, intent);
                    }
                    break;
                case "portfolio_pension"://养老组合入口 h5 落地页
                    // The pension tap is tracked even when nothing opens; the value is opened only
                    // when it is non-empty and an http URL.
                    TrackingUtil.onEvent(activity, null, "Click", getString(R.string.save_money_remind), getString(R.string.productlist_fund), null);
                    if (!TextUtils.isEmpty(keyValue.value) && StringUtil.isHttpUrl(keyValue.value)) {
                        ContextUtil.openUrl(activity, keyValue.value);
                    }
                    break;

            }
        }
    };
}
