/*
 * Keeps a Clickable enabled only while every watched text view passes its rule. One shared watcher
 * is added to all the views, and after any of them changes it re-checks them all. Until the first
 * edit, the Clickable's state is left as the caller set it.
 */
package com.dranevex.zhiwang.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.dranevex.zhiwang.util.RuleUtil;

/**
 * 通过多个edit的联合监听，控制btn的可用性
 */
public class GroupClickableWatcher implements TextWatcher {
    private Rule[] rules;
    private Clickable clickable;

    private GroupClickableWatcher(Clickable clickable, TextView[] editTexts, String[] methods) {
        rules = new Rule[editTexts.length];
        for (int i = 0; i < editTexts.length; i++) {
            // methods is read in parallel with editTexts, so it needs at least as many entries.
            rules[i] = new Rule(editTexts[i], methods[i]);
        }
        this.clickable = clickable;
    }

    public static void attach(Clickable clickable, TextView[] editTexts, String[] methods) {
        GroupClickableWatcher watcher = new GroupClickableWatcher(clickable, editTexts, methods);
        for (TextView editText :
                editTexts) {
            editText.addTextChangedListener(watcher);
        }
    }

    public static void attach(Clickable clickable, TextView editText, String method) {
        attach(clickable, new TextView[]{editText}, new String[]{method});
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Stops at the first failing rule; the Editable argument is ignored because every view is
        // re-read.
        boolean valid = true;
        for (Rule rule : rules) {
            if (!rule.isValid()) {
                valid = false;
                break;
            }
        }
        clickable.setClickable(valid);
    }

    private class Rule {
        private TextView textView;
        private String rule;
        private int minLength = 1;

        Rule(TextView textView, String rule) {
            this.textView = textView;
            this.rule = rule;
        }

        boolean isValid() {
            String str = textView.getText().toString();

            // "verify_length" means the trimmed text has at least minLength (1) characters; any
            // other rule name is passed to RuleUtil.matchRule with the full untrimmed text.
            if ("verify_length".equals(rule)) {
                return str.trim().length() >= minLength;
            } else {
                return RuleUtil.matchRule(rule, str);
            }
        }
    }

}
