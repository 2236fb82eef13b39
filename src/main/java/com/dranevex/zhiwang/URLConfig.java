/*
 * Holds the absolute addresses of a remote HTTP API and a table of how long responses from some of
 * them may be cached. Each address is one base address with a fixed path appended, and the base is
 * chosen once when the class is initialized. Initialization runs in source order: the base, then
 * every address string, then the cacheDurations map, then the static block, which fills the map
 * using those address strings as keys. getCacheDuration reads the table by cutting the query
 * string off a request address and comparing the rest, ignoring case, with the map's keys. Callers
 * must therefore pass the same absolute form these fields hold.
 */
package com.dranevex.zhiwang;

import com.dranevex.zhiwang.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * All members are static, and nothing here depends on an instance; the fields are plain strings
 * for other code to send requests to.
 */
public class URLConfig {

    /**
     * Because this value comes from a method call, baseUrl and every URL built from it are not
     * compile-time constants. They are computed when this class is initialized rather than copied
     * into calling classes, so changing the base only requires recompiling this class.
     */
    // The setting "zhiwang.api.url" (a system property) points it elsewhere, e.g. at the stand-in server.
    private static final String baseUrl = System.getProperty("zhiwang.api.url", StringUtil.concatNonEmpty("https://", "www.invest.example", "/api"));

    /**
     * Each address is baseUrl followed by a path that begins with "/", joined with no separator
     * handling. A base ending in "/" therefore yields "//" before every path, for example base
     * "X/" gives "X//user/exist/sms". Changing the base changes every field below at once.
     */
    public static final String userExistSmsUrl = baseUrl + "/user/exist/sms";
    public static final String userBankCardsUrl = baseUrl + "/user/bank/cards";
    public static final String userRealnameUrl = baseUrl + "/user/realname";
    public static final String userLoginUrl = baseUrl + "/user/login";
    public static final String userRegisterUrl = baseUrl + "/user/register";
    public static final String userSmsUrl = baseUrl + "/user/sms";
    /**
     * "/user" is a prefix of many other paths, but the cache lookup compares whole strings. A
     * request to a longer "/user/..." address never picks up this entry's duration, or the
     * reverse.
     */
    public static final String userUrl = baseUrl + "/user";
    public static final String userLogoutUrl = baseUrl + "/user/logout";
    public static final String homepageUrl = baseUrl + "/homepage";
    public static final String productListUrl = baseUrl + "/product/list";
    public static final String productUrl = baseUrl + "/product";
    public static final String validOrderUrl = baseUrl + "/valid/order";
    public static final String paySmsUrl = baseUrl + "/pay/sms";
    public static final String paySmsResendUrl = baseUrl + "/pay/sms/resend";
    public static final String payDoUrl = baseUrl + "/pay/do";
    public static final String userLoginPwdChangeUrl = baseUrl + "/user/login/pwdchange";
    public static final String userTradePwdChangeAuthUrl = baseUrl + "/user/trade/pwdchange/auth";
    public static final String userTradePwdChangeUrl = baseUrl + "/user/trade/pwdchange";
    public static final String userLoginForgetPasswordUrl = baseUrl + "/user/login/forget/password";
    public static final String userTradePwdForgetAuthUrl = baseUrl + "/user/trade/pwdforget/auth";
    public static final String userTradePwdForgetSetUrl = baseUrl + "/user/trade/pwdforget/set";
    public static final String aboutUsUrl = baseUrl + "/about/us";
    public static final String userBankCardsAddUrl = baseUrl + "/user/bank/cards/add";
    public static final String userTradePwdSetAuthUrl = baseUrl + "/user/trade/pwdset/auth";
    public static final String userTradePwdSetUrl = baseUrl + "/user/trade/pwdset";
    public static final String userPushRegisterUrl = baseUrl + "/user/push/register";
    public static final String feedbackSubmitUrl = baseUrl + "/feedback/submit";
    public static final String feedbackListUrl = baseUrl + "/feedback/list";
    public static final String shareNotifyUrl = baseUrl + "/share/notify";
    public static final String imageConfigUrl = baseUrl + "/image/config";
    public static final String shareConfigUrl = baseUrl + "/share/config";
    public static final String userLoginPwdCheckUrl = baseUrl + "/user/login/pwdcheck";
    public static final String productCardsUrl = baseUrl + "/product/cards";
    public static final String orderHistoryUrl = baseUrl + "/order/history";
    public static final String drawbackSmsUrl = baseUrl + "/drawback/sms";
    public static final String drawbackDoUrl = baseUrl + "/drawback/do";
    public static final String sysNoteUrl = baseUrl + "/sys/note";
    public static final String userNotificationsUrl = baseUrl + "/user/notifications";
    public static final String singleAssetDetailUrl = baseUrl + "/single/asset/detail";
    public static final String fundAuthCodeSendUrl = baseUrl + "/fund/auth/code/send";
    public static final String fundAuthCodeVerifyUrl = baseUrl + "/fund/auth/code/verify";
    public static final String fundBankBranchCityListUrl = baseUrl + "/fund/bank/branch/city/list";
    public static final String fundBankBranchListUrl = baseUrl + "/fund/bank/branch/list";
    public static final String cityListUrl = baseUrl + "/city/list";
    public static final String validInsuranceUrl = baseUrl + "/valid/insurance";
    public static final String rsaPubKeyUrl = baseUrl + "/rsa/pub/key";
    public static final String contInvestCreateUrl = baseUrl + "/cont/invest/create";
    public static final String contInvestUpdateUrl = baseUrl + "/cont/invest/update";
    public static final String contInvestCancelUrl = baseUrl + "/cont/invest/cancel";
    public static final String contInvestCheckUrl = baseUrl + "/cont/invest/check";
    public static final String productListForContInvestUrl = baseUrl + "/product/list/for/cont/invest";
    public static final String assetChannelStatUrl = baseUrl + "/asset/channel/stat";
    public static final String assetPaybackUrl = baseUrl + "/asset/payback";
    public static final String alertUrl = baseUrl + "/alert";
    public static final String alertsUrl = baseUrl + "/alerts";
    public static final String alertRecordUrl = baseUrl + "/alert/record";
    public static final String fundRedeemValidUrl = baseUrl + "/fund/redeem/valid";
    public static final String fundRedeemUrl = baseUrl + "/fund/redeem";
    public static final String fundRedeemAlertUrl = baseUrl + "/fund/redeem/alert";
    public static final String fundAssetDailyYieldUrl = baseUrl + "/fund/asset/daily/yield";
    public static final String portfolioTransferRecordsUrl = baseUrl + "/portfolio/transfer/records";
    public static final String portfolioValidTransferUrl = baseUrl + "/portfolio/valid/transfer";
    public static final String portfolioTransferDoUrl = baseUrl + "/portfolio/transfer/do";
    public static final String userValidAppointmentUrl = baseUrl + "/user/valid/appointment";
    public static final String userCancelAppointmentUrl = baseUrl + "/user/cancel/appointment";
    public static final String userSetAppointmentUrl = baseUrl + "/user/set/appointment";
    public static final String userCheckAppointmentUrl = baseUrl + "/user/check/appointment";
    public static final String accountUpgradeAgreeUrl = baseUrl + "/account/upgrade/agree";
    public static final String voiceCreateUrl = baseUrl + "/voice/create";
    public static final String voiceCheckUrl = baseUrl + "/voice/check";
    public static final String voiceTestUrl = baseUrl + "/voice/test";
    public static final String assetStatSimpleUrl = baseUrl + "/asset/stat/simple";
    public static final String assetPaybackListUrl = baseUrl + "/asset/payback/list";
    public static final String liquidateStartUrl = baseUrl + "/liquidate/start";
    public static final String productFangdaibaoDuedateUrl = baseUrl + "/product/fangdaibao/duedate";
    public static final String fundHistoryDataUrl = baseUrl + "/fund/history/data";
    /**
     * Maps a full endpoint address without query string to a cache time in milliseconds. It is
     * public, non-final and mutable, so other code may add, replace or remove entries at run time,
     * and getCacheDuration sees those changes. It must be declared above the static block, because
     * reading a field declared later by its simple name in a static initializer is an illegal
     * forward reference.
     */
    public static Map<String, Long> cacheDurations = new HashMap<>();

    /**
     * Fields declared after cacheDurations are still assigned before the static block runs, since
     * that block comes later in the text. The block may use any address declared above it.
     */
    public static final String liquidateConfirmUrl = baseUrl + "/liquidate/confirm";
    public static final String liquidateCancelUrl = baseUrl + "/liquidate/cancel";
    public static final String liquidateCheckUrl = baseUrl + "/liquidate/check";
    public static final String orderCancelUrl = baseUrl + "/order/cancel";
    public static final String liquidateProductUrl = baseUrl + "/liquidate/product";
    public static final String pointAssetUrl = baseUrl + "/point/asset";
    public static final String userRemindersUrl = baseUrl + "/user/reminders";
    public static final String userRemindersSetUrl = baseUrl + "/user/reminders/set";
    public static final String productFundListUrl = baseUrl + "/product/fund/list";
    public static final String productAutoInvestListUrl = baseUrl + "/product/auto_invest/list";
    public static final String fundAutoInvestShowUrl = baseUrl + "/fund/auto/invest/show";
    public static final String fundAutoInvestSmsUrl = baseUrl + "/fund/auto/invest/sms";
    public static final String fundAutoInvestDoUrl = baseUrl + "/fund/auto/invest/do";
    public static final String fundAutoInvestListUrl = baseUrl + "/fund/auto/invest/list";
    public static final String fundAutoInvestDetailUrl = baseUrl + "/fund/auto/invest/detail";
    public static final String fundAutoInvestStopUrl = baseUrl + "/fund/auto/invest/stop";
    public static final String fetchPaybackAccountUrl = baseUrl + "/fetch/payback/account";
    public static final String assetSetPaybackAccountUrl = baseUrl + "/asset/set/payback/account";
    public static final String accountDetailsUrl = baseUrl + "/account/details";
    public static final String accountUrl = baseUrl + "/account";
    public static final String validWithdrawUrl = baseUrl + "/valid/withdraw";
    public static final String validRechargeUrl = baseUrl + "/valid/recharge";
    public static final String rechargeSmsUrl = baseUrl + "/recharge/sms";
    public static final String rechargeSmsResendUrl = baseUrl + "/recharge/sms/resend";
    public static final String rechargeDoUrl = baseUrl + "/recharge/do";
    public static final String withdrawSmsUrl = baseUrl + "/withdraw/sms";
    public static final String withdrawSmsResendUrl = baseUrl + "/withdraw/sms/resend";
    public static final String withdrawDoUrl = baseUrl + "/withdraw/do";
    public static final String productFundSearchUrl = baseUrl + "/product/fund/search";
    public static final String productFundSubjectUrl = baseUrl + "/product/fund/subject";
    public static final String suixinbaoRedeemUrl = baseUrl + "/suixinbao/redeem";
    public static final String singleAssetDividendsListUrl = baseUrl + "/single/asset/dividends/list";
    public static final String portfolioRedeemAlertUrl = baseUrl + "/portfolio/redeem/alert";
    public static final String suixinbaoRedeemValidUrl = baseUrl + "/suixinbao/redeem/valid";
    public static final String portfolioRedeemValidUrl = baseUrl + "/portfolio/redeem/valid";
    public static final String portfolioRedeemUrl = baseUrl + "/portfolio/redeem";
    public static final String singleAssetDividendsUrl = baseUrl + "/single/asset/dividends";
    public static final String productDiscountListUrl = baseUrl + "/product/discount/list";
    public static final String liquidateProductDiscountUrl = baseUrl + "/liquidate/product/discount";
    public static final String fundReassessActionUrl = baseUrl + "/fund/reassess/action";
    public static final String fundReassessProductsUrl = baseUrl + "/fund/reassess/products";
    public static final String fundWarnalertClickUrl = baseUrl + "/fund/warnalert/click";
    public static final String fundAutoInvestPaydateUrl = baseUrl + "/fund/auto/invest/paydate";
    public static final String bankCardIdentifyUrl = baseUrl + "/bank/card/identify";
    public static final String userRiskTestUrl = baseUrl + "/user/risk/test";
    public static final String userRiskTestSubmitUrl = baseUrl + "/user/risk/test/submit";
    public static final String userContinvestActiveUrl = baseUrl + "/user/continvest/active";
    public static final String newUserProductsUrl = baseUrl + "/new/user/products";
    public static final String pensionCalculateProgramsUrl = baseUrl + "/pension/calculate/programs";
    public static final String fundBankBranchProvinceListUrl = baseUrl + "/fund/bank/branch/province/list";
    public static final String pensionPlanPauseUrl = baseUrl + "/pension/plan/pause";
    public static final String pensionPlanRestartUrl = baseUrl + "/pension/plan/restart";
    public static final String pensionPlanArticleUrl = baseUrl + "/pension/plan/article";
    public static final String pensionProgramStartUrl = baseUrl + "/pension/program/start";
    public static final String pensionPlanArticleListUrl = baseUrl + "/pension/plan/article/list";
    public static final String pensionPlanArticleLikeUrl = baseUrl + "/pension/plan/article/like";
    public static final String pensionPlanArticleLikeCancelUrl = baseUrl + "/pension/plan/article/like/cancel";
    public static final String pensionPlanProductDescUrl = baseUrl + "/pension/plan/product/desc";
    public static final String pensionProjectUrl = baseUrl + "/pension/project";
    public static final String pensionPlanShowUrl = baseUrl + "/pension/plan/show";
    public static final String pensionPlanDetailUrl = baseUrl + "/pension/plan/detail";
    public static final String modifyReservePhoneSmsUrl = baseUrl + "/modify/reservephone/sms";
    public static final String pensionPlanStartUrl = baseUrl + "/pension/plan/start";
    public static final String pensionRedeemUrl = baseUrl + "/pension/redeem";
    public static final String pensionRedeemValidUrl = baseUrl + "/pension/redeem/valid";
    public static final String unbindingUbaValidUrl = baseUrl + "/unbinding/uba/valid";
    public static final String modifyReservePhoneVerifyUrl = baseUrl + "/modify/reservephone/verify";
    public static final String unbindingUbaConfirmUrl = baseUrl + "/unbinding/uba/confirm";
    public static final String unbindingUbaCheckUrl = baseUrl + "/unbinding/uba/check";
    public static final String pensionProgramUpdateUrl = baseUrl + "/pension/program/update";
    public static final String fundAutoInvestTerminationUrl = baseUrl + "/fund/auto/invest/termination";
    public static final String pensionFeeUrl = baseUrl + "/pension/fee";
    public static final String userExistVoiceAuthUrl = baseUrl + "/user/exist/voice/auth";
    public static final String pensionPlanDateModifyUrl = baseUrl + "/pension/plan/date/modify";
    public static final String investmentPlanningUrl = baseUrl + "/investment/planning";
    public static final String imageUploadUrl = baseUrl + "/image/upload";
    public static final String houseCalculateProgramsUrl = baseUrl + "/house/calculate/programs";
    public static final String imageDownloadUrl = baseUrl + "/image/download";
    public static final String pensionPlanSubmitUrl = baseUrl + "/pension/plan/submit";
    public static final String housePageInfoUrl = baseUrl + "/house/page/info";
    public static final String housePlanShowUrl = baseUrl + "/house/plan/show";
    public static final String houseProgramStartUrl = baseUrl + "/house/program/start";
    public static final String housePlanDetailUrl = baseUrl + "/house/plan/detail";
    public static final String housePlanSubmitUrl = baseUrl + "/house/plan/submit";
    public static final String redeemManagementUrl = baseUrl + "/redeem/management";
    public static final String houseRedeemUrl = baseUrl + "/house/redeem";
    public static final String housePlanPauseUrl = baseUrl + "/house/plan/pause";
    public static final String housePlanDateModifyUrl = baseUrl + "/house/plan/date/modify";
    public static final String housePlanRestartUrl = baseUrl + "/house/plan/restart";
    public static final String houseRedeemValidUrl = baseUrl + "/house/redeem/valid";
    public static final String trusteeshipAccountQueryUrl = baseUrl + "/trusteeship/account/query";
    public static final String portfolioPlanFeeUrl = baseUrl + "/portfolioplan/fee";
    public static final String trusteeshipPwdVerifyQueryUrl = baseUrl + "/trusteeship/pwdverify/query";
    public static final String queryTrusteeshipUrl = baseUrl + "/query/trusteeship/url";
    public static final String tasklistUrl = baseUrl + "/tasklist";
    public static final String portfolioPlanConsultSubmitUrl = baseUrl + "/portfolio/plan/consult/submit";
    public static final String pensionProgramTrialVersionStartUrl = baseUrl + "/pension/program/trial/version/start";
    public static final String userBankCardsChangeUrl = baseUrl + "/user/bank/cards/change";
    public static final String financialCourseEpisodeStartUrl = baseUrl + "/financial/course/episode/start";
    public static final String portfolioPlanAutoContInvestConfirmUrl = baseUrl + "/portfolio/plan/auto/cont/invest/confirm";
    public static final String financialCoursesUrl = baseUrl + "/financial/courses";
    public static final String portfolioPlanAssetRedeemUrl = baseUrl + "/portfolio/plan/asset/redeem";
    public static final String wangCourseUrl = baseUrl + "/wang/course";
    public static final String financialCoursePlayerUrl = baseUrl + "/financial/course/player";
    public static final String financialCourseListUrl = baseUrl + "/financial/course/list";
    public static final String financialCourseEpisodeFinishUrl = baseUrl + "/financial/course/episode/finish";
    public static final String financialCourseDailyAwardReceiveUrl = baseUrl + "/financial/course/daily/award/receive";
    public static final String educationPlanRestartUrl = baseUrl + "/education/plan/restart";
    public static final String educationPlanTransferStartUrl = baseUrl + "/education/plan/transfer/start";
    public static final String portfolioOrderHistoryUrl = baseUrl + "/portfolio/order/history";
    public static final String educationPlanTransferDetailUrl = baseUrl + "/education/plan/transfer/detail";
    public static final String educationPlanTransferSubmitUrl = baseUrl + "/education/plan/transfer/submit";
    public static final String trusteeshipPayQueryUrl = baseUrl + "/trusteeship/pay/query";
    public static final String zhiwangSecondFloorUrl = baseUrl + "/zhiwang/second/floor";
    public static final String contInvestDetailUrl = baseUrl + "/cont/invest/detail";
    public static final String newTrusteeshipAccountQueryUrl = baseUrl + "/new/trusteeship/account/query";
    public static final String userSignContractUrl = baseUrl + "/user/sign/contract";
    public static final String trusteeshipRechargeQueryUrl = baseUrl + "/trusteeship/recharge/query";

    static {
        // 3600 * 24 * 1000L is 86,400,000 ms, one day. The long literal makes the product a long,
        // so the divisions on the following lines are done in long arithmetic.
        cacheDurations.put(aboutUsUrl, 3600 * 24 * 1000L);
        // 86,400,000 / 96 = 900,000 ms, fifteen minutes, so the product list is reused for at most
        // a quarter of an hour.
        cacheDurations.put(productListUrl, 3600 * 24 * 1000L / 96L);
        // 86,400,000 / 48 = 1,800,000 ms, thirty minutes. The int 48 is promoted to long because
        // the left side is already long. The fund history entry below uses the same half hour.
        cacheDurations.put(shareConfigUrl, 3600 * 24 * 1000L / 48);
        cacheDurations.put(fundHistoryDataUrl, 3600 * 24 * 1000L / 48);
        // Same fifteen-minute window as the product list: 900,000 ms.
        cacheDurations.put(homepageUrl, 3600 * 24 * 1000L / 96L);
        // 3600 * 1000L is 3,600,000 ms, one hour. The same value is used for the auto-invest list
        // on the next line.
        cacheDurations.put(productFundListUrl, 3600 * 1000L);
        cacheDurations.put(productAutoInvestListUrl, 3600 * 1000L);
    }

    // Cache time in ms for the URL without its query string; 0 if it is not cached
    public static long getCacheDuration(String requestURL) {
        // Starts as the whole address, so an address with no query string is compared exactly as
        // given. A null argument throws NullPointerException at the indexOf call below, because
        // there is no null check.
        String url = requestURL;
        // The test is "> 0", not ">= 0". An absent "?" (indexOf gives -1) or a "?" as the very
        // first character leaves the string whole. For example, productListUrl + "?page=2" has its
        // "?" well past index 0 and is cut.
        if (requestURL.indexOf("?") > 0) {
            // Everything from the first "?" onward is dropped, so all query parameters share one
            // duration. Tracing productListUrl + "?page=2": the cut leaves exactly productListUrl,
            // which matches its key and yields 900,000.
            url = requestURL.substring(0, requestURL.indexOf("?"));
        }
        // Scans every key rather than calling get, so that addresses differing only in letter
        // case, such as an upper-case scheme or host, still match. The cost grows with the number
        // of entries. If two keys ever differed only in case, which one matches first would depend
        // on HashMap iteration order; the keys put above all differ in more than case.
        for (String key : cacheDurations.keySet()) {
            if (url.equalsIgnoreCase(key)) {
                // The stored Long is unboxed to the long return type. A null value placed in the
                // public map by other code would throw NullPointerException here instead of
                // returning.
                return cacheDurations.get(key);
            }
        }
        // Zero is the "not cached" answer. It is returned for every address with no entry,
        // including one whose base or path differs by even a trailing "/", since the comparison
        // needs the whole remaining string to be equal.
        return 0L;
    }

}
