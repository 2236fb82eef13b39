/*
 * Checks the account protection switches, with each lock screen's answer delivered by hand through
 * receiveResult. The gesture switch state lives in shared prefs and must change only once the lock
 * screen answers: on after a created pattern, off after a verified one, and unchanged on cancel.
 * The voice switch, confirmed in a dialog, first sends the user through gesture verification while
 * the gesture lock is on, and a created voice lock then shows the gesture switch off. Each result
 * is followed by a short run so the posted work settles before prefs or views are read.
 */
package com.dranevex.zhiwang.activity.more;

import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.logInDemoUser;
import static com.dranevex.zhiwang.AppDriver.run;
import static com.dranevex.zhiwang.AppDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.ui.ToggleButton;
import com.dranevex.zhiwang.activity.lock.CreateGestureLockActivity;
import com.dranevex.zhiwang.activity.lock.CreateVoiceLockActivity;
import com.dranevex.zhiwang.activity.lock.InputGestureActivity;
import com.dranevex.zhiwang.util.SharedPrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * A14: the gesture switch turns the lock on only after a pattern is created and off only after it is verified; the
 * voice switch first asks to verify the gesture while the gesture lock is on (one lock at a time).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountProtectionActivityTest {

    @Test
    public void gestureSwitchCreatesAndVerifies() {
        freshStart();
        logInDemoUser();
        // The flag is stored per user: "open_gesture" followed by the user id.
        String gestureKey = "open_gesture" + QxfApplication.getCurrentUser().user_id;
        Activity settings = start(new Intent(RuntimeEnvironment.getApplication(), AccountProtectionActivity.class));
        ShadowActivity shadow = shadowOf(settings);

        settings.findViewById(R.id.tb_open_gesture_lock).performClick();
        ShadowActivity.IntentForResult create = shadow.getNextStartedActivityForResult();
        assertEquals(CreateGestureLockActivity.class.getName(), create.intent.getComponent().getClassName());
        // Still off while the create screen has not answered, so turning on waits for a pattern.
        assertFalse(SharedPrefsUtil.getBoolean(gestureKey));
        // Answers the create screen with the same intent it was started with; run(100) lets the
        // handling finish before the flag is read.
        shadow.receiveResult(create.intent, Activity.RESULT_OK, null);
        run(100);
        assertTrue(SharedPrefsUtil.getBoolean(gestureKey));

        settings.findViewById(R.id.tb_open_voice_recognition).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        ShadowActivity.IntentForResult verifyFirst = shadow.getNextStartedActivityForResult();
        assertEquals(InputGestureActivity.class.getName(), verifyFirst.intent.getComponent().getClassName());
        // Cancelling the gesture check must leave the gesture lock on.
        shadow.receiveResult(verifyFirst.intent, Activity.RESULT_CANCELED, null);
        run(100);
        assertTrue(SharedPrefsUtil.getBoolean(gestureKey));

        settings.findViewById(R.id.tb_open_gesture_lock).performClick();
        ShadowActivity.IntentForResult verify = shadow.getNextStartedActivityForResult();
        assertEquals(InputGestureActivity.class.getName(), verify.intent.getComponent().getClassName());
        // The default of -1 makes a missing extra fail instead of matching a zero value.
        assertEquals(InputGestureActivity.TYPE_VERIFY, verify.intent.getIntExtra("input_gesture_type", -1));
        shadow.receiveResult(verify.intent, Activity.RESULT_OK, null);
        run(100);
        // Only a verified pattern turns the lock off.
        assertFalse(SharedPrefsUtil.getBoolean(gestureKey));
    }

    @Test
    public void voiceCreatedAfterGestureClosedShowsGestureOff() {
        freshStart();
        logInDemoUser();
        // Turns the gesture lock on directly in prefs rather than through the create screen.
        SharedPrefsUtil.putBoolean("open_gesture" + QxfApplication.getCurrentUser().user_id, true);
        Activity settings = start(new Intent(RuntimeEnvironment.getApplication(), AccountProtectionActivity.class));
        ShadowActivity shadow = shadowOf(settings);

        settings.findViewById(R.id.tb_open_voice_recognition).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        ShadowActivity.IntentForResult verify = shadow.getNextStartedActivityForResult();
        // Passing the gesture check leads straight to the voice create screen.
        shadow.receiveResult(verify.intent, Activity.RESULT_OK, null);
        run(100);
        ShadowActivity.IntentForResult create = shadow.getNextStartedActivityForResult();
        assertEquals(CreateVoiceLockActivity.class.getName(), create.intent.getComponent().getClassName());
        shadow.receiveResult(create.intent, Activity.RESULT_OK, new Intent().putExtra("voice_lock_for_result", true));
        run(100);
        // With the voice lock created, the gesture switch is shown off and its modify row hidden,
        // so only one lock shows as on.
        assertFalse(((ToggleButton) settings.findViewById(R.id.tb_open_gesture_lock)).getToggleState());
        assertEquals(View.GONE, settings.findViewById(R.id.rl_modify_gesture_password).getVisibility());
        assertTrue(((ToggleButton) settings.findViewById(R.id.tb_open_voice_recognition)).getToggleState());
    }
}
