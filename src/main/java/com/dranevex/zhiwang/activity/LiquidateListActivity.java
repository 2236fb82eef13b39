/*
 * Shows a paged list of products with pull-to-refresh and sort options, above which a header
 * carries a banner, a statistics block and a small auto-scrolling list of trade records.
 * loadFirstPage and loadMoreProducts build the same request from the selected sort and the
 * discount extra, and both hand the reply to handleProductsResponse. That method updates the
 * shared products list, pageNo, noMoreData and the no-result layout, and it refreshes the header.
 * The statistics list loops because TradeRecordAdapter reports an unbounded count for more than
 * two records while scrollHandler moves it down one row every interval seconds. findViews must run
 * before setupViews, because setupViews uses the views it looks up.
 */
package com.dranevex.zhiwang.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.adapter.LiquidateListAdapter;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.LiquidateListBean;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.ui.ExtPinnedListView;
import com.dranevex.zhiwang.ui.LocalPtrRefreshLayout;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.chartview.Tools;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.DisplayMetricsUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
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

public class LiquidateListActivity extends BaseActivity implements LiquidateListAdapter.OnSortingItemClickListener {

    private LocalPtrRefreshLayout ptrLayout;
    private ExtPinnedListView pinnedListView;
    private RelativeLayout noResultLayout;
    private TextView externalLinkView;
    private View headerView;
    private TextView tradeCountLabel;
    private TextView tradeCountView;
    private TextView userCountLabel;
    private TextView userCountView;
    private ListView statisticsList;
    private View sortRulesLayout;
    private View bannerView;
    private BannerViewHolder bannerHolder;
    private TradeRecordAdapter tradeRecordAdapter;

    private List<Product> products;
    private LiquidateListAdapter productAdapter;
    private boolean sortRulesShown = false;
    /**
     * Page index sent with the next request. loadFirstPage resets it to 0, and it goes up only
     * when a full page of 20 products arrives.
     */
    private int pageNo = 0;
    /**
     * Set when a page returns fewer than 20 products. The bottom-reached listener stops requesting
     * further pages while it is true.
     */
    private boolean noMoreData = false;
    /**
     * Read from the intent. When it is non-empty, both loaders switch to the discount URL and send
     * it as a parameter.
     */
    private String discount;
    /**
     * Current sort choice. Its value is sent as sort_rule and its extra as sort_order, and each is
     * left out when empty.
     */
    private KeyValue selectedSort;
    /**
     * Seconds between ticker steps, taken from the statistics in each response. -1 stops the
     * handler from posting the next step.
     */
    private int interval = -1;
    /**
     * Row the statistics list was last moved to. updateData resets it to 0 whenever it restarts
     * the ticker.
     */
    private int scrollPosition = 0;
    private TextView tipView;
    /**
     * Message 0 advances the statistics list by one row and, unless interval is -1, posts itself
     * again after interval seconds. For example, interval 3 reposts after 3000 ms. Below API 21
     * the smooth scroll is followed by setSelectionFromTop so the new row lines up at the top.
     */
    private Handler scrollHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (Util.isSdkAtLeast(21)) {
                        statisticsList.smoothScrollToPositionFromTop(++scrollPosition, 0);
                    } else {
                        statisticsList.smoothScrollToPosition(++scrollPosition);
                        statisticsList.setSelectionFromTop(scrollPosition, 0);
                    }
                    if (interval != -1) {
                        scrollHandler.sendEmptyMessageDelayed(0, interval * 1000);
                    }
                    return true;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liquidate_list);
        discount = getIntent().getStringExtra("discount");
        findViews();
        setupViews();
    }

    private void findViews() {
        ptrLayout = (LocalPtrRefreshLayout) findViewById(R.id.ptr_layout);
        pinnedListView = (ExtPinnedListView) findViewById(R.id.lqdt_pinned_list_view);
        noResultLayout = (RelativeLayout) findViewById(R.id.realize_no_result_layout);
        externalLinkView = (TextView) findViewById(R.id.liquidate_external_link);
        // Inflated against the list so it gets the list's layout params, but not attached. It is
        // added as a list header in setupViews.
        headerView = LayoutInflater.from(this).inflate(R.layout.liquidate_list_header_layout, pinnedListView, false);
        // Must run after the header is inflated, because the banner views are looked up inside
        // headerView.
        initBannerView();
        tradeCountLabel = (TextView) headerView.findViewById(R.id.liquidate_statistics_trade_count_label);
        tradeCountView = (TextView) headerView.findViewById(R.id.liquidate_statistics_trade_count);
        userCountLabel = (TextView) headerView.findViewById(R.id.liquidate_statistics_user_count_label);
        userCountView = (TextView) headerView.findViewById(R.id.liquidate_statistics_user_count);
        statisticsList = (ListView) headerView.findViewById(R.id.liquidate_statistics_list);
        sortRulesLayout = findViewById(R.id.layout_sort_rules);
        tipView = (TextView) findViewById(R.id.tv_liquidate_tip);
    }

    private void setupViews() {
        // Created with no data, so updateData returns early and no ticker message is posted until
        // statistics arrive.
        tradeRecordAdapter = new TradeRecordAdapter(this, null);
        statisticsList.setAdapter(tradeRecordAdapter);
        String title = getIntent().getStringExtra("liquidate_list_title");
        setTitle(TextUtils.isEmpty(title) ?
                getString(R.string.title_activity_liquidate_list) : title);

        Util.setupRefreshLayout(ptrLayout);
        ptrLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Pull-to-refresh reloads page 0 without a dialog. The indicator is stopped in
                // handleProductsResponse or, on a network error, in finishRefresh.
                loadFirstPage(false);
                TrackingUtil.onEvent(LiquidateListActivity.this, "Refresh",
                        getToolbarTitleText().toString());
            }
        });
        products = new ArrayList<>();
        productAdapter = new LiquidateListAdapter(this, products);
        productAdapter.setTrackingName(getPageTitle());
        productAdapter.setOnSortingItemClickListener(this);
        productAdapter.bindSortHeader(sortRulesLayout);
        // Header is added before the adapter is set. Passing false makes the header unselectable,
        // so item clicks reach only product rows.
        pinnedListView.addHeaderView(headerView, null, false);
        pinnedListView.setAdapter(productAdapter);
        pinnedListView.setShadowVisible(false);
        pinnedListView.setOnItemClickListener(productAdapter);
        // Fires each time the list bottom is reached and requests the current pageNo until a short
        // page has set noMoreData.
        pinnedListView.setOnBottomReachedListener(() -> {
            if (!noMoreData) {
                loadMoreProducts(false);
            }
        });
        pinnedListView.setOnScrollListener(productAdapter);

        // Initial load shows a progress dialog, unlike a pull refresh.
        loadFirstPage(true);
    }

    /**
     * A null tip hides the tip view. Otherwise the tip's key is the text and its value is the URL
     * opened on a single click.
     */
    private void showTip(final KeyValue tip) {
        if (tip == null) {
            tipView.setVisibility(View.GONE);
        } else {
            tipView.setVisibility(View.VISIBLE);
            tipView.setText(StringUtil.objectToString(tip.key));
            tipView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(final View v) {
                    ContextUtil.openUrl(LiquidateListActivity.this, tip.value);
                }
            });
        }
    }

    private void initBannerView() {
        bannerView = headerView.findViewById(R.id.liquidate_list_banner);
        bannerHolder = new BannerViewHolder();
        bannerHolder.bannerImage = (ImageView) bannerView.findViewById(R.id.img_product_banner);
        bannerHolder.bottomDivider = bannerView.findViewById(R.id.list_item_bottom_divider);
        bannerHolder.groupDivider = bannerView.findViewById(R.id.list_item_group_divider);
    }

    /**
     * Height is a quarter of the screen width, so a 1080 px wide screen gives 270 px. A view
     * without layout params gets new MATCH_PARENT-wide params.
     */
    private void setQuarterScreenHeight(final View target) {
        int height = (int) (DisplayMetricsUtil.getScreenWidth() * 0.25f);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        if (params != null) {
            params.height = height;
        } else {
            target.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
    }

    /**
     * The banner key is the image URL and the value is the click target. A tap only opens the
     * target when StringUtil.isHttpUrl accepts it.
     */
    private void showBanner(final KeyValue banner) {
        if (banner != null && !TextUtils.isEmpty(banner.key)) {
            bannerView.setVisibility(View.VISIBLE);
            TrackingUtil.onEvent(this, "Show", "变现banner");
            Util.loadImage(bannerHolder.bannerImage, banner.key);
            bannerHolder.bottomDivider.setVisibility(View.GONE);
            setQuarterScreenHeight(bannerHolder.bannerImage);
            bannerHolder.bannerImage.setOnClickListener(v -> {
                if (StringUtil.isHttpUrl(banner.value)) {
                    TrackingUtil.trackClick(LiquidateListActivity.this, "变现banner");
                    ContextUtil.openUrl(LiquidateListActivity.this, banner.value);
                }
            });
        } else {
            bannerView.setVisibility(View.GONE);
        }
    }

    private void loadFirstPage(boolean showProgressDialog) {
        // The page counter is reset before the request is sent, so a refresh always starts from
        // page 0 whether or not it succeeds.
        pageNo = 0;
        String url = URLConfig.liquidateProductUrl;
        String rule = selectedSort == null ? null : selectedSort.value;
        String order = selectedSort == null ? null : selectedSort.extra;
        Map<String, String> params = new HashMap<String, String>();
        params.put("page_no", String.valueOf(pageNo));
        params.put("page_size", String.valueOf(20));
        if (!TextUtils.isEmpty(rule)) {
            params.put("sort_rule", String.valueOf(rule));
        }
        if (!TextUtils.isEmpty(order)) {
            params.put("sort_order", String.valueOf(order));
        }
        if (!TextUtils.isEmpty(discount)) {
            url = URLConfig.liquidateProductDiscountUrl;
            params.put("discount", discount);
        }

        // A progress dialog is created only for the initial load and for sort changes. Pull
        // refresh passes null.
        ProductHttper.requestWithParams(url, params,
                new BaseQxfResponseListener(this,
                        showProgressDialog ? DialogUtil.showProgressDialog(this) : null) {
                    @Override
                    public void onSuccessResponse(JSONObject response) {
                        super.onSuccessResponse(response);
                        handleProductsResponse(response, false);
                    }

                    @Override
                    public void onVolleyError(VolleyError error) {
                        super.onVolleyError(error);
                        // On a network error the pull indicator stops and the no-result layout is
                        // shown when nothing is listed.
                        finishRefresh();
                    }
                });
    }

    /**
     * Uses the current pageNo without resetting it. After a full first page, pageNo is 1, so this
     * requests page_no 1.
     */
    private void loadMoreProducts(boolean showProgressDialog) {
        String url = URLConfig.liquidateProductUrl;
        String rule = selectedSort == null ? null : selectedSort.value;
        String order = selectedSort == null ? null : selectedSort.extra;
        Map<String, String> params = new HashMap<String, String>();
        params.put("page_no", String.valueOf(pageNo));
        params.put("page_size", String.valueOf(20));
        if (!TextUtils.isEmpty(rule)) {
            params.put("sort_rule", String.valueOf(rule));
        }
        if (!TextUtils.isEmpty(order)) {
            params.put("sort_order", String.valueOf(order));
        }
        if (!TextUtils.isEmpty(discount)) {
            url = URLConfig.liquidateProductDiscountUrl;
            params.put("discount", discount);
        }

        ProductHttper.requestWithParams(url, params,
                new BaseQxfResponseListener(this,
                        showProgressDialog ? DialogUtil.showProgressDialog(this) : null) {
                    @Override
                    public void onSuccessResponse(JSONObject response) {
                        super.onSuccessResponse(response);
                        handleProductsResponse(response, true);
                    }

                    @Override
                    public void onVolleyError(VolleyError error) {
                        super.onVolleyError(error);
                        finishRefresh();
                    }
                });
    }

    private void handleProductsResponse(JSONObject response, boolean loadingMore) {
        // The refresh indicator is stopped before any check, so it also ends for null or failed
        // responses.
        if (ptrLayout.isRefreshing()) {
            ptrLayout.refreshComplete();
        }
        if (response == null) return;
        // Only return_code 0 counts as success. A missing code defaults to -1 and goes to the
        // error branch.
        if (response.optInt("return_code", -1) == 0) {
            LiquidateListBean bean = GsonUtil.fromJson(
                    response.toString(), LiquidateListBean.class);
            if (bean == null) {
                // An unparseable body shows the no-result layout and leaves the list as it was.
                noResultLayout.setVisibility(View.VISIBLE);
                return;
            }

            /**
             * 把头部banner的逻辑处理下
             * */
            showBanner(bean.liquidate_banner);
            /*
            * 交易记录数据处理
            * */
            showStatistics(bean.statistics);

            // sort rules only appear when loading the initial page
            if (!loadingMore && !sortRulesShown) {
                // Flips to true on the first non-paging reply, so sort options are handed to the
                // adapter only once.
                sortRulesShown = !sortRulesShown;
                productAdapter.setSortOptions(bean.sort_rules);
            }

            // 展示提示数据
            showTip(bean.liquidate_tip);

            // With no products, the no-result layout appears only when the tip exists and nothing
            // is listed yet. The tip then becomes a clickable link in externalLinkView.
            if (bean.products == null) {
                if (null != bean.liquidate_tip) {
                    if (products.size() == 0) {
                        noResultLayout.setVisibility(View.VISIBLE);
                        TrackingUtil.onEvent(LiquidateListActivity.this, "LoadMore", getToolbarTitleText().toString());
                        externalLinkView.setText(bean.liquidate_tip.key);
                        Util.setClickableText(bean.liquidate_tip.key, bean.liquidate_tip.value, bean.liquidate_tip.key, externalLinkView, this);
                    } else {
                        noResultLayout.setVisibility(View.GONE);
                    }
                } else {
                    noResultLayout.setVisibility(View.GONE);
                }
            } else {
                noResultLayout.setVisibility(View.GONE);

                List<Product> currentProducts = bean.products;
                if (loadingMore) {
                    // A full page of 20 moves pageNo forward. Fewer ends paging. For example, 7
                    // products set noMoreData and keep pageNo.
                    if (currentProducts.size() < 20) {
                        noMoreData = true;
                    } else {
                        noMoreData = false;
                        ++pageNo;
                    }

                    // skip a page whose first product is already listed
                    boolean isDuplicate = false;
                    // Only the first product of the new page is compared with the listed ids.
                    // pageNo and noMoreData have already been updated when a matching page is
                    // dropped here.
                    if (currentProducts.size() > 0) {
                        Product first = currentProducts.get(0);
                        for (Product p : products) {
                            if (p.product_id == first.product_id) {
                                isDuplicate = true;
                                break;
                            }
                        }
                    }
                    if (!isDuplicate) {
                        products.addAll(currentProducts);
                        productAdapter.setShowFooter(noMoreData);
                        productAdapter.updateProducts(products);
                        TrackingUtil.onEvent(LiquidateListActivity.this, "LoadMore", getToolbarTitleText().toString());
                    }
                } else {
                    // A first-page reply replaces the list instead of appending. The footer shows
                    // whenever no further page is expected.
                    if (currentProducts.size() < 20) {
                        noMoreData = true;
                    } else {
                        noMoreData = false;
                        ++pageNo;
                    }
                    products.clear();
                    products.addAll(currentProducts);
                    productAdapter.setShowFooter(noMoreData);
                    productAdapter.updateProducts(products);
                }
            }

        } else {
            // On a non-zero code, the server's return_message is shown in a dialog when present.
            // The no-result layout then depends only on whether anything is already listed.
            String errorMessage = response.optString("return_message");
            if (!TextUtils.isEmpty(errorMessage)) {
                DialogUtil.buildMessageDialogRes(this, errorMessage, R.string.get_it, null).show();
            }
            if (products.size() == 0) {
                noResultLayout.setVisibility(View.VISIBLE);
            } else {
                noResultLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called on network errors. It stops the indicator and shows the no-result layout only if the
     * list is empty.
     */
    private void finishRefresh() {
        ptrLayout.refreshComplete();
        noResultLayout.setVisibility(products.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending ticker steps are removed so no scroll runs after the activity is destroyed.
        scrollHandler.removeMessages(0);
        scrollHandler = null;
    }

    @Override
    public void onSortingItemClick(KeyValue sort) {
        // The new sort is stored first because loadFirstPage reads selectedSort to build sort_rule
        // and sort_order.
        selectedSort = sort;
        loadFirstPage(true);
    }

    private void showStatistics(LiquidateListBean.LiquidateStatisticsBean statistics) {
        // Null statistics hide the whole statistics container, including the ticker.
        if (statistics == null) {
            headerView.findViewById(R.id.ll_container).setVisibility(View.GONE);
            return;
        } else {
            headerView.findViewById(R.id.ll_container).setVisibility(View.VISIBLE);
        }

        // Stored before updateData below so the first ticker delay already uses the new interval.
        interval = statistics.interval;

        if (statistics.info != null) {
            // Missing trade_count or people_count entries hide the whole container, even if the
            // other entry was found.
            KeyValue trade = KeyValueUtil.findById(statistics.info, "trade_count");
            if (trade != null) {
                tradeCountLabel.setText(trade.key);
                tradeCountView.setText(trade.value);
            } else {
                headerView.findViewById(R.id.ll_container).setVisibility(View.GONE);
            }

            KeyValue people = KeyValueUtil.findById(statistics.info, "people_count");
            if (people != null) {
                userCountLabel.setText(people.key);
                userCountView.setText(people.value);
            } else {
                headerView.findViewById(R.id.ll_container).setVisibility(View.GONE);
            }
        }

        ViewGroup.LayoutParams params = statisticsList.getLayoutParams();
        // With three or more records, the list is fixed at 50 dp so only part of it shows while
        // the ticker moves it. Fewer records wrap their content.
        if (statistics.details != null && statistics.details.size() >= 3) {
            params.height = (int) Tools.dpToPx(50.0f);
        } else {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        statisticsList.setLayoutParams(params);
        tradeRecordAdapter.updateData(statistics.details);
    }

    /**
     * Adapts KeyValue records, key as title and value as time, for the statistics list and drives
     * its ticker restarts.
     */
    private class TradeRecordAdapter extends BaseAdapter {
        private List<KeyValue> data;
        private Context context;

        TradeRecordAdapter(Context context, List<KeyValue> details) {
            data = new ArrayList<>();
            this.context = context;
            updateData(details);
        }

        /**
         * Null details keep the current records and the running ticker. Otherwise the data is
         * replaced and pending steps are cancelled. For more than two records, the list returns to
         * row 0 and the first step is scheduled after interval seconds.
         */
        void updateData(List<KeyValue> details) {
            if (details == null) return;
            data.clear();
            data.addAll(details);
            notifyDataSetChanged();
            scrollHandler.removeMessages(0);
            if (details.size() > 2) {
                scrollPosition = 0;
                statisticsList.setSelection(0);
                scrollHandler.sendEmptyMessageDelayed(0, interval * 1000);
            }
        }

        // more than two records scroll endlessly, so the count is unbounded
        @Override
        public int getCount() {
            if (data.size() > 2) {
                return Integer.MAX_VALUE;
            }
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return getKeyValue(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public KeyValue getKeyValue(int position) {
            // Maps the unbounded position back onto the real records. With 3 records, position 7
            // gives 7 % 3 = 1.
            return data.get(position % data.size());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and their two text views are kept in a ViewHolder tag for
            // reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.liquidate_list_trade_record_item_layout, null);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.liquidate_list_trade_record_title);
                holder.timeView = (TextView) convertView.findViewById(R.id.liquidate_list_trade_record_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            KeyValue kv = getKeyValue(position);
            holder.titleView.setText(kv.key);
            holder.timeView.setText(kv.value);
            return convertView;
        }

        private class ViewHolder {
            TextView titleView;
            TextView timeView;
        }
    }

    private class BannerViewHolder {
        ImageView bannerImage;
        View bottomDivider;
        View groupDivider;
    }
}
