/*
 * Reformats the EditText's text into groups of four characters separated by single spaces, and
 * places the cursor sensibly after each edit.
 */
package com.dranevex.zhiwang.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class BankCardTextWatcher implements TextWatcher {

  private EditText editText;

  public BankCardTextWatcher(EditText editText) {
    this.editText = editText;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    if (s == null || s.length() == 0) {
      return;
    }

    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); ) {
      // A space survives only at indexes 4, 9, 14 and so on, where the grouping expects it; any
      // other space is dropped.
      if ((i + 1) % 5 != 0 && s.charAt(i) == ' ') {
        i++;
        continue;
      }
      sb.append(s.charAt(i));
      // When the builder reaches a multiple of five with no trailing space, a space goes before
      // the last character: appending '5' to "1234" gives "1234 5".
      if (sb.length() % 5 == 0 && sb.charAt(sb.length() - 1) != ' ') {
        sb.insert(sb.length() - 1, ' ');
      }
      i++;
    }

    // setText fires this watcher again, but the rebuilt text then matches, so the recursion stops
    // here.
    if (!s.toString().equals(sb.toString())) {
      int index = start + 1;
      if (count > 1) {
        index = cursorAfterChars(sb, s, start + count);
      } else if (start < sb.length() && sb.charAt(start) == ' ') {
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
      editText.setSelection(Math.min(index, editText.length()));
    }
  }

  /**
   * Counts non-space characters before rawEnd and returns the formatted index just past that many:
   * 8 digits in "1234 5678" gives 9.
   */
  private static int cursorAfterChars(CharSequence formatted, CharSequence raw, int rawEnd) {
    int chars = 0;
    for (int i = 0; i < rawEnd; i++) {
      if (raw.charAt(i) != ' ') {
        chars++;
      }
    }
    int index = 0;
    while (index < formatted.length() && chars > 0) {
      if (formatted.charAt(index) != ' ') {
        chars--;
      }
      index++;
    }
    return index;
  }

  @Override
  public void afterTextChanged(Editable s) {

  }
}
