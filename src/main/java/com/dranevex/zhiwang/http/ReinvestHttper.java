/*
 * Static helpers for reinvest calls. Each starts from RequestManager's common parameters, adds its
 * own fields as strings, and sends a GET to one URLConfig endpoint. Results come only through the
 * caller's listener; the methods return nothing.
 */
package com.dranevex.zhiwang.http;

import com.android.volley.Request;
import com.dranevex.zhiwang.URLConfig;

import java.util.Map;

import org.json.JSONObject;

public class ReinvestHttper {

    public static void requestReinvestOptions(long asset_id, QxfResponseListener<JSONObject> listener) {
        Map<String, String> params = RequestManager.getCommonParams();
        // Numbers are sent as decimal text; for example, asset id 1024 becomes "1024".
        params.put("asset_id", String.valueOf(asset_id));
        RequestManager.request(Request.Method.GET, URLConfig.REINVEST_OPTIONS_URL, params, listener);
    }

    /**
     * Sends asset, amount, password, product and cont_invest_id together to REINVEST_URL.
     */
    public static void requestReinvest(long asset_id, String pwd, long amount
            , long product_id, long cont_invest_id, QxfResponseListener<JSONObject> listener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("asset_id", String.valueOf(asset_id));
        params.put("amount", String.valueOf(amount));
        params.put("trade_password", pwd);
        params.put("product_id", String.valueOf(product_id));
        params.put("cont_invest_id", String.valueOf(cont_invest_id));
        RequestManager.request(Request.Method.GET, URLConfig.REINVEST_URL, params, listener);
    }

    /**
     * Same as requestReinvest, but without cont_invest_id, and aimed at REINVEST_BY_PRODUCT_URL.
     */
    public static void requestReinvestByProduct(long asset_id, String pwd, long amount
            , long product_id, QxfResponseListener<JSONObject> listener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("asset_id", String.valueOf(asset_id));
        params.put("trade_password", pwd);
        params.put("amount", String.valueOf(amount));
        params.put("product_id", String.valueOf(product_id));
        RequestManager.request(Request.Method.GET, URLConfig.REINVEST_BY_PRODUCT_URL, params, listener);
    }

    public static void requestContInvestVerify(String pwd, long cont_invest_id, QxfResponseListener<JSONObject> listener) {
        Map<String, String> params = RequestManager.getCommonParams();
        // String.valueOf turns a null password into the text "null" rather than leaving the
        // parameter out.
        params.put("trade_password", String.valueOf(pwd));
        params.put("cont_invest_id", String.valueOf(cont_invest_id));
        RequestManager.request(Request.Method.GET, URLConfig.CONT_INVEST_URL, params, listener);
    }
}
