/*
 * Shows one product category as a pinned-section list with optional entrance headers, a fund intro
 * header, a risk-warning footer, a bonus icon and a notice banner. loadProducts fetches data, and
 * its success callback parses the categories and picks one with selectCategory. applyCategory and
 * renderCategory then rebuild the headers and footers and pass the flattened products to the
 * adapter. refreshTab starts the first load; later loads come from onResume once dataLoaded is
 * set, from pull-to-refresh, from the retry layout and from four EventBus events. Scroll state and
 * pull offset drive edgeAdsListener, and adsSuppressed blocks showing ads while the list flings.
 */
package com.dranevex.zhiwang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.asset.fund.FundReassessActivity;
import com.dranevex.zhiwang.activity.product.FundEvaluateRiskWarnInflater;
import com.dranevex.zhiwang.adapter.ProductListAdapter;
import com.dranevex.zhiwang.bean.BonusInfo;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.bean.ProductCategory;
import com.dranevex.zhiwang.bean.ProductGroup;
import com.dranevex.zhiwang.bean.SysNote;
import com.dranevex.zhiwang.event.OnHouseUpdateEvent;
import com.dranevex.zhiwang.event.OnPensionUpdateEvent;
import com.dranevex.zhiwang.event.OnPortfolioChangeCardEvent;
import com.dranevex.zhiwang.event.OnRefreshProductListEvent;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.http.QxfResponseListener;
import com.dranevex.zhiwang.listener.EdgeAdsListener;
import com.dranevex.zhiwang.ui.EntranceView;
import com.dranevex.zhiwang.ui.LoadingDotView;
import com.dranevex.zhiwang.ui.LocalPtrRefreshLayout;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.PinnedSectionListView;
import com.dranevex.zhiwang.ui.ProductIconTipsView;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.PackageUtil;
import com.dranevex.zhiwang.util.ProductUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.reflect.TypeToken;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * Receives row clicks through onItemClick and passes Product rows to ProductUtil.
 */
@Layout(R.layout.fragment_product_list)
public class ProductListFragment extends TabFragment implements AdapterView.OnItemClickListener {

    @InjectView(R.id.tv_product_list_title)
    private TextView           titleView;
    @InjectView(R.id.rl_notification)
    private View               notificationLayout;
    @InjectView(R.id.ll_load_error)
    private View               loadErrorLayout;
    @InjectView(R.id.ptr_layout)
    private LocalPtrRefreshLayout ptrLayout;
    @InjectView(R.id.img_bonus_info)
    private ImageView          bonusIcon;
    @InjectView(R.id.pinned_list_view)
    private PinnedSectionListView     listView;
    @InjectView(R.id.menu_product_list_search)
    private ImageView          searchButton;

    /**
     * Category currently rendered; it stays null until a load selects one, and the scroll listener
     * reads its title for tracking.
     */
    private ProductCategory               category;
    /**
     * Matched against category title ids in selectCategory and used by getTitleText when no title
     * is sent; onSaveInstanceState keeps it across recreation.
     */
    private String                        categoryId;
    /**
     * Last note given to handleSysNote; the banner click reads it, so it must be stored even when
     * the views are not ready.
     */
    private SysNote                       sysNote;

    /**
     * Flattened rows handed to the adapter; while it is non-empty, setLoadingVisible never shows
     * the loading layout.
     */
    private List<Product>                 products;
    /**
     * Copy of the rendered category's groups, which is the source list that is flattened into
     * products.
     */
    private List<ProductGroup>            productGroups;
    /**
     * Header views added by the last render, kept so the next render can remove exactly these;
     * fundHeaderView is not in this list, so it persists across renders.
     */
    private List<View>                    headerViews;
    /**
     * Footer views added by the last render, removed and cleared at the start of each render.
     */
    private List<View>                    footerViews;
    private ProductListAdapter            adapter;
    private ProductIconTipsView           fundIntroView;
    /**
     * Search settings of the rendered category, passed to the search screen as the "search_info"
     * extra.
     */
    private ProductCategory.SearchInfoBean searchInfo;
    private View                          fundHeaderView;
    private FundEvaluateRiskWarnInflater  riskWarnInflater;
    /**
     * Host activity cast in onAttach; used for toasts, intents and inflating entrance views.
     */
    private BaseActivity                  activity;

    /**
     * First visible position recorded at the last idle scroll state, the baseline for detecting an
     * upward slide.
     */
    private int firstVisibleIndex;

    /**
     * Set by refreshTab and by any HTTP success; onResume reloads only once it is true.
     */
    private boolean dataLoaded;
    /**
     * True when a note arrived before the views existed; initView replays it.
     */
    private boolean pendingNote;
    /**
     * True only while the list is flinging, which makes showAds return early.
     */
    private boolean adsSuppressed;
    private EdgeAdsListener edgeAdsListener;

    /**
     * Should be set before the first load, or selectCategory falls back to picking a category by
     * the container's tab.
     */
    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not a BaseActivity.
        this.activity = (BaseActivity) activity;
    }

    /**
     * The lists are created here, so they are never null and hasProducts works before any load.
     */
    public ProductListFragment() {
        products = new ArrayList<Product>();
        productGroups = new ArrayList<ProductGroup>();
        headerViews = new ArrayList<View>();
        footerViews = new ArrayList<View>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy; each subscribed event triggers a reload.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An empty id is not saved, so onActivityCreated leaves categoryId as it is.
        if (!TextUtils.isEmpty(categoryId)) {
            outState.putString("category_id", categoryId);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the id saved in onSaveInstanceState when the fragment is recreated.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("category_id")) {
                categoryId = savedInstanceState.getString("category_id");
            }
        }
    }

    @Override
    public void initView() {
        // Prefetches default data once the package version differs from what PackageUtil recorded.
        if (PackageUtil.hasVersionChanged(getActivity())) {
            ProductHttper.prefetchDefaultData();
        }
        // On a fresh view the product list is empty, so this shows the loading layout before the
        // first reply arrives.
        setLoadingVisible(true);
        setupViews();
        // Replays a note that handleSysNote deferred because the views were not created yet.
        if (pendingNote) {
            handleSysNote(sysNote);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resume before refreshTab has run does not load; after that, every resume refetches.
        if (dataLoaded) {
            loadProducts();
        }
        if (adapter != null) {
            adapter.scheduleSellUpdate();
        }
    }

    private void setupViews() {

        // Wraps the bonus icon's edge-ads behaviour so that showAds does nothing while
        // adsSuppressed is set by a fling.
        edgeAdsListener = new EdgeAdsListener(bonusIcon) {
            @Override
            public void showAds() {
                if (adsSuppressed) {
                    return;
                }
                super.showAds();
            }
        };

        // The search button stays hidden until a category with search info is rendered.
        searchButton.setVisibility(View.GONE);
        searchButton.setOnClickListener(view -> {
            Intent searchIntent = new Intent(activity, FundQueryActivity.class);
            searchIntent.putExtra("search_info", searchInfo);
            startActivity(searchIntent);
            TrackingUtil.trackClick(getActivity(), getString(R.string.search));
        });
        // The adapter starts with no data; renderCategory fills it through updateProducts.
        adapter = new ProductListAdapter(activity, null);

        // The fund header is inflated once and added as a non-selectable header; it stays hidden
        // until a category carries fund_intro entries.
        fundHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.fund_header_layout, null);
        fundIntroView = (ProductIconTipsView) fundHeaderView.findViewById(R.id.view_fund_intro);
        fundHeaderView.setVisibility(View.GONE);

        riskWarnInflater = new FundEvaluateRiskWarnInflater();
        // This header is added before setAdapter is called below.
        listView.addHeaderView(fundHeaderView, null, false);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                handleScrollState(scrollState);
                // Tracks a slide-up only when the list settles further down than at the last idle
                // state; for example, idle at 3 and then idle at 7 records one slide_up event for
                // the normal or fund list.
                if (scrollState == SCROLL_STATE_IDLE && listView.getFirstVisiblePosition() > firstVisibleIndex) {
                    if (category.title != null && PRODUCT_NORMAL_ID.equalsIgnoreCase(category.title.id))
                        TrackingUtil.onEvent(activity, "Page", "slide_up", getString(R.string.productlist_normal), getString(R.string.productlist_normal), null);
                    else if (category.title != null && PRODUCT_FUND_ID.equalsIgnoreCase(category.title.id))
                        TrackingUtil.onEvent(activity, "Page", "slide_up", getString(R.string.productlist_fund), getString(R.string.productlist_fund), null);
                }
                // Updates the baseline on every idle state, so scrolling back up lowers it without
                // tracking.
                if (scrollState == SCROLL_STATE_IDLE)
                    firstVisibleIndex = listView.getFirstVisiblePosition();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        listView.setShadowVisible(false);
        listView.setAdapter(adapter);

        Util.setupRefreshLayout(ptrLayout);
        ptrLayout.setEdgeAdListener(edgeAdsListener);
        // A pull-to-refresh prefetches and then reloads; stopRefreshing ends the spinner when the
        // reply or error arrives.
        ptrLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                ProductHttper.prefetchDefaultData();
                loadProducts();
                TrackingUtil.onEvent(getActivity(), "Refresh", ((BaseActivity) getActivity()).getPageTitle().toString());
            }
        });
        // The custom indicator forwards pull offsets to edgeAdsListener and schedules
        // hideAdsRunnable after a release and after refresh completes.
        ptrLayout.setPtrIndicator(new in.srain.cube.views.ptr.indicator.PtrIndicator() {

            // When run after the refresh has finished, this calls showAds. When run while still
            // refreshing, it only cancels its own pending posts, and onUIRefreshComplete posts it
            // again later.
            private Runnable hideAdsRunnable = new Runnable() {
                @Override
                public void run() {
                    if (ptrLayout.isRefreshing()) {
                        listView.removeCallbacks(this);
                    } else {
                        edgeAdsListener.showAds();
                    }
                }
            };
            @Override
            public void setOffset(float totalOffsetX, float totalOffsetY) {
                super.setOffset(totalOffsetX, totalOffsetY);
                // Each offset change cancels a pending run, so the ads update only 300 ms after
                // movement stops.
                listView.removeCallbacks(hideAdsRunnable);
                edgeAdsListener.onScrollChanged(null, 0, 0, 0, 0);
            }

            @Override
            public void onRelease() {
                super.onRelease();
                // If the list has not been pulled down (y at or above zero), nothing is scheduled
                // on release.
                if (listView.getY() <= 0) {
                    return;
                }
                listView.postDelayed(hideAdsRunnable, 300);
            }

            @Override
            public void onUIRefreshComplete() {
                super.onUIRefreshComplete();
                // Posted again after the refresh completes, because a run during refreshing does
                // nothing.
                listView.postDelayed(hideAdsRunnable, 300);
            }
        });

        // Tapping the error layout switches it to the loading dots and fetches again.
        loadErrorLayout.setOnClickListener(view -> retryLoad());

        notificationLayout.setVisibility(View.GONE);
        // Only notes that report isH5 react to a tap, opening their context string as a URL.
        notificationLayout.setOnClickListener(view -> {
            if (sysNote != null) {
                if (sysNote.isH5()) {
                    ContextUtil.openUrl(getActivity(), sysNote.context);
                }
            }
        });
    }

    @Subscribe
    public void onEvent(OnRefreshProductListEvent event) {
        loadProducts();
    }

    /**
     * The pension, house and portfolio-card events prefetch default data before reloading; the
     * refresh event only reloads.
     */
    @Subscribe
    public void onEvent(OnPensionUpdateEvent event) {
        ProductHttper.prefetchDefaultData();
        loadProducts();
    }

    @Subscribe
    public void onEvent(OnHouseUpdateEvent event) {
        ProductHttper.prefetchDefaultData();
        loadProducts();
    }

    @Subscribe
    public void onEvent(OnPortfolioChangeCardEvent event) {
        ProductHttper.prefetchDefaultData();
        loadProducts();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * These ids are compared case-insensitively against category title ids and categoryId.
     */
    private final static String PRODUCT_FUND_ID   = "fund";
    private final static String PRODUCT_NORMAL_ID = "normal";

    private void retryLoad() {
        setLoadingState(true);
        loadProducts();
    }

    private void loadProducts() {
        // Each call sends one request. On success the categories are parsed and one is chosen and
        // rendered; on a non-zero code or a network error the loading layout switches to the error
        // state and default data is prefetched again.
        ProductHttper.fetchDefaultData((QxfResponseListener) new BaseQxfResponseListener(activity, null) {
            @Override
            public void onSuccessResponse(JSONObject response) {
                super.onSuccessResponse(response);
                // Set on any HTTP success, including non-zero return codes, so later onResume
                // calls reload.
                dataLoaded = true;
                // The refresh spinner is stopped for every successful reply, whatever the return
                // code.
                stopRefreshing();
                // A missing return_code reads as -1 and takes the error branch.
                int returnCode = response.optInt("return_code", -1);
                if (returnCode == 0) {
                    // Parse categories
                    List<ProductCategory> categories = (List<ProductCategory>) GsonUtil.fromJsonType(
                            response.optString("product_categories"),
                            new TypeToken<List<ProductCategory>>() {}.getType()
                    );
                    // With no categories, the current list is left untouched and
                    // setLoadingVisible(true) shows the loading dots only if no products are
                    // shown.
                    if (categories == null || categories.size() == 0) {
                        setLoadingVisible(true);
                        return;
                    }
                    // selectCategory may return null; applyCategory then keeps the previous
                    // category, but the loading layout is still hidden.
                    ProductCategory applyCategory = selectCategory(categories);
                    applyCategory(applyCategory);
                    setLoadingVisible(false);
                } else {
                    setLoadingState(false);
                    ProductHttper.prefetchDefaultData();
                    // A null message ends the branch with no toast; an empty message is also
                    // skipped below.
                    if (response.isNull("return_message")) {
                        return;
                    }
                    final String message = response.optString("return_message");
                    // Return code 3 never shows a toast, and a detached fragment with no activity
                    // skips it as well.
                    if (!TextUtils.isEmpty(message) && activity != null
                            && returnCode != 3) {
                        ProductListFragment.this.activity.showToast(message, Toast.LENGTH_SHORT);
                    }
                }
            }

            @Override
            public void onVolleyError(VolleyError error) {
                // A network error stops the spinner, shows the error state if the loading layout
                // is visible, and prefetches again.
                super.onVolleyError(error);
                stopRefreshing();
                setLoadingState(false);
                ProductHttper.prefetchDefaultData();
            }
        });
    }

    private void stopRefreshing() {
        // refreshComplete is called only while a refresh is running.
        if (ptrLayout.isRefreshing()) {
            ptrLayout.refreshComplete();
        }
    }

    private void showBonusInfo(final BonusInfo bonusInfo) {
        // With no bonus info or an empty icon, the icon is hidden and its click listener removed,
        // so stale clicks cannot open an old URL.
        if (bonusInfo == null || TextUtils.isEmpty(bonusInfo.icon)) {
            bonusIcon.setVisibility(View.GONE);
            bonusIcon.setOnClickListener(null);
            return;
        }
        bonusIcon.setVisibility(View.VISIBLE);
        Util.loadImage(bonusIcon, bonusInfo.icon);
        // A click tracks the target URL under the product-list float-icon label and then opens
        // that URL.
        bonusIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                final HashMap<String, String> trackingParams = new HashMap<>();
                trackingParams.put("target_url", bonusInfo.url);
                TrackingUtil.onEvent(getContext(), "Click",
                        StringUtil.concatNonEmpty(getString(R.string.product_list), "-",
                                getString(R.string.float_icon)), trackingParams);

                ContextUtil.openUrl(getActivity(), bonusInfo.url);
            }
        });
    }

    /**
     * True shows the loading dots and loading hint at font_22. False shows the error icon and
     * error hint at font_16. Nothing happens while the layout is hidden, or once the fragment has
     * left its activity (a late reply), when no resources can be read.
     */
    private void setLoadingState(boolean error) {
        if (isAdded() && loadErrorLayout.getVisibility() == View.VISIBLE) {
            TextView tipText = (TextView) loadErrorLayout.findViewById(R.id.tv_load_tip);
            LoadingDotView loadingView = (LoadingDotView) loadErrorLayout.findViewById(R.id.ld_loading);
            if (error) {
                loadingView.setVisibility(View.VISIBLE);
                // The loading dots start after 200 ms here, against 1000 ms when setLoadingVisible
                // first shows the layout.
                loadingView.startWithDelay(200L);
                loadErrorLayout.findViewById(R.id.iv_icon).setVisibility(View.GONE);
                tipText.setText(R.string.loading_hint);
                tipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_22));
            } else {
                loadErrorLayout.findViewById(R.id.iv_icon).setVisibility(View.VISIBLE);
                loadingView.stopAnimation();
                loadingView.setVisibility(View.INVISIBLE);
                tipText.setText(R.string.load_error_hint);
                tipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_16));
            }
        }
    }

    private void setLoadingVisible(boolean visible) {
        // Hides the layout when asked to, or whenever products already exist, so a reload keeps
        // the current list on screen; the layout shows only over an empty list.
        if (!visible || hasProducts()) {
            loadErrorLayout.setVisibility(View.GONE);
        } else {
            loadErrorLayout.setVisibility(View.VISIBLE);
            LoadingDotView loadingView = (LoadingDotView) loadErrorLayout.findViewById(R.id.ld_loading);
            loadingView.setVisibility(View.VISIBLE);
            // The animation duration scales with the dot count; for example, 3 child dots give 900
            // ms.
            loadingView.setDuration(loadingView.getChildCount() * 300);
            loadingView.startWithDelay(1000L);
        }
    }

    private boolean hasProducts() {
        return products.size() > 0;
    }

    @Override
    public void handleSysNote(SysNote sysNote) {
        this.sysNote = sysNote;
        if (!isViewCreated()) {
            pendingNote = true;
            return;
        }
        // A null note hides the banner; otherwise the text is set, the arrow shows only for H5
        // notes, and the icon shows only when an icon URL is given.
        if (sysNote != null) {
            notificationLayout.setVisibility(View.VISIBLE);
            ImageView iconView = (ImageView) notificationLayout.findViewById(R.id.img_notification_icon);
            TextView textView = (TextView) notificationLayout.findViewById(R.id.tv_notification_text);
            textView.setText(sysNote.message);
            ImageView arrowView = (ImageView) notificationLayout.findViewById(R.id.img_notification_forward);
            if (sysNote.isH5()) {
                arrowView.setVisibility(View.VISIBLE);
            } else {
                arrowView.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(sysNote.icon)) {
                iconView.setVisibility(View.VISIBLE);
                Util.loadImage(iconView, sysNote.icon);
            } else {
                iconView.setVisibility(View.GONE);
            }
        } else {
            notificationLayout.setVisibility(View.GONE);
        }
        // Cleared after rendering so initView does not replay the same note.
        pendingNote = false;
    }

    /**
     * Only the first call loads. Later reloads come from onResume, pull-to-refresh or events.
     */
    @Override
    public void refreshTab() {
        if (!dataLoaded) {
            // dataLoaded is set before the request is sent, so repeated calls before the reply do
            // not load twice.
            dataLoaded = true;
            loadProducts();
        }
    }

    private void applyCategory(ProductCategory productCategory) {
        // A null category leaves both the stored category and the rendered views unchanged.
        if (productCategory == null) {
            return;
        }
        this.category = productCategory;
        renderCategory();
    }

    /**
     * Rebuilds everything that depends on the category. It first removes the headers and footers
     * from the last render so they do not pile up, then adds entrance headers for fund_reassess,
     * portfolio_pension and portfolio_house, then a risk-warning footer, the fund intro and a
     * spacer, and finally updates the product rows.
     */
    private void renderCategory() {
        boolean hasTips = false;
        searchButton.setVisibility(View.GONE);
        for (View headerView : headerViews) {
            listView.removeHeaderView(headerView);
        }
        headerViews.clear();
        for (View footerView : footerViews) {
            listView.removeFooterView(footerView);
        }
        footerViews.clear();
        if (category == null) {
            return;
        }
        titleView.setText(getTitleText());
        showBonusInfo(category.bonus_info);

        // The three entrance kinds share the same icon, dividers and click listener; each one is
        // added only when the infos contain that id.
        KeyValue infoById = KeyValueUtil.findById(category.infos, "fund_reassess");
        if (infoById != null) {
            EntranceView entranceView = new EntranceView(activity);
            entranceView.setEntranceData(infoById, entranceClickListener, R.drawable.icon_evaluate);
            entranceView.setTopDividerVisible(false);
            entranceView.setBottomDividerVisible(true);
            listView.addHeaderView(entranceView);
            headerViews.add(entranceView);
            hasTips = true;
        }

        infoById = KeyValueUtil.findById(category.infos, "portfolio_pension");
        if (infoById != null) {
            EntranceView entranceView = new EntranceView(activity);
            entranceView.setEntranceData(infoById, entranceClickListener, R.drawable.icon_evaluate);
            entranceView.setTopDividerVisible(false);
            entranceView.setBottomDividerVisible(true);
            listView.addHeaderView(entranceView);
            headerViews.add(entranceView);
            hasTips = true;
        }

        infoById = KeyValueUtil.findById(category.infos, "portfolio_house");
        if (infoById != null) {
            EntranceView entranceView = new EntranceView(activity);
            entranceView.setEntranceData(infoById, entranceClickListener, R.drawable.icon_evaluate);
            entranceView.setTopDividerVisible(false);
            entranceView.setBottomDividerVisible(true);
            listView.addHeaderView(entranceView);
            headerViews.add(entranceView);
            hasTips = true;
        }

        // The risk-warning footer needs more than one info entry; for example, two entries add it
        // and a single entry does not.
        if (category.infos != null && category.infos.length > 1) {
            View footerView = riskWarnInflater.inflateView(activity, null, category.infos);
            listView.addFooterView(footerView);
            footerViews.add(footerView);
        }

        List<ProductGroup> productGroups = category.product_groups;
        // Without product groups the method stops after the title, bonus icon and entrances. The
        // search button stays hidden, and the fund header and product rows keep their previous
        // state.
        if (productGroups == null) {
            return;
        }

        searchInfo = category.search_info;
        if (searchInfo != null) {
            searchButton.setVisibility(View.VISIBLE);
        }

        // Every fund_intro entry is collected, and the fund header shows them all as tips.
        List<KeyValue> fundIntros = KeyValueUtil.filterById(category.infos, "fund_intro");
        if (fundIntros != null && fundIntros.size() > 0) {
            fundHeaderView.setVisibility(View.VISIBLE);
            fundIntroView.setTipInfos(fundIntros);
            hasTips = true;
        } else {
            fundHeaderView.setVisibility(View.GONE);
        }
        // The spacer, as tall as margin_10, is added last, so it sits below any entrance headers.
        if (hasTips) {
            // Add a dummy header to add some spaces
            View dummy = new View(activity);
            dummy.setBackgroundColor(Util.getColorSafe(activity, R.color.z_activity_bg));
            dummy.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelOffset(R.dimen.margin_10)
            ));
            listView.addHeaderView(dummy);
            headerViews.add(dummy);
        }

        // The groups are copied into the field list rather than keeping the category's list.
        this.productGroups.clear();
        this.productGroups.addAll(productGroups);

        products.clear();
        // The groups are flattened into rows, then fund subjects and privileges are grouped in
        // place before the adapter receives the list.
        products.addAll(ProductUtil.flattenProductGroups(this.productGroups));
        ProductUtil.groupFundSubjects(products);
        ProductUtil.groupPrivileges(products);
        adapter.updateProducts(products);

    }

    private String getTitleText() {
        // A title key sent by the server wins. Otherwise the categoryId picks the text, ignoring
        // case: for example, "FUND" gives the fund list title, and null or any other id gives the
        // service list title.
        if (category != null && category.title != null) {
            return category.title.key;
        }
        if (PRODUCT_NORMAL_ID.equalsIgnoreCase(categoryId)) {
            return getString(R.string.normal_product_list);
        } else if (PRODUCT_FUND_ID.equalsIgnoreCase(categoryId)) {
            return getString(R.string.fund_product_list);
        } else {
            return getString(R.string.service_list);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows added with addHeaderView or addFooterView carry no data here, so they return null
        // and a tap on them is ignored.
        final Product product = (Product) parent.getAdapter().getItem(position);
        if (product == null) {
            return;
        }
        // Tracks the product-introduction click only when ProductUtil reports that it handled the
        // product.
        if (ProductUtil.onProductClicked(activity, product)) {
            TrackingUtil.onEvent(activity, "Click",
                    product.name + "-" + "产品介绍",
                    TrackingUtil.productParams(product));
        }
    }

    /**
     * Handles taps on the entrance headers built in renderCategory, choosing what to open by the
     * entry's id.
     */
    private EntranceView.OnEntranceClickListener entranceClickListener = new EntranceView.OnEntranceClickListener() {
        @Override
        public void onEntranceClick(View view, KeyValue keyValue) {
            if (keyValue == null) {
                return;
            }
            switch (keyValue.id) {
                case "fund_reassess": // 基金风险再评估
                    // An empty value opens the built-in reassessment screen; any other value is
                    // opened as a URL.
                    if (TextUtils.isEmpty(keyValue.value)) {
                        Intent reassessIntent = new Intent(activity, FundReassessActivity.class);
                        ContextUtil.startIntentSafely(activity, reassessIntent);
                    } else {
                        ContextUtil.openUrl(activity, keyValue.value);
                    }
                    break;
                // Pension and house entries are always tracked, but they open their value only
                // when it is a non-empty HTTP URL; other values do nothing.
                case "portfolio_pension":      // 养老规划
                case "portfolio_house":          // 房贷规划
                    // 统一进行点击操作处理
                    TrackingUtil.onEvent(activity, null, "Click",
                            getString(R.string.save_money_remind), getString(R.string.productlist_fund), null);

                    if(!TextUtils.isEmpty(keyValue.value) && StringUtil.isHttpUrl(keyValue.value)){
                        ContextUtil.openUrl(activity, keyValue.value);
                    }

                    break;
            }
        }

    };


    /**
     * Select the category whose title id matches the category id; otherwise
     * fall back on the container's buy origin.
     */
    private ProductCategory selectCategory(List<ProductCategory> categories) {
        // The first category whose title id equals categoryId wins, and the match is
        // case-sensitive. When neither is found, tab 1 takes the first category and tab 3 takes
        // the second. For example, a one-item list on tab 3, or any other tab, returns null.
        if (categories == null) {
            return null;
        }
        // Use given category id
        for (ProductCategory category : categories) {
            // Categories without a title cannot match and are skipped.
            if (category.title == null) {
                continue;
            }
            if (TextUtils.equals(categoryId, category.title.id)) {
                return category;
            }
        }
        // Fall back on the buy origin of the container
        if (activity instanceof TabContainerActivity) {
            TabContainerActivity containerActivity = (TabContainerActivity) activity;
            if (containerActivity.getCurrentTab() == 1
                    && categories.size() > 0) {
                return categories.get(0);
            } else if (containerActivity.getCurrentTab() == 3
                    && categories.size() > 1) {
                return categories.get(1);
            }
        }
        return null;
    }

    /**
     * scrollState: SCROLL_STATE_FLING,
     *              SCROLL_STATE_IDLE,
     *              SCROLL_STATE_TOUCH_SCROLL
     * @param scrollState is scrollState of list view
     */
    private void handleScrollState(int scrollState) {
        // Only a fling suppresses ads; idle and touch-scroll states clear the flag. Idle then
        // shows the ads, and the other states pass a scroll change to edgeAdsListener.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            adsSuppressed = true;
        } else {
            adsSuppressed = false;
        }
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            edgeAdsListener.showAds();   // ensure ads visible
        } else {
            edgeAdsListener.onScrollChanged(null, 0, 0, 0, 0);
        }
    }

}
