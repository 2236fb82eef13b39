/*
 * Lists the payout bank cards for one asset, taken from the share_list of the AssetItemRecord
 * passed in the "asset_record" extra. Tapping an enabled row requests that asset's redemption
 * details from the server. On success it either opens the returned redeem_url or starts
 * FundRedeemActivity with fields from the record. On failure it shows the server's alert or
 * return_message. Rows count as enabled only when their extra equals "1", and the same rule
 * controls both the forward arrow and whether a tap does anything.
 */
package com.dranevex.zhiwang.activity.bankcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.asset.fund.FundRedeemActivity;
import com.dranevex.zhiwang.adapter.CommonAdapter;
import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.Arrays;

import org.json.JSONObject;

@Layout(R.layout.activity_choose_arrived_bankcard)
public class ChooseArrivedBankcardActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    @InjectView(R.id.list_view)
    private ListView listView;
    /**
     * Kept after onCreate because the success path of requestRedeem reads its title, fund type and
     * channel.
     */
    private AssetItemRecord assetRecord;
    private KeyValue[] shareList;
    /**
     * Marker compared case-insensitively with KeyValue.extra; it decides both the arrow's
     * visibility and whether a row responds to taps.
     */
    private final String enabledValue = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        assetRecord = (AssetItemRecord) getIntent().getSerializableExtra("asset_record");
        // With no record or an empty share_list, no adapter is attached, so the list stays empty
        // and onItemClick can never be reached with a null shareList.
        if (assetRecord == null || assetRecord.share_list == null || assetRecord.share_list.length < 1) {
            return;
        }
        shareList = assetRecord.share_list;

        updateView();
    }

    /**
     * Builds the launch intent that puts the record under the same "asset_record" key onCreate
     * reads back.
     */
    public static Intent createIntent(Context context, AssetItemRecord assetRecord) {
        Intent intent = new Intent(context, ChooseArrivedBankcardActivity.class);
        intent.putExtra("asset_record", assetRecord);
        return intent;
    }

    private void updateView() {
        // Each row is bound by indexing shareList directly; this matches the adapter's data
        // because that list is an Arrays.asList view of the same array.
        BaseAdapter adapter = new CommonAdapter<KeyValue>(this, Arrays.asList(shareList)) {
            @Override
            public void onBindItem(CommonAdapter<KeyValue>.ViewHolder holder, int position, int viewType) {
                KeyValue keyValue = shareList[position];
                holder.findTextView(R.id.bank_name).setText(keyValue.key);
                // The value text goes through applyColorAndScaleTags with red and grey theme
                // colours and a scale of 1.0 for both.
                holder.findTextView(R.id.tip).setText(StringFormatUtil.applyColorAndScaleTags(keyValue.value, 1.0F,
                        Util.getColorSafe(ChooseArrivedBankcardActivity.this, R.color.g_red), 1.0F,
                        Util.getColorSafe(ChooseArrivedBankcardActivity.this, R.color.b_grey)));
                holder.findView(R.id.icon_forward).setVisibility(enabledValue.equalsIgnoreCase(keyValue.extra) ? View.VISIBLE : View.GONE);
            }

            @Override
            public int getLayoutRes(int position) {
                return R.layout.item_arrived_bankcard_list;
            }
        }.getListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * Taps on disabled rows are ignored. For enabled rows, the row key is tracked and the id
     * string is converted with StringUtil.parseLongOrZero before the request is made.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        KeyValue keyValue = shareList[position];
        if (!enabledValue.equalsIgnoreCase(keyValue.extra)) {
            return;
        }
        TrackingUtil.trackClick(this, keyValue.key);
        long redeemId = StringUtil.parseLongOrZero(keyValue.id);
        requestRedeem(redeemId);
    }

    /**
     * The listener is given a progress dialog from DialogUtil. A missing return_code counts as -1
     * and is handled like any other failure.
     */
    private void requestRedeem(final long redeemId) {
        if (assetRecord == null) {
            return;
        }
        AssetHttper.requestAssetDetail(redeemId, new BaseQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            public void onSuccessResponse(JSONObject json) {
                super.onSuccessResponse(json);
                int returnCode = json.optInt("return_code", -1);
                if (returnCode == 0) {
                    // A non-empty redeem_url takes priority and is opened as a page. Only when it
                    // is empty does the native redeem screen start, with the server's disclaimer
                    // and redeem_tips passed through.
                    String url = json.optString("redeem_url");
                    if (!TextUtils.isEmpty(url)) {
                        ContextUtil.openUrl(ChooseArrivedBankcardActivity.this, url);
                    } else {
                        Intent intent = FundRedeemActivity.newIntent(ChooseArrivedBankcardActivity.this, redeemId,
                                assetRecord.asset_title, assetRecord.fund_type, assetRecord.channel,
                                json.optString("disclaimer"), json.optString("redeem_tips"));
                        startActivity(intent);
                    }
                    return;
                }
                // On failure, an "alert" object in the response is handed to showAlertFromResponse
                // with code 7303. Otherwise a plain dialog shows return_message, which is empty if
                // the server sent none.
                String msg = json.optString("return_message", "");
                if (json.has("alert")) {
                    showAlertFromResponse(json, 7303, null);
                } else {
                    showManagedDialog(DialogUtil.createAlertBuilder(ChooseArrivedBankcardActivity.this)
                            .setMessage(msg).setPositiveButton(R.string.bt_confirm, null).create());
                }
            }
        });
    }
}
