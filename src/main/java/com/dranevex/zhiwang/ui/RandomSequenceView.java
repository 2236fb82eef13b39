package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Shows the random digit sequence the user reads aloud for the voice lock, such as "3 8 1 5 0 7".
 */
public class RandomSequenceView extends AppCompatTextView {

    public RandomSequenceView(Context context) {
        super(context);
    }

    public RandomSequenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSequence(int[] sequence) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; sequence != null && i < sequence.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(sequence[i]);
        }
        setText(sb.toString());
    }
}
