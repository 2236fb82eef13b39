/*
 * Splits successful responses by the JSON return_code. A code of 0 goes to onDataReceived and then
 * onResult. Any other code goes to onBusinessError and, unless the code is 3, to a short toast of
 * return_message on the host activity. Subclasses override onResult or onDataReceived for data and
 * onBusinessError for server refusals.
 */
package com.dranevex.zhiwang.http;

import android.app.Dialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.util.Log;

import org.json.JSONObject;

public abstract class CommonQxfResponseListener extends BaseQxfResponseListener {

    public CommonQxfResponseListener(BaseActivity activity, Dialog dialog) {
        super(activity, dialog);
    }

    @Override
    public void onSuccessResponse(JSONObject jsonObject) {
        super.onSuccessResponse(jsonObject);

        // A missing or non-numeric return_code reads as -1, so such a response takes the error
        // branch.
        int code = jsonObject.optInt("return_code", -1);
        if(code == 0) {
            try {
                onDataReceived(jsonObject);
            } catch (Exception e) {
                // An exception from subclass handling is logged and swallowed, so it goes no
                // further up the callback chain.
                Log.error("qxh", "on success response error...", e);
            }
        } else {
            onBusinessError(jsonObject);

            // onBusinessError has already run by this point. A missing or JSON-null return_message
            // only skips the toast.
            if(jsonObject.isNull("return_message")) {
                return;
            }

            String message = jsonObject.optString("return_message");
            if(!TextUtils.isEmpty(message) && hostActivity != null) {
                // Code 3 still reaches onBusinessError but shows no toast.
                if(code != 3) {
                    hostActivity.showToast(message, Toast.LENGTH_SHORT);
                }
            }
        }
    }

    @Override
    public void onVolleyError(VolleyError volleyError) {
        super.onVolleyError(volleyError);
    }

    public void onDataReceived(JSONObject jsonResult) {
        onResult(jsonResult);
    }

    public void onResult(JSONObject jsonResult) {
    }

    public void onBusinessError(JSONObject jsonObject) {

    }
}
