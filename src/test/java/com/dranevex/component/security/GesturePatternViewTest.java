package com.dranevex.component.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A10/A11 widget: a gesture drawn twice is set, then checked against the stored pattern; a cell
 * passed over joins the pattern, and a different second drawing starts the setting over.
 */
@RunWith(RobolectricTestRunner.class)
public class GesturePatternViewTest {

	private static void draw(GesturePatternView view, int... cells) {
		long t = SystemClock.uptimeMillis();
		int action = MotionEvent.ACTION_DOWN;
		for (int cell : cells) {
			View dot = view.getChildAt(cell - 1);
			float x = (dot.getLeft() + dot.getRight()) / 2f;
			float y = (dot.getTop() + dot.getBottom()) / 2f;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
			action = MotionEvent.ACTION_MOVE;
		}
		View last = view.getChildAt(cells[cells.length - 1] - 1);
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, last.getLeft() + 1, last.getTop() + 1, 0));
	}

	@Test
	public void setsThenVerifiesAPattern() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final GesturePatternView view = new GesturePatternView(activity);
		view.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 900, 900);
		final List<String> calls = new ArrayList<>();
		view.setOnPatternListener(new PatternVerifier() {
			public boolean validatePattern(List<GesturePatternView.PatternCell> pat) {
				calls.add("first " + GesturePatternView.encodePattern(pat));
				return pat.size() >= 4;
			}
			public void onPatternReset() { }
			public void onPatternMismatch() { calls.add("mismatch"); }
			public void onPatternMatch(List<GesturePatternView.PatternCell> pat) {
				calls.add("set " + GesturePatternView.encodePattern(pat));
			}
		});
		draw(view, 1, 2);                 // too short: rejected
		draw(view, 1, 3, 6, 9);           // 1 -> 3 passes over 2: 1 2 3 6 9
		draw(view, 1, 2, 3, 6, 8);        // differs: setting starts over
		draw(view, 7, 5, 3, 6);
		draw(view, 7, 5, 3, 6);
		assertEquals("[first 12, first 12369, mismatch, first 7536, set 7536]", calls.toString());

		final List<String> checks = new ArrayList<>();
		PatternMatchListener verify = new PatternMatchListener() {
			public void onPatternMismatched() { checks.add("wrong"); }
			public void onPatternCleared2() { checks.add("start"); }
			public void onPatternMatched() { checks.add("ok"); }
		};
		verify.setPattern("7536");
		view.setOnPatternListener(verify);
		draw(view, 7, 5, 3);
		draw(view, 7, 5, 3, 6);
		assertEquals("[start, wrong, start, ok]", checks.toString());
		assertEquals(GesturePatternView.stringToPattern("1236"), GesturePatternView.stringToPattern("1236"));
		assertFalse(GesturePatternView.stringToPattern("1236").equals(GesturePatternView.stringToPattern("1263")));
		assertTrue(GesturePatternView.encodePattern(GesturePatternView.stringToPattern("98741")).equals("98741"));
	}
}
