/*
 * Drives the resend-SMS countdown on MainPayProxy. Each message with what 0 advances the page's
 * countdown field and relabels resendButton, until the field reaches 60, the timers are cancelled
 * and the button is re-enabled. The page is held weakly and is skipped once it has been collected
 * or is finishing.
 */
package com.dranevex.paysdk.addcard;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 获取短信验证码倒计时。
 */
final class MainPayCountdownHandler extends Handler {
    private final WeakReference<MainPayProxy> pageRef;

    MainPayCountdownHandler(MainPayProxy mainPayProxy) {
        pageRef = new WeakReference<>(mainPayProxy);
    }

    @Override
    public final void handleMessage(Message message) {
        super.handleMessage(message);
        MainPayProxy mainPayProxy = pageRef.get();
        if (mainPayProxy != null && !mainPayProxy.activity.isFinishing()) {
            switch (message.what) {
                case 0:
                    if (mainPayProxy.countdown == 60) { // 执行完毕
                        mainPayProxy.cancelTimers();
                        mainPayProxy.resendButton.setText("获取验证码");
                        mainPayProxy.resendButton.setEnabled(true);
                    } else { // 继续倒计时
                    	mainPayProxy.countdown++;
                    	// The count runs upward and the label shows what is left. For example,
                    	// countdown 57 becomes 58 and the button reads "2秒".
                    	mainPayProxy.resendButton.setText((60 - mainPayProxy.countdown) + "秒");
                    }
                default:
                    return;
            }
        }
    }
}
