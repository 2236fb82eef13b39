/*
 * Sends analytics to two agents, TCAgent and TrackingAgent. Every event and page start gets the
 * current user id, plus the test id and group held by QxfApplication. Events that lack a page get
 * one derived from the Context's activity type. Page starts keep a rolling list of the last ten
 * titles per TrackingAgent session, which buy and buy-success pages attach as a comma-joined path.
 * trackApiDuration reports request timing to both agents, using a bucketed duration label for
 * TCAgent.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.dranevex.tracking.TrackingAgent;
import com.dranevex.zhiwang.Config;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.buy.BuyActivity;
import com.dranevex.zhiwang.activity.buy.BuyBaseActivity;
import com.dranevex.zhiwang.activity.buy.BuyHJSActivity;
import com.dranevex.zhiwang.activity.buy.BuyPortfolioPlanActivity;
import com.dranevex.zhiwang.activity.buy.FirstBuyActivity;
import com.dranevex.zhiwang.activity.buy.FirstBuyHJSActivity;
import com.dranevex.zhiwang.activity.buy.FirstBuyLiquidateActivity;
import com.dranevex.zhiwang.activity.buy.LiquidateBuyActivity;
import com.dranevex.zhiwang.activity.result.BuySuccessActivity;
import com.dranevex.zhiwang.bean.Product;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * 上报数据
 */
public class TrackingUtil {

    /**
     * Session id seen at the last page start. When it changes, pagePathQueue is cleared so a path
     * never spans sessions.
     */
    public static String currentSessionId = "";
    /**
     * Most recent page titles, oldest first, capped at ten by trackPageStartWithParams.
     */
    public static Queue<String> pagePathQueue = new LinkedList<>();

    /**
     * 冲刷消息
     */
    public static void flush() {
        TrackingAgent.flush();
    }

    /**
     * 自定义加上Category的数据统计，name/value形式
     */
    public static void trackEvent(Context context, String category, Map<String, String> keyValMap) {
        trackEventWithCategory(context, category, "", keyValMap);
    }

    public static void trackEventWithCategory(Context context, String category, String action, Map<String, String> keyValMap) {
        try {
            // keyValMap is modified in place, so the caller's map gains page, userid, testid and
            // testgroup. A page the caller supplied is kept. Exceptions, including those from a
            // null or unmodifiable map, are caught and printed.
            if (!keyValMap.containsKey("page")) {
                keyValMap.put("page", getPageName(context));
            }
            addUserId(keyValMap);
            addTestParams(keyValMap);
            TrackingAgent.onEventAsync(context, category, action, keyValMap);
            recordEvent(category, action, keyValMap);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /*************************************************** 事件统计 ******************************************************/
    public static void trackClick(Context context, String label) {
        onEvent(context, "Click", label);
    }

    public static void onEvent(Context context, String eventId, String label) {
        // These overloads all funnel into the six-argument onEvent. Without an explicit page, the
        // page comes from getPageName.
        onEvent(context, null, eventId, label, null);
    }

    public static void onEvent(Context context, String eventId, String label, Map<String, String> data) {
        onEvent(context, null, eventId, label, getPageName(context), data);
    }

    @Deprecated
    public static void onEvent(Context context, String category, String eventId, String label) {
        onEvent(context, category, eventId, label, null);
    }

    @Deprecated
    public static void onEvent(Context context, String category, String eventId, String label, Map<String, String> data) {
        onEvent(context, category, eventId, label, getPageName(context), data);
    }


    /**
     * data is copied twice, so each agent gets its own map and the caller's map is untouched.
     * TCAgent's "Page" key is always overwritten, while TrackingAgent gets a lowercase "page" only
     * when data lacks one.
     */
    public static void onEvent(Context context, String category, String eventId, String label, String page, Map<String, String> data) {
        Map<String, String> tdData;
        Map<String, String> tracking;
        if(data == null){
            tdData = new HashMap<>();
            tracking = new HashMap<>();
        }else{
            tdData = new HashMap<>(data);
            tracking = new HashMap<>(data);
        }

        tdData.put("Page", page);
        addUserId(tdData);
        addTestParams(tdData);
        TCAgent.onEvent(context, eventId, label, tdData);

        if (!tracking.containsKey("page")) {
            tracking.put("page", page);
        }
        addUserId(tracking);
        addTestParams(tracking);
        TrackingAgent.onEvent(context, eventId, label, tracking);
        recordEvent(eventId, label, tracking);
    }


    private static String getPageName(Context context) {
        String pageName = "default";
        // All seven buy activity types share one page name. This check runs before the
        // BaseActivity branch, so those pages never report their own title. Contexts that are not
        // a BaseActivity get "default".
        if (context instanceof BuyActivity || context instanceof LiquidateBuyActivity
                || context instanceof BuyHJSActivity || context instanceof BuyPortfolioPlanActivity
                || context instanceof FirstBuyActivity || context instanceof FirstBuyLiquidateActivity
                || context instanceof FirstBuyHJSActivity) {//所有支付页统一使用同一页面名
            pageName = "支付页";
        } else if (context instanceof BaseActivity) {
            pageName = ((BaseActivity) context).getPageTitle();
        }
        return pageName;
    }


    /*************************************************** 页面统计 ******************************************************/
    public static void trackPageStart(Context context, String pageTitle) {
        trackPageStartWithParams(context,pageTitle,null);
    }

    public static void trackPageStartWithParams(Context context, String pageTitle, Map<String, String> params) {

        TrackingAgent agent = TrackingAgent.getInstance(context);
        // With no session the id is null and is stored as such. The next call that has an id sees
        // currentSessionId as empty and adopts the new id without clearing the queue.
        String session_id = agent.session == null ? null : agent.session.session_id;
        if (TextUtils.isEmpty(currentSessionId)) {
            currentSessionId = session_id;
        } else {
            if (!currentSessionId.equalsIgnoreCase(session_id)) {
                currentSessionId = session_id;
                pagePathQueue.clear();
            }
        }
        // The title is queued before the map is built, so a buy page's path ends with that page
        // itself. Offering an eleventh title drops the oldest.
        pagePathQueue.offer(pageTitle);

        if (pagePathQueue.size() > 10) {
            pagePathQueue.poll();
        }

        try {
            Map<String, String> map = new HashMap<>();
            if (params != null) {
                map.putAll(params);
            }
            addUserId(map);
            addTestParams(map);
            // Only buy pages and the buy-success page carry the path.
            if (context instanceof BuyBaseActivity) {
                addPagePath(map);
            }

            if (context instanceof BuySuccessActivity) {
                addPagePath(map);
            }

            TCAgent.onPageStart(context, pageTitle);
            TrackingAgent.onPageStart(context, pageTitle, map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void addTestParams(Map<String, String> keyValMap) {
        // Overwrites any testid or testgroup the caller set.
        keyValMap.put("testid", QxfApplication.test_id);
        keyValMap.put("testgroup", QxfApplication.test_group);
    }

    /**
     * 添加userId
     */
    private static void addUserId(Map<String, String> keyValMap) {
        if (keyValMap == null) {
            keyValMap = new HashMap<>();
        }
        // A logged-out user is reported as userid "0".
        keyValMap.put("userid", "" + (QxfApplication.getCurrentUser() == null ? 0L : QxfApplication.getCurrentUser().user_id));
    }

    /**
     * 添加页面路径
     */
    private static void addPagePath(Map<String, String> map) {
        if (pagePathQueue.size() == 0) {
            map.put("path", "");
        }
        // Titles are joined with a trailing comma, so a queue of Home then Fund gives
        // "Home,Fund,", and an empty queue gives "".
        String[] pages = new String[pagePathQueue.size()];
        String path = "";
        pagePathQueue.toArray(pages);
        for (String page : pages) {
            path = path + page + ",";
        }
        map.put("path", path);
    }

    public static void trackPageEnd(Context context, String pageTitle) {
        try {
            TCAgent.onPageEnd(context, pageTitle);
            TrackingAgent.onPageEnd(context, pageTitle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty map for a null product. class is one of two fixed labels, chosen by
     * isGroupPrivilege.
     */
    public static Map<String, String> productParams(Product product) {
        Map<String, String> p = new HashMap<>();
        if(product!=null){
            p.put("ProductId", StringUtil.longToString(product.product_id));
            p.put("product_name",product.name);
            p.put("channel", product.channel);

            if (product.isGroupPrivilege()) {
                p.put("class", "福卡");
            } else {
                p.put("class", "普通");
            }
        }
        return p;
    }


    /*************************************************** api 耗时统计 ******************************************************/

    public static void trackApiDuration(VolleyError error, String url, long startTime)  {
        // Any exception while building or sending the report is discarded, so a timing report
        // never reaches the caller. startTime must come from System.currentTimeMillis for the
        // duration to make sense.
        try {
            Long duration = System.currentTimeMillis()-startTime;
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            if (path != null && path.startsWith("/")) {
                path = path.substring(1);
            }
            // The URL path becomes an event name, so "/api/v1/for_user/a/b" becomes
            // "api_v1_for_user_a_b" and then "a_b" once the prefix is stripped.
            path = path.replaceAll("/", "_");
            if (path != null && path.startsWith("api_v1_for_user_")) {
                path = path.substring("api_v1_for_user_".length());
            }
            Log.debug("api " + path);
            String network = Config.networkType;
            Map<String, String> tracking = new HashMap<String, String>();
            tracking.put("duration", String.valueOf(duration));
            tracking.put("api", path);
            tracking.put("network", network);
            if (!TextUtils.isEmpty(Config.wifiSsid)) {
                tracking.put("wifissid",Config.wifiSsid); //wifi ssid
            }
            if (error != null) {
                String errorMessage = error.getMessage();

                // Error messages are cut to 200 characters. error_type is the simple class name of
                // the error's cause, when there is one.
                if (errorMessage != null && errorMessage.length() > 200) {
                    errorMessage = errorMessage.substring(0, 200);
                }
                tracking.put("error_message", errorMessage);
                Throwable throwable = error.getCause();
                if (throwable != null) {
                    tracking.put("error_type", throwable.getClass().getSimpleName());
                }
            }
            addUserId(tracking);
            addTestParams(tracking);
            TrackingAgent.onEvent(QxfApplication.instance.getApplicationContext(), "API", "", tracking);//api 分类不需要的

            String actionName = buildDurationLabel(duration);
            // TCAgent gets the API name as the event id and the duration bucket as the label, so
            // each API's calls are counted per bucket.
            TCAgent.onEvent(QxfApplication.instance.getApplicationContext(), path, actionName);
        } catch (Exception e) {
        }

    }

    /**
     * 耗时分成三档
     * <p>
     * 0-2s以内，100ms间隔划分
     * 2s-10s以内，500ms间隔划分
     * 10s以上，合并为10s以上的一类
     */
    private static String buildDurationLabel(long duration) {
        try {
            String network = "unknown";
            if (!TextUtils.isEmpty(Config.networkType)) {
                network = Config.networkType;
            }
            // With networkType empty, 1234 ms gives ceil(12.34)*100 = 1300 and the label
            // "unknown_1300ms". 2345 ms gives ceil(4.69)*500 = 2500, and 12000 ms gives
            // "unknown_gt10s".
            if (duration <= 2000) {
                return network + "_" + (long) (Math.ceil(duration / 100.0) * 100) + "ms";
            } else if (duration <= 10000) {
                return network + "_" + (long) (Math.ceil(duration / 500.0) * 500) + "ms";
            } else {
                return network + "_" + "gt10s";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static void recordEvent(String category, String action, Map<String, String> keyValMap) {
    }

}
