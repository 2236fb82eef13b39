/*
 * Forwards only onTextChanged events from a TextWatcher to a listener, passing along the EditText
 * it was built with so one listener can serve several fields.
 */
package com.dranevex.zhiwang.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class TextWatcherAdapter implements TextWatcher {
    private final EditText editText;
    private final TextWatcherListener listener;

    public TextWatcherAdapter(final EditText editText, final TextWatcherListener listener) {
        this.editText = editText;
        this.listener = listener;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The CharSequence is turned into a String before it reaches the listener; the before and
        // after callbacks do nothing.
        this.listener.onTextChanged(this.editText, s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int after, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    public interface TextWatcherListener {
        void onTextChanged(EditText editText, String text);
    }
}
