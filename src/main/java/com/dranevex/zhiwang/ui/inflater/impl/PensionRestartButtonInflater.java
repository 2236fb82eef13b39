/*
 * Builds a full-width restart button for an asset record whose plan status entry is paused, and
 * runs the restart flow behind it. A tap records a click and asks for the trade password in a
 * dialog. On confirm, the encrypted password and the record's pension id go to the plan start
 * endpoint. A zero return code posts an OnPensionUpdateEvent and notifies the registered
 * RestartCallback; any other code shows the server message, if there is one, in a top snackbar.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.event.OnPensionUpdateEvent;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TopSnackbarUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class PensionRestartButtonInflater implements DataViewInflater<AssetItemRecord> {

    /**
     * Optional listener set through setRestartCallback; while it is null, a successful restart
     * neither posts the update event nor calls back.
     */
    private RestartCallback mRestartCallback;

    @Override
    public View inflateView(Context context, ViewGroup parent, final AssetItemRecord record) {
        // Returns null, meaning no view, when the record is missing, its tip array is missing or
        // empty, or the plan is not paused; the null and length checks come first so isPlanPaused
        // only runs on a non-empty tip array.
        if (record == null || record.asset_detail_tips == null || record.asset_detail_tips.length == 0 || !isPlanPaused(record)) {
            return null;
        }
        final Button restartButton = new Button(context);
        configureButton(restartButton, record);
        return restartButton;
    }

    public void setRestartCallback(RestartCallback callback) {
        mRestartCallback = callback;
    }

    private void configureButton(final Button restartButton, final AssetItemRecord record) {
        restartButton.setBackgroundResource(R.drawable.selector_red_gradient);
        restartButton.setTextColor(Util.getColorSafe(restartButton.getContext(), R.color.white));
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.getDimensionPixels(R.dimen.bt_height));
        restartButton.setLayoutParams(lp);
        restartButton.setGravity(Gravity.CENTER);
        // COMPLEX_UNIT_PX is used because getDimensionPixelSize already returns pixels; any scaled
        // unit would scale the size a second time.
        restartButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, restartButton.getContext().getResources().getDimensionPixelSize(R.dimen.font_16));
        restartButton.setText("立即重新启动");
        restartButton.setOnClickListener(v -> {// handle click event
            TrackingUtil.trackClick(restartButton.getContext(), restartButton.getText().toString());
            final InputTradePasswordDialog dialog = new InputTradePasswordDialog(restartButton.getContext());
            dialog.setTitle(restartButton.getContext().getString(R.string.restart_invest_plan));
            dialog.setMessage((CharSequence) restartButton.getContext().getString(R.string.input_trade_password_title));
            dialog.setBankHintText(null);
            dialog.setBuyButton(R.string.bt_confirm, (dialog1, which) -> {
                // The button's context is cast to BaseActivity, so the button must live in a
                // BaseActivity; the request is started before the dialog is dismissed.
                requestRestart(dialog.getEncryptedPassword(), record, (BaseActivity)restartButton.getContext());
                dialog.dismiss();
            });
            dialog.show();
        });
    }

    /**
     * Sends the trade password and the pension id, converted to a string, to pensionPlanStartUrl,
     * and hands the listener a progress dialog opened just before the call. It is protected, so a
     * subclass can override it.
     */
    protected void requestRestart(String tradePwd, AssetItemRecord record, BaseActivity context) {
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("trade_password", tradePwd);
        requestParams.put("portfolio_pension_id", StringUtil.longToString(record.portfolio_pension_id));
        CommonHttper.requestWithParams(
                URLConfig.pensionPlanStartUrl,
                requestParams,
                new ResponseListener(context, DialogUtil.showProgressDialog(context)) {
                    @Override
                    protected void onSuccess(JSONObject response) {
                        // A missing return_code defaults to -1, so a reply without one is handled
                        // like a failure.
                        int return_code = response.optInt("return_code", -1);
                        if (return_code == 0) {
                            if (mRestartCallback != null) {
                                EventBus.getDefault().post(new OnPensionUpdateEvent());
                                mRestartCallback.onRestart();
                            }
                        } else {
                            String msg = response.optString("return_message");
                            if(!TextUtils.isEmpty(msg)) {
                                // An empty or absent return_message shows nothing, so that failure
                                // leaves no message on screen.
                                TopSnackbarUtil.show(activity, msg);
                            }
                        }
                    }

                    @Override
                    protected boolean interceptError(VolleyError error) {
                        // Returns false for every VolleyError, so no error is marked as
                        // intercepted here.
                        return false;
                    }
                });
    }

    /**
     * True only when a portfolio_plan_status entry exists and its key, not its value, equals
     * "pause"; a key of "pause" gives true and a key of "running" gives false.
     */
    private boolean isPlanPaused(AssetItemRecord record) {
        KeyValue kv = KeyValueUtil.findById(record.asset_detail_tips, "portfolio_plan_status");
        return kv != null && TextUtils.equals("pause", kv.key);
    }

    /**
     * Implemented by the host to react once the server accepts a restart.
     */
    public interface RestartCallback {
        void onRestart();
    }
}
