/*
 * Base listener that routes server JSON replies and Volley errors for screens. It dismisses an
 * optional progress dialog and handles session expiry (return_code 3) in one place by showing
 * BaseActivity's kick-out dialog. Other replies go to the subclass's onSuccess only while the
 * activity is still alive. Errors go first to the subclass's interceptError, then to
 * BaseActivity.handleRequestError.
 */
package com.dranevex.zhiwang.http;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.util.Log;

import org.json.JSONObject;

/**
 * Raw listener type. onSuccess casts to JSONObject, so any other response type throws
 * ClassCastException. Subclasses override onSuccess(JSONObject), or the Volley-style
 * onResponse / onErrorResponse, which the QxfResponseListener calls pass through.
 */
public abstract class ResponseListener implements QxfResponseListener {

    protected Activity activity;
    protected Dialog dialog;

    @Override
    public void onSuccess(Object response) {
        onResponse((JSONObject) response);
    }

    public void onResponse(JSONObject response) {
        handleResponse(response);
    }

    public ResponseListener(Activity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public void handleResponse(JSONObject response) {
        // The dialog is dismissed before any activity check, so it closes even when the reply is
        // then dropped.
        if (dialog != null) {
            dialog.dismiss();
        }

        // A missing return_code yields -1, which is treated as a normal reply and reaches
        // onSuccess.
        int returnCode = response.optInt("return_code", -1);
        String returnMsg = response.optString("return_message");

        // With a null or finishing activity nothing is delivered, so a listener built without an
        // activity never gets onSuccess.
        if (activity != null && !activity.isFinishing()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
                return;
            }

            if ((3 == returnCode)) {
                // 表示登录过期，被踢下，统一弹出提示框
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).showKickOutDialog(returnMsg);
                }
            } else {
                onSuccess(response);
            }
        }
    }

    @Override
    public void onError(VolleyError error) {
        onErrorResponse(error);
    }

    public void onErrorResponse(VolleyError error) {
        if (dialog != null) {
            dialog.dismiss();
        }

        // Returning true from interceptError skips both the log line and BaseActivity's generic
        // error handling.
        if (interceptError(error)) {
            return;
        }

        Log.debug("response_info", "on error response\t" + (error.networkResponse == null ? "" :
                new String(error.networkResponse.data)));
        if (activity != null && activity instanceof BaseActivity) {
            ((BaseActivity) activity).handleRequestError(error);
        }
    }

    protected abstract void onSuccess(JSONObject response);

    protected abstract boolean interceptError(VolleyError error);
}
