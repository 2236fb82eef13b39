/*
 * Builds request parameters for bank-card calls and hands them to RequestManager as GET requests.
 * Each method starts from the common parameter map, adds its own fields, then passes the caller's
 * listener through to receive the JSONObject result.
 */
package com.dranevex.zhiwang.http;

import android.text.TextUtils;

import com.android.volley.Request;
import com.dranevex.zhiwang.URLConfig;

import java.util.Map;

import org.json.JSONObject;

/**
 * 和银行卡相关的http请求
 */
public class BankCardHttper {

    /**
     * 空的卡号、手机号、省份、城市不提交
     */
    public static void bindBankCard(String product_id, String bank_card, long bank_id, String reserve_phone,
                                    String province, String city, QxfResponseListener<JSONObject> qxfResponseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("product_id", product_id);
        // Null or empty strings are skipped, here and for phone, province and city, so the key is
        // left out rather than sent blank.
        if (!TextUtils.isEmpty(bank_card)) {
            params.put("bank_card_number", bank_card);
        }
        if (!TextUtils.isEmpty(reserve_phone)) {
            params.put("reserve_phone", reserve_phone);
        }
        // bank_id is always sent, even when it is 0, because a long has no empty state.
        params.put("bank_id", String.valueOf(bank_id));
        if (!TextUtils.isEmpty(province)) {
            params.put("province", province);
        }
        if (!TextUtils.isEmpty(city)) {
            params.put("city", city);
        }
        RequestManager.request(Request.Method.GET, URLConfig.userBankCardsAddUrl, params, qxfResponseListener);
    }


    /**
     * 获取产品可用的银行卡
     *
     * @param product_id   产品id
     * @param responseListener 请求回调监听
     */
    public static void getProductBankCards(long product_id, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("product_id", String.valueOf(product_id));
        // Unlike bindBankCard, this goes through requestForActivity and passes 30 * 1000 = 30000
        // as its last argument.
        RequestManager.requestForActivity(Request.Method.GET, URLConfig.productCardsUrl, params, responseListener, 30 * 1000);
    }
}
