/*
 * Shows the top bar on a fresh activity and finds its text by walking the window's view tree.
 * After half a second it checks that the bar sits at the top, fully slid in. After four more
 * seconds it checks that the bar has gone.
 */
package com.dranevex.topsnackbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranevex.zhiwang.util.TopSnackbarUtil;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * L4: the app's top message bar shows its text at the top of the window, then goes away.
 */
@RunWith(RobolectricTestRunner.class)
public class TopSnackbarTest {

	/**
	 * Depth-first search for a TextView whose text equals the given string. Returns null when none
	 * matches.
	 */
	private static TextView find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void barShowsAtTheTopAndLeaves() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TopSnackbarUtil.show(activity, "新旧密码不能相同");
		// Half a second of main-looper time lets the show animation finish before its position is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		TextView bar = find(activity.getWindow().getDecorView(), "新旧密码不能相同");
		assertNotNull(bar);
		assertEquals(0, bar.getTop());
		// A translation of about 0 means the bar has finished sliding in to its resting place.
		assertEquals(0f, bar.getTranslationY(), 0.5f);
		// Four more seconds lets the bar time out and be removed, so the search finds nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertNull(find(activity.getWindow().getDecorView(), "新旧密码不能相同"));
	}
}
