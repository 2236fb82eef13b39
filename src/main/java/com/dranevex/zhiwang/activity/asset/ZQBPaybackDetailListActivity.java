/*
 * Lists payback items parsed from the JSON array in the "payback_assets" extra and titles the
 * screen with their count. A tapped item opens its detail_url when it has one. Otherwise it
 * fetches the asset by id and opens AssetDetailActivity with the returned detail. When parsing
 * yields null, as with a missing extra, the screen finishes at once.
 */
package com.dranevex.zhiwang.activity.asset;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.adapter.AssetItemAdapter;
import com.dranevex.zhiwang.bean.AssetItemSimpleInfo;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONObject;

@Layout(R.layout.activity_zqb_payback_detail_list)
public class ZQBPaybackDetailListActivity extends BaseActivity {

    @InjectView(R.id.lv_detail_list)
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String str = getIntent().getStringExtra("payback_assets");
        // The anonymous TypeToken carries the generic ArrayList<AssetItemSimpleInfo> type to Gson,
        // which a plain class literal cannot express.
        ArrayList<AssetItemSimpleInfo> list = new Gson().fromJson(str, new TypeToken<ArrayList<AssetItemSimpleInfo>>() {
        }.getType());
        if (list != null) {

            // The title formats the list size into payback_items_amount; an empty array still
            // shows the screen, with a count of 0.
            setTitle(getString(R.string.payback_items_amount, list.size()));

            AssetItemAdapter adapter = new AssetItemAdapter(this, list, new AssetItemAdapter.ItemOnClickListener() {
                @Override
                public void onItemClick(AssetItemSimpleInfo simpleInfo) {
                    // An item's own detail_url takes precedence; only items without one cost a
                    // network request.
                    if (!TextUtils.isEmpty(simpleInfo.detail_url)) {
                        ContextUtil.openUrl(ZQBPaybackDetailListActivity.this, simpleInfo.detail_url);
                    } else {
                        AssetHttper.requestAssetNormal(String.valueOf(simpleInfo.asset_id), new CommonQxfResponseListener(ZQBPaybackDetailListActivity.this, DialogUtil.showProgressDialog(ZQBPaybackDetailListActivity.this)) {
                            @Override
                            public void onDataReceived(JSONObject response) {
                                // Sets the "refresh_asset" flag when the fetched ts is newer than
                                // the stored "asset_ts".
                                if (response.optLong("ts") > SharedPrefsUtil.getLong("asset_ts")) {
                                    SharedPrefsUtil.putBoolean("refresh_asset", true);
                                }
                                Intent intent = new Intent(ZQBPaybackDetailListActivity.this, AssetDetailActivity.class);
                                intent.putExtra("financing_record", response.optString("asset_detail", ""));
                                startActivity(intent);
                            }
                        });
                    }
                }

                // Continue-invest taps are received but do nothing on this screen.
                @Override
                public void onContinueInvestClick(AssetItemSimpleInfo simpleInfo) {

                }
            }, true);
            listView.setAdapter(adapter);
        } else {
            // Without a parsed list there is nothing to show, so the screen closes.
            finish();
        }
    }
}
