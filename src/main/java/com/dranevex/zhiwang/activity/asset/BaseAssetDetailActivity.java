/*
 * Base for asset detail screens: onCreate parses the asset record passed as JSON in the intent,
 * and subclasses use it to open trade records or load history. History loading chains two
 * product-detail requests. The first gives the curve types to show and the second gives the
 * curves, which are filtered and handed to a callback.
 */
package com.dranevex.zhiwang.activity.asset;

import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.bean.NetValueBean;
import com.dranevex.zhiwang.bean.TrendNetValue;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class BaseAssetDetailActivity extends BaseActivity {

    /**
     * Parsed from the intent's financing_record extra in onCreate; openTradeRecords treats null as
     * nothing to open.
     */
    protected AssetItemRecord assetRecord;

    @Override
    public String getPageTitle() {
        return super.getPageTitle() + "-资产详情";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        assetRecord = GsonUtil.fromJson(getIntent().getStringExtra("financing_record"), AssetItemRecord.class);
    }

    protected void openTradeRecords() {
        if (assetRecord == null) {
            return;
        }

        startActivity(TradeRecordActivity.createIntent(this, assetRecord.asset_id, null));
        TrackingUtil.onEvent(this, "LoadMore", getString(R.string.trade_records));
    }


    /**
     * Output order follows showTypes, taking only the first curve of each type and skipping types
     * with no curve. For example, showTypes [b, a] and curves [a1, b1, b2] give [b1, a1]. Returns
     * null if either list is null, and that null reaches the callback unchanged.
     */
    private List<TrendNetValue> filterTrendValues(List<TrendNetValue> netValues, List<String> showTypes) {
        if (netValues == null || showTypes == null) {
            return null;
        }

        List<TrendNetValue> filterValues = new ArrayList<>();
        for (String type : showTypes) {
            for (TrendNetValue netValue : netValues) {
                if (TextUtils.equals(type, netValue.type)) {
                    filterValues.add(netValue);
                    break;
                }
            }
        }

        return filterValues;
    }

    /**
     * Requires a non-null record. A non-zero return_code on the first request ends the chain
     * silently, so the callback is not called in that case.
     */
    protected void loadHistory(final AssetItemRecord record, final HistoryCallback callback) {
        ProgressDialog dialog = DialogUtil.showProgressDialog(this);

        ProductHttper.fetchProductDetail(Long.toString(record.product_id), record.asset_id, "type", new BaseQxfResponseListener(BaseAssetDetailActivity.this, dialog) {
            @Override
            public void onSuccessResponse(JSONObject json) {
                super.onSuccessResponse(json);

                if (json.optInt("return_code", -1) != 0) {
                    return;
                }

                final NetValueBean netValueBean = GsonUtil.getGson().fromJson(json.toString(), NetValueBean.class);

                // The same ProgressDialog is handed to both listeners and is shown again before
                // the second request starts.
                dialog.show();
                ProductHttper.fetchProductDetail(StringUtil.longToString(record.product_id), record.asset_id, "", new CommonQxfResponseListener(BaseAssetDetailActivity.this, dialog) {
                    @Override
                    public void onDataReceived(JSONObject json) {

                        NetValueBean bean = GsonUtil.getGson().fromJson(json.toString(), NetValueBean.class);
                        // Combines the two replies: curves come from this response, the types to
                        // keep from the first.
                        List<TrendNetValue> trendFilter = filterTrendValues(bean.curves, netValueBean.show_types);

                        if (callback != null) {
                            callback.onHistoryLoaded(trendFilter);
                        }
                    }
                });

            }

            @Override
            public void onVolleyError(VolleyError error) {
                super.onVolleyError(error);
            }
        });
    }

    /**
     * Receives the filtered curves, which may be null; a null callback is simply skipped.
     */
    public interface HistoryCallback {
        void onHistoryLoaded(List<TrendNetValue> netValues);
    }
}
