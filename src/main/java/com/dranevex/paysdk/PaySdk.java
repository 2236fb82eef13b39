/*
 * Static entry point for the payment flow. pay() stores the second-pay flag and the mode in static
 * fields that other code reads (PayFlagCallback reads payMode). It then checks the network and the
 * order and starts a PayFlagRequest; otherwise it shows a toast. Results posted to the main-thread
 * handler are passed to the CallbackManager that registerCallback() fills.
 */
package com.dranevex.paysdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.dranevex.paysdk.bean.OrderInfo;
import com.dranevex.paysdk.bean.PayResult;
import com.dranevex.paysdk.config.BankConfig;
import com.dranevex.paysdk.callback.CallbackManager;
import com.dranevex.paysdk.protocol.NetworkUtils;
import com.dranevex.paysdk.protocol.RequestClient;
import com.dranevex.paysdk.util.BankCardValidator;
import com.dranevex.paysdk.util.IdValidator;
import com.dranevex.paysdk.ui.SharedToastUtil;

/**
 * The Class PaySdk.<br>
 * 接口类<br>
 */
public class PaySdk {
    /**
     * A single manager per process. Callbacks registered here receive the results relayed by
     * handler.
     */
    private static final CallbackManager callbackManager = new CallbackManager();
    public static boolean debugMode = false;
    public static boolean secondPayEnabled = false;
    /**
     * 1 selects the card-first checks in validateOrder and the add-card route in PayFlagCallback.
     */
    public static int payMode = 0;
    /**
     * The cashier pages send the payment result here (msg.obj, null when the page was closed
     * without one), and it is handed to the registered callbacks.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj must be a PayResult or null. Any other type fails the cast.
            callbackManager.onPayResult((PayResult) msg.obj);
        }
    };

    /**
     * <p>支付入口</p>
     */
    public static void pay(Activity activity, OrderInfo order, boolean secondPayEnabled, int mode) {
        // These are set before the checks, so the mode stays changed even when the call stops at a
        // toast.
        PaySdk.secondPayEnabled = secondPayEnabled;
        PaySdk.payMode = mode;
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            SharedToastUtil.showToast(activity, "网络或服务器错误,请稍后重试!");
            return;
        }
        String msg = validateOrder(order, mode);
        if (msg.equals("0000")) {
            new PayFlagRequest(activity, order).start();
        } else {
            SharedToastUtil.showToast(activity, msg);
        }
    }

    /**
     * Returns "0000" when every required field is non-empty and, in mode 1, the card checks pass.
     * Otherwise it returns the message to show. For example, mode 1 with an authCode but an empty
     * phoneNo returns the second-pay message.
     */
    private static String validateOrder(OrderInfo order, int mode) {
        if (order != null
                && !TextUtils.isEmpty(order.channelId)
                && !TextUtils.isEmpty(order.merchId)
                && !TextUtils.isEmpty(order.userId)
                && !TextUtils.isEmpty(order.paymentTp)
                && !TextUtils.isEmpty(order.bizId)
                && !TextUtils.isEmpty(order.bizTp)
                && !TextUtils.isEmpty(order.amount)
                && !TextUtils.isEmpty(order.notifyUrl)
                && !TextUtils.isEmpty(order.acqId)
                && !TextUtils.isEmpty(order.productInfo)
                && !TextUtils.isEmpty(order.sign)) {

            // 卡前置
            if (mode == 1) {
                if (TextUtils.isEmpty(order.cardBankId) || !BankConfig.isValidBankId(order.cardBankId) || TextUtils.isEmpty(order.cardBankName)) {
                    return "卡前置版必须传入bankId 或 bankId不合法 或 没有银行名称";
                } else if (!TextUtils.isEmpty(order.cardNo) && !BankCardValidator.isValidBankCard(order.cardNo)) {
                    return "卡前置版传入银行卡号不合法";
                } else if (!TextUtils.isEmpty(order.identNo) && !IdValidator.isValidIdNumber(order.identNo)) {
                    return "卡前置版传入身份证号不合法";
                } else if (!TextUtils.isEmpty(order.phoneNo) && !BankCardValidator.findMatch(order.phoneNo)) {
                    return "卡前置版传入手机号不合法";
                } else if (!TextUtils.isEmpty(order.authCode) && (TextUtils.isEmpty(order.phoneNo) || TextUtils.isEmpty(order.cardNo))) {
                    return "卡前置版二次支付需要传入银行卡号,手机号,授权码";
                }
            }

            return "0000";
        }
        return "缺少必要参数";
    }

    /**
     * @return the callbackManager
     */
    public static CallbackManager getCallbackManager() {
        return callbackManager;
    }
    

    public static Handler getHandler() {
        return handler;
    }

    /**
     * <p>初始化</p>
     */
    public static void init(Context context) {
        // Creates the RequestClient instance before pay(). PayFlagRequest also calls getInstance.
        RequestClient.getInstance(context);
    }

    /**
     * 注册回调
     */
    public static void registerCallback(PayCallback callback) {
        callbackManager.register(callback);
    }

}
