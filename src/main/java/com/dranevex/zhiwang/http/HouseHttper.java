/*
 * Fetches one house plan's detail with a GET to URLConfig.housePlanDetailUrl. It sends the common
 * parameters plus portfolio_house_id, converted with StringUtil.longToString.
 */
package com.dranevex.zhiwang.http;

import com.android.volley.Request;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.util.StringUtil;

import java.util.Map;

import org.json.JSONObject;

public class HouseHttper {
    public static void requestHouseDetail(long portfolioHouseId, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("portfolio_house_id", StringUtil.longToString(portfolioHouseId));

        RequestManager.request(Request.Method.GET, URLConfig.housePlanDetailUrl, params, responseListener);
    }
}
