package com.dranevex.paysdk.addcard;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 获取短信验证码倒计时。
 */
final class MainPayCountdownHandler extends Handler {
    /**
     * The countdown value counts up to 60 while the button shows the seconds left.
     */
    private final WeakReference<MainPayProxy> pageRef;

    MainPayCountdownHandler(MainPayProxy mainPayActivity) {
        pageRef = new WeakReference<>(mainPayActivity);
    }

    @Override
    public final void handleMessage(Message message) {
        super.handleMessage(message);
        MainPayProxy mainPayActivity = pageRef.get();
        if (mainPayActivity != null && !mainPayActivity.activity.isFinishing()) {
            switch (message.what) {
                case 0:
                    // Example: countdown 45 becomes 46 and the button reads "14秒". At 60 the
                    // timers stop and the button is re-enabled.
                    if (mainPayActivity.countdown == 60) { // 执行完毕
                        mainPayActivity.cancelTimers();
                        mainPayActivity.resendButton.setText("获取验证码");
                        mainPayActivity.resendButton.setEnabled(true);
                    } else { // 继续倒计时
                    	mainPayActivity.countdown++;
                    	mainPayActivity.resendButton.setText((60 - mainPayActivity.countdown) + "秒");
                    }
                default:
                    return;
            }
        }
    }
}
