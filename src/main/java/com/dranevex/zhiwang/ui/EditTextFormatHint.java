package com.dranevex.zhiwang.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Shows a format hint under a field while its text breaks the named rule (a pattern in the rule
 * table), and hides it when the text is empty or matches. Spaces are ignored, so a phone number
 * grouped as "138 1234 5678" is checked as "13812345678".
 */
public class EditTextFormatHint implements TextWatcher {
    private final TextView hintView;
    private final String rule;
    private final Map<String, String> rules;

    public EditTextFormatHint(TextView hintView, String rule, Map<String, String> rules) {
        this.hintView = hintView;
        this.rule = rule;
        this.rules = rules;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString().replace(" ", "");
        String pattern = rules.get(rule);
        boolean invalid = !TextUtils.isEmpty(text) && pattern != null && !Pattern.matches(pattern, text);
        hintView.setVisibility(invalid ? View.VISIBLE : View.GONE);
    }
}
