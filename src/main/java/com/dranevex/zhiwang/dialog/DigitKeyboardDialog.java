/*
 * Provides an on-screen digit keyboard that edits a caller-supplied EditText at its cursor and
 * accepts only text that passes isValidAmount. Digit and dot keys insert, and delete removes the
 * character left of the cursor. Long-pressing delete repeats every 50 ms, hide dismisses, and
 * confirm asks the listener whether to dismiss. Every edit builds the candidate string first and
 * writes it only if it is valid, so a refused key leaves text and cursor unchanged.
 * InputTextSizeWatcher switches the field between a smaller size when empty and a larger one
 * otherwise.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.util.BaseTextWatcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DigitKeyboardDialog extends Dialog implements View.OnClickListener, View.OnLongClickListener {

    public static interface OnConfirmedListener {
        /**
         * Returning true closes the dialog; false keeps it open.
         */
        public boolean onConfirm(Dialog dialog, String input);
    }

    /**
     * Package-visible so InputTextSizeWatcher can resize it.
     */
    EditText input;

    private OnConfirmedListener confirmListener;

    private View deleteKey;

    protected DigitKeyboardDialog(Context context, EditText input, OnConfirmedListener listener) {
        super(context);
        this.input = input;
        this.confirmListener = listener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case View.NO_ID:
                // digit keys have no id
                if (view instanceof TextView) {
                    CharSequence key = ((TextView) view).getText();
                    insertChar(key.toString());
                }
                break;
            case R.id.delete:
                deleteLastChar();
                break;
            case R.id.hide:
                dismiss();
                break;
            case R.id.confirm:
                if (confirmListener != null) {
                    // With no listener set, confirm does nothing.
                    if (confirmListener.onConfirm(this, input.getText().toString())) {
                        dismiss();
                    }
                }
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.delete:
                // Holding delete removes one character every 50 ms until release or a failed deletion.
                deleteKey = view;
                repeatDelete();
                return true;
        }
        return false;
    }

    private boolean deleteLastChar() {
        // A cursor at 0, or no selection at all (-1), leaves nothing to delete on its left.
        final int cursor = Selection.getSelectionStart(input.getText());
        if (cursor <= 0) {
            return false;
        } else {
            String sourceStr = input.getText().toString();
            if (!TextUtils.isEmpty(sourceStr)) {
                // Removes the character just before the cursor: "12.5" with the cursor at 4 gives
                // "12.", which is valid, and the cursor moves to 3.
                String resultStr = sourceStr.substring(0, cursor - 1)
                        + sourceStr.substring(cursor, sourceStr.length());
                // A deletion that would leave an invalid amount is refused. For example, "1.5"
                // with the cursor at 1 would give ".5", so the text stays and false is returned,
                // which also ends a long-press repeat.
                if (isValidAmount(resultStr)) {
                    input.setText(resultStr);
                    input.setSelection(cursor - 1);
                    return true;
                }
            }
        }
        return false;
    }

    private void repeatDelete() {
        // Posted on the input view, so each step runs on its UI thread.
        input.postDelayed(() -> {
            // Stops when the key is released, at the start of the text or at the first refused deletion.
            if (deleteKey.isPressed() && deleteLastChar()) {
                repeatDelete();
            }
        }, 50);
    }

    private void insertChar(String key) {
        final int cursor = Selection.getSelectionStart(input.getText());
        String sourceStr = input.getText().toString();
        // Only a single digit or a dot passes; any other key text is ignored.
        if (isKeyChar(key)) {
            String resultStr = sourceStr.substring(0, cursor) + key
                    + sourceStr.substring(cursor, sourceStr.length());
            // "12.56" plus "7" at the end gives "12.567", which has three decimals and is dropped;
            // a leading 0 or a leading dot is refused too.
            if (isValidAmount(resultStr)) {
                input.setText(resultStr);
                input.setSelection(cursor + 1);
            }
        }
    }

    private boolean isKeyChar(String c) {
        String str = "[0-9]|\\.";
        // The pattern is compiled again on every call.
        Pattern patten = Pattern.compile(str);
        Matcher match = patten.matcher(c);
        return match.matches();
    }

    // empty, or 1-999999 with at most two decimals
    private boolean isValidAmount(String c) {
        // The empty first alternative accepts "", so the field can be cleared to nothing; a
        // trailing dot such as "12." also passes.
        String str = "|^[1-9]\\d{0,5}|^[1-9]\\d{0,5}\\.\\d{0,2}";
        Pattern patten = Pattern.compile(str);
        Matcher match = patten.matcher(c);
        return match.matches();
    }

    static class InputTextSizeWatcher extends BaseTextWatcher {
        DigitKeyboardDialog keyboard;

        InputTextSizeWatcher(DigitKeyboardDialog keyboard) {
            this.keyboard = keyboard;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text uses font_15, and any other text uses font_25.
            if (s.length() == 0) {
                // Pixel unit, matching the pixel size read here.
                this.keyboard.input.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.keyboard.getContext().getResources().getDimensionPixelSize(R.dimen.font_15));
            } else {
                this.keyboard.input.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.keyboard.getContext().getResources().getDimensionPixelSize(R.dimen.font_25));
            }
        }
    }
}
