package com.dranevex.zhiwang.activity;

import android.app.Dialog;

import com.dranevex.zhiwang.http.CommonQxfResponseListener;

import org.json.JSONObject;

/**
 * The logout reply needs no handling, because local state was cleared before the request.
 */
class InputGestureActivity$3 extends CommonQxfResponseListener {
   final InputGestureActivity activity;

   InputGestureActivity$3(InputGestureActivity activity, BaseActivity baseActivity, Dialog dialog) {
      super(baseActivity, dialog);
      this.activity = activity;
   }

   @Override
   public void onResultSuccess(JSONObject data) {
   }
}
