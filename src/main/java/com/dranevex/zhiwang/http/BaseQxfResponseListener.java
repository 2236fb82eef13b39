package com.dranevex.zhiwang.http;

import android.app.Dialog;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.activity.BaseActivity;

import org.json.JSONObject;

public class BaseQxfResponseListener extends ResponseListener {
    protected Dialog dialog2;
    protected BaseActivity activity2;

    public BaseQxfResponseListener(BaseActivity activity, Dialog dialog) {
        super(activity, dialog);

        activity2 = activity;
        dialog2 = dialog;
    }

    @Override
    protected void onSuccess(JSONObject jsonResult) {
        onSuccess2(jsonResult);
    }

    @Override
    protected boolean interceptError(VolleyError volleyError) {
        onVolleyError(volleyError);
        return false;
    }

    public void onVolleyError(VolleyError volleyError) {

    }

    public void onSuccess2(JSONObject jsonResult) {

    }
}
