/*
 * Builds query parameters for product, purchase, payment, fund-account, insurance and list calls,
 * and hands each set to RequestManager as a GET. Most methods start from
 * RequestManager.getCommonParams(), add their own keys, and call RequestManager.request. The order
 * and payment steps instead call requestForActivity with a 60000 timeout. Optional inputs are
 * usually left out when they are zero, null or empty, but each method applies its own checks, so
 * the same field can be sent by one method and skipped by another. The class keeps no state, and
 * results reach callers only through the listener they pass in.
 */
package com.dranevex.zhiwang.http;

import android.text.TextUtils;

import com.android.volley.Request;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.bean.BuyParams;
import com.dranevex.zhiwang.bean.CreateFundAccountBean;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.util.StringUtil;

import java.util.Map;

import org.json.JSONObject;

public class ProductHttper {
    /**
     * Only product_id is always sent. An assetId of 0 leaves out asset_id, and a null timePeriod
     * leaves out context. An empty timePeriod is still sent, because only null is tested. The
     * request goes to URLConfig.fundHistoryDataUrl with an untyped listener.
     */
    public static void fetchProductDetail(String productId, long assetId, String timePeriod, QxfResponseListener listener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("product_id", productId);

        if (assetId != 0) {
            params.put("asset_id", StringUtil.longToString(assetId));
        }

        if (timePeriod != null) {
            params.put("context", timePeriod);
        }

        RequestManager.request(Request.Method.GET, URLConfig.fundHistoryDataUrl, params, listener);
    }

    /**
     * Both values are put without any null or empty check and sent to productFangdaibaoDuedateUrl.
     */
    public static void fetchProductWithDueDate(String productId, String dueDate, QxfResponseListener<JSONObject> listener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("product_id", productId);
        params.put("selected_due_date", dueDate);
        RequestManager.request(Request.Method.GET, URLConfig.productFangdaibaoDuedateUrl, params, listener);
    }

    /**
     * Each optional field is checked on its own: numeric ids are dropped when 0, and strings are
     * dropped when null or empty. For example, productId 0 with amount "100" sends amount but no
     * product_id. auto_retry is the only field that is always sent, as its decimal text, so
     * autoRetry 0 still yields auto_retry=0.
     */
    public static void submitPurchaseOrder(long userId,
                                           long productId,
                                           String amount,
                                           String bankCardNumber,
                                           long bankId,
                                           long userBankAccountId,
                                           String tradePassWord,
                                           int planId,
                                           String period,
                                           String periodDate,
                                           int autoRetry,
                                           String layerFareTyp,
                                           QxfResponseListener<JSONObject> listener) {
        Map<String, String> params = RequestManager.getCommonParams();
        if (userId != 0) {
            params.put("user_id", String.valueOf(userId));
        }

        if (productId != 0) {
            params.put("product_id", String.valueOf(productId));
        }
        if (!TextUtils.isEmpty(amount)) {
            params.put("amount", amount);
        }

        if (!TextUtils.isEmpty(bankCardNumber)) {
            params.put("bank_card_number", bankCardNumber);
        }

        if (bankId != 0) {
            params.put("bank_id", String.valueOf(bankId));
        }

        if (userBankAccountId != 0) {
            params.put("user_bank_account_id", String.valueOf(userBankAccountId));
        }

        if (!TextUtils.isEmpty(tradePassWord)) {
            params.put("trade_password", tradePassWord);
        }

        if (planId != 0) {
            params.put("plan_id", String.valueOf(planId));
        }

        if (!TextUtils.isEmpty(period)) {
            params.put("period", period);
        }

        if (!TextUtils.isEmpty(periodDate)) {
            params.put("period_date", periodDate);
        }

        if (!TextUtils.isEmpty(layerFareTyp)) {
            params.put("layer_fare_type", layerFareTyp);
        }

        params.put("auto_retry", String.valueOf(autoRetry));

        // 1000 * 60 = 60000, the same millisecond scale that requestWithTimeout derives from
        // seconds.
        RequestManager.requestForActivity(Request.Method.GET, URLConfig.fundAutoInvestSmsUrl, params, listener, 1000 * 60);
    }

    /**
     * Unlike submitPurchaseOrder, every field is put without a zero or empty check. So userId 0
     * sends user_id=0, and a null payCode is stored as a null trade_password value. It uses the
     * same fundAutoInvestSmsUrl and 60000 timeout as submitPurchaseOrder.
     */
    public static void submitBalanceOrder(long userId,
                                          long productId,
                                          String payCode,
                                          long userBankAccountId,
                                          String amount,
                                          QxfResponseListener<JSONObject> listener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("user_id", String.valueOf(userId));
        params.put("product_id", String.valueOf(productId));
        params.put("user_bank_account_id", String.valueOf(userBankAccountId));
        params.put("trade_password", payCode);
        params.put("amount", amount);
        RequestManager.requestForActivity(Request.Method.GET, URLConfig.fundAutoInvestSmsUrl, params, listener, 1000 * 60);
    }

    /**
     * order_id, amount, pay_code, verify_code, trade_password and balance_account_amount are
     * always put. purchase_type is added only when it is non-empty. The request goes to payDoUrl
     * through requestForActivity with a 60000 timeout.
     */
    public static void confirmPayment(long orderId,
                                      String payCode,
                                      String verifyCode,
                                      String tradePassword,
                                      String amount,
                                      String balanceAccountAmount,
                                      String purchaseType,
                                      QxfResponseListener<JSONObject> listener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("order_id", String.valueOf(orderId));
        params.put("amount", amount);
        params.put("pay_code", payCode);
        params.put("verify_code", verifyCode);
        params.put("trade_password", tradePassword);
        params.put("balance_account_amount", balanceAccountAmount);

        if (!TextUtils.isEmpty(purchaseType)) {
            params.put("purchase_type", purchaseType);
        }

        RequestManager.requestForActivity(Request.Method.GET, URLConfig.payDoUrl, params, listener, 1000 * 60);
    }

    /**
     * Ids are put even when they are 0, so planId 0 sends plan_id=0, and period and periodDate are
     * put unchecked. Only the last four fields are conditional: couponId, couponType and
     * layerFareType need a non-empty string, and orderDeductId needs a non-zero value. The request
     * goes to fundAutoInvestDoUrl with the 60000 timeout.
     */
    public static void submitCouponOrder(long userId,
                                         long productId,
                                         String amount,
                                         long bankId,
                                         long bankAccountId,
                                         String tradePassword,
                                         int planId,
                                         String period,
                                         String periodDate,
                                         int autoRetry,
                                         String payCode,
                                         String verifyCode,
                                         String couponId,
                                         String couponType,
                                         String layerFareType,
                                         int orderDeductId,
                                         QxfResponseListener<JSONObject> listener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("user_id", String.valueOf(userId));
        params.put("product_id", String.valueOf(productId));
        params.put("amount", amount);
        params.put("pay_code", payCode);
        params.put("verify_code", verifyCode);
        params.put("trade_password", tradePassword);
        params.put("bank_id", String.valueOf(bankId));
        params.put("user_bank_account_id", String.valueOf(bankAccountId));
        params.put("plan_id", String.valueOf(planId));
        params.put("period", period);
        params.put("period_date", periodDate);
        params.put("auto_retry", String.valueOf(autoRetry));
        if (!TextUtils.isEmpty(couponId)) {
            params.put("coupon_id", couponId);
        }

        if (!TextUtils.isEmpty(couponType)) {
            params.put("coupon_type", couponType);
        }
        if (!TextUtils.isEmpty(layerFareType)) {
            params.put("layer_fare_type", layerFareType);
        }

        if (orderDeductId != 0) {
            params.put("order_deduct_id", StringUtil.intToString(orderDeductId));
        }

        RequestManager.requestForActivity(Request.Method.GET, URLConfig.fundAutoInvestDoUrl, params, listener, 1000 * 60);
    }

    /**
     * All four strings are put unchecked and sent to fundAutoInvestPaydateUrl through request
     * rather than requestForActivity.
     */
    public static void fetchInstallmentPlan(String productId, String planId, String period, String periodDate, QxfResponseListener<JSONObject> listener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("product_id", productId);
        params.put("plan_id", planId);
        params.put("period", period);
        params.put("period_date", periodDate);
        RequestManager.request(Request.Method.GET, URLConfig.fundAutoInvestPaydateUrl, params, listener);
    }

    /**
     * Calls RequestManager.clearCache with productListUrl and only the common parameters, the same
     * URL and parameter set that fetchDefaultData sends.
     */
    public static void prefetchDefaultData() {
        Map<String, String> params = RequestManager.getCommonParams();
        RequestManager.clearCache(URLConfig.productListUrl, params);
    }

    /**
     * The user id falls back to 0 when QxfApplication.getCurrentUser() returns null. A null
     * listener is passed on, so no caller code here receives the reply.
     */
    public static void fetchUserProducts(String page) {
        User user = QxfApplication.getCurrentUser();
        long userId = user != null ? user.user_id : 0;
        fetchUserPageList(userId, page, null);
    }

    /**
     * user_id is always sent, including 0, as StringUtil.longToString gives it. page is put
     * unchecked, and the target is fundWarnalertClickUrl.
     */
    public static void fetchUserPageList(long userId, String page, QxfResponseListener<JSONObject> listener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("user_id", StringUtil.longToString(userId));
        params.put("page", page);
        RequestManager.request(Request.Method.GET, URLConfig.fundWarnalertClickUrl, params, listener);
    }

    /**
     * Sends only the common parameters; prefetchDefaultData calls clearCache with this same URL
     * and parameter set.
     */
    public static void fetchDefaultData(QxfResponseListener<JSONObject> listener) {
        Map<String, String> params = RequestManager.getCommonParams();
        RequestManager.request(Request.Method.GET, URLConfig.productListUrl, params, listener);
    }

    /**
     * product_id is its decimal text, so 0 is sent as product_id=0.
     */
    public static void fetchProductById(long productId, QxfResponseListener<JSONObject> listener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("product_id", String.valueOf(productId));
        RequestManager.request(Request.Method.GET, URLConfig.productUrl, params, listener);
    }

    /**
     * Every BuyParams field except the product id is set to 0 or null. As a result, submitBuy
     * sends product_id, prefer_amount, asset_id=0 and crowd_fund_plan_id=0, and skips every
     * optional key.
     */
    public static void buyProduct(long productId, QxfResponseListener<JSONObject> listener) {
        BuyParams buyParams = new BuyParams();
        buyParams.productId = productId;
        buyParams.assetId = 0;
        buyParams.preferAmount = 0;
        buyParams.crowdFundPlanId = 0;
        buyParams.purchaseType = null;
        buyParams.portfolioPensionId = 0;
        buyParams.portfolioHouseId = 0;
        buyParams.deliverAddressId = 0;
        buyParams.freeGoodsId = 0;

        submitBuy(buyParams, listener);
    }

    /**
     * product_id, prefer_amount, asset_id and crowd_fund_plan_id are always sent, even when 0. The
     * pension, house, delivery address and free goods ids are added only when non-zero, and
     * purchase_type only when non-empty. The target is validOrderUrl.
     */
    public static void submitBuy(final BuyParams buyParams, QxfResponseListener<JSONObject> listener) {
        Map<String, String> params = RequestManager.getCommonParams();

        params.put("product_id", String.valueOf(buyParams.productId));
        params.put("prefer_amount", StringUtil.longToString(buyParams.preferAmount));
        params.put("asset_id", String.valueOf(buyParams.assetId));
        params.put("crowd_fund_plan_id", String.valueOf(buyParams.crowdFundPlanId));

        if (buyParams.portfolioPensionId != 0) {
            params.put("portfolio_pension_id", StringUtil.longToString(buyParams.portfolioPensionId));
        }

        if (buyParams.portfolioHouseId != 0) {
            params.put("portfolio_house_id", StringUtil.longToString(buyParams.portfolioHouseId));
        }

        if (!TextUtils.isEmpty(buyParams.purchaseType)) {
            params.put("purchase_type", buyParams.purchaseType);
        }

        if (buyParams.deliverAddressId != 0) {
            params.put("deliver_address_id", StringUtil.longToString(buyParams.deliverAddressId));
        }

        if (buyParams.freeGoodsId != 0) {
            params.put("free_goods_id", StringUtil.longToString(buyParams.freeGoodsId));
        }

        RequestManager.request(Request.Method.GET, URLConfig.validOrderUrl, params, listener);
    }

    /**
     * The product, amount, bank, branch, region and phone fields are put unchecked. The coupon,
     * bonus and portfolio ids are added only when non-zero, and the bonus id is sent as
     * order_deduct_id. layer_fare_type is tested only for null, so an empty string is still sent,
     * whereas submitCouponOrder skips empty values. action_context is always present, as
     * StringUtil.objectToString renders the bean's action context. The target is
     * fundAuthCodeSendUrl.
     */
    public static void createFundAccount(CreateFundAccountBean bean, BaseQxfResponseListener listener) {
        Map<String, String> params = RequestManager.getCommonParams();

        params.put("product_id", bean.getProductId() + "");
        params.put("amount", bean.getAmount());
        params.put("user_bank_account_id", bean.getUserBankAccountId());
        params.put("bank_card_number", bean.getCardNum());
        params.put("bank_id", bean.getBankId());
        params.put("branch_bank_id", bean.getBranchBankId());
        params.put("province", bean.getProvince());
        params.put("city", bean.getCity());
        params.put("reserve_phone", bean.getPhone());
        if(bean.getCouponId() != 0){
            params.put("coupon_id", String.valueOf(bean.getCouponId()));
        }
        if(bean.getCouponType() != 0){
            params.put("coupon_type", String.valueOf(bean.getCouponType()));
        }
        if (bean.getBonusId() != 0){
            params.put("order_deduct_id", StringUtil.intToString(bean.getBonusId()));
        }
        if(bean.getLayerFareType() != null){
            params.put("layer_fare_type",bean.getLayerFareType());
        }

        if(bean.getPortfolioPensionId() != 0){
            params.put("portfolio_pension_id", bean.getPortfolioPensionId() + "");
        }
        if(bean.getPortfolioHouseId() != 0){
            params.put("portfolio_house_id", bean.getPortfolioHouseId() + "");
        }

        params.put("action_context", StringUtil.objectToString(bean.getActionContext()));

        RequestManager.request(Request.Method.GET, URLConfig.fundAuthCodeSendUrl, params, listener);
    }

    /**
     * The bean is built from the builder only to read the product and portfolio ids, each sent
     * when non-zero. verify_code and pay_code are always put. The target is fundAuthCodeVerifyUrl.
     */
    public static void confirmFundAccount(String verifyCode, String payCode, CreateFundAccountBean.Builder builder, BaseQxfResponseListener listener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("verify_code", verifyCode);
        params.put("pay_code", payCode);

        CreateFundAccountBean bean = builder.build();
        if(bean.getProductId()!= 0){
            params.put("product_id", StringUtil.longToString(bean.getProductId()));
        }
        if(bean.getPortfolioPensionId() != 0){
            params.put("portfolio_pension_id", StringUtil.longToString(bean.getPortfolioPensionId()));
        }
        if(bean.getPortfolioHouseId() != 0){
            params.put("portfolio_house_id", StringUtil.longToString(bean.getPortfolioHouseId()));
        }
        RequestManager.request(Request.Method.GET, URLConfig.fundAuthCodeVerifyUrl, params, listener);
    }

    /**
     * bankId is joined to an empty string, so 0 is sent as bank_id=0. The target is
     * fundBankBranchCityListUrl.
     */
    public static void fetchBankBranches(long bankId,BaseQxfResponseListener listener){
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("bank_id",bankId + "");
        RequestManager.request(Request.Method.GET, URLConfig.fundBankBranchCityListUrl, params, listener);
    }

    /**
     * Unlike fetchBankBranches, bank_id arrives as a string and is put unchecked, along with
     * province and city.
     */
    public static void fetchBranchBanks(String province,String city,String bankId , BaseQxfResponseListener listener){
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("province",province);
        params.put("city",city);
        params.put("bank_id",bankId);
        RequestManager.request(Request.Method.GET, URLConfig.fundBankBranchListUrl, params, listener);
    }

    /**
     * Sends order_id to URLConfig.orderCancelUrl, with a ResponseListener rather than a
     * QxfResponseListener.
     */
    public static void fetchOrderStatus(long orderId, ResponseListener listener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("order_id", String.valueOf(orderId));
        RequestManager.request(Request.Method.GET, URLConfig.orderCancelUrl, params, listener);
    }

    /**
     * product_id is sent as decimal text, even when 0, to URLConfig.cityListUrl.
     */
    public static void fetchProductStatus(long productId, BaseQxfResponseListener listener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("product_id", String.valueOf(productId));
        RequestManager.request(Request.Method.GET, URLConfig.cityListUrl, params, listener);
    }

    /**
     * All six values are put unchecked, and both ids are sent even when 0. code goes under the key
     * insurance_secret_code.
     */
    public static void submitInsuranceInfo(long userId, long productId, String code, String province, String city, String email, BaseQxfResponseListener listener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("user_id", String.valueOf(userId));
        params.put("product_id", String.valueOf(productId));
        params.put("insurance_secret_code", code);
        params.put("province", province);
        params.put("city", city);
        params.put("email", email);
        RequestManager.request(Request.Method.GET, URLConfig.validInsuranceUrl, params, listener);
    }

    /**
     * Sends only the common parameters, to URLConfig.rsaPubKeyUrl.
     */
    public static void fetchInsuranceOptions(BaseQxfResponseListener listener) {
        Map<String, String> params = RequestManager.getCommonParams();
        RequestManager.request(Request.Method.GET, URLConfig.rsaPubKeyUrl, params, listener);
    }

    /**
     * type is added only when non-empty. For a non-null String, String.valueOf returns the same
     * text.
     */
    public static void fetchTypedList(String type, BaseQxfResponseListener listener) {
        Map<String, String> params = RequestManager.getCommonParams();

        if(!TextUtils.isEmpty(type)){
            params.put("type", String.valueOf(type));
        }

        RequestManager.request(Request.Method.GET, URLConfig.productFundListUrl, params, listener);
    }

    /**
     * Applies the same type rule as fetchTypedList, but against productAutoInvestListUrl and with
     * a JSONObject listener.
     */
    public static void fetchTypedItems(String type, QxfResponseListener<JSONObject> listener) {
        Map<String, String> params = RequestManager.getCommonParams();
        if (!TextUtils.isEmpty(type))
            params.put("type", type);
        RequestManager.request(Request.Method.GET, URLConfig.productAutoInvestListUrl, params, listener);
    }

    /**
     * userId and productId are dropped when 0, but planId uses a > -1 test. So planId 0 is sent as
     * plan_id=0, and only negatives such as -1 leave it out.
     */
    public static void fetchPlanStatus(long userId, long productId, long planId, BaseQxfResponseListener listener) {
        Map<String, String> params = RequestManager.getCommonParams();
        if(userId!=0){
            params.put("user_id", String.valueOf(userId));
        }
        if(productId != 0){
            params.put("product_id", String.valueOf(productId));
        }

        if(planId > -1){
            params.put("plan_id", String.valueOf(planId));
        }

        RequestManager.request(Request.Method.GET, URLConfig.fundAutoInvestShowUrl, params, listener);
    }

    /**
     * The caller's entries are merged over the common parameters with putAll, so a caller key that
     * matches a common key replaces the common value. A null params map sends just the common set.
     */
    public static void requestWithParams(String url, Map<String, String> params, QxfResponseListener listener) {
        Map<String, String> commonParams = RequestManager.getCommonParams();
        if (params != null) {
            commonParams.putAll(params);
        }
        RequestManager.request(Request.Method.GET, url, commonParams, listener);
    }

    /**
     * 自定义超时时间，自己控制timeout参数（单位：秒）
     */
    public static void requestWithTimeout(String url, Map<String, String> params, QxfResponseListener listener, int timeout) {
        // Unlike requestWithParams, params is not null-checked here, so it must be non-null.
        // timeout is in seconds and is scaled to milliseconds, for example 30 becomes 30000.
        Map<String, String> commonParams = RequestManager.getCommonParams();
        commonParams.putAll(params);
        RequestManager.requestForActivity(Request.Method.GET, url, commonParams, listener, 1000 * timeout);//超时时间可以自控制
    }
}
