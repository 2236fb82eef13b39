/*
 * Shows the single-value picker dialog over four month values starting at index 1. It checks the
 * neighbors shown beside the current value, steps past the end so the list wraps, confirms, and
 * checks that the callback receives the chosen index.
 */
package com.dranevex.component.numberpicker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.dranevex.component.ResourceIds;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.dialog.SingleNumberPickerDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * L5: the number-picker dialog shows the values around the picked one and hands back the index
 * picked; stepping past the end of a long list wraps.
 */
@RunWith(RobolectricTestRunner.class)
public class NumberPickerTest {

	/**
	 * Reads the text shown by the picker's child view with the given id.
	 */
	private static String text(NumberPicker picker, int id) {
		return ((TextView) picker.findViewById(id)).getText().toString();
	}

	@Test
	public void dialogReturnsThePickedValue() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Integer> picked = new ArrayList<>();
		String[] months = {"1个月", "3个月", "6个月", "12个月"};
		// The third argument is the starting index, and picked::add records each index the dialog
		// hands back.
		SingleNumberPickerDialog dialog = new SingleNumberPickerDialog(activity, months, 1, picked::add);
		dialog.show();
		NumberPicker picker = dialog.findViewById(R.id.np_picker);
		// The current value is in the input field, and the previous and next values show on the
		// decrement and increment views.
		assertEquals("3个月", text(picker, ResourceIds.ViewIds.np__numberpicker_input));
		assertEquals("1个月", text(picker, ResourceIds.ViewIds.np__decrement));
		assertEquals("6个月", text(picker, ResourceIds.ViewIds.np__increment));

		picker.findViewById(ResourceIds.ViewIds.np__increment).performClick();
		picker.findViewById(ResourceIds.ViewIds.np__increment).performClick();
		// Two increments move the index from 1 to 2 to 3.
		assertEquals("12个月", text(picker, ResourceIds.ViewIds.np__numberpicker_input));
		// four values wrap around
		picker.findViewById(ResourceIds.ViewIds.np__increment).performClick();
		assertEquals("1个月", text(picker, ResourceIds.ViewIds.np__numberpicker_input));
		// Decrementing from index 0 wraps back to index 3, "12个月".
		picker.findViewById(ResourceIds.ViewIds.np__decrement).performClick();
		dialog.findViewById(R.id.tv_positive).performClick();
		// Runs the main looper so any callback posted by the positive button has been delivered
		// before the check.
		shadowOf(Looper.getMainLooper()).idle();
		// The callback gets index 3, not the text "12个月".
		assertEquals("[3]", picked.toString());
	}
}
