/*
 * Adapts Android's CountDownTimer to a listener interface: the platform's onTick at each interval
 * and onFinish at the end are forwarded to the listener given at construction.
 */
package com.dranevex.zhiwang.util;

import android.os.CountDownTimer;

public class QxhCountDownTimer extends CountDownTimer {
    private TimerListener listener;

    public QxhCountDownTimer(long millisInFuture, long countDownInterval, TimerListener listener) {
        super(millisInFuture, countDownInterval);
        this.listener = listener;
    }

    @Override
    public void onFinish() {
        listener.onFinish();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (listener != null) {
            listener.onTick(millisUntilFinished);
        }
    }

    public interface TimerListener {
        public void onTick(long millisUntilFinished);

        public void onFinish();
    }

}
