/*
 * Shows a paged list of trade records for one asset, fetched 20 per page through AssetHttper into
 * a ListView that has a footer. onCreate reads the asset id, category and optional order filters
 * from the intent, builds the list, and fetches page 1 with a progress dialog. Later pages load
 * when the adapter reports that its last item is visible, and pull-to-refresh starts again from
 * page 1. These paths share page, loading, hasMore, totalCount and requestId: requestId drops
 * stale responses, and the footer appears only once hasMore is false, showing either a no-more tip
 * or an error message.
 */
package com.dranevex.zhiwang.activity.asset;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.adapter.IOnLastItemVisibleListener;
import com.dranevex.zhiwang.adapter.TradeRecordAdapter;
import com.dranevex.zhiwang.bean.TradeRecord;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.LocalPtrRefreshLayout;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

@Layout(R.layout.activity_trade_record)
public class TradeRecordActivity extends BaseActivity implements IOnLastItemVisibleListener {
    @InjectView(R.id.lv_trade_record)
    ListView listView;
    @InjectView(R.id.ptr_layout)
    LocalPtrRefreshLayout ptrLayout;
    /**
     * Backing list handed to the adapter in initListView; it is changed in place and followed by
     * notifyDataSetChanged, so the adapter stays bound to this instance.
     */
    private TradeRecordAdapter adapter;
    private List<TradeRecord> records;
    private TextView footTip;

    /**
     * Next page to request, starting at 1; addRecords advances it only while more records remain,
     * and refresh sets it back to 1.
     */
    private int page = 1;
    private long assetId;
    private String orderId;
    private String orderType;

    /**
     * Server-reported total, compared with records.size() to decide whether paging continues.
     */
    private int totalCount = 0;
    private View footView = null;
    private boolean loading;
    private boolean hasMore = true;
    private String category = "";
    /**
     * Incremented once per request sent; each callback compares its captured copy against this to
     * recognise a superseded request.
     */
    private int requestId = 0;

    /**
     * Only asset id and category are set, so onCreate reads order_type and order_id as null and
     * the from flag as false.
     */
    public static Intent createIntent(Context ctx, long assetId, String category) {
        Intent i = new Intent(ctx, TradeRecordActivity.class);
        i.putExtra("asset_id", assetId);
        i.putExtra("category", category);
        return i;
    }

    /**
     * Also passes the order filters; from set to true makes onCreate retitle the screen as trade
     * detail.
     */
    public static Intent createIntent(Context ctx, long assetId, String category, String orderType, String order_id, boolean from) {
        Intent i = new Intent(ctx, TradeRecordActivity.class);
        i.putExtra("asset_id", assetId);
        i.putExtra("category", category);
        i.putExtra("order_type", orderType);
        i.putExtra("order_id", order_id);
        i.putExtra("from", from);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        assetId = intent.getLongExtra("asset_id", 0);
        // getStringExtra returns null when the extra is absent, so the "" initial value is
        // overwritten even then.
        category = intent.getStringExtra("category");
        orderId = intent.getStringExtra("order_id");
        orderType = intent.getStringExtra("order_type");
        boolean from = intent.getBooleanExtra("from", false);
        if (from) {
            setTitle(R.string.trade_detail);
        }
        initListView();
        loadRecords(true);
    }

    private void initListView() {
        records = new ArrayList<>();
        adapter = new TradeRecordAdapter(this, records);
        adapter.setOnLastItemVisibleListener(TradeRecordActivity.this);
        // Inflated against the list for its layout params but not attached, then hidden and added
        // as a footer before setAdapter; updateFooter controls its visibility from here on.
        footView = LayoutInflater.from(this).inflate(R.layout.view_trade_record_foot, listView, false);
        footTip = (TextView) footView.findViewById(R.id.tv_foot_tip);
        footView.setVisibility(View.GONE);
        listView.addFooterView(footView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer sits at position records.size(), so the upper bound keeps a tap on it
                // from indexing past the list; rows with an empty detail_url do nothing.
                if (position >= 0 && position < records.size() && !TextUtils.isEmpty(records.get(position).detail_url)) {
                    ContextUtil.openUrl(TradeRecordActivity.this, records.get(position).detail_url);
                }
            }
        });

        Util.setupRefreshLayout(ptrLayout);
        ptrLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                frame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // These resets must precede loadRecords, which reads page and returns
                        // early while loading is set; setHasMore(true) also hides the footer.
                        page = 1;
                        setHasMore(true);
                        loading = false;
                        loadRecords(false);
                        TrackingUtil.onEvent(TradeRecordActivity.this, "Refresh", getToolbarTitleText().toString());
                    }
                }, 100);
            }
        });

    }

    /**
     * Only the latest request's response is used. Calls made while loading is set are dropped, not
     * queued; a pull-to-refresh clears loading first, so the older response is then ignored.
     * needLoading decides whether a blocking progress dialog is shown.
     */
    private void loadRecords(boolean needLoading) {
        // Skip while a request is still in flight
        if (loading) {
            return;
        }
        loading = true;
        // A response whose captured id no longer matches returns before touching loading or the
        // refresh indicator, because the newer request now owns them.
        final int currentRequest = ++requestId;
        AssetHttper.requestAssetOrders(page, 20, assetId, category, orderType, orderId, new ResponseListener(this, needLoading ? DialogUtil
                .showProgressDialog(this) : null) {


            @Override
            protected void onSuccess(JSONObject response) {
                if (currentRequest != requestId) {
                    return;
                }
                ptrLayout.refreshComplete();
                loading = false;
                // A missing return_code reads as -1 and is handled as a failure.
                int returnCode = response.optInt("return_code", -1);
                String returnMsg = response.optString("return_message", null);
                if (returnCode == 0) {
                    // Keeps the previous total when total_count is absent.
                    totalCount = response.optInt("total_count", totalCount);
                    TradeRecord[] tradeRecords = GsonUtil.fromJson(response.optJSONArray("order_infos").toString(),
                            TradeRecord[].class);
                    addRecords(tradeRecords);
                } else {
                    // Any non-zero code stops paging and puts return_message in the footer, or the
                    // no-more tip when the message is empty.
                    hasMore = false;
                    updateFooter(returnMsg);
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                if (currentRequest != requestId) {
                    return true;
                }
                ptrLayout.refreshComplete();
                loading = false;
                // A network error also stops paging until a pull-to-refresh sets hasMore back to
                // true.
                hasMore = false;
                updateFooter(getString(R.string.network_error));
                return false;
            }
        });
    }

    private void addRecords(TradeRecord[] tradeRecords) {
        // A null array leaves the list, page and hasMore unchanged.
        if (tradeRecords == null) {
            return;
        }
        // Page 1 (first load or refresh) replaces the list; later pages append to it.
        if (page == 1)
            records.clear();
        records.addAll(Arrays.asList(tradeRecords));
        // Example with totalCount 45 and 20 per page: page 1 gives 20, so hasMore stays true and
        // page becomes 2; page 2 gives 40 and page 3; page 3 gives 45, so hasMore turns false,
        // page stays 3 and the footer shows the tip.
        setHasMore(records.size() < totalCount);
        adapter.notifyDataSetChanged();
        if (records.size() < totalCount) {
            page++;
        }
    }

    @Override
    public void onLastItemVisible() {
        // A repeat call during a fetch is also dropped by loadRecords' own loading check.
        if (hasMore) {
            loadRecords(false);
        }
    }

    private void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        updateFooter(null);
    }

    /**
     * The footer shows only when paging has stopped; a null or empty message falls back to the
     * no-more tip.
     */
    private void updateFooter(String errorMessage) {
        if (!hasMore) {
            footView.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(errorMessage)) {
                footTip.setText(R.string.no_more_trade_record_tip);
            } else {
                footTip.setText(errorMessage);
            }
        } else {
            footView.setVisibility(View.GONE);
        }
    }

}
