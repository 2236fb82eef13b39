/*
 * Builds and sends asset requests: order history, channel statistics, detail and validity checks,
 * payback, crowd fund withdrawal, daily yield, transfers and dividends. Each static method fills
 * one parameter map and fires one request, and no state is kept between calls. Most start from
 * RequestManager.getCommonParams and call RequestManager.request directly. requestAssetPage goes
 * through CommonHttper, which merges its map into the common parameters, and requestProductAsset
 * hands a bare map to ProductHttper. Every request sent directly from here uses GET, including
 * those carrying trade_password or verify_code.
 */
package com.dranevex.zhiwang.http;

import android.text.TextUtils;

import com.android.volley.Request;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AssetHttper {
    /**
     * Starts from an empty map instead of the common parameters because
     * CommonHttper.requestWithParams adds them. Its putAll runs afterwards, so a key set here
     * replaces a common key of the same name.
     */
    public static void requestAssetPage(int pageNo, int pageSize, long assetId, String orderType, ResponseListener listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("page_no", pageNo + "");
        params.put("page_size", pageSize + "");
        params.put("asset_id", String.valueOf(assetId));
        // order_type is left out when it is null or empty, so the request then carries no
        // order_type key at all.
        if (!TextUtils.isEmpty(orderType)) {
            params.put("order_type", orderType);
        }

        CommonHttper.requestWithParams(URLConfig.portfolioOrderHistoryUrl, params, listener);
    }

    /**
     * Page numbers go out as decimal text; for example, pageNo 2 and pageSize 20 give "2" and
     * "20". category is always set, while order_type and order_id are each added only when
     * non-empty.
     */
    public static void requestAssetOrders(int pageNo, int pageSize, long assetId, String category, String order_type, String order_id, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("page_no", pageNo + "");
        params.put("page_size", pageSize + "");
        params.put("asset_id", String.valueOf(assetId));
        params.put("category", category);
        if (!TextUtils.isEmpty(order_type)) {
            params.put("order_type", order_type);
        }
        if (!TextUtils.isEmpty(order_id)) {
            params.put("order_id", order_id);
        }

        RequestManager.request(Request.Method.GET, URLConfig.orderHistoryUrl, params, responseListener);
    }

    public static void requestAssetByChannel(String productChannel, QxfResponseListener<JSONObject> responseListener) {
        // Delegates with asset id 0, so asset_id is always sent, as "0", alongside the channel.
        requestProductChannelAsset(0, productChannel, responseListener);
    }

    public static void requestProductChannelAsset(long assetId, String productChannel, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("product_channel", productChannel);
        params.put("asset_id", String.valueOf(assetId));

        RequestManager.request(Request.Method.GET, URLConfig.assetChannelStatUrl, params, responseListener);
    }

    /**
     * The trade password travels in the same GET parameter map as the asset id.
     */
    public static void requestAssetWithTradePassword(long assetId, String tradePassword, QxfResponseListener<JSONObject> listener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("asset_id", String.valueOf(assetId));
        params.put("trade_password", tradePassword);
        RequestManager.request(Request.Method.GET, URLConfig.assetPaybackUrl, params, listener);
    }

    public static void requestAssetNormal(String assetId, QxfResponseListener<JSONObject> responseListener) {
        // Shorthand for requestAssetTarget with target_type fixed to "normal".
        requestAssetTarget(assetId, "normal", responseListener);
    }

    public static void requestAssetTarget(String assetId, String target_type, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        // assetId is already a String here, so String.valueOf only changes a null id, which
        // becomes the text "null".
        params.put("asset_id", String.valueOf(assetId));
        params.put("target_type", target_type);

        RequestManager.request(Request.Method.GET, URLConfig.singleAssetDetailUrl, params, responseListener);
    }

    /**
     * Sends only the asset id, to URLConfig.fundRedeemValidUrl; requestAssetInfo below differs
     * only in using portfolioRedeemValidUrl.
     */
    public static void requestAssetDetail(long assetId, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("asset_id", String.valueOf(assetId));

        RequestManager.request(Request.Method.GET, URLConfig.fundRedeemValidUrl, params, responseListener);
    }

    public static void requestAssetInfo(long assetId, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("asset_id", String.valueOf(assetId));

        RequestManager.request(Request.Method.GET, URLConfig.portfolioRedeemValidUrl, params, responseListener);
    }

    /**
     * Sends nothing but the common parameters. refreshAssetList builds the same set when it clears
     * this URL's cache.
     */
    public static void requestAssetList(QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        RequestManager.request(Request.Method.GET, URLConfig.assetStatSimpleUrl, params, responseListener);
    }

    /**
     * clearCache gets the same URL and the same common parameters that requestAssetList will
     * build, and it must run before the request so the refresh does not reuse the earlier entry.
     */
    public static void refreshAssetList(QxfResponseListener<JSONObject> listener) {
        Map<String, String> params = RequestManager.getCommonParams();
        RequestManager.clearCache(URLConfig.assetStatSimpleUrl, params);

        requestAssetList(listener);
    }

    public static void requestAssetStatus(QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        RequestManager.request(Request.Method.GET, URLConfig.assetPaybackListUrl, params, responseListener);
    }

    public static void requestAssetOverview(QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        RequestManager.request(Request.Method.GET, URLConfig.pointAssetUrl, params, responseListener);
    }

    public static void requestCrowdFundWithdraw(String crowdFundAssetId, String tradePassword, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("crowd_fund_asset_id", crowdFundAssetId);
        params.put("trade_password", tradePassword);

        RequestManager.request(Request.Method.GET, URLConfig.drawbackSmsUrl, params, responseListener);
    }

    /**
     * Same asset id and trade password as requestCrowdFundWithdraw, plus the verify_code the
     * caller supplies, sent to drawbackDoUrl instead of drawbackSmsUrl.
     */
    public static void requestCrowdFundVerified(String crowdFundAssetId, String verifyCode, String tradePassword, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("verify_code", verifyCode);
        params.put("crowd_fund_asset_id", crowdFundAssetId);
        params.put("trade_password", tradePassword);

        RequestManager.request(Request.Method.GET, URLConfig.drawbackDoUrl, params, responseListener);
    }

    /**
     * Parameter order differs from requestAssetPage: the asset id comes first and the page values
     * follow.
     */
    public static void requestAssetRecords(long assetId, int pageNo, int pageSize, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("page_no", pageNo + "");
        params.put("page_size", pageSize + "");
        params.put("asset_id", String.valueOf(assetId));

        RequestManager.request(Request.Method.GET, URLConfig.fundAssetDailyYieldUrl, params, responseListener);
    }

    public static void requestAssetPagedData(long assetId, int pageNo, int pageSize, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        // Converts with StringUtil instead of String.valueOf, unlike most methods in this class.
        params.put("asset_id", StringUtil.longToString(assetId));
        params.put("page_no", StringUtil.intToString(pageNo));
        params.put("page_size", StringUtil.intToString(pageSize));

        RequestManager.request(Request.Method.GET, URLConfig.portfolioTransferRecordsUrl, params, responseListener);
    }

    public static void requestAssetSettings(long portfolioAssetId, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("asset_id", StringUtil.longToString(portfolioAssetId));

        RequestManager.request(Request.Method.GET, URLConfig.portfolioValidTransferUrl, params, responseListener);
    }

    /**
     * Same asset id as requestAssetSettings, plus the trade password, sent to
     * portfolioTransferDoUrl instead of portfolioValidTransferUrl.
     */
    public static void requestAssetSettingsWithPassword(long portfolioAssetId, String tradePassword, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("asset_id", StringUtil.longToString(portfolioAssetId));
        params.put("trade_password", tradePassword);

        RequestManager.request(Request.Method.GET, URLConfig.portfolioTransferDoUrl, params, responseListener);
    }

    public static void requestProductAsset(String assetId, QxfResponseListener<JSONObject> responseListener) {
        // A plain HashMap holding only asset_id, with no common parameters added here; any merging
        // is up to ProductHttper.requestWithParams.
        Map<String, String> params = new HashMap<>();
        params.put("asset_id", assetId);

        ProductHttper.requestWithParams(URLConfig.fetchPaybackAccountUrl, params, responseListener);
    }

    /**
     * The listener is the first argument here, unlike the other methods, so callers must pass the
     * arguments in this order.
     */
    public static void requestAssetById(QxfResponseListener<JSONObject> responseListener, long assetId) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("asset_id", StringUtil.longToString(assetId));

        RequestManager.request(Request.Method.GET, URLConfig.singleAssetDividendsListUrl, params, responseListener);
    }

    /**
     * dividends_id and the trade password are passed through as given, with no empty check.
     */
    public static void requestDividendsClaim(String dividends_id, String tradePassword, long assetId, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("dividends_id", dividends_id);
        params.put("trade_password", tradePassword);
        params.put("asset_id", StringUtil.longToString(assetId));

        RequestManager.request(Request.Method.GET, URLConfig.singleAssetDividendsUrl, params, responseListener);
    }
}
