/*
 * Shows the transfer records of one asset as an endlessly scrolling list fetched 20 rows at a
 * time. The caller builds the launch intent with newIntent, and onCreate reads the title and asset
 * id back from it before requesting page 0. The first load, the adapter's last-item callback and
 * pull-to-refresh all share the page and hasMore fields. Each request uses the current page and
 * then moves the field one ahead. An empty page or one shorter than 20 rows clears hasMore, which
 * stops further loads and shows the no-more-records footer.
 */
package com.dranevex.zhiwang.activity.asset.fund;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.adapter.IOnLastItemVisibleListener;
import com.dranevex.zhiwang.adapter.TransferRecordsAdapter;
import com.dranevex.zhiwang.bean.TransferRecordItem;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.ui.LocalPtrRefreshLayout;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.reflect.TypeToken;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@Layout(R.layout.activity_transfer_records)
public class TransferRecordsActivity extends BaseActivity implements IOnLastItemVisibleListener {
    /**
     * The extra keys here must match the ones onCreate reads; a missing asset_id reads back as 0.
     */
    public static Intent newIntent(Context packageContext, String title, long assetId) {
        Intent intent = new Intent(packageContext, TransferRecordsActivity.class);
        intent.putExtra("activity_title", title);
        intent.putExtra("asset_id", assetId);
        return intent;
    }

    /**
     * The adapter shares this list, so it is changed in place and shown after
     * notifyDataSetChanged.
     */
    private final List<TransferRecordItem> records = new ArrayList<>();

    private long assetId;
    private TransferRecordsAdapter adapter;

    /**
     * Starts true so the last visible row may trigger a load; a short or empty page clears it, and
     * only pull-to-refresh sets it again.
     */
    private boolean hasMore = true;

    /**
     * Index of the next page to request, not of the last one loaded: after the initial load it is
     * already 1.
     */
    private int page = 0;

    private View footerView;

    @InjectView(R.id.listView_transfer_records)
    private ListView recordsListView;

    @InjectView(R.id.ptr_layout)
    LocalPtrRefreshLayout refreshLayout;

    /**
     * Ignores the colour ids passed in and applies the primary colours and navigation-title
     * colour, keeping only the caller's status-bar icon flag.
     */
    @Override
    protected void applyToolbarColors(int colorStatusBarResId
            , int colorToolbarResId, int colorTitleResId, boolean applyColorToStatusBarIcon) {
        super.applyToolbarColors(R.color.app_color_primary_dark, R.color.app_color_primary
                , R.color.w_navigation_title, applyColorToStatusBarIcon);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        assetId = getIntent().getLongExtra("asset_id", 0);
        String title = getIntent().getStringExtra("activity_title");

        setupToolbarIconVisible(R.drawable.icon_action_back, true);
        setTitle(title);

        adapter = new TransferRecordsAdapter(this, records);
        recordsListView.setAdapter(adapter);
        recordsListView.setHeaderDividersEnabled(false);
        recordsListView.setFooterDividersEnabled(false);
        adapter.setOnLastItemVisibleListener(this);

        //  底部提示
        footerView = LayoutInflater.from(this).inflate(R.layout.view_trade_record_foot, null);
        TextView tvTip = (TextView) footerView.findViewById(R.id.tv_foot_tip);
        tvTip.setText(R.string.fund_no_more_transfer_records);
        recordsListView.addFooterView(footerView);
        footerView.setVisibility(View.GONE);

        Util.setupRefreshLayout(refreshLayout);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Resetting page to 0 sends the reload through onLastItemVisible, which requests
                // page 0 and moves page to 1; the old rows stay on screen until that response
                // clears them.
                frame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        page = 0;
                        hasMore = true;
                        onLastItemVisible();
                        TrackingUtil.onEvent(TransferRecordsActivity.this, "Page", "Refresh", getToolbarTitleText().toString());
                    }
                }, 100);
            }
        });

        loadRecords(page++);
    }

    private void loadRecords(int page) {
        AssetHttper.requestAssetPagedData(assetId, page, 20, new CommonQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            public void onDataReceived(JSONObject jsonObject) {
                refreshLayout.refreshComplete();
                // records arrives as JSON array text and is parsed with Gson; a missing key yields
                // an empty string.
                String jsonArray = jsonObject.optString("records", "");
                List<TransferRecordItem> items = GsonUtil.fromJsonType(jsonArray, new TypeToken<ArrayList<TransferRecordItem>>() {
                }.getType());
                if (items == null || items.isEmpty()) {
                    hasMore = false;
                } else {
                    // Only a page-0 response replaces the list, so a refresh swaps the content
                    // while later pages append to it.
                    if (page == 0) {
                        records.clear();
                    }
                    records.addAll(items);
                    // A short page is the last one. For example, 45 records come back as 20, 20
                    // and 5 rows, and the 5-row page clears hasMore. With exactly 40 records it
                    // takes an empty third page to stop.
                    if (items.size() < 20) {
                        hasMore = false;
                    }
                    adapter.notifyDataSetChanged();
                }

                updateFooterVisibility();
            }

            @Override
            public void onVolleyError(VolleyError volleyError) {
                super.onVolleyError(volleyError);
                refreshLayout.refreshComplete();
            }
        });
    }

    /**
     * The adapter calls this when its last row is shown; page is advanced at once, before the
     * response arrives.
     */
    @Override
    public void onLastItemVisible() {
        if (hasMore) {
            loadRecords(page++);
        }
    }

    private void updateFooterVisibility() {
        if (hasMore) {
            footerView.setVisibility(View.GONE);
        } else {
            footerView.setVisibility(View.VISIBLE);
        }
    }

}
