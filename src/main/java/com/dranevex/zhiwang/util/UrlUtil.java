/*
 * Maps callback URLs from web pages to native app actions. handleUrlOrOpenExternal parses the URL,
 * reads its "callback" query parameter and tests it against a long chain of targets in order. A
 * matching branch closes the page with a result, starts a screen, posts an EventBus event, or
 * sends a network request whose listener opens a screen later, and then returns true to mark the
 * URL as consumed. Targets that match none of these fall to OuterTargetUtil's registered targets,
 * then to external opening when enabled, and otherwise return false so the web page handles the
 * URL. The private and public helpers below run the multi-step flows for liquidation, continued
 * investment and sharing, and build URLs with an added query parameter.
 */
package com.dranevex.zhiwang.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.BaseShareActivity;
import com.dranevex.zhiwang.activity.ClassifiedFundListActivity;
import com.dranevex.zhiwang.activity.FundTopicActivity;
import com.dranevex.zhiwang.activity.WebActivity;
import com.dranevex.zhiwang.activity.asset.LiquidateActivity;
import com.dranevex.zhiwang.activity.asset.ModifyPaybackAccountActivity;
import com.dranevex.zhiwang.activity.asset.education.TransferWarehouseStartActivity;
import com.dranevex.zhiwang.activity.asset.fund.FundReassessActivity;
import com.dranevex.zhiwang.activity.asset.pension.PortfolioPensionActivity;
import com.dranevex.zhiwang.activity.asset.pension.ProductAnalysisActivity;
import com.dranevex.zhiwang.activity.balance.BalanceRecordListActivity;
import com.dranevex.zhiwang.activity.house.HouseCalculateActivity;
import com.dranevex.zhiwang.activity.lesson.InvestPlanLessonActivity;
import com.dranevex.zhiwang.activity.more.AlarmSettingActivity;
import com.dranevex.zhiwang.activity.more.FeedbackActivity;
import com.dranevex.zhiwang.activity.pension.PensionArticleListActivity;
import com.dranevex.zhiwang.activity.productlist.DiscountProductListActivity;
import com.dranevex.zhiwang.activity.result.LiquidateResultActivity;
import com.dranevex.zhiwang.activity.tradepwd.ForgetTradePasswordActivity;
import com.dranevex.zhiwang.bean.ArticleListBean;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.OuterTarget;
import com.dranevex.zhiwang.bean.Reminders;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.dialog.ShareDialog;
import com.dranevex.zhiwang.event.OnOpenRatingEvent;
import com.dranevex.zhiwang.event.OnRefreshAssetEvent;
import com.dranevex.zhiwang.event.OnRefreshVipInfoEvent;
import com.dranevex.zhiwang.event.OnRiskTestEndEvent;
import com.dranevex.zhiwang.http.ArticleListHttper;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.LiquidateHttper;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.Toast;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Holds only static methods; every entry point needs a live BaseActivity, which serves as the
 * context, the result receiver and the owner of progress dialogs.
 */
public class UrlUtil {

    /**
     * Same dispatch with external opening turned off, so a URL that no branch recognises returns
     * false and stays with the caller.
     */
    public static boolean handleUrl(BaseActivity context, String handleUrl) {
        return handleUrlOrOpenExternal(context, handleUrl, false);
    }

    /**
     * Returns true when the URL was consumed natively and false when the caller should let the web
     * page load it. Branch order matters: an earlier check with a narrower condition, such as
     * buy_product with a web flag or productdetail with no_action, wins over the general
     * outer-target handling further down.
     */
    public static boolean handleUrlOrOpenExternal(BaseActivity context, String handleUrl, boolean openExternalEnabled) {
        // An empty or null URL is reported as consumed, so the caller does nothing with it.
        if (TextUtils.isEmpty(handleUrl)) {
            return true;//消费
        }
        Uri uri;
        // A URL that fails to parse is also swallowed rather than passed back to the web page.
        try {
            uri = Uri.parse(handleUrl);
        } catch (Exception e) {
            return true;
        }
        // Null when the URL has no callback parameter; every equalsIgnoreCase and TextUtils.equals
        // test below is then false for it.
        String callbackTarget = uri.getQueryParameter("callback");
        if ("finish".equalsIgnoreCase(callbackTarget)) {//通用关闭页面接口
            context.setResult(Activity.RESULT_OK);
            context.finish();
            return true;
        }
        // The request is asynchronous; this returns before continueInvest decides which screen to
        // open.
        if ("cont_invest".equalsIgnoreCase(callbackTarget)) {//续投
            continueInvest(context);
            return true;
        }
        // Starts the reassessment screen and then finishes the current one, so Back does not
        // return to this web page.
        if ("fund_reassess".equalsIgnoreCase(callbackTarget)) {//基金重新评测
            Intent it = new Intent(context, FundReassessActivity.class);
            context.startActivity(it);
            context.finish();
            return true;
        }
        // Only broadcasts the event; the current page stays open.
        if ("risk_test_end".equalsIgnoreCase(callbackTarget)) {//基金风险测试结束
            EventBus.getDefault().post(new OnRiskTestEndEvent());
            return true;
        }
        if ("fund_redeem".equalsIgnoreCase(callbackTarget)) {//基金赎回成功
            context.setResult(Activity.RESULT_OK);
            context.finish();
            return true;
        }
        // The id string goes through StringUtil.parseLongOrZero, and the "context" parameter is
        // passed on unchanged to the pension screen.
        if ("pension_product".equalsIgnoreCase(callbackTarget)) {
            String pensionPortfolioId = uri.getQueryParameter("portfolio_pension_id");
            String pensionOssCallbackTarget = uri.getQueryParameter("context");
            Intent intent = PortfolioPensionActivity.newIntent(context, StringUtil.parseLongOrZero(pensionPortfolioId), pensionOssCallbackTarget);
            context.startActivity(intent);
            return true;
        }
        // Matched with case-sensitive equals, unlike most targets here, so "Pension_Trial_Version"
        // would not match.
        if ("pension_trial_version".equals(callbackTarget)) {
            context.queryPensionPlanAndBuy();
            return true;
        }
        if ("portfolio_change_card".equals(callbackTarget)) {// 投资计划改绑银行卡
            String assetId = uri.getQueryParameter("asset_id");
            ContextUtil.openAssetDetailFrom(context, assetId, "web_portfolio_change_card");
            return true;
        }
        if ("financial_course_list".equalsIgnoreCase(callbackTarget)) {//理财课
            String financialCourseId = uri.getQueryParameter("financial_course_id");
            Intent intent = InvestPlanLessonActivity.createIntent(context, StringUtil.parseLongOrZero(financialCourseId), null);
            // With CLEAR_TOP and SINGLE_TOP, an existing lesson screen in the task is brought
            // forward with the activities above it removed, and it receives the new intent instead
            // of a second instance being created.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
            return true;
        }
        if ("financial_lesson".equalsIgnoreCase(callbackTarget)) {
            ContextUtil.openFQLesson(context);
            return true;
        }
        if ("web_agree_protocol".equalsIgnoreCase(callbackTarget)) {
            context.setResult(Activity.RESULT_OK);
            context.finish();
            return true;
        }
        // Case-sensitive match; when no user is signed in nothing happens, but the URL is still
        // consumed.
        if ("reset_trade_password".equals(callbackTarget)) {//重置交易密码
            User u = QxfApplication.getCurrentUser();
            if (u != null)
                context.requestAndOpenActivity(u.mobile_phone, 3, ForgetTradePasswordActivity.class, u);
            return true;
        }
        if ("auto_invest_rank".equalsIgnoreCase(callbackTarget)) {//自动投资Rank
            context.startActivity(ClassifiedFundListActivity.createIntent(context, "auto_invest"));
            return true;
        }
        if ("fund_related_asset".equalsIgnoreCase(callbackTarget)) {//跳转关联资产
            String assetId = uri.getQueryParameter("asset_id");
            // Android treats a value of "false" or "0" as false and any other present value as
            // true; the default false applies only when the parameter is absent.
            boolean backToNative = uri.getBooleanQueryParameter("back_to_native", false);
            if (backToNative) {
                // The refresh flag is set before the detail screen opens so that the asset screens
                // reload on return.
                SharedPrefsUtil.putBoolean("refresh_asset", true);
                ContextUtil.openAssetDetailFrom(context, assetId, null);
            } else {
                ContextUtil.openAssetDetail(context, assetId);
            }
            return true;
        }
        // Applies only in share-capable activities; in any other activity this check fails and the
        // URL continues down the chain.
        if ("shareto".equalsIgnoreCase(callbackTarget) &&
                context instanceof BaseShareActivity) {
            //分享
            showShareDialog((BaseShareActivity) context, uri);
            return true;
        }
        if ("wx_auth".equalsIgnoreCase(callbackTarget) &&
                context instanceof BaseShareActivity) {
            //微信授权回调
            ((BaseShareActivity) context).loginWeChat();
            return true;
        }
        // Only the id "checkin" triggers work: the stored reminder under that key is rescheduled
        // through the delay alarm. Other ids are consumed without any effect.
        if ("cancel_reminder".equalsIgnoreCase(callbackTarget)) {
            String callbackTargetId = uri.getQueryParameter("id");
            if ("checkin".equals(callbackTargetId)) {
                Reminders reminders = SharedPrefsUtil.getObject("checkin", Reminders.class);
                if (reminders != null) {
                    context.sendAlarmBroadcast("alarm_action_delay", reminders, true);
                }
            }
            //消费
            return true;
        }
        // Signed in with a product id starts the purchase check. Signed in without one does
        // nothing. Signed out stores the id as pending and opens registration for request code
        // 5003, so the purchase can resume afterwards.
        if ("auto_invest".equalsIgnoreCase(callbackTarget)) {//开通自动投资
            String productId = uri.getQueryParameter("product_id");
            if (QxfApplication.isLogin()) {
                if (!TextUtils.isEmpty(productId)) {
                    context.checkAndBuyProduct(StringUtil.parseLongOrZero(productId), 0L);
                }
            } else {
                context.putPendingString("product_id", productId);
                Intent it = BaseActivity.createRegisterIntent(context);
                it.putExtra("product_id", productId);
                context.startActivityForResult(it, 5003);
            }
            return true;
        }
        // Returns the chosen delivery address to the calling activity; any parameter missing from
        // the URL is put as a null extra.
        if ("address".equalsIgnoreCase(callbackTarget)) {
            Intent intent = new Intent();
            intent.putExtra("name", uri.getQueryParameter("name"));
            intent.putExtra("mobile_phone", uri.getQueryParameter("mobile_phone"));
            intent.putExtra("address", uri.getQueryParameter("address"));
            intent.putExtra("address_url", uri.getQueryParameter("address_url"));
            intent.putExtra("email", uri.getQueryParameter("email"));
            intent.putExtra("deliver_address_id", uri.getQueryParameter("deliver_address_id"));
            context.setResult(Activity.RESULT_OK, intent);
            context.finish();
            return true;
        }
        // With bind_card=1 the result is set but the page is not finished. Any other value opens
        // the balance account and, with no return here, continues through the later checks, which
        // can end in a false return so the web page also loads.
        if ("balance_account".equalsIgnoreCase(callbackTarget)) {
            String  bindCard = uri.getQueryParameter("bind_card");
            if("1".equalsIgnoreCase(bindCard)){
                context.setResult(Activity.RESULT_OK);
                return true;
            }else {
                ContextUtil.goToBalanceAccount(context);
            }
            //未定的继续走h5
        }
        // Explicitly handed back to the web page.
        if ("drawback".equalsIgnoreCase(callbackTarget)) {//撤销
            return false;
        }
        if ("tracking".equalsIgnoreCase(callbackTarget)) {//跟踪
            TrackingUtil.onEvent(context, "Button",
                    uri.getQueryParameter("trackingtype"),
                    uri.getQueryParameter("label"),
                    uri.getQueryParameter("page"), null);
            return true;
        }
        if ("liquidate".equalsIgnoreCase(callbackTarget)) {//清仓
            // Parsed before the login check, but liquidation starts only for a signed-in user;
            // otherwise the URL is consumed silently.
            long assetId = StringUtil.parseLongOrZero(uri.getQueryParameter("asset_id"));
            if (QxfApplication.isLogin()) {
                startLiquidate(context, assetId);
            }
            return true;
        }
        if ("set_payback_account".equalsIgnoreCase(callbackTarget)) {
            final String assetId = uri.getQueryParameter("asset_id");
            // The progress dialog is created immediately and given to the listener. The modify
            // screen opens only after the asset request returns.
            AssetHttper.requestProductAsset(assetId, new ResponseListener(context, DialogUtil.showProgressDialog(context)) {

                @Override
                protected void onSuccess(JSONObject json) {
                    int returnCode = json.optInt("return_code", -1);
                    // return_code 0 carries the payback account info; any other code shows the
                    // server's return_message as a toast.
                    if (returnCode == 0) {
                        JSONObject o = json.optJSONObject("payback_account_info");
                        long id = StringUtil.parseLongOrZero(assetId);
                        String accounts = o.optString("accounts");
                        String tips = o.optString("tips");
                        Intent intent = new Intent(context, ModifyPaybackAccountActivity.class);
                        intent.putExtra("accounts", accounts);
                        intent.putExtra("tips", tips);
                        intent.putExtra("asset_id", id);
                        // Started for request code 3009 so the calling activity can react when the
                        // account change completes.
                        context.startActivityForResult(intent, 3009);
                    } else {
                        String errorMsg = json.optString("return_message");
                        Toast.makeText(context, errorMsg, 0).show();
                    }
                }

                @Override
                protected boolean interceptError(VolleyError error) {
                    return false;
                }
            });
            return true;
        }
        if ("discount_productlist".equalsIgnoreCase(callbackTarget)) {
            // The common request parameters are extended with the discount value, which is
            // captured again in the listener to build the list screen.
            Map<String, String> map = RequestManager.getCommonParams();
            String discount = uri.getQueryParameter("discount");
            map.put("discount", discount);
            ProductHttper.requestWithParams(URLConfig.productDiscountListUrl, map, new ResponseListener(context, DialogUtil.showProgressDialog(context)) {
                @Override
                protected void onSuccess(JSONObject json) {
                    // The returned product_categories string is used as the category id of the
                    // discounted list.
                    String categoryId = json.optString("product_categories");
                    Intent intent = DiscountProductListActivity.createIntent(context, categoryId, discount);
                    context.startActivity(intent);
                }

                @Override
                protected boolean interceptError(VolleyError error) {
                    return false;
                }
            });
            return true;
        }
        // Without a url parameter the callback falls back to the web page. Signed-in users open
        // the url in WebActivity with origin -1; others go to login carrying it as callback_url.
        if ("login".equalsIgnoreCase(callbackTarget)) {
            String url = uri.getQueryParameter("url");
            if (TextUtils.isEmpty(url)) {
                return false;
            } else {
                if (QxfApplication.isLogin()) {
                    Intent intent = new Intent(context, WebActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("where_url_come_from", -1);
                    context.startActivity(intent);
                } else {
                    Intent intent = BaseActivity.createLoginIntent(context);
                    intent.putExtra("callback_url", url);
                    context.startActivity(intent);
                }
            }
            return true;
        }
        // Same flow as login, except signed-out users are sent to registration instead.
        if ("register".equalsIgnoreCase(callbackTarget)) {
            String url = uri.getQueryParameter("url");
            if (TextUtils.isEmpty(url)) {
                return false;
            } else {
                if (QxfApplication.isLogin()) {
                    Intent intent = new Intent(context, WebActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("where_url_come_from", -1);
                    context.startActivity(intent);
                } else {
                    Intent intent = BaseActivity.createRegisterIntent(context);
                    intent.putExtra("callback_url", url);
                    context.startActivity(intent);
                }
            }
            return true;
        }
        if ("fundsubject".equalsIgnoreCase(callbackTarget)) {
            try {
                // Long.parseLong throws NumberFormatException for a null or non-numeric id, which
                // is caught below.
                long subjectId = Long.parseLong(uri.getQueryParameter("subject_id"));

                Intent intent = new Intent(context, FundTopicActivity.class);
                intent.putExtra("subject_id", subjectId);
                context.startActivity(intent);
                return true;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return false;//主题专栏id出错，交给web打开
            }
        }
        // Signed-out users are sent to registration with next_target set so that the reminder
        // settings can open after sign-up.
        if ("localnotify".equalsIgnoreCase(callbackTarget)) {//开启推送提醒
            if (QxfApplication.isLogin()) {
                Intent intent = new Intent(context, AlarmSettingActivity.class);
                context.startActivity(intent);
            } else {
                Intent it = BaseActivity.createRegisterIntent(context);
                it.putExtra("next_target", "go_reminder_setting");
                it.putExtra("where_url_come_from", 1);
                context.startActivity(it);
            }
            return true;
        }
        // Cancelling runs in two steps. The cancel target request comes first, and
        // showLiquidateResult then submits the cancellation.
        if ("cancel_liquidate".equalsIgnoreCase(callbackTarget)) {
            final long assetId = StringUtil.parseLongOrZero(uri.getQueryParameter("asset_id"));
            LiquidateHttper.requestLiquidateTarget(assetId, null, -1, "cancel", new ResponseListener(context, DialogUtil.showPayProgressDialog(context)) {
                @Override
                protected void onSuccess(JSONObject json) {
                    int returnCode = json.optInt("return_code", -1);
                    if (returnCode == 0) {
                        // When need_trusteeship is true the second request is sent with a null
                        // password. Otherwise the user enters a trade password first.
                        boolean needTrusteeShip = json.optBoolean("need_trusteeship", false);
                        if (needTrusteeShip) {
                            showLiquidateResult(context, assetId, null);
                        } else {
                            // The dialog is built inside a Runnable so that AmountUtil.runIfReady
                            // decides when, or whether, it appears.
                            Runnable action = () -> {
                                InputTradePasswordDialog inputPasswordDialog = new InputTradePasswordDialog(context);
                                inputPasswordDialog.setTitle(R.string.input_trade_password_title);
                                inputPasswordDialog.setMessage("");
                                inputPasswordDialog.setOnCancelListener(null);
                                inputPasswordDialog.setBuyButton(R.string.bt_confirm, (dialog, which) -> {
                                    // The encrypted password is read before the dismiss call and
                                    // then sent with the cancellation.
                                    String pass = inputPasswordDialog.getEncryptedPassword();
                                    inputPasswordDialog.dismiss();
                                    showLiquidateResult(context, assetId, pass);
                                });
                                inputPasswordDialog.show();
                            };
                            AmountUtil.runIfReady(context, action);
                        }
                    } else {
                        // A non-zero return code shows the server message in a top snackbar
                        // instead of a toast.
                        String errorMsg = json.optString("return_message");
                        TopSnackbarUtil.show(context, errorMsg);
                    }
                }

                @Override
                protected boolean interceptError(VolleyError error) {
                    return false;
                }
            });
            return true;
        }
        if ("pension_calculate".equalsIgnoreCase(callbackTarget)) {
            //养老测算拉起
            ContextUtil.openPensionCalculate(context, 0L, false, false);
            return true;
        }
        if ("invest_plan".equalsIgnoreCase(callbackTarget)) {
            ContextUtil.goToTabTwo(context);
            return true;
        }
        if ("feedback".equalsIgnoreCase(callbackTarget)) {
            Intent intent = new Intent(context, FeedbackActivity.class);
            context.startActivity(intent);
            return true;
        }
        // Only the low 16 bits of flag_web_activity are compared. For example, 0x10001 & 0xffff =
        // 1 finishes the page, while 2 fails the test, and buy_product then reaches the
        // outer-target branch below.
        if ("buy_product".equalsIgnoreCase(callbackTarget) && ((context.getIntent().getIntExtra("flag_web_activity", 0) & 0xffff) == 1)) {
            context.finish();
            return true;
        }
        // The category parameter must be present, though it may be empty. Without it, "assets"
        // falls through to the later checks.
        if ("assets".equalsIgnoreCase(callbackTarget) && uri.getQueryParameterNames().contains("category")) {//跳转资产tab
            ContextUtil.openAssetCategoryWithTab(context, uri.getQueryParameter("category"), null, uri.getQueryParameter("type"), true);
            return true;
        }
        // Sets the persisted refresh flag and also posts the event, covering screens that are not
        // currently subscribed.
        if ("refresh_asset".equalsIgnoreCase(callbackTarget)) {//通知资产刷新
            SharedPrefsUtil.putBoolean("refresh_asset", true);
            EventBus.getDefault().post(new OnRefreshAssetEvent());
            return true;
        }
        if ("allow_push".equalsIgnoreCase(callbackTarget)) {
            NotificationUtil.requestPushPermission(context);
            return true;
        }
        // The article list opens only on return_code 0; other codes end silently after the
        // progress dialog.
        if ("article_list".equalsIgnoreCase(callbackTarget)) {
            ArticleListHttper.requestArticleList(new ResponseListener(context, DialogUtil.showProgressDialog(context)) {
                @Override
                protected void onSuccess(JSONObject json) {
                    int returnCode = json.optInt("return_code", -1);
                    if (returnCode == 0) {
                        ArticleListBean articleListBean = GsonUtil.fromJson(json.toString(), ArticleListBean.class);
                        Intent intent = PensionArticleListActivity.newIntent(context, articleListBean);
                        context.startActivity(intent);
                    }
                }

                @Override
                protected boolean interceptError(VolleyError error) {
                    return false;
                }
            });
            return true;
        }
        if ("housing_calculate".equalsIgnoreCase(callbackTarget)) { //房产试算
            Intent intent = new Intent(context, HouseCalculateActivity.class);
            context.startActivity(intent);
            return true;
        }
        if ("open_rating".equalsIgnoreCase(callbackTarget)) {
            try {
                // The market URI names this app's package. On a device with no store app,
                // startActivity throws, and the catch shows a message dialog instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                context.startActivity(intent);

                // Posted only after the store opened without an exception.
                EventBus.getDefault().post(new OnOpenRatingEvent());
            } catch (Exception e) {
                DialogUtil.buildMessageDialogRes(context, "您尚未安装应用市场APP，请安装后再试", R.string.ok, null);
            }
            return true;
        }
        // Case-sensitive, and it requires no_action exactly "1". Any other productdetail URL goes
        // on to the outer-target branch.
        if (TextUtils.equals("productdetail", callbackTarget) &&
                TextUtils.equals("1", uri.getQueryParameter("no_action"))) {//无立即购买的产品详情页
            context.openProductWithoutBuyButton(StringUtil.parseLongOrZero(uri.getQueryParameter("product_id")));
            return true;
        }
        // This and the next two targets close the page with RESULT_OK, letting the opener continue
        // its own flow.
        if (TextUtils.equals("trusteeship_account_query", callbackTarget)) {
            context.setResult(Activity.RESULT_OK);//查询托管账户信息
            context.finish();
            return true;
        }
        if (TextUtils.equals("trusteeship_pwd_verify", callbackTarget)) {
            context.setResult(Activity.RESULT_OK);
            context.finish();
            return true;
        }
        if (TextUtils.equals("questionnaire_close", callbackTarget)) {
            context.setResult(Activity.RESULT_OK);
            context.finish();
            return true;
        }
        if (TextUtils.equals("account_balance_detail", callbackTarget)) { //余额记录
            Intent intent = new Intent(context, BalanceRecordListActivity.class);
            context.startActivity(intent);
            return true;
        }
        if (TextUtils.equals("education_transfer", callbackTarget)) { //教育资产手动转入
            // Opens the manual transfer flow for the asset_id taken from the URL.
            Intent intent = TransferWarehouseStartActivity.createIntent(context, StringUtil.parseLongOrZero(uri.getQueryParameter("asset_id")));
            context.startActivity(intent);
            return true;
        }
        if (TextUtils.equals("refresh_vip_info", callbackTarget)) {//刷新vip信息
            EventBus.getDefault().post(new OnRefreshVipInfoEvent());
            return true;
        }
        // Registered targets are packed into an OuterTarget carrying the full source URL, and the
        // fields below are filled according to the target name.
        if (OuterTargetUtil.isRegisteredTarget(callbackTarget)) {
            OuterTarget target = new OuterTarget();
            target.target = callbackTarget;
            target.sourceURL = handleUrl;
            if ("buy_product".equalsIgnoreCase(target.target)) {
                target.crowdFundPlanId = uri.getQueryParameter("crowd_fund_plan_id");
                target.context = uri.getQueryParameter("product_id");
                // prefer_amount, deliver_address_id and free_goods_id each go through
                // StringUtil.parseLongOrZero.
                target.prefer_amount = StringUtil.parseLongOrZero(uri.getQueryParameter("prefer_amount"));
                target.deliver_address_id = StringUtil.parseLongOrZero(uri.getQueryParameter("deliver_address_id"));
                target.free_goods_id = StringUtil.parseLongOrZero(uri.getQueryParameter("free_goods_id"));
            } else if ("productdetail".equalsIgnoreCase(target.target)) {
                String oss_context = uri.getQueryParameter("context");
                // Pension sub-products open the analysis screen directly and return, skipping
                // handleOuterTarget.
                if (TextUtils.equals("pension_subproduct", oss_context)) {
                    long mProductId = StringUtil.parseLongOrZero(uri.getQueryParameter("product_id"));
                    Intent intent = new Intent(context, ProductAnalysisActivity.class);
                    intent.putExtra("product_id", mProductId);
                    context.startActivity(intent);
                    return true;
                }
                target.crowdFundPlanId = uri.getQueryParameter("crowd_fund_plan_id");
                target.context = uri.getQueryParameter("product_id");
            } else if ("service_call".equalsIgnoreCase(target.target)) {
                target.context = uri.getQueryParameter("phone");
            }
            // Success needs no action here; failure only shows a generic load-failed toast.
            OuterTargetUtil.handleOuterTarget(context, target, new OuterTargetUtil.IOnHandleOuterTargetFail() {
                @Override
                public void onSuccess(String msg) {
                }

                @Override
                public void onFail(String msg) {
                    Toast.makeText(context, "加载失败", 0).show();
                }
            });
            return true;
        }
        // Reached only when nothing above consumed the URL; the URL is then opened through
        // ContextUtil.openUrl.
        if (openExternalEnabled) {
            ContextUtil.openUrl(context, handleUrl);
            return true;
        }
        return false;//没有被消费
    }

    /**
     * Sends the cancellation with the given password, or null for trusteeship accounts. The
     * liquidate_result string is deserialised into a KeyValue and shown on the result screen under
     * the cancel-success title.
     */
    private static void showLiquidateResult(final BaseActivity context, long asset_id, String trade_password) {
        LiquidateHttper.requestLiquidatePassword(asset_id, trade_password, new CommonQxfResponseListener(context, DialogUtil.showPayProgressDialog(context)) {

            @Override
            public void onDataReceived(JSONObject json) {
                String content = json.optString("liquidate_result");
                KeyValue liquidateResult = GsonUtil.fromJson(content, KeyValue.class);
                Intent intent = new Intent(context, LiquidateResultActivity.class);
                intent.putExtra("liquidate_result", liquidateResult);
                intent.putExtra("activity_title", context.getString(R.string.cancel_success));
                context.startActivity(intent);
            }
        });
    }

    /**
     * The asset id is stored as a pending value and the trusteeship check is made with request
     * code 9109. openLiquidateActivity is supplied as the callback that checkTrusteeshipStatus
     * receives.
     */
    public static void startLiquidate(final BaseActivity context, final long asset_id) {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("asset_id", StringUtil.longToString(asset_id));
        paramsMap.put("from", "liquidate");
        context.putPendingString("asset_id", String.valueOf(asset_id));
        context.checkTrusteeshipStatus(paramsMap, 9109, () -> openLiquidateActivity(context, asset_id));
    }

    /**
     * Fetches the liquidation start data and passes the liquidate_start_info string unparsed to
     * LiquidateActivity.
     */
    private static void openLiquidateActivity(final BaseActivity context, final long asset_id) {
        LiquidateHttper.requestLiquidate(asset_id, new ResponseListener(context, DialogUtil.showProgressDialog(context)) {

            @Override
            protected void onSuccess(JSONObject json) {
                Intent it = new Intent(context, LiquidateActivity.class);
                it.putExtra("asset_id", asset_id);
                it.putExtra("liquidate_display_info", json.optString("liquidate_start_info"));
                context.startActivity(it);
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        });
    }

    /**
     * Asks the server for assets eligible for continued investment and branches on the count. No
     * params are sent and no progress dialog is shown.
     */
    public static void continueInvest(final BaseActivity context) {
        ProductHttper.requestWithParams(URLConfig.userContinvestActiveUrl, null, new CommonQxfResponseListener(context, null) {
            @Override
            public void onDataReceived(JSONObject json) {
                String data = json.optString("asset_list");
                // asset_list is a JSON array of ids. For example, "[42]" gives a single element
                // and opens the detail of asset 42, while "[7,9]" opens the normal asset category
                // list.
                long[] aList = GsonUtil.fromJson(data, long[].class);
                // A missing, null or empty list shows a no-eligible-assets dialog and logs a
                // tracking event.
                if (aList == null || aList.length < 1) {
                    DialogUtil.buildMessageDialog(context, "您没有可续投的资产", context.getString(R.string.bt_confirm), null);
                    TrackingUtil.onEvent(context, "Show", "弹窗-无续投产品");
                } else {
                    if (aList.length == 1) {//单资产跳转资产详情，多项目跳转资产列表
                        long assetId = aList[0];
                        ContextUtil.openAssetDetailByType(context, assetId, null);
                    } else {
                        ContextUtil.openAssetCategory(context, "normal", null);
                    }
                }
            }
        });
    }

    /**
     * Builds the share dialog; the chosen channel index and the original URI go back to
     * shareFromUri.
     */
    private static void showShareDialog(final BaseShareActivity context, final Uri uri) {
        try {
            ShareDialog sd = new ShareDialog(context);
            sd.setOnShareListener((dialog, which) -> context.shareFromUri(which, uri));

            // Without a target parameter, setVisibleItems is never called and the dialog shows its
            // default channels.
            String targetString = uri.getQueryParameter("target");
            if (targetString != null) {
                String[] items = targetString.split(",");
                Set<Integer> v = new HashSet<>();
                for (String s : items) {
                    // Each comma-separated entry goes through StringUtil.parseIntOrZero into a
                    // set, so duplicates collapse. For example, "1,2,3" gives {1,2,3}.
                    v.add(StringUtil.parseIntOrZero(s));
                }
                // For image-only shares channel 2 is removed, so "1,2,3" becomes {1,3}.
                if ("image_only".equals(uri.getQueryParameter("type"))) {
                    v.remove(2);
                }
                sd.setVisibleItems(v);
            }
            sd.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends key=value only when the key is absent or has an empty value; otherwise the URL is
     * returned unchanged.
     */
    public static String appendQueryParam(String webUrl, String key, String value) {

        Uri uri = Uri.parse(webUrl);
        String oss_context = uri.getQueryParameter(key);
        if (TextUtils.isEmpty(oss_context)) {
            // The separator depends on existing parameters. "page?a=1" with k and v becomes
            // "page?a=1&k=v", and "page" becomes "page?k=v". A key that is present but empty gets
            // a second copy appended.
            Set<String> params = uri.getQueryParameterNames();
            if (params != null && params.size() > 0) {
                webUrl = StringUtil.concatNonEmpty(webUrl, "&", key, "=", value);
            } else {
                webUrl = StringUtil.concatNonEmpty(webUrl, "?", key, "=", value);
            }
        }
        return webUrl;
    }

}
