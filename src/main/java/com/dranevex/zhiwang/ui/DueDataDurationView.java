/*
 * Lays out two centered text labels side by side, each taking half the width through equal layout
 * weights, and sets their text and a shared text color.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;

public class DueDataDurationView extends LinearLayout {

    private TextView leftText;
    private TextView rightText;
    /**
     * Kept so initViews can build the children; it is set before initViews runs.
     */
    private Context context;

    public DueDataDurationView(Context context) {
        this(context, null);
    }

    public DueDataDurationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    private void initViews() {
        setOrientation(HORIZONTAL);

        leftText = new TextView(context);
        // Width 0 with weight 1 splits the row equally, whatever the text length.
        leftText.setLayoutParams(new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        leftText.setGravity(Gravity.CENTER);
        // The font dimension is read in pixels, so the unit must be PX to avoid scaling it a
        // second time.
        leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.font_16));
        addView(leftText);

        rightText = new TextView(context);
        rightText.setLayoutParams(new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        rightText.setGravity(Gravity.CENTER);
        rightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.font_16));
        addView(rightText);

    }

    public void setLeftText(String text) {
        leftText.setText(text);
    }

    public void setRightText(String text) {
        rightText.setText(text);
    }

    public void setTextColor(int color) {
        leftText.setTextColor(color);
        rightText.setTextColor(color);
    }
}
