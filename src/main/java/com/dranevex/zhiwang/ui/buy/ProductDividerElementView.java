/*
 * Inflates view_product_divider_element into a white-backed FrameLayout and exposes no methods, so
 * its look comes only from that layout and the white background set in the constructor.
 */
package com.dranevex.zhiwang.ui.buy;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.util.Util;

public class ProductDividerElementView extends FrameLayout {
    public ProductDividerElementView(@NonNull Context context) {
        this(context, null);
    }

    public ProductDividerElementView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProductDividerElementView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(Util.getColorSafe(context, R.color.white));
        inflate(context, R.layout.view_product_divider_element, this);
    }
}
