package com.dranevex.zhiwang.activity;

import android.view.View;

import com.dranevex.gesturelock.ClearPatternTask;
import com.dranevex.gesturelock.GesturePatternListener;
import com.dranevex.gesturelock.GesturePatternView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.util.DialogUtil;

/**
 * Checks each drawn pattern against the stored one and counts misses across attempts.
 */
class InputGestureActivity$VerifyGestureListener extends GesturePatternListener {
   final InputGestureActivity activity;

   InputGestureActivity$VerifyGestureListener(InputGestureActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onPatternStart() {
      this.activity.errorText.setVisibility(View.INVISIBLE);
   }

   @Override
   public void onPatternWrong() {
      // The count only grows on this screen, so it totals every miss while the activity lives.
      this.activity.errorCount++;
      // On reaching the limit, logout happens before the dialog is shown.
      if(this.activity.errorCount >= InputGestureActivity.MAX_ERROR_COUNT) {
         this.activity.logout();
         DialogUtil.showAlertDialog(this.activity, R.string.dialog_title_password_error, R.string.ensure_login,
               new InputGestureActivity$VerifyGestureListener$1(this));
      } else {
         // Shows the attempts left; for example, 2 misses with a limit of 5 shows 3.
         this.activity.errorText.setText(this.activity.getString(R.string.gesture_error_text,
               "" + (InputGestureActivity.MAX_ERROR_COUNT - this.activity.errorCount)));
         this.activity.errorText.setVisibility(View.VISIBLE);
         (new ClearPatternTask()).execute(new GesturePatternView[]{this.activity.gestureView});
      }

   }

   @Override
   public void onPatternSuccess() {
      this.activity.finishVerify();
   }
}
