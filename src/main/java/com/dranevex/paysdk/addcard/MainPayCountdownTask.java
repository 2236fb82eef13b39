/*
 * Posts message 0 to the page's handler on each run, which advances the countdown; nothing is
 * posted once the page is gone or its activity is finishing.
 */
package com.dranevex.paysdk.addcard;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

/**
 * 获取短信验证码倒计时。
 */
final class MainPayCountdownTask extends TimerTask {
    private final WeakReference<MainPayProxy> pageRef;

    MainPayCountdownTask(MainPayProxy mainPayProxy) {
        pageRef = new WeakReference<>(mainPayProxy);
    }

    @Override
    public final void run() {
        MainPayProxy mainPayProxy = pageRef.get();
        if (mainPayProxy != null && !mainPayProxy.activity.isFinishing())
            mainPayProxy.handler.sendEmptyMessage(0);
    }
}
