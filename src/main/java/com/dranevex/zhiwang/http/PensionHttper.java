/*
 * Fetches one pension plan's detail with a GET to URLConfig.pensionPlanDetailUrl. It sends the
 * common parameters plus portfolio_pension_id, converted with StringUtil.longToString.
 */
package com.dranevex.zhiwang.http;

import com.android.volley.Request;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.util.StringUtil;

import java.util.Map;

import org.json.JSONObject;

public class PensionHttper {
    public static void requestPensionDetail(long portfolioPensionId, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("portfolio_pension_id", StringUtil.longToString(portfolioPensionId));

        RequestManager.request(Request.Method.GET, URLConfig.pensionPlanDetailUrl, params, responseListener);
    }
}
