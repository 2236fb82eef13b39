package com.dranevex.zhiwang.activity;

import android.content.DialogInterface;

class InputGestureActivity$1 implements DialogInterface.OnClickListener {
   final InputGestureActivity activity;

   InputGestureActivity$1(InputGestureActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // -3 is DialogInterface.BUTTON_NEUTRAL. Only that button starts verification.
      switch(which) {
      case -3:
         this.activity.verifyPassword();
      default:
      }
   }
}
