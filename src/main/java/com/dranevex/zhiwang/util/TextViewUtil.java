/*
 * Attaches TextWatchers to text views and reads or decorates them. One watcher recolours a second
 * view whenever the first gains or loses text. Another rejects numeric input of Integer.MAX_VALUE
 * or more by restoring the last accepted text. Small helpers read text with a fallback, strip
 * non-digits and size an end drawable to the font.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

public class TextViewUtil {
    /**
     * 根据输入是否为空设置按钮颜色
     */
    public static void bindTextColorByEmptiness(final Context context, final TextView v1, final TextView v2, final int emptyColorId, final int fillColorId) {
        v1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads v1's current text rather than s. The colour is applied only here, so v2
                // keeps its initial colour until v1 is first edited.
                if (TextUtils.isEmpty(v1.getText().toString())) {
                    v2.setTextColor(Util.getColorSafe(context, emptyColorId));
                } else {
                    v2.setTextColor(Util.getColorSafe(context, fillColorId));
                }
            }
        });
    }


    public static void limitNumberInput(final EditText tv) {

        tv.addTextChangedListener(new TextWatcher() {
            // Holds the last text that passed the check. It starts empty, so a rejected first
            // value clears the field.
            CharSequence beforeText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-numeric text parses to 0 and is accepted. "3000000000" parses above the
                // limit, so the field reverts to beforeText with the cursor at its end. setText
                // re-enters this watcher with the old text, which passes and is stored again.
                if (!TextUtils.isEmpty(s) && StringUtil.parseDoubleOrZero(s.toString()) >= Integer.MAX_VALUE) {
                    tv.setText(beforeText);
                    tv.setSelection(beforeText.length());
                } else {
                    beforeText = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public static String getTextOrDefault(TextView textView, String defaultValue) {
        String s = textView.getText().toString();
        if (!TextUtils.isEmpty(s)) {
            return s;
        } else {
            return defaultValue;
        }
    }

    public static String getDigitsText(TextView textView) {
        // Keeps only ASCII digits, so "¥1,234.50" becomes "123450".
        return textView.getText().toString().replaceAll("[^0-9]|\\.", "");
    }

    public static void setEndDrawableSizedToText(TextView tv, Drawable drawable) {
        int size = (int) tv.getTextSize();
        // Sets square bounds equal to the text size in pixels. setCompoundDrawables needs bounds
        // set beforehand.
        drawable.setBounds(0, 0, size, size);
        tv.setCompoundDrawables(null, null, drawable, null);
    }

    public static class Scope {
    }
}
