/*
 * A title text view with a white background, margin_15 padding on all four sides, color_363636
 * text and a font_17 size in pixels.
 */
package com.dranevex.zhiwang.ui.buy;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.util.Util;

public class ProductTitleElementView extends AppCompatTextView {

    public ProductTitleElementView(@NonNull Context context) {
        this(context, null);
    }

    public ProductTitleElementView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProductTitleElementView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // These run after the superclass constructor has applied the XML attributes, so they
        // override any background, padding, text color or text size set in a layout.
        setBackgroundColor(Util.getColorSafe(context, R.color.white));
        int padding = context.getResources().getDimensionPixelOffset(R.dimen.margin_15);
        setPadding(padding, padding, padding, padding);
        setTextColor(Util.getColorSafe(context, R.color.color_363636));
        setTextSize(TypedValue.COMPLEX_UNIT_PX,context.getResources().getDimension(R.dimen.font_17));
    }
}
