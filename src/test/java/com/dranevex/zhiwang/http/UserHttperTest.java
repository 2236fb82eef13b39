/*
 * Logs in against the API twice and checks that the older session gets kicked out. call runs one
 * UserHttper request with a listener that records the first answer and waits for it; waitFor does
 * the waiting by idling the main looper. The first session is stored in QxfApplication so that
 * requestUserInfo carries it. After the second login, the same request through a
 * CommonQxfResponseListener bound to a screen must show a dialog and reach neither override. The
 * logOut hook clears the current user after each test.
 */
package com.dranevex.zhiwang.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.more.AboutUsActivity;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.Md5Util;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import stubs.api.ApiStandIn;

/**
 * Account requests go through RequestManager (signed, password RSA-encrypted) to the API stand-in; a session
 * that a later login replaced answers return_code 3, and the screen shows the kick-out dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class UserHttperTest {

    @After
    public void logOut() {
        // Clears the user set during the test so later tests start logged out.
        QxfApplication.setCurrentUser(null);
    }

    @Test
    public void logInAndAnOlderSessionIsKickedOut() throws Exception {
        AppDriver.freshStart();
        BaseActivity screen = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // The password is hashed exactly as the app sends it; the login must match this form.
        String password = Md5Util.md5WithSalt(ApiStandIn.DEMO_PASSWORD);

        JSONObject wrong = call(l -> UserHttper.login(ApiStandIn.DEMO_PHONE, Md5Util.md5WithSalt("wrong-pwd"), null, l));
        // Any code other than 0 passes, including the -1 used when return_code is missing.
        assertNotEquals(0, wrong.optInt("return_code", -1));

        JSONObject first = call(l -> UserHttper.login(ApiStandIn.DEMO_PHONE, password, null, l));
        assertEquals(0, first.optInt("return_code", -1));
        // The user arrives as a JSON string inside the answer and is parsed separately.
        User user = GsonUtil.fromJson(first.optString("user"), User.class);
        assertEquals(ApiStandIn.DEMO_PHONE, user.mobile_phone);
        QxfApplication.setCurrentUser(user);
        // With the session stored, requestUserInfo sends it, and return_code 0 shows it was valid.
        QxfApplication.setSessionId(first.optString("session_id"));
        assertEquals(0, call(UserHttper::requestUserInfo).optInt("return_code", -1));

        // Logging in again (another phone) replaces the session this app holds.
        JSONObject second = call(l -> UserHttper.login(ApiStandIn.DEMO_PHONE, password, null, l));
        // The new id differs from the stored one, which now belongs to a replaced session.
        assertNotEquals(first.optString("session_id"), second.optString("session_id"));

        final AtomicReference<String> delivered = new AtomicReference<>();
        // The listener is tied to a real screen because the kick-out dialog needs an activity to
        // show on.
        UserHttper.requestUserInfo(new CommonQxfResponseListener(screen, null) {
            @Override
            public void onDataReceived(JSONObject json) {
                delivered.set("data");
            }

            @Override
            public void onBusinessError(JSONObject json) {
                delivered.set("code " + json.optInt("return_code"));
            }
        });
        // Code 3 reaches neither the data nor the business-error override: the kick-out dialog shows.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Null means neither onDataReceived nor onBusinessError ran for code 3.
        assertEquals(null, delivered.get());
    }

    /**
     * Sends one request through the given call and waits up to 10 s for the answer. A network
     * error is turned into an AssertionError carrying the VolleyError as its cause; otherwise the
     * JSON answer is returned.
     */
    private static JSONObject call(Consumer<QxfResponseListener<JSONObject>> request) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<>();
        request.accept(new QxfResponseListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                result.set(response);
            }

            @Override
            public void onError(VolleyError error) {
                result.set(error);
            }
        });
        waitFor(() -> result.get() != null);
        if (result.get() instanceof VolleyError) {
            throw new AssertionError("network error", (VolleyError) result.get());
        }
        return (JSONObject) result.get();
    }

    /**
     * Checks the condition, idles the main looper so posted answers get delivered, then sleeps 20
     * ms, for at most 10 s. The final assert checks the condition once more, so an answer arriving
     * at the deadline still counts.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no answer within 10 s", done.getAsBoolean());
    }
}
