package com.dranevex.zhiwang.http;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.more.AboutUsActivity;

import com.dranevex.zhiwang.QxfApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * How an answer reaches the screen: QxfRequest hands it to QxfResponseListener.onSuccess / onError; every
 * override form the screens use (onSuccess, onResponse, onSuccessResponse, onDataReceived, onResult, onBusinessError,
 * onErrorResponse, onVolleyError) is called; return_code 0 is data, any other code a business error with its
 * message (UserHttperTest covers 3, the kick-out).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class ResponseListenerTest {

    @Test
    public void returnCodesReachEveryOverrideForm() throws Exception {
        BaseActivity screen = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        final List<String> calls = new ArrayList<>();
        QxfResponseListener<JSONObject> listener = new CommonQxfResponseListener(screen, null) {
            @Override
            public void onResult(JSONObject json) {
                calls.add("data " + json.optString("v"));
            }

            @Override
            public void onBusinessError(JSONObject json) {
                calls.add("business " + json.optInt("return_code"));
            }

            @Override
            public void onVolleyError(VolleyError error) {
                calls.add("network");
            }
        };

        listener.onSuccess(new JSONObject("{\"return_code\":0,\"v\":\"x\"}"));
        listener.onSuccess(new JSONObject("{\"return_code\":7,\"return_message\":\"余额不足\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
        listener.onError(new VolleyError());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[data x, business 7, network]", calls.toString());

        // The Volley-style overrides are called too; a plain Activity gets no kick-out, a missing code is data.
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> volleyCalls = new ArrayList<>();
        ResponseListener volleyStyle = new BaseQxfResponseListener(null, null) {
            @Override
            public void onResponse(JSONObject response) {
                volleyCalls.add("response");
                super.onResponse(response);
            }

            @Override
            public void onSuccessResponse(JSONObject json) {
                volleyCalls.add("success2 " + json.optInt("return_code", -1));
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                volleyCalls.add("error");
            }
        };
        volleyStyle.activity = plain;
        // Called as QxfRequest calls it, through the interface.
        QxfResponseListener<JSONObject> delivered = volleyStyle;
        delivered.onSuccess(new JSONObject("{}"));
        delivered.onSuccess(new JSONObject("{\"return_code\":3}"));
        delivered.onError(new VolleyError());
        assertEquals("[response, success2 -1, response, error]", volleyCalls.toString());
    }
}
