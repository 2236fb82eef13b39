/*
 * Advances the SMS-code countdown on the owner and holds it only weakly, so queued messages do not
 * keep the page alive. Each message 0 adds one to countdown and shows the remaining seconds, 60
 * minus countdown; the first shows 59. At 60 it stops the countdown, restores the get-code label
 * and re-enables the button. Messages are ignored once the owner is gone or its activity is
 * finishing.
 */
package com.dranevex.paysdk.addcard;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class CountdownHandler extends Handler {
    private final WeakReference<AddBankCardProxy> ownerRef;

    CountdownHandler(AddBankCardProxy ownerProxy) {
        ownerRef = new WeakReference<>(ownerProxy);
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        AddBankCardProxy ownerProxy = ownerRef.get();
        if (ownerProxy != null && !ownerProxy.activity.isFinishing()) {
            switch (msg.what) {
            case 0:
                if (ownerProxy.countdown == 60) {
                    ownerProxy.stopCountdown();
                    ownerProxy.getCodeButton.setText("获取验证码");
                    ownerProxy.getCodeButton.setEnabled(true);
                } else {
                    ownerProxy.countdown++;
                    ownerProxy.getCodeButton.setText(60 - ownerProxy.countdown + "秒");
                }
                break;
            default:
                break;
            }
        }
    }
}
