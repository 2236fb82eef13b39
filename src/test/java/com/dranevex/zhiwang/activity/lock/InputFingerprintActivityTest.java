/*
 * Sets Robolectric's keyguard and fingerprint shadows so the check screen runs on a secure device
 * with one enrolled finger. It then fires a failed and a successful authentication, checking the
 * toast and the result code. After that it turns the fingerprint lock on and backdates the
 * screen-off time to show the lock when the app comes back.
 */
package com.dranevex.zhiwang.activity.lock;

import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.logInDemoUser;
import static com.dranevex.zhiwang.AppDriver.latestToast;
import static com.dranevex.zhiwang.AppDriver.run;
import static com.dranevex.zhiwang.AppDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job A12: the fingerprint check asked for by the settings refuses a wrong finger and returns OK on a match. */
@RunWith(RobolectricTestRunner.class)
public class InputFingerprintActivityTest {

    @Test
    public void aMatchingFingerUnlocksAWrongOneIsRefused() {
        freshStart();
        logInDemoUser();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Permission, a secure keyguard, detected hardware and one enrolled fingerprint are all
        // set before the check screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        FingerprintManager fingerprints = app.getSystemService(FingerprintManager.class);
        ShadowFingerprintManager shadow = Shadow.extract(fingerprints);
        shadow.setIsHardwareDetected(true);
        shadow.setDefaultFingerprints(1);

        Activity check = start(new Intent(app, InputFingerprintActivity.class));
        // The shadow reports the outcome to the authentication the screen began, and run(100) lets
        // the callback be handled before the checks.
        shadow.authenticationFails();
        run(100);
        // A failed finger must leave the screen open and show only the fail toast.
        assertFalse(check.isFinishing());
        assertEquals(app.getString(com.dranevex.zhiwang.R.string.fingerprint_auth_fail), latestToast());

        shadow.authenticationSucceeds();
        run(100);
        assertTrue(check.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());

        // Turned on, the fingerprint lock asks again when the app comes back after the timeout.
        com.dranevex.zhiwang.util.SharedPrefsUtil.putBoolean("open_fingerprint" + com.dranevex.zhiwang.QxfApplication.getCurrentUser().user_id, true);
        // Putting the screen-off time the timeout plus 1000 ms in the past makes the elapsed time
        // exceed GESTURE_SHOW_DURATION by one second, so the next resumed screen counts as a
        // return after the timeout.
        com.dranevex.zhiwang.QxfApplication.TIME_WHEN_SCREEN_CLOSE = System.currentTimeMillis() - com.dranevex.zhiwang.QxfApplication.GESTURE_SHOW_DURATION - 1000;
        // Any screen would do; what matters is that the one it starts is the fingerprint
        // verification.
        Activity back = start(new Intent(app, com.dranevex.zhiwang.activity.buy.RealNameActivity.class));
        Intent lock = shadowOf(back).getNextStartedActivity();
        assertEquals(VerifyFingerprintActivity.class.getName(), lock.getComponent().getClassName());
        Activity verify = start(lock);
        shadow.authenticationSucceeds();
        run(100);
        // The return lock must finish with OK on a match as well.
        assertTrue(verify.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
    }
}
