package com.dranevex.paysdk.addcard;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

 /**
  * Holds the proxy weakly so a scheduled tick never keeps a closed screen alive.
  */
 final class CountdownTask extends TimerTask {
   private final WeakReference<AddBankCardProxy> proxyRef;

   CountdownTask(AddBankCardProxy proxy) {
      this.proxyRef = new WeakReference<>(proxy);
   }

   // Posts a countdown tick while the proxy's activity is still alive.
   @Override
   public final void run() {
      AddBankCardProxy proxy = this.proxyRef.get();
      if(proxy != null && !proxy.activity.isFinishing()) {
         proxy.countdownHandler.sendEmptyMessage(0);
      }

   }
}
