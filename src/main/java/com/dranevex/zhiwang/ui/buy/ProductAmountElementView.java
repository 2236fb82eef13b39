/*
 * Wraps an amount EditText and a clear icon, keeping a trimmed copy of the text in inputAmount and
 * passing it to an OnAmountChangedListener after every edit. Each edit, whether typed or set
 * through setInputAmount, runs afterTextChanged, which refreshes the text size and the clear
 * icon's visibility before notifying the listener. While the field is empty, the text size depends
 * on the stored hint, so a hint only affects sizing if it is set through setHint.
 */
package com.dranevex.zhiwang.ui.buy;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.ui.DecimalTextWatcher;

public class ProductAmountElementView extends FrameLayout implements TextWatcher {
    public ProductAmountElementView(@NonNull Context context) {
        this(context, null);
    }

    public ProductAmountElementView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private EditText amountInput;
    private ImageView clearButton;

    /**
     * The shorter constructors delegate here with a null attribute set and style 0.
     * DecimalTextWatcher is registered before this view, so it handles each edit before
     * afterTextChanged reads the text.
     */
    public ProductAmountElementView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.view_product_amount_element, this);
        amountInput = (EditText) findViewById(R.id.edit_input_amount);
        clearButton = (ImageView) findViewById(R.id.iv_clear_amount);
        amountInput.addTextChangedListener(new DecimalTextWatcher());
        amountInput.addTextChangedListener(this);
        amountInput.setOnFocusChangeListener((v, hasFocus) -> updateClearButton());
        // Clearing the text triggers afterTextChanged, which reports an empty amount to the
        // listener; with a hint longer than 10 characters the text size also drops to font_25.
        clearButton.setOnClickListener(v -> {
            amountInput.setText("");

            if (hint != null && hint.length() > 10) {
                amountInput.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimension(R.dimen.font_25));
            }
        });
    }

    private OnAmountChangedListener listener;
    private String inputAmount = "";
    /**
     * Kept only so its length can be checked while the field is empty.
     */
    private CharSequence hint;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reads the field rather than s and trims it, so an input of " 12 " is stored and reported
        // as "12".
        this.inputAmount = amountInput.getText().toString().trim();

        updateFontSize();
        updateClearButton();

        if (listener != null) {
            listener.onAmountChanged(inputAmount);
        }
    }

    /**
     * Any text uses font_35; an empty field with a hint of 11 or more characters uses font_25; an
     * empty field with a shorter or null hint keeps its current size.
     */
    private void updateFontSize() {
        if (!TextUtils.isEmpty(inputAmount)) {
            amountInput.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getContext().getResources().getDimension(R.dimen.font_35));
        } else {
            if (hint != null && hint.length() > 10) {
                amountInput.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.font_25));
            }
        }
    }

    /**
     * setText fires afterTextChanged, which overwrites inputAmount with the trimmed text and calls
     * the listener, so values set here are reported just like typed ones; the cursor is then moved
     * to the end.
     */
    public void setInputAmount(String amount) {
        this.inputAmount = amount;

        amountInput.setText(amount);
        amountInput.setSelection(amountInput.getText().length());
    }

    public void setOnAmountChangedListener(OnAmountChangedListener listener) {
        this.listener = listener;
    }

    public EditText getAmountInputView() {
        return amountInput;
    }

    public void setHint(CharSequence amount) {
        this.hint = amount;
        amountInput.setHint(amount);
        updateFontSize();
    }

    public void setHintTextColor(@ColorInt int color) {
        amountInput.setHintTextColor(color);
    }

    public void setInputAmountEnabled(boolean enable) {
        amountInput.setEnabled(enable);
    }

    public CharSequence getInputAmount() {
        return inputAmount;
    }

    public interface OnAmountChangedListener {
        void onAmountChanged(String amount);
    }

    /**
     * Shown only when the field has focus and non-blank text; runs on every focus change and after
     * every edit.
     */
    private void updateClearButton() {
        boolean hasFocus = amountInput.isFocused();
        boolean hasText = !TextUtils.isEmpty(amountInput.getText().toString().trim());
        if (hasFocus && hasText) {
            clearButton.setVisibility(VISIBLE);
        } else {
            clearButton.setVisibility(GONE);
        }
    }
}
