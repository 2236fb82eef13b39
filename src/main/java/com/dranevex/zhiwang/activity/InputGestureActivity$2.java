package com.dranevex.zhiwang.activity;

import android.app.Dialog;
import android.content.Intent;

import com.dranevex.zhiwang.activity.more.CreateGestureLockActivity;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;

import org.json.JSONObject;

/**
 * Handles the password check. On success, type 101 moves on to creating a new gesture lock, and
 * type 102 completes the verification.
 */
class InputGestureActivity$2 extends BaseQxfResponseListener {
   final InputGestureActivity activity;

   InputGestureActivity$2(InputGestureActivity activity, BaseActivity baseActivity, Dialog dialog) {
      super(baseActivity, dialog);
      this.activity = activity;
   }

   @Override
   public void onSuccess(JSONObject data) {
      super.onSuccess(data);
      // A missing return_code reads as -1. On failure the server message is shown if present, and
      // the dialog stays open for another try.
      if(0 == data.optInt("return_code", -1)) {
         this.activity.passwordDialog.dismiss();
         if(this.activity.gestureType == InputGestureActivity.GESTURE_TYPE_SET) {
            Intent intent = new Intent(this.activity, CreateGestureLockActivity.class);
            intent.putExtra("next_target", 1003);
            this.activity.startActivity(intent);
            this.activity.finish();
         } else if(this.activity.gestureType == InputGestureActivity.GESTURE_TYPE_VERIFY) {
            this.activity.finishVerify();
         }
      } else if(!data.isNull("return_message")) {
         this.activity.showToast(data.optString("return_message"), 0);
      }

   }
}
