package com.dranevex.zhiwang.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps an amount field a decimal amount: at most one point and two decimals, "0." before a
 * leading point, and no leading zeros before other digits. For example ".5" becomes "0.5",
 * "05" becomes "5" and "1.234" becomes "1.23". Watchers added after it read the corrected text.
 */
public class DecimalTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        if (text.isEmpty()) {
            return;
        }
        if (text.startsWith(".")) {
            s.insert(0, "0");
            return;
        }
        int point = text.indexOf('.');
        if (point >= 0) {
            int second = text.indexOf('.', point + 1);
            if (second >= 0) {
                s.delete(second, second + 1);
                return;
            }
            if (text.length() - point - 1 > 2) {
                s.delete(point + 3, text.length());
                return;
            }
        }
        if (text.length() > 1 && text.charAt(0) == '0' && text.charAt(1) != '.') {
            s.delete(0, 1);
        }
    }
}
