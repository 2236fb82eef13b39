/*
 * Bridges ResponseListener to public hooks that are empty by default: successes go to
 * onSuccessResponse and errors to onVolleyError. The host activity and dialog are kept in fields
 * for subclasses to use.
 */
package com.dranevex.zhiwang.http;

import android.app.Dialog;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.activity.BaseActivity;

import org.json.JSONObject;

public class BaseQxfResponseListener extends ResponseListener {
    protected Dialog requestDialog;
    protected BaseActivity hostActivity;

    public BaseQxfResponseListener(BaseActivity activity, Dialog dialog) {
        super(activity, dialog);

        hostActivity = activity;
        requestDialog = dialog;
    }

    @Override
    protected void onSuccess(JSONObject jsonResult) {
        onSuccessResponse(jsonResult);
    }

    @Override
    protected boolean interceptError(VolleyError volleyError) {
        // The hook runs first, then false is returned for every error, so this class adds no
        // interception of its own to ResponseListener's handling.
        onVolleyError(volleyError);
        return false;
    }

    public void onVolleyError(VolleyError volleyError) {

    }

    public void onSuccessResponse(JSONObject jsonResult) {

    }
}
