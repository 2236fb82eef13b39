/*
 * Handles the server reply to a request for an SMS verification code on MainPayProxy. Each outcome
 * first hides the loading dialog. The decrypted, parsed reply then either stores its data in
 * smsInfo and shows the masked phone number, or shows the server message and resets the resend
 * button.
 */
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
     * Held weakly so a pending request does not keep a closed page alive. Both callbacks give up
     * if the page is gone or its activity is finishing.
     */
    private final WeakReference<MainPayProxy> pageRef;
    private String phoneNo;

    MainPaySmsCodeCallback(MainPayProxy mainPayProxy, String phoneNo) {
        pageRef = new WeakReference<>(mainPayProxy);
        this.phoneNo = phoneNo;
    }

    @Override
    public final void onResponse(HttpResponse response) {
      	MainPayProxy mainPayProxy = pageRef.get();
        if (mainPayProxy == null || mainPayProxy.isActivityFinishing()) return;
        mainPayProxy.hideLoading();
        String respMsg = Decryptor.decrypt(response.content.toString());
        PayOrderBean orderBean = ResponseParser.parseMessageResponse(respMsg);
        DebugLog.logInfo("smsCode = " + respMsg);

        // A reply that fails to parse leaves the resend button as it is and shows no message.
        if (orderBean != null) {
            if ("0000".equals(orderBean.responseCode)) { // 短信验证码发送成功
            	SharedToastUtil.showToast(mainPayProxy.activity, StringMasker.maskPhone(phoneNo));
                mainPayProxy.smsInfo = orderBean.data;
            } else {
            	SharedToastUtil.showToast(mainPayProxy.activity, orderBean.responseMessage);
                MainPayProxy.resetResendButton(mainPayProxy);
            }
        }
    }

    @Override
    public final void onFailure(Exception e) {
        e.printStackTrace();
      	MainPayProxy mainPayProxy = pageRef.get();
        if (mainPayProxy == null || mainPayProxy.isActivityFinishing()) return;
        mainPayProxy.hideLoading();
        SharedToastUtil.showToast(mainPayProxy.activity, "网络或服务器错误,请稍后重试!");
        MainPayProxy.resetResendButton(mainPayProxy);
    }
}
