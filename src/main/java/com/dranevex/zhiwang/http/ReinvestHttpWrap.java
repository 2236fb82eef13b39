/*
 * Runs the reinvest entry for one asset. execute first checks login and the trade password, then
 * requests the reinvest options with a loading dialog. When return_code is 0, the response is
 * parsed with Gson and ReinvestActivity opens with the record and options as extras. Any other
 * code, or a network error, reports failure; a non-zero code also shows the server's message as a
 * toast. Set the listener before calling execute, since outcomes reach it only when it is set.
 */
package com.dranevex.zhiwang.http;

import android.content.Intent;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.asset.ReinvestActivity;
import com.dranevex.zhiwang.bean.AssetRecord;
import com.dranevex.zhiwang.bean.ReinvestOptions;
import com.dranevex.zhiwang.util.DialogUtil;
import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * 续投前校验交易密码，通过后请求续投选项并打开续投页面
 */
public class ReinvestHttpWrap implements HttpWrap {

    HttpWrapListener listener;
    BaseActivity activity;
    AssetRecord assetRecord;

    public ReinvestHttpWrap(BaseActivity activity, AssetRecord assetRecord) {
        this.activity = activity;
        this.assetRecord = assetRecord;
    }

    /**
     * 设置监听器
     */
    public HttpWrap setListener(HttpWrapListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void execute() {
        // If the check fails, nothing is requested; the listener has already been told.
        if (verifyTradePassword()) {
            //获取续投选项
            ReinvestHttper.requestReinvestOptions(assetRecord.asset_id,
                    new BaseQxfResponseListener(activity, DialogUtil.createLoadingDialog(activity)) {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            super.onErrorResponse(error);
                            notifyFailure();
                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            super.onResponse(response);
                            super.onResponse(response);
                            // A missing return_code reads as -1, so it counts as failure.
                            if (response.optInt("return_code", -1) == 0) {
                                ReinvestOptions options = new Gson().fromJson(response.toString(), ReinvestOptions.class);
                                Intent i = new Intent(activity, ReinvestActivity.class);
                                // AssetRecord goes in as a Serializable extra under the key
                                // financing_record.
                                i.putExtra("financing_record", assetRecord);
                                i.putExtra("reinvest_options", options);
                                activity.startActivity(i);
                                notifySuccess();
                            } else {
                                notifyFailure();
                                activity.showToast(response.optString("return_message", ""), 0);
                            }
                        }
                    });
        }
    }

    /**
     * 校验是否已登录且设置了交易密码
     */
    public boolean verifyTradePassword() {
        // The order matters: getUser() is called only after isLogin() has returned true.
        if (!QxfApplication.isLogin() || !QxfApplication.getUser().has_trade_password) {
            if (listener != null) {
                listener.onTradePasswordMissing();
            }
            return false;
        }
        return true;
    }

    public void notifySuccess() {
        if (listener != null) {
            listener.onReinvestSuccess();
        }
    }

    public void notifyFailure() {
        if (listener != null) {
            listener.onReinvestFailure();
        }
    }

}
