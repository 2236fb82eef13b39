/*
 * Lists the user's ongoing pension_p2p assets, taken from the whole assets record cached in shared
 * preferences under a per-user key. onCreate draws the screen from that cache, and onResume
 * fetches the record again, stores it back and redraws; pull-to-refresh does the same.
 * refreshViews looks up the pension_p2p group and status in the record, binds the header total and
 * the footer payback tip from the status, and fills the list from the group. It finishes the
 * activity when the list comes out empty. Opening an asset detail can set the shared refresh_asset
 * flag, which the next onResume consumes to force a reload.
 */
package com.dranevex.zhiwang.activity.asset.pension;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.asset.AssetDetailActivity;
import com.dranevex.zhiwang.adapter.AssetItemAdapter;
import com.dranevex.zhiwang.bean.AssetGroup;
import com.dranevex.zhiwang.bean.AssetItemSimpleInfo;
import com.dranevex.zhiwang.bean.AssetStatus;
import com.dranevex.zhiwang.bean.AssetsRecord;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.LocalPtrRefreshLayout;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

@Layout(R.layout.activity_pension_p2p_list)
public class PensionP2pListActivity extends BaseActivity {


    @InjectView(R.id.lv_asset_list)
    private ListView assetListView;
    @InjectView(R.id.ptr_asset_Container)
    private LocalPtrRefreshLayout refreshLayout;

    private AssetItemAdapter adapter;
    private List<AssetItemSimpleInfo> assetItems = new ArrayList<>();
    private View headerView;
    private View footerView;
    /**
     * Holds the cached record from onCreate and is replaced after each successful load; null when
     * nothing is cached.
     */
    private AssetsRecord assetsRecord;
    /**
     * This and p2pGroup are looked up again on every refreshViews, and each is null when the
     * record has no pension_p2p entry.
     */
    private AssetStatus p2pStatus;
    private AssetGroup p2pGroup;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbarWithBack(true);
        applyToolbarColors(R.color.app_color_primary_dark, R.color.white, R.color.color_363636, true);
        // The key is hashed with the user id, so each user has a separate cached record;
        // loadAssets writes to the same key.
        assetsRecord = SharedPrefsUtil.getObject(Util.md5WithUserId("asserts_record"), AssetsRecord.class);

        initRefreshLayout();
        initHeaderView();
        initFooterView();
        initAdapter();
        refreshViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The explain item is added only when the group has a description URL, judged from
        // whatever record is loaded when the menu is built.
        if (p2pGroup == null || TextUtils.isEmpty(p2pGroup.group_desc_url)) {
            return super.onCreateOptionsMenu(menu);
        }
        getMenuInflater().inflate(R.menu.menu_explain, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.item_explain && p2pGroup != null && !TextUtils.isEmpty(p2pGroup.group_desc_url)) {
            TrackingUtil.trackClick(this, "退出说明");
            ContextUtil.openUrl(this, p2pGroup.group_desc_url);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // openAssetDetail sets refresh_asset when an opened asset carries a newer ts. If the flag
        // is set, the reload shows a progress dialog and uses the refresh endpoint. Otherwise the
        // refresh endpoint is used only when the last refresh was not today, and the plain list
        // request is made. The flag is then cleared, so it affects one resume only.
        boolean isRefresh = SharedPrefsUtil.getBoolean("refresh_asset");
        loadAssets(isRefresh, isRefresh || !DateUtils.isToday(SharedPrefsUtil.getLong("asset_refresh_time")));
        SharedPrefsUtil.putBoolean("refresh_asset", false);
    }

    // Rebuilds header, footer and list from the current assets record
    private void refreshViews() {
        // The lookups must run first, because bindStatus and updateAssetList read p2pStatus and
        // p2pGroup.
        findP2pGroup();
        findP2pStatus();
        bindStatus();
        updateAssetList();
    }

    private void initRefreshLayout() {
        Util.setupRefreshLayout(refreshLayout);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Pull-to-refresh shows no progress dialog and always uses the refresh endpoint;
                // onSuccess or interceptError stops the spinner.
                loadAssets(false, true);
            }
        });
    }

    private void initAdapter() {
        adapter = new AssetItemAdapter(this, assetItems, new AssetItemAdapter.ItemOnClickListener() {
            @Override
            public void onItemClick(AssetItemSimpleInfo item) {
                openAssetDetail(item);
            }

            // Continue-invest clicks are ignored on this screen.
            @Override
            public void onContinueInvestClick(AssetItemSimpleInfo item) {

            }
        }, false, true);
        assetListView.setAdapter(adapter);
    }

    private void initHeaderView() {
        headerView = LayoutInflater.from(this).inflate(R.layout.view_pension_p2p_list_header, null);
        assetListView.addHeaderView(headerView);
    }

    private void initFooterView() {
        footerView = LayoutInflater.from(this).inflate(R.layout.view_pension_p2p_list_footer, null);
        // Tapping the payback tip opens the list of paid-back pension_p2p assets.
        footerView.findViewById(R.id.tv_asset_payback_tip).setOnClickListener(v -> {
            TrackingUtil.trackClick(PensionP2pListActivity.this, "已完成资产");
            startActivity(new Intent(PensionP2pListActivity.this, PensionP2pPaybackActivity.class));
        });
        assetListView.addFooterView(footerView);
    }

    private void bindStatus() {
        // Without a status both header and footer are hidden; otherwise each is shown only when
        // its own data is present.
        if (p2pStatus == null) {
            headerView.setVisibility(View.GONE);
            footerView.setVisibility(View.GONE);
            return;
        }

        TextView tvTotalTitle = (TextView) headerView.findViewById(R.id.tv_info_title);
        TextView tvTotalAmount = (TextView) headerView.findViewById(R.id.tv_total_amount);
        // The header shows the label and amount of the total_amount entry in total_stat.
        KeyValue totalAmount = KeyValueUtil.findById(p2pStatus.total_stat, "total_amount");
        if (totalAmount != null) {
            headerView.setVisibility(View.VISIBLE);
            tvTotalTitle.setText(totalAmount.key);
            tvTotalAmount.setText(totalAmount.value);
        } else {
            headerView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(p2pStatus.total_payback_tip)) {
            footerView.setVisibility(View.VISIBLE);
            TextView tvPaybackTip = (TextView) footerView.findViewById(R.id.tv_asset_payback_tip);
            tvPaybackTip.setText(p2pStatus.total_payback_tip);
        } else {
            footerView.setVisibility(View.GONE);
        }
    }

    private void updateAssetList() {
        // The list is rebuilt from scratch each time, so a reload never duplicates rows.
        assetItems.clear();
        if (p2pGroup != null && p2pGroup.assets != null && p2pGroup.assets.length > 0) {
            assetItems.addAll(Arrays.asList(p2pGroup.assets));
        }

        adapter.notifyDataSetChanged();
        // An empty list closes the screen. This also happens during onCreate when nothing is
        // cached or the cached record has no pension_p2p assets.
        if(assetItems.isEmpty()){
            finish();
        }
    }

    private void findP2pGroup() {
        // Reset first so that a record lacking the group clears a group left from an earlier load;
        // the first group of type pension_p2p wins.
        p2pGroup = null;
        if (assetsRecord == null)
            return;
        for (AssetGroup group : assetsRecord.ongoing_assets_groups) {
            if (TextUtils.equals(group.group_type, "pension_p2p")) {
                p2pGroup = group;
                break;
            }
        }
    }

    private void findP2pStatus() {
        // Same lookup as findP2pGroup, but it matches the status list by id instead of by group
        // type.
        p2pStatus = null;
        if (assetsRecord == null)
            return;
        for (AssetStatus status : assetsRecord.status) {
            if (TextUtils.equals(status.id, "pension_p2p")) {
                p2pStatus = status;
                break;
            }
        }
    }

    private void loadAssets(boolean showProgress, boolean isRefresh) {
        ResponseListener listener = new ResponseListener(this, showProgress ? DialogUtil.showProgressDialog(this) : null) {
            @Override
            protected void onSuccess(JSONObject json) {
                // Only a pull-to-refresh has the spinner running; loads started from onResume skip
                // this step.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.refreshComplete();
                }
                // A missing return_code reads as -1 and counts as failure. On success, ts is
                // stored as asset_ts, the baseline that openAssetDetail compares against. The
                // stored refresh time drives the once-a-day refresh in onResume.
                if (json.optInt("return_code", -1) == 0) {
                    SharedPrefsUtil.putLong("asset_ts", json.optLong("ts"));
                    SharedPrefsUtil.putLong("asset_refresh_time", System.currentTimeMillis());
                    assetsRecord = GsonUtil.fromJson(json.toString(), AssetsRecord.class);
                    SharedPrefsUtil.putObject(Util.md5WithUserId("asserts_record"), assetsRecord);
                    refreshViews();
                } else {
                    showToast(getString(R.string.fail_load_asset_message), Toast.LENGTH_SHORT);
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.refreshComplete();
                }
                showToast(getString(R.string.fail_load_asset_message), Toast.LENGTH_SHORT);
                return false;
            }
        };
        if (isRefresh) {
            AssetHttper.refreshAssetList(listener);
        } else {
            AssetHttper.requestAssetList(listener);
        }
    }

    private void openAssetDetail(AssetItemSimpleInfo item) {
        TrackingUtil.trackClick(this, item.asset_title);
        // The detail request always shows a progress dialog.
        AssetHttper.requestAssetNormal(String.valueOf(item.asset_id), new CommonQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {

            @Override
            public void onDataReceived(JSONObject json) {
                // A detail ts newer than the stored asset_ts means the cached list is stale.
                // Setting refresh_asset makes onResume reload through the refresh endpoint when
                // the user returns.
                if (json.optLong("ts") > SharedPrefsUtil.getLong("asset_ts"))
                    SharedPrefsUtil.putBoolean("refresh_asset", true);
                Intent intent = new Intent(PensionP2pListActivity.this, AssetDetailActivity.class);
                String assetDetail = json.optString("asset_detail", "");
                // The detail is passed on as raw JSON text, empty when absent.
                intent.putExtra("financing_record", assetDetail);
                PensionP2pListActivity.this.startActivity(intent);
            }

        });
    }

}
