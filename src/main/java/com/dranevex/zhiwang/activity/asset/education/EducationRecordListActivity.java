/*
 * Lists the trade records of one education-plan asset page by page, with pull-to-refresh and
 * loading when the last row appears. The two static factories build the launching Intent: one
 * passes records as JSON to show at once plus a can_refresh flag, and the other passes an
 * order_type that filters server requests. loadRecords fetches pages of 20 through AssetHttper.
 * appendRecords merges each page into the records list backing RecordListAdapter and advances
 * pageNo, and showBottomTips shows a footer when nothing more can load. The loading flag keeps
 * requests from overlapping.
 */
package com.dranevex.zhiwang.activity.asset.education;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.asset.TradeRecordActivity;
import com.dranevex.zhiwang.adapter.IOnLastItemVisibleListener;
import com.dranevex.zhiwang.adapter.RecordListAdapter;
import com.dranevex.zhiwang.bean.TradeRecord;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.LocalPtrRefreshLayout;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.reflect.TypeToken;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

@Layout(R.layout.activity_child_edu_transaction_record)
public class EducationRecordListActivity extends BaseActivity implements IOnLastItemVisibleListener {

    @InjectView(R.id.lv_child_edu_trans_record)
    private ListView recordList;
    @InjectView(R.id.ptr_layout)
    private LocalPtrRefreshLayout refreshLayout;

    /**
     * The same list instance is handed to RecordListAdapter, so it is only changed in place and
     * then notified.
     */
    private List<TradeRecord> records;
    private RecordListAdapter adapter;
    private long assetId;
    private String orderType;
    /**
     * Next page to request, starting at 1; appendRecords advances it and a pull-to-refresh resets
     * it.
     */
    private int pageNo = 1;
    /**
     * Starts false, so until a page has loaded, reaching the last row requests nothing.
     */
    private boolean hasMore;
    private boolean loading;

    private View bottomTipsView;
    private TextView bottomTipsText;
    /**
     * Server-reported record count; appendRecords compares the list size with it to decide whether
     * more pages exist.
     */
    private int totalCount = 0;
    /**
     * When false, neither the first load nor pull-to-refresh happens, and the screen shows only
     * the records from the intent.
     */
    public boolean canRefresh = true;

    /**
     * Passes a JSON array of TradeRecord to show without a server round trip; no order_type is
     * set, so orderType stays null for any later request.
     */
    public static Intent createConfirmIntent(Context context, String toBeConfirmAsset, long assetId, boolean canRefresh) {
        Intent intent = new Intent(context, EducationRecordListActivity.class);
        intent.putExtra("tobe_confirm_asset", toBeConfirmAsset);
        intent.putExtra("asset_id", assetId);
        intent.putExtra("can_refresh", canRefresh);
        return intent;
    }

    public static Intent createOrderTypeIntent(Context context, long assetId, String orderType) {
        Intent intent = new Intent(context, EducationRecordListActivity.class);
        intent.putExtra("asset_id", assetId);
        intent.putExtra("order_type", orderType);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        initRefreshLayout();
        initViews();
        if (canRefresh) {
            loadRecords(true);
        }
    }

    @Override
    public String getPageTitle() {
        // The plan prefix is only added once there are records to show.
        if (records != null && records.size() > 0) {
            return "子女教育投资计划-" + getTitle();
        } else {
            return super.getPageTitle();
        }
    }

    private void initData() {
        Intent intent = getIntent();
        // assetId defaults to 0 when the extra is absent; canRefresh defaults to true, so the
        // order-type intent always loads.
        assetId = intent.getLongExtra("asset_id", 0);
        orderType = intent.getStringExtra("order_type");
        canRefresh = intent.getBooleanExtra("can_refresh", true);
        records = new ArrayList<>();
        String toBeConfirmAsset = intent.getStringExtra("tobe_confirm_asset");
        // Records from the intent are placed first, and the first successful page load clears them
        // because pageNo is still 1 then.
        if (!TextUtils.isEmpty(toBeConfirmAsset)) {
            List<TradeRecord> toBeConfirmTradeRecords = GsonUtil.fromJsonType(toBeConfirmAsset,
                    new TypeToken<List<TradeRecord>>() {
                    }.getType());
            if (toBeConfirmTradeRecords != null && toBeConfirmTradeRecords.size() > 0) {
                records.addAll(toBeConfirmTradeRecords);
            }
        }
    }

    private void initRefreshLayout() {
        Util.setupRefreshLayout(refreshLayout);
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The reset and load run 100 ms after the pull begins. pageNo goes back to 1 so
                // appendRecords replaces the list, and hasMore is set true so the footer hides
                // while reloading.
                frame.postDelayed(() -> {
                    pageNo = 1;
                    setHasMore(true);
                    loadRecords(false);
                }, 100);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-to-refresh is allowed only when canRefresh is set and the default handler's
                // own check also passes.
                return canRefresh && super.checkCanDoRefresh(frame, content, header);
            }
        });
    }

    private void initViews() {
        initListView();
    }

    private void initListView() {
        adapter = new RecordListAdapter(this, records);
        adapter.setOnLastItemVisibleListener(this);

        bottomTipsView = LayoutInflater.from(this).inflate(R.layout.layout_bottom_tips, recordList, false);
        bottomTipsText = (TextView) bottomTipsView.findViewById(R.id.asset_reach_bottom);
        bottomTipsText.setText(R.string.no_more_trade_record_tip);
        bottomTipsView.setVisibility(View.GONE);

        // The footer counts as a list row, so a click on it reaches the item listener with
        // position equal to records.size(); the guard below skips it.
        recordList.addFooterView(bottomTipsView);
        recordList.setAdapter(adapter);
        recordList.setOnItemClickListener((parent, view, position, id) -> {
            if (position >= records.size()) {
                return;
            }
            TrackingUtil.trackClick(EducationRecordListActivity.this,
                    records.get(position).order_description + "记录");
            // Destination order: portfolio transfers open the transfer detail screen. Otherwise a
            // non-empty detail_url opens a web page, otherwise a nonzero order_id opens the trade
            // record. With none of these the click does nothing.
            if ("portfolio_transfer".equalsIgnoreCase(records.get(position).order_type)) {
                EducationRecordListActivity.this
                        .startActivity(TransferWarehouseDetailActivity.createIntent(EducationRecordListActivity.this,
                                assetId, records.get(position).order_id));
            } else if (!TextUtils.isEmpty(records.get(position).detail_url)) {
                ContextUtil.openUrl(EducationRecordListActivity.this,
                        records.get(position).detail_url);
            } else if (records.get(position).order_id != 0) {
                startActivity(TradeRecordActivity.createIntent(EducationRecordListActivity.this, assetId, null,
                        records.get(position).order_type, String.valueOf(records.get(position).order_id),
                        true));
            }
        });
    }

    private void stopRefreshing() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.refreshComplete();
        }
    }

    /**
     * Worked example with totalCount 45 and pages of 20: page 1 leaves 20 records and pageNo 2,
     * and page 2 leaves 40 and pageNo 3. Page 3 leaves 45, hasMore turns false and pageNo stays 3.
     * A null array changes nothing, not even hasMore.
     */
    private void appendRecords(TradeRecord[] recordList) {
        if (recordList == null) {
            return;
        }

        if (pageNo == 1) {
            records.clear();
        }

        records.addAll(Arrays.asList(recordList));
        setHasMore(records.size() < totalCount);
        adapter.notifyDataSetChanged();

        if (records.size() < totalCount) {
            pageNo++;
        }
    }

    private void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        showBottomTips(null);
    }

    /**
     * The footer is shown only when hasMore is false. A non-empty msg replaces the default no-more
     * text, so network errors and server messages appear in the same place.
     */
    private void showBottomTips(String msg) {
        if (!hasMore) {
            bottomTipsView.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(msg)) {
                bottomTipsText.setText(R.string.no_more_trade_record_tip);
            } else {
                bottomTipsText.setText(msg);
            }
        } else {
            bottomTipsView.setVisibility(View.GONE);
        }
    }

    private void loadRecords(boolean needProgress) {
        // Stops overlapping requests, such as a pull-to-refresh arriving while a last-row load is
        // still in flight; both callbacks clear the flag.
        if (loading) {
            return;
        }
        loading = true;

        // A progress dialog is shown only for the first load; refreshes and last-row loads run in
        // the background.
        AssetHttper.requestAssetPage(pageNo, 20, assetId, orderType,
                new ResponseListener(EducationRecordListActivity.this,
                        needProgress ? DialogUtil.showProgressDialog(EducationRecordListActivity.this) : null) {
                    @Override
                    protected void onSuccess(JSONObject data) {
                        stopRefreshing();
                        loading = false;

                        // A missing return_code counts as -1, so it is treated as failure; a
                        // missing total_count keeps the previous value.
                        int returnCode = data.optInt("return_code", -1);
                        String message = data.optString("return_message", null);

                        if (returnCode == 0) {
                            totalCount = data.optInt("total_count", totalCount);
                            String str = data.optJSONArray("order_infos").toString();
                            TradeRecord[] recordList = GsonUtil.fromJson(str, TradeRecord[].class);
                            appendRecords(recordList);
                        } else {
                            // Failure stops further paging and shows the server message in the
                            // footer, or the default text if there is none.
                            hasMore = false;
                            showBottomTips(message);
                        }
                    }

                    @Override
                    protected boolean interceptError(VolleyError error) {
                        stopRefreshing();
                        loading = false;
                        // A network error also stops paging until a pull-to-refresh sets hasMore
                        // back to true.
                        hasMore = false;
                        showBottomTips(getString(R.string.network_error));
                        return false;
                    }
                });
    }

    // 监听滑动到底部的事件
    @Override
    public void onLastItemVisible() {

        // 设置为后台请求
        if (hasMore) {
            loadRecords(false);
        }
    }
}
