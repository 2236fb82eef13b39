package com.dranevex.paysdk.addcard;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

/**
 * 获取短信验证码倒计时。
 */
final class MainPayCountdownTask extends TimerTask {
    private final WeakReference<MainPayProxy> pageRef;

    MainPayCountdownTask(MainPayProxy mainPayActivity) {
        pageRef = new WeakReference<>(mainPayActivity);
    }

    @Override
    public final void run() {
        MainPayProxy mainPayActivity = pageRef.get();
        if (mainPayActivity != null && !mainPayActivity.activity.isFinishing())
            mainPayActivity.handler.sendEmptyMessage(0);
    }
}
