/*
 * Requests the pension plan article list for the current user with one GET to
 * URLConfig.pensionPlanArticleListUrl, adding user_id to the common parameters.
 */
package com.dranevex.zhiwang.http;

import com.android.volley.Request;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.util.StringUtil;

import java.util.Map;

import org.json.JSONObject;

public class ArticleListHttper {
    public static void requestArticleList(QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();

        User user = QxfApplication.getCurrentUser();
        // With no current user the id falls back to 0, so the request is still sent instead of
        // failing on a null user.
        params.put("user_id", StringUtil.longToString(user == null ? 0 : user.user_id));

        RequestManager.request(Request.Method.GET, URLConfig.pensionPlanArticleListUrl, params, responseListener);
    }
}
