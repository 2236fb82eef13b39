/*
 * Keeps a phone number in an EditText grouped 3-4-4 with spaces at index 3 and 8, so "13812345678"
 * becomes "138 1234 5678". Each change is rebuilt into that shape, written back only when it
 * differs, and the cursor is moved to follow the edit. Calling setText triggers this watcher
 * again, but that second pass builds the same text and stops.
 */
package com.dranevex.zhiwang.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class PhoneTextWatcher implements TextWatcher {

	private EditText editText;

	public PhoneTextWatcher(EditText editText) {
		this.editText = editText;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (s == null || s.length() == 0) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			// 分隔位置(3, 8)之外的空格被去掉
			if (i != 3 && i != 8 && s.charAt(i) == ' ') {
				continue;
			}
			sb.append(s.charAt(i));
			// At length 4 or 9 the last appended character sits at index 3 or 8; if it is not a
			// space, a space is inserted before it.
			if (sb.length() == 4 || sb.length() == 9) {
				char c = sb.charAt(sb.length() - 1);
				if (c != ' ') {
					sb.insert(sb.length() - 1, ' ');
				}
			}
		}
		if (!sb.toString().equals(s.toString())) {
			// The cursor starts just after the edited character. It moves forward past a separator
			// when typing and back when deleting, and back one for a single-character delete
			// elsewhere.
			int index = start + 1;
			if (start < sb.length() && sb.charAt(start) == ' ') {
				if (before == 0) {
					index++;
				} else {
					index--;
				}
			} else {
				if (before == 1) {
					index--;
				}
			}
			editText.setText(sb.toString());
			editText.setSelection(Math.min(index, sb.length()));
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

}
