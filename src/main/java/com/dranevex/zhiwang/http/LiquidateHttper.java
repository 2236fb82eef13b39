/*
 * Sends the liquidation requests for one asset: a start request, a check carrying rate, share
 * count and target, a POST confirm, and a POST cancel. Each call builds one map over the common
 * parameters and sends a single request, with no state kept between calls. Several optional values
 * are sent only when meaningful, so empty strings and share counts of zero or less are left out of
 * the map.
 */
package com.dranevex.zhiwang.http;

import android.text.TextUtils;

import com.android.volley.Request;
import com.dranevex.zhiwang.URLConfig;

import java.util.Map;

import org.json.JSONObject;

public class LiquidateHttper {
    public static void requestLiquidate(long assetId, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("asset_id", String.valueOf(assetId));
        RequestManager.request(Request.Method.GET, URLConfig.liquidateStartUrl, params, responseListener);
    }

    public static void requestLiquidateTarget(long assetId, String liquidateRate, int hjsShare, String target, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("asset_id", String.valueOf(assetId));
        // liquidate_rate is dropped when it is null or empty.
        if(!TextUtils.isEmpty(liquidateRate)) {
            params.put("liquidate_rate", liquidateRate);
        }
        // hjs_share is added only when it is positive; 0 or -1 leave the key out entirely.
        if(hjsShare > 0) {
            params.put("hjs_share", String.valueOf(hjsShare));
        }
        // target is put unconditionally, unlike liquidate_rate and hjs_share.
        params.put("target", target);

        RequestManager.request(Request.Method.GET, URLConfig.liquidateCheckUrl, params, responseListener);
    }

    public static void requestLiquidateConfirm(long assetId, String liquidateRate, int hjsShare, String tradePassword, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("asset_id", String.valueOf(assetId));
        // Unlike the check request, liquidate_rate is always put here, even when empty.
        params.put("liquidate_rate", liquidateRate);
        // An empty trade password leaves the key out, so the confirm is sent without it.
        if(!TextUtils.isEmpty(tradePassword)) {
            params.put("trade_password", tradePassword);
        }
        if(hjsShare > 0) {
            params.put("hjs_share", String.valueOf(hjsShare));
        }

        RequestManager.request(Request.Method.POST, URLConfig.liquidateConfirmUrl, params, responseListener);
    }

    /**
     * Takes a ResponseListener rather than a QxfResponseListener. It posts the asset id and any
     * non-empty trade password to liquidateCancelUrl.
     */
    public static void requestLiquidatePassword(long assetId, String tradePassword, ResponseListener responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("asset_id", String.valueOf(assetId));
        if(!TextUtils.isEmpty(tradePassword)) {
            params.put("trade_password", tradePassword);
        }

        RequestManager.request(Request.Method.POST, URLConfig.liquidateCancelUrl, params, responseListener);
    }
}
