package com.dranevex.zhiwang.ui;

import static org.junit.Assert.assertEquals;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Trade password entry: at most six digits, each change reported to the watchers, and cleared
 * for a retry.
 */
@RunWith(RobolectricTestRunner.class)
public class QxfPasswordTest {

    @Test
    public void passwordEntryHoldsSixDigits() {
        QxfPassword password = new QxfPassword(RuntimeEnvironment.getApplication());
        final List<Integer> lengths = new ArrayList<>();
        password.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                lengths.add(s.length());
            }
        });
        for (char c : "1234567".toCharArray()) {
            password.getText().append(c);
        }
        assertEquals("123456", password.getText().toString());
        assertEquals(6, (int) lengths.get(lengths.size() - 1));

        password.clearText();
        assertEquals("", password.getText().toString());
        assertEquals(0, (int) lengths.get(lengths.size() - 1));
    }
}
