/*
 * Shows the paid-back pension_p2p assets: a header with the total paid-back amount and interest,
 * then the assets themselves. onCreate builds the list first and then requests the asset status.
 * From its payback_asset_groups array it keeps the first group of type pension_p2p and finishes
 * when there is none. Tapping an asset fetches its detail and opens the detail screen, setting the
 * shared refresh_asset flag when that detail is newer than the cached asset list.
 */
package com.dranevex.zhiwang.activity.asset.pension;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.asset.AssetDetailActivity;
import com.dranevex.zhiwang.adapter.AssetItemAdapter;
import com.dranevex.zhiwang.bean.AssetItemSimpleInfo;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PaybackAssetsInfo;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

@Layout(R.layout.activity_pension_p2p_payback)
public class PensionP2pPaybackActivity extends BaseActivity {

    @InjectView(R.id.list_payback_asset)
    private ListView paybackListView;

    private AssetItemAdapter adapter;
    private List<AssetItemSimpleInfo> assetItems = new ArrayList<>();
    private View headerView;
    /**
     * Set once from the status response; if it stays null the activity finishes.
     */
    private PaybackAssetsInfo paybackInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbarWithBack(true);
        applyToolbarColors(R.color.app_color_primary_dark, R.color.white, R.color.color_363636, false);

        // The header and adapter must exist before the request, because the response binds into
        // them.
        initListView();

        AssetHttper.requestAssetStatus(new CommonQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            public void onDataReceived(JSONObject json) {
                // payback_asset_groups arrives as JSON text and is parsed into an array; a null or
                // empty array closes the screen.
                String groups = json.optString("payback_asset_groups");
                PaybackAssetsInfo[] infoArray = GsonUtil.fromJson(groups, PaybackAssetsInfo[].class);
                if (infoArray == null || infoArray.length == 0) {
                    finish();
                } else {
                    for (PaybackAssetsInfo info : infoArray) {
                        if (TextUtils.equals("pension_p2p", info.group_type)) {
                            paybackInfo = info;
                            break;
                        }
                    }
                }

                // This also covers a non-empty array that has no pension_p2p group.
                if (paybackInfo == null)
                    finish();
                else
                    bindPaybackInfo();
            }
        });
    }

    private void initListView() {
        headerView = LayoutInflater.from(this).inflate(R.layout.view_pension_p2p_payback_header, null);
        paybackListView.addHeaderView(headerView);

        adapter = new AssetItemAdapter(this, assetItems, new AssetItemAdapter.ItemOnClickListener() {
            @Override
            public void onItemClick(AssetItemSimpleInfo item) {
                openAssetDetail(item);
            }

            @Override
            public void onContinueInvestClick(AssetItemSimpleInfo item) {

            }
        }, true, true);
        // Every item row on this screen hides its extra tip view.
        adapter.setItemViewShowListener((position, view) -> view.findViewById(R.id.tv_extra_tip_add).setVisibility(View.GONE));
        paybackListView.setAdapter(adapter);
    }

    private void bindPaybackInfo() {
        TextView tvAmountTitle = (TextView) headerView.findViewById(R.id.tv_total_amount_key);
        TextView tvAmountValue = (TextView) headerView.findViewById(R.id.tv_total_amount_value);
        // Neither lookup is null-checked, so detail_info has to contain both total_payback_amount
        // and total_payback_interest.
        KeyValue amount = KeyValueUtil.findById(paybackInfo.detail_info, "total_payback_amount");
        tvAmountTitle.setText(amount.key);
        tvAmountValue.setText(amount.value);

        KeyValue interest = KeyValueUtil.findById(paybackInfo.detail_info, "total_payback_interest");
        TextView tvInterestTitle = (TextView) headerView.findViewById(R.id.tv_total_interest_key);
        TextView tvInterestValue = (TextView) headerView.findViewById(R.id.tv_total_interest_value);
        tvInterestTitle.setText(interest.key);
        tvInterestValue.setText(interest.value);

        // Rows are appended without clearing, which relies on this method running once per
        // activity.
        if (paybackInfo.assets != null && paybackInfo.assets.length > 0) {
            assetItems.addAll(Arrays.asList(paybackInfo.assets));
        }
        adapter.notifyDataSetChanged();
    }


    private void openAssetDetail(AssetItemSimpleInfo item) {
        // Uses the target-detail request with "source", where the list screen uses the plain
        // detail request; the ts check below is the same.
        AssetHttper.requestAssetTarget(String.valueOf(item.asset_id), "source", new CommonQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {

            @Override
            public void onDataReceived(JSONObject json) {
                // Setting refresh_asset makes PensionP2pListActivity reload with the refresh
                // endpoint on its next resume.
                if (json.optLong("ts") > SharedPrefsUtil.getLong("asset_ts"))
                    SharedPrefsUtil.putBoolean("refresh_asset", true);
                Intent intent = new Intent(PensionP2pPaybackActivity.this, AssetDetailActivity.class);
                String assetDetail = json.optString("asset_detail", "");
                intent.putExtra("financing_record", assetDetail);
                PensionP2pPaybackActivity.this.startActivity(intent);
            }

        });
    }
}
