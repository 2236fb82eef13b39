package com.dranevex.zhiwang.util;

import android.text.TextWatcher;

/**
 * A TextWatcher whose users override only the callbacks they need (usually afterTextChanged).
 */
public abstract class BaseTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
