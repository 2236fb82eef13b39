/*
 * Drives the voice lock screens under Robolectric with a fake microphone that plays a sine tone at
 * the pitch held in voiceHz, so the test can change the voice between recordings. The create
 * screen must hear the tone twice before it finishes with RESULT_OK and saves the lock under a key
 * tied to the user. The verify screen is then refused a 600 Hz voice and accepts the enrolled 200
 * Hz one. Every recording goes through speak, which holds the button for a second of audio and
 * then waits for the answer.
 */
package com.dranevex.zhiwang.activity.lock;

import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.logInDemoUser;
import static com.dranevex.zhiwang.AppDriver.run;
import static com.dranevex.zhiwang.AppDriver.runUntil;
import static com.dranevex.zhiwang.AppDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** Job A13: the voice is recorded twice to set the lock; then only the same voice unlocks it. */
@RunWith(RobolectricTestRunner.class)
public class VoiceLockTest {

    /** The microphone's voice: a tone of this many Hz. */
    private static volatile int voiceHz;

    @After
    public void tearDown() {
        // Resets the shared AudioRecord source so later tests do not read this tone generator.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void theRecordedVoiceUnlocksAnotherDoesNot() {
        freshStart();
        logInDemoUser();
        // The recording screens run with RECORD_AUDIO already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Each AudioRecord gets its own source, with its own sample counter n starting at 0.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long n;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, n++) {
                    // Sample n of a sine at voiceHz, sampled at 8000 Hz with amplitude 8000, well
                    // inside the short range; at 200 Hz one period is 40 samples. voiceHz is read
                    // per sample and is volatile, so a change made by the test is seen by the
                    // thread that reads audio.
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * voiceHz * n / 8000.0));
                }
                try {
                    // Paces reads at real time, so 1600 samples take 200 ms; max(1, …) still
                    // pauses on reads under 8 samples.
                    Thread.sleep(Math.max(1, size / 8));   // the microphone delivers 8 samples a millisecond
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the reading thread can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });

        voiceHz = 200;
        Activity create = start(new Intent(RuntimeEnvironment.getApplication(), CreateVoiceLockActivity.class));
        speak(create, R.id.bt_record);
        // One recording is not enough; the screen stays open for the second.
        assertFalse(create.isFinishing());
        speak(create, R.id.bt_record);
        assertTrue(runUntil(create::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // The key is built by md5WithUserId, so it proves the lock was saved for this user.
        assertTrue(SharedPrefsUtil.hasKey(Util.md5WithUserId("voice_random_sequence")));

        Activity verify = start(new Intent(RuntimeEnvironment.getApplication(), VerifyVoiceLockActivity.class)
                .putExtra("voice_lock_for_result", true));
        // A different pitch, three times the enrolled one, must be refused and leave the screen
        // open.
        voiceHz = 600;
        speak(verify, R.id.bt_input_voice);
        assertFalse(verify.isFinishing());
        voiceHz = 200;
        speak(verify, R.id.bt_input_voice);
        assertTrue(runUntil(verify::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
    }

    /** Holds the record button down for a second, then lets go and waits for the server's answer. */
    private static void speak(Activity activity, int button) {
        View view = activity.findViewById(button);
        long t = SystemClock.uptimeMillis();
        // The press starts at t and the release reuses t as its down time, so the pair reads as
        // one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // performLongClick returns true only when a long-click listener handled it, which is what
        // starts the recording.
        assertTrue(view.performLongClick());
        // One second of recording is about 8000 samples at the fake source's rate.
        run(1000);
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        // Time for the recording to be sent and the server's answer to arrive.
        run(1500);
    }
}
