/*
 * Tests the gesture lock with simulated touches, which draw() builds from cell indexes as a down,
 * move and up sequence on the pattern view. The first test sets a pattern twice, turns the lock on
 * in preferences, and checks that a wrong pattern is refused and the right one returns OK. It then
 * forces the lock to open on return. The second test checks that a logged-out lock given an outer
 * target goes straight to that target.
 */
package com.dranevex.zhiwang.activity.lock;

import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.logInDemoUser;
import static com.dranevex.zhiwang.AppDriver.nextStarted;
import static com.dranevex.zhiwang.AppDriver.run;
import static com.dranevex.zhiwang.AppDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dranevex.component.security.GesturePatternView;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.WebActivity;
import com.dranevex.zhiwang.activity.more.AboutUsActivity;
import com.dranevex.zhiwang.bean.OuterTarget;
import com.dranevex.zhiwang.util.SharedPrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs A10 and A11: draw a gesture twice to set it, then the lock (for a result and on return) accepts only that gesture. */
@RunWith(RobolectricTestRunner.class)
public class InputGestureActivityTest {

    @Test
    public void aGestureSetTwiceIsThenTheOnlyOneThatUnlocks() {
        freshStart();
        logInDemoUser();
        // Preference keys are per user: the user id is appended to each key name.
        long uid = QxfApplication.getCurrentUser().user_id;

        Activity create = start(new Intent(RuntimeEnvironment.getApplication(), CreateGestureLockActivity.class));
        GesturePatternView pad = create.findViewById(R.id.gpv_draw_gesture);
        // Drawing the same four cells twice sets and confirms the pattern, so creation finishes
        // with OK and stores it under gesture_pattern plus the user id.
        draw(pad, 0, 1, 2, 5);
        draw(pad, 0, 1, 2, 5);
        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertTrue(SharedPrefsUtil.hasKey("gesture_pattern" + uid));
        // The account protection screen turns the lock on once the gesture is set.
        SharedPrefsUtil.putBoolean("open_gesture" + uid, true);

        Intent verify = new Intent(RuntimeEnvironment.getApplication(), InputGestureActivity.class)
                .putExtra("input_gesture_type", InputGestureActivity.TYPE_VERIFY);
        Activity lock = start(verify);
        GesturePatternView lockPad = lock.findViewById(R.id.gesture_view);
        // A different path from the same first cell must be refused, leaving the screen open with
        // the error text shown.
        draw(lockPad, 0, 3, 6, 7);
        assertFalse(lock.isFinishing());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.gesture_error_text).getVisibility());
        run(2000);
        draw(lockPad, 0, 1, 2, 5);
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        // verify_result defaults to false when absent, so only an explicit true passes.
        assertTrue(shadowOf(lock).getResultIntent().getBooleanExtra("verify_result", false));

        // On return: a screen resumed long after the app's last pause opens the lock, and the gesture unlocks it.
        QxfApplication.TIME_WHEN_SCREEN_CLOSE = Long.MIN_VALUE / 2;
        // The screen-off time was set to Long.MIN_VALUE / 2 so the time since the last pause is
        // huge, yet now minus it stays in range, which Long.MIN_VALUE itself would not.
        start(new Intent(RuntimeEnvironment.getApplication(), AboutUsActivity.class));
        Intent onReturn = nextStarted();
        assertEquals(InputGestureActivity.class.getName(), onReturn.getComponent().getClassName());
        Activity unlock = start(onReturn);
        draw(unlock.findViewById(R.id.gesture_view), 0, 1, 2, 5);
        assertTrue(unlock.isFinishing());
    }

    @Test
    public void aLockOpenedLoggedOutWithAnOuterTargetOpensThatTarget() {
        // No login here, on purpose: this is the logged-out case.
        freshStart();
        OuterTarget target = new OuterTarget();
        target.target = "h5";
        // An h5 target with an address; the lock must finish at once and pass that address to a
        // WebActivity as its url.
        target.context = "http://127.0.0.1/notice";
        Activity lock = start(new Intent(RuntimeEnvironment.getApplication(), InputGestureActivity.class)
                .putExtra("outer_target", target));
        assertTrue(lock.isFinishing());
        Intent next = shadowOf(lock).getNextStartedActivity();
        assertNotNull("the outer target opened no screen", next);
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(target.context, next.getStringExtra("url"));
    }

    /** Drags a finger over the given cells (0-8, row by row). */
    private static void draw(GesturePatternView pad, int... cells) {
        // All events share down time t; each later cell comes 50 ms after the one before, and the
        // up comes 10 ms after the last one, so four cells give events at t, t+50, t+100, t+150
        // and the up at t+160.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // Child index is taken as the cell index, row by row, so 0, 1, 2, 5 is the top row and
            // then the right cell of the middle row.
            View cell = pad.getChildAt(cells[i]);
            // Child bounds are relative to the pad, so the centre is already in the pad's own
            // coordinates, where its touch events are read.
            float x = (cell.getLeft() + cell.getRight()) / 2f;
            float y = (cell.getTop() + cell.getBottom()) / 2f;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, x, y, 0));
            if (i == cells.length - 1) {
                pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50 + 10, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        // Lets the view's callbacks and any finish run before the caller checks the result.
        run(100);
    }
}
