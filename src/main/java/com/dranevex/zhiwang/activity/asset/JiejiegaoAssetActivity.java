/*
 * Shows the user's holding in the "jiejiegao" channel as a pull-to-refresh list, or an empty-state
 * view when there is no order. onCreate reads a cached JiejiegaoAsset from shared preferences
 * before asking the network, so tracking and the failure path can use it right away. loadAsset
 * then requests the channel. With has_order it parses, caches and shows a fresh asset. Without an
 * order it parses the tips into noneAsset and replaces the refresh layout with an inflated stub. A
 * bad return code or a Volley error shows the cached asset, if any, plus the adapter's error row.
 * Pulling down and the load-again button both reach loadAsset(true).
 */
package com.dranevex.zhiwang.activity.asset;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.product.ProductDetailActivity;
import com.dranevex.zhiwang.adapter.JiejiegaoAssetAdapter;
import com.dranevex.zhiwang.bean.JiejiegaoAsset;
import com.dranevex.zhiwang.bean.JiejiegaoNoneAsset;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.ui.LocalPtrRefreshLayout;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.Gson;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@Layout(R.layout.activity_asset_jiejiegao)
public class JiejiegaoAssetActivity extends BaseActivity {
    @InjectView(R.id.ptr_layout)
    LocalPtrRefreshLayout refreshLayout;
    @InjectView(R.id.rv_container)
    RecyclerView recyclerView;
    @InjectView(R.id.vs_none_record)
    ViewStub noRecordStub;
    /**
     * Used as both label arguments of the refresh tracking event.
     */
    static public String trackingPageName = "月月+列表";

    /**
     * Latest asset with an order, taken from the cache or from a successful load; it stays null
     * until one of those supplies it.
     */
    private JiejiegaoAsset asset;
    private JiejiegaoAssetAdapter adapter;
    /**
     * Set only when a successful response reports has_order false; gotoBuyProduct and
     * showNoneAsset do nothing while it is null.
     */
    private JiejiegaoNoneAsset noneAsset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cache key is built by Util.md5WithUserId, and the result is null when nothing was
        // stored under it.
        asset = SharedPrefsUtil.getObject(Util.md5WithUserId("jiejiegao_asset"), JiejiegaoAsset.class);
        // The adapter starts with no asset; showAsset gives it one later.
        adapter = new JiejiegaoAssetAdapter(this, null);
        initViews();
        loadAsset(false);
    }

    @Override
    public String getPageTitle() {
        return super.getPageTitle() + "-资产详情";
    }

    @Override
    protected void trackPageView() {
        // When an asset is cached, the page view is tracked with its product_channel as "channel";
        // otherwise the base tracking runs.
        if (asset != null) {
            Map<String, String> otherDatas = new HashMap<>();
            otherDatas.put("channel", asset.product_channel);
            TrackingUtil.trackPageStartWithParams(this, getPageTitle(), otherDatas);
        } else {
            super.trackPageView();
        }
    }

    private void loadAsset(boolean refresh) {
        AssetHttper.requestAssetByChannel("jiejiegao",
                new BaseQxfResponseListener(this, (refresh) ? null : DialogUtil.showProgressDialog(this)) {
                    @Override
                    public void onSuccessResponse(JSONObject response) {
                        super.onSuccessResponse(response);
                        // refreshComplete runs on every response, success or error, so the pull
                        // header is always released.
                        refreshLayout.refreshComplete();
                        if (response.optInt("return_code", -1) == 0) {
                            // has_order in the data object chooses between the asset bean and the
                            // no-order tips.
                            if (response.optJSONObject("data").optBoolean("has_order", false)) {
                                asset = new Gson().
                                        fromJson(response.optString("data"), JiejiegaoAsset.class);
                                // Storing the fresh asset lets a later failed load, or the next
                                // launch, show it.
                                SharedPrefsUtil.putObject(Util.md5WithUserId("jiejiegao_asset"), asset);
                                showAsset(asset);
                            } else {
                                // The tips come from the "has_no_order_tips" member of data,
                                // parsed from its string form.
                                noneAsset = new Gson().
                                        fromJson(response.optJSONObject("data").optString("has_no_order_tips"),
                                                JiejiegaoNoneAsset.class);
                                showAsset(noneAsset);
                            }
                        } else {
                            // A non-zero return code takes the failure path and then shows the
                            // server's return_message, if there is one.
                            showAsset(null);
                            String message = response.optString("return_message");
                            if (!TextUtils.isEmpty(message)) {
                                showToast(message, Toast.LENGTH_SHORT);
                            }
                        }
                    }

                    @Override
                    public void onVolleyError(VolleyError error) {
                        super.onVolleyError(error);
                        refreshLayout.refreshComplete();
                        showAsset(null);
                    }
                });
    }

    private void showAsset(Object asset) {
        // The title comes from the field, not the argument, so on a no-order or failed load the
        // cached asset's name is still used.
        if (this.asset != null && this.asset.name != null) {
            setTitle(this.asset.name);
        }

        if (!recyclerView.isShown()) {
            recyclerView.setVisibility(View.VISIBLE);
        }

        if (asset != null) {
            if (asset instanceof JiejiegaoAsset) {
                adapter.setAsset((JiejiegaoAsset) asset);
                adapter.notifyDataSetChanged();
            } else if (asset instanceof JiejiegaoNoneAsset) {
                // The list is made visible above even on this path, but showNoneAsset then takes
                // the refresh layout out of the window.
                showNoneAsset();
            }
        } else {
            // Load failed: fall back to the cached asset and show the error row
            if (this.asset != null) {
                adapter.setAsset(this.asset);
                adapter.notifyDataSetChanged();
            }
            // The error row is switched on whether or not a cached asset could be shown.
            adapter.toggleErrorView(true);
        }

    }

    private void showNoneAsset() {
        if (noneAsset == null) {
            return;
        }

        // Removing the refresh layout from its parent leaves the inflated stub as the only
        // content.
        ViewGroup parent = (ViewGroup) refreshLayout.getParent();
        parent.removeView(refreshLayout);

        noRecordStub.inflate();
        ((TextView) findViewById(R.id.tv_none_record)).setText(noneAsset.no_order_tip);
        ((TextView) findViewById(R.id.tv_none_record_hint)).setText(noneAsset.product_tip);
    }

    /**
     * Every item except position 0 gets a divider-height gap above it, and the last item also gets
     * one below. With three items, positions 1 and 2 get a top gap and position 2 also gets a
     * bottom gap.
     */
    RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
        int dividerHeight = 0;

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // When getChildAdapterPosition returns 0 for the view, it gets no offsets at all.
            if (parent.getChildAdapterPosition(view) == 0) {
                return;
            }

            // 0 means the dimension has not been read yet, so the resource is looked up once and
            // then reused.
            dividerHeight = dividerHeight != 0 ? dividerHeight :
                    getResources().getDimensionPixelOffset(R.dimen.item_divider_height);

            outRect.top = dividerHeight;
            outRect.bottom = 0;
            if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
                outRect.bottom = dividerHeight;
            } else {
                outRect.bottom = 0;
            }
        }
    };

    private void initViews() {
        setupToolbarIconVisible(R.drawable.icon_fund_back, true);
        applyRedToolbarColors();
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        Util.setupRefreshLayout(refreshLayout);
        refreshLayout.setDefaultBackground();
        refreshLayout.setPtrHandler(ptrHandler);
    }

    /**
     * A pull can start only when PtrDefaultHandler reports that the content can be pulled down.
     */
    PtrHandler ptrHandler = new PtrHandler() {

        @Override
        public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
            return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
        }

        @Override
        public void onRefreshBegin(PtrFrameLayout frame) {
            // The load is posted with a 10 ms delay instead of being started inside the callback.
            // It loads without a dialog and records a refresh tracking event.
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadAsset(true);
                    TrackingUtil.onEvent(JiejiegaoAssetActivity.this, "Page",
                            "Refresh", trackingPageName, trackingPageName, null);
                }
            }, 10L);
        }
    };

    public void onLoadAgainClick(View view) {
        // Starts a refresh in code, which runs ptrHandler.onRefreshBegin just like a manual pull.
        refreshLayout.autoRefresh(true);
    }

    /**
     * Click handler of the empty state: it opens the recommended product if there is one, else
     * shows no_product_tip in an alert, and does nothing when both are missing.
     */
    public void gotoBuyProduct(View v) {
        if (noneAsset == null) return;

        if (noneAsset.recommend_product != null) {
            openProductDetail(noneAsset.recommend_product);
        } else {
            if (!TextUtils.isEmpty(noneAsset.no_product_tip)) {
                showManagedDialog(DialogUtil.createAlertBuilder(this)
                        .setMessage(noneAsset.no_product_tip)
                        .setPositiveButton(R.string.bt_confirm, null)
                        .create());
            }
        }
    }

    private void openProductDetail(Product product) {
        // The product is passed to the detail screen as the "product" extra.
        Intent it = createIntentFor(ProductDetailActivity.class);
        it.putExtra("product", product);
        startActivity(it);
    }
}
