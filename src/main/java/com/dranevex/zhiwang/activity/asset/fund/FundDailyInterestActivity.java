/*
 * Shows an asset's daily interest records in pages, with a summary tip above the list,
 * pull-to-refresh, and more loading when the last item becomes visible. loadPage asks for 20
 * records at a time for assetId. A response for page 0 replaces the shared items list; later pages
 * append to it. page advances only when records arrive. hasMore records whether the last page came
 * back full, and a short page shows the "no more" footer. Refresh resets page to 0, and reaching
 * the list end loads the next page only while hasMore is true.
 */
package com.dranevex.zhiwang.activity.asset.fund;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.adapter.FundDailyInterestListAdapter;
import com.dranevex.zhiwang.adapter.IOnLastItemVisibleListener;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.ui.LocalPtrRefreshLayout;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.reflect.TypeToken;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Layout(R.layout.activity_fund_daily_interest)
public class FundDailyInterestActivity extends BaseActivity implements IOnLastItemVisibleListener, PtrHandler {

    @InjectView(R.id.ptr_layout)
    LocalPtrRefreshLayout ptrLayout;

    @InjectView(R.id.lv_fund_daily_interest)
    ListView listView;

    @InjectView(R.id.view_tip)
    View tipView;

    private View footerView;

    @InjectView(R.id.tv_date)
    TextView dateView;

    @InjectView(R.id.tv_interest)
    TextView interestView;

    /**
     * The index of the next page to request. It only grows when a response brings records, or
     * resets to 0 on refresh.
     */
    private int page = 0;
    private long assetId;
    private String assetTitle;
    private KeyValue tip;
    private FundDailyInterestListAdapter adapter;
    /**
     * Shared with the adapter and changed in place, so every change is followed by
     * notifyDataSetChanged.
     */
    private final List<KeyValue> items = new ArrayList<>();
    /**
     * Starts false, so reaching the end of the list loads nothing until a full page has come back.
     */
    private boolean hasMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The asset id defaults to 0. The title is optional and is applied only when present.
        assetId = intent.getLongExtra("asset_id", 0L);
        assetTitle = intent.getStringExtra("asset_title");

        /* Setup the toolbar. */
        setupToolbarWithIcon(R.drawable.icon_action_back);

        /* Setup the activity. */
        initListView();

        loadPage(page);
    }

    private void initListView() {
        if (assetTitle != null) {
            setTitle(assetTitle);
        }
        adapter = new FundDailyInterestListAdapter(items, this);
        adapter.setLastItemListener(this);
        listView.setAdapter(adapter);
        Util.setupRefreshLayout(ptrLayout);
        ptrLayout.setPtrHandler(this);
    }

    private void loadPage(final int pageIndex) {
        ProgressDialog progressDialog = DialogUtil.showProgressDialog(this);
        // The comparisons with 20 in onDataReceived depend on this page size.
        int size = 20;
        AssetHttper.requestAssetRecords(assetId, pageIndex, size, new CommonQxfResponseListener(this, progressDialog) {
            @Override
            public void onDataReceived(JSONObject data) {
                // Stops the pull indicator for every response, including load-more responses.
                ptrLayout.refreshComplete();
                // Clearing happens only on page 0 and only once the response arrives. The old rows
                // stay visible during a refresh and are then replaced, while later pages append.
                if (pageIndex == 0) {
                    items.clear();
                }
                try {
                    // A response without "tip" hides the summary header.
                    if (data.has("tip")) {
                        tipView.setVisibility(View.VISIBLE);
                        tip = GsonUtil.fromJson(data.getString("tip"), KeyValue.class);
                        bindTip();
                    } else {
                        tipView.setVisibility(View.GONE);
                    }
                    if (data.has("yields")) {
                        List<KeyValue> result = GsonUtil.fromJsonType(data.getString("yields"),
                                new TypeToken<ArrayList<KeyValue>>() {
                                }.getType());
                        if (result != null && !result.isEmpty()) {
                            // After two full pages, for example, page is 2 and the next load-more
                            // requests index 2.
                            page += 1;
                            items.addAll(result);
                        }
                        adapter.notifyDataSetChanged();
                        // A short page (for example 7 records) turns off load-more and shows the
                        // footer. A full page of 20 keeps load-more on and hides the footer. If
                        // the list is still empty, neither branch runs and hasMore keeps its
                        // previous value.
                        if (items.size() > 0 && result != null && result.size() < 20) {
                            hasMore = false;
                            showNoMoreFooter();
                        } else if (items.size() > 0 && result != null && result.size() == 20) {
                            hasMore = true;
                            if (footerView != null) {
                                footerView.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    // A malformed field is only logged; the list keeps whatever it had.
                    e.printStackTrace();
                }
            }

            @Override
            public void onVolleyError(VolleyError volleyError) {
                super.onVolleyError(volleyError);
                // page is not changed on error, so the next attempt requests the same page again.
                ptrLayout.refreshComplete();
            }
        });
    }

    /**
     * The footer is inflated and added to the list once, then shown or hidden on later calls.
     */
    private void showNoMoreFooter() {
        if (footerView == null) {
            footerView = LayoutInflater.from(this).inflate(R.layout.view_trade_record_foot, null);
            ((TextView) footerView.findViewById(R.id.tv_foot_tip)).setText("没有更多数据了");
            listView.addFooterView(footerView);
            footerView.setVisibility(View.GONE);
        }
        footerView.setVisibility(View.VISIBLE);
    }

    private void bindTip() {
        if (tip != null) {
            dateView.setText(tip.key);
            interestView.setText(tip.value);
        }
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        // Resetting to 0 makes the response clear items before the first page is added again.
        page = 0;
        loadPage(page);
    }

    @Override
    public void onLastItemVisible() {
        // The next page is requested only after the last page came back full.
        if (hasMore) {
            loadPage(page);
        }
    }
}
