/*
 * Builds one full-width action button for an education plan from the "button" entry in the
 * record's detail tips, and returns null when the record, its tips or that entry are absent. A tap
 * is tracked first. When the entry's extra is "1", the tap asks for the trade password and posts a
 * restart request with the plan id and the encrypted password; otherwise it opens the entry's URL.
 * A successful restart shows a toast and calls the registered restart callback, while any other
 * return code shows the server message in a top snackbar.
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
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.Toast;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.TopSnackbarUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EducationBottomButtonInflater implements DataViewInflater<AssetItemRecord> {

    /**
     * Optional; while null, a successful restart only shows the toast.
     */
    private EducationRestartCallback restartCallback;

    public interface EducationRestartCallback {
        void onRestart();
    }

    @Override
    public View inflateView(Context context, ViewGroup viewGroup, AssetItemRecord data) {
        if (data == null || data.asset_detail_tips == null || data.asset_detail_tips.length <= 0){
            return null;
        }
        KeyValue keyValue = KeyValueUtil.findById(data.asset_detail_tips, "button");
        if(keyValue == null){
            return null;
        }
        Button button = new Button(context);
        // The plan id sent to the restart endpoint is portfolio_education_id, not the asset id.
        bindButton(context, button, keyValue, data.portfolio_education_id);
        return button;
    }

    /**
     * The field is read inside the response handler when the reply arrives, so a callback set
     * after the click but before the reply is still called.
     */
    public void setRestartCallback(EducationRestartCallback restartCallback) {
        this.restartCallback = restartCallback;
    }

    private void bindButton(final Context context, Button viewBtn, final KeyValue keyValue, final long leboPlanId) {
        viewBtn.setBackgroundResource(R.drawable.selector_red_gradient);
        viewBtn.setTextColor(Util.getColorSafe(viewBtn.getContext(), R.color.white));
        viewBtn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.getDimensionPixels(R.dimen.bt_height)));
        viewBtn.setGravity(Gravity.CENTER);
        // Read as whole pixels and applied with COMPLEX_UNIT_PX, so the dimension is not scaled a
        // second time as sp.
        final int textSizePx = viewBtn.getContext().getResources().getDimensionPixelSize(R.dimen.font_16);
        viewBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        viewBtn.setText(keyValue.key);
        viewBtn.setOnClickListener(view -> {
            TrackingUtil.trackClick(view.getContext(), keyValue.key);
            // The literal is the receiver, so a null extra counts as not "1" and takes the URL
            // branch; with a null value too, the tap only records the click.
            if (!"1".equalsIgnoreCase(keyValue.extra)) {
                if (keyValue.value != null) {
                    ContextUtil.openUrl(context, keyValue.value);
                }
                return;
            }

            final InputTradePasswordDialog dialog = new InputTradePasswordDialog(context);
            dialog.setTitle(R.string.input_trade_password_title);
            dialog.setMessage((CharSequence) keyValue.key);
            dialog.setBankHintText(null);
            // The password is read before dismiss, and the context is cast to BaseActivity, so
            // this button must live in a BaseActivity.
            dialog.setBuyButton(R.string.bt_confirm, (dialog1, which) -> {
                String tradePassword = dialog.getEncryptedPassword();
                requestRestart(String.valueOf(leboPlanId), tradePassword, (BaseActivity) context);
                dialog.dismiss();
            });
            dialog.show();
        });

    }

    /**
     * The plan id arrives as its decimal string, e.g. 123L becomes "123"; a progress dialog is
     * shown as the request starts and handed to the listener.
     */
    private void requestRestart(String leboPlanId, String tradePwd, final BaseActivity activity) {
        Map<String, String> params = new HashMap<>();
        params.put("portfolio_education_id", leboPlanId);
        params.put("trade_password", tradePwd);
        CommonHttper.requestWithParams(URLConfig.educationPlanRestartUrl, params, new ResponseListener(activity, DialogUtil.showProgressDialog(activity)) {
            @Override
            protected void onSuccess(JSONObject json) {
                int returnCode = json.optInt("return_code");
                // On success the server's return_message is shown, or the fixed default text when
                // the key is absent.
                String defMessage = json.optString("return_message", "投资计划已重启");
                if (returnCode == 0) {
                    Toast.makeText(activity, defMessage, 0).show();
                    if (restartCallback != null) {
                        restartCallback.onRestart();
                    }
                } else {
                    // No fallback here, so an absent or empty message shows nothing at all.
                    String message = json.optString("return_message");
                    if (!TextUtils.isEmpty(message)) {
                        TopSnackbarUtil.show(activity, message);
                    }
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        });
    }
}
