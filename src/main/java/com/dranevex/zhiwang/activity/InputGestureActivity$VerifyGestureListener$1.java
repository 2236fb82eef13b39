package com.dranevex.zhiwang.activity;

import android.content.DialogInterface;

/**
 * Confirming the lockout dialog opens the main screen. The user is already logged out by then.
 */
class InputGestureActivity$VerifyGestureListener$1 implements DialogInterface.OnClickListener {
   final InputGestureActivity$VerifyGestureListener listener;

   InputGestureActivity$VerifyGestureListener$1(InputGestureActivity$VerifyGestureListener listener) {
      this.listener = listener;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      this.listener.activity.goToMain();
   }
}
