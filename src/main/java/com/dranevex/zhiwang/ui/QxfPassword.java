/*
 * Sets up an EditText for numeric password input capped at LENGTH digits, and hides its cursor and
 * background. It also replaces the drawing: onDraw never calls the superclass, so the text itself
 * is not shown. Only six boxes are painted, with one dot for each entered character.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;

/**
 * Six-digit trade password entry: digits only, at most six, shown as one dot per digit in six
 * boxes.
 */
public class QxfPassword extends AppCompatEditText {
    public static final int LENGTH = 6;

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public QxfPassword(Context context) {
        this(context, null);
    }

    public QxfPassword(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        // The length filter also cuts pasted text down to six characters.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(LENGTH)});
        setCursorVisible(false);
        setBackground(null);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.LTGRAY);
        borderPaint.setStrokeWidth(2);
        dotPaint.setColor(Color.BLACK);
    }

    public void addTextWatcher(TextWatcher watcher) {
        addTextChangedListener(watcher);
    }

    public void clearText() {
        setText("");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With a width of 600 each box is 100 wide; the 1-pixel inset keeps each box's stroke
        // inside the view and apart from its neighbour.
        float boxWidth = (float) getWidth() / LENGTH;
        float height = getHeight();
        int count = getText() == null ? 0 : getText().length();
        for (int i = 0; i < LENGTH; i++) {
            canvas.drawRect(i * boxWidth + 1, 1, (i + 1) * boxWidth - 1, height - 1, borderPaint);
            if (i < count) {
                // The dot radius is an eighth of the smaller box side: a box 100 wide by 80 high
                // gives a radius of 10.
                canvas.drawCircle(i * boxWidth + boxWidth / 2, height / 2, Math.min(boxWidth, height) / 8, dotPaint);
            }
        }
    }
}
