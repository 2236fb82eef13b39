package com.dranevex.paysdk.addcard;

import com.dranevex.paysdk.bean.PayOrderBean;
import com.dranevex.paysdk.crypto.Decryptor;
import com.dranevex.paysdk.http.HttpResponse;
import com.dranevex.paysdk.http.ResponseCallback;
import com.dranevex.paysdk.protocol.ResponseParser;
import com.dranevex.paysdk.ui.SharedToastUtil;
import com.dranevex.paysdk.util.DebugLog;
import com.dranevex.paysdk.util.StringMasker;

import java.lang.ref.WeakReference;

/**
 * 获取短信验证码回调
 */
final class MainPaySmsCodeCallback extends ResponseCallback {
    /**
     * Held weakly so an outstanding request does not keep the page reachable. A cleared reference
     * is handled like a finishing page.
     */
    private final WeakReference<MainPayProxy> pageRef;
    private String password;

    MainPaySmsCodeCallback(MainPayProxy mainPayActivity, String s) {
        pageRef = new WeakReference<>(mainPayActivity);
        // Used only in masked form, through maskPhone, in the success toast.
        password = s;
    }

    @Override
    public final void onResponse(HttpResponse response) {
      	MainPayProxy mainPayActivity = pageRef.get();
        if (mainPayActivity == null || mainPayActivity.isActivityFinishing()) return;
        mainPayActivity.hideLoading();
        String respMsg = Decryptor.decrypt(response.content.toString());
        PayOrderBean orderBean = ResponseParser.parseMessageResponse(respMsg);
        DebugLog.logInfo("smsCode = " + respMsg);

        if (orderBean != null) {
            // Only "0000" stores the returned data on the page.
            if ("0000".equals(orderBean.responseCode)) { // 短信验证码发送成功
            	SharedToastUtil.showToast(mainPayActivity.activity, StringMasker.maskPhone(password));
                mainPayActivity.smsInfo = orderBean.data;
            } else {
            	SharedToastUtil.showToast(mainPayActivity.activity, orderBean.responseMessage);
                // Any other code resets the countdown, the same as a network failure does.
                MainPayProxy.resetResendButton(mainPayActivity);
            }
        }
    }

    @Override
    public final void onFailure(Exception e) {
        e.printStackTrace();
      	MainPayProxy mainPayActivity = pageRef.get();
        if (mainPayActivity == null || mainPayActivity.isActivityFinishing()) return;
        mainPayActivity.hideLoading();
        SharedToastUtil.showToast(mainPayActivity.activity, "网络或服务器错误,请稍后重试!");
        MainPayProxy.resetResendButton(mainPayActivity);
    }
}
