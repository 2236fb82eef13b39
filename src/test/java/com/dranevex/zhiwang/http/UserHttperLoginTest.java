package com.dranevex.zhiwang.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.util.Md5Util;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import stubs.StandIns;
import stubs.api.ApiStandIn;

/**
 * Log in through the app's own UserHttper / RequestManager (the password salted, RSA-encrypted with the key the
 * native "safety" library hands out, sent in the POST headers) against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class UserHttperLoginTest {

    @Before
    public void startStandIns() throws Exception {
        StandIns.start();
        ApiStandIn.reset();
    }

    @Test
    public void loginRefusesAWrongPasswordAndOpensASessionWithTheRightOne() throws Exception {
        JSONObject wrong = login(ApiStandIn.DEMO_PHONE, "not-the-password");
        assertEquals(1, wrong.optInt("return_code"));

        JSONObject right = login(ApiStandIn.DEMO_PHONE, ApiStandIn.DEMO_PASSWORD);
        assertEquals(0, right.optInt("return_code"));
        assertFalse(right.optString("session_id").isEmpty());
        assertEquals(ApiStandIn.DEMO_PHONE, right.getJSONObject("user").optString("mobile_phone"));
    }

    private static JSONObject login(String phone, String password) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        UserHttper.login(phone, Md5Util.md5WithSalt(password), new QxfResponseListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                result.set(response);
            }

            @Override
            public void onError(VolleyError error) {
                result.set(error);
            }
        });
        // Volley answers on the main looper, which Robolectric runs only when asked
        for (int i = 0; i < 400 && result.get() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no answer: " + result.get(), result.get() instanceof JSONObject);
        return (JSONObject) result.get();
    }
}
