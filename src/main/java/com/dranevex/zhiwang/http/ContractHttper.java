/*
 * Asks the server to sign a contract of the given type and runs the caller's callback when the
 * request succeeds. A progress dialog is shown and handed to an anonymous ResponseListener that
 * carries the request.
 */
package com.dranevex.zhiwang.http;

import android.app.Activity;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.util.DialogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class ContractHttper {
    /**
     * Private constructor: the class holds only a static method and is never instantiated.
     */
    private ContractHttper() {
    }

    public static void requestContract(Activity activity, String contract_type, final Callable callable) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("contract_type", contract_type);

        // showProgressDialog is evaluated as an argument, so the dialog appears before the request
        // is sent.
        CommonHttper.requestWithParams(URLConfig.userSignContractUrl, params, new ResponseListener(activity, DialogUtil.showProgressDialog(activity)) {

            @Override
            protected void onSuccess(JSONObject jsonResult) {
                // A null callable makes success a no-op. Exceptions thrown by call are printed and
                // swallowed.
                try {
                    if (callable != null) {
                        callable.call();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected boolean interceptError(VolleyError volleyError) {
                // Returns false for every error and adds no handling of its own.
                return false;
            }
        });
    }
}
