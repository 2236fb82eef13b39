package com.dranevex.zhiwang.ui;

import static org.junit.Assert.assertEquals;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Amount input: the field keeps a decimal amount, and watchers added after it read the corrected
 * text.
 */
@RunWith(RobolectricTestRunner.class)
public class DecimalTextWatcherTest {

    @Test
    public void amountFieldKeepsADecimalAmount() {
        EditText amount = new EditText(RuntimeEnvironment.getApplication());
        amount.addTextChangedListener(new DecimalTextWatcher());
        final List<String> seen = new ArrayList<>();
        amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                seen.add(s.toString());
            }
        });

        String[][] cases = {
                {".5", "0.5"}, {"05", "5"}, {"007", "7"}, {"0.05", "0.05"}, {"0", "0"},
                {"1.234", "1.23"}, {"12.", "12."}, {"1.2.3", "1.23"}, {"100", "100"}, {"", ""},
        };
        for (String[] c : cases) {
            amount.setText(c[0]);
            assertEquals(c[0], c[1], amount.getText().toString());
            assertEquals(c[0], c[1], seen.get(seen.size() - 1));
        }

        // Typing a third decimal is dropped.
        amount.setText("8.88");
        amount.getText().append("8");
        assertEquals("8.88", amount.getText().toString());
    }
}
