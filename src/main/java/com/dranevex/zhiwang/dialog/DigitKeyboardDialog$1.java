package com.dranevex.zhiwang.dialog;

import android.text.Editable;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.util.BaseTextWatcher;

/**
 * Shows a smaller font while the field is empty and a larger one once it has text.
 */
class DigitKeyboardDialog$1 extends BaseTextWatcher {
    DigitKeyboardDialog keyboard;

    DigitKeyboardDialog$1(DigitKeyboardDialog keyboard) {
        this.keyboard = keyboard;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() == 0) {
            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, matching the pixel size read here.
            this.keyboard.input.setTextSize(0, this.keyboard.getContext().getResources().getDimensionPixelSize(R.dimen.font_15));
        } else {
            this.keyboard.input.setTextSize(0, this.keyboard.getContext().getResources().getDimensionPixelSize(R.dimen.font_25));
        }
    }
}
