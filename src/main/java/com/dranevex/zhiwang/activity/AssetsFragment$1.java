/*
 * Volley response listener for the fragment's asset request, built in AssetsFragment.fetchAssets.
 * Both callbacks clear the fragment's requesting flag so a later fetch can start. A response with
 * return_code 0 fills bonusInfo and product, caches the product, tells the current view the
 * refresh succeeded and then schedules the record update. Any other outcome falls back to
 * resetView.
 */
package com.dranevex.zhiwang.activity;

import android.app.Dialog;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.Config;
import com.dranevex.zhiwang.bean.BonusInfo;
import com.dranevex.zhiwang.bean.ManageRecord;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.google.gson.Gson;

import org.json.JSONObject;

class AssetsFragment$1 extends BaseQxfResponseListener {
   final AssetsFragment fragment;
   final boolean forceRefresh;

   AssetsFragment$1(AssetsFragment fragment, BaseActivity activity, Dialog dialog, boolean forceRefresh) {
      super(activity, dialog);
      this.fragment = fragment;
      this.forceRefresh = forceRefresh;
   }

   @Override
   public void onError(VolleyError error) {
      super.onError(error);
      this.fragment.requesting = false;
      this.fragment.resetView();
   }

   @Override
   public void onSuccess(JSONObject data) {
      super.onSuccess(data);
      this.fragment.requesting = false;
      // A missing return_code defaults to -1, so it is handled like a failed response and goes to
      // resetView.
      if(0 == data.optInt("return_code", -1)) {
         ManageRecord record = new Gson().fromJson(data.toString(), ManageRecord.class);
         this.fragment.bonusInfo = new Gson().fromJson(data.optString("extra_bonus_info"), BonusInfo.class);
         // An empty or absent product_info sets product to null, and that null is still passed to
         // SharedPrefsUtil.putObject on the next step.
         if(TextUtils.isEmpty(data.optString(Config.PRODUCT_INFO))) {
            this.fragment.product = null;
         } else {
            this.fragment.product = new Gson().fromJson(data.optString(Config.PRODUCT_INFO), Product.class);
         }

         SharedPrefsUtil.putObject(Config.PRODUCT_INFO, this.fragment.product);
         AssetsFragment.access$200(this.fragment, 102);
         // Code 102 reaches the view first; the record itself is bound 400 ms later, on the UI
         // thread, through AssetsFragment$1$1.
         this.fragment.container.postDelayed(new AssetsFragment$1$1(this, record), 400L);
      } else {
         this.fragment.resetView();
      }

   }
}
