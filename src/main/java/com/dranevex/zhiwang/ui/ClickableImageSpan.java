/*
 * Baseline-aligned image span with an abstract click handler, which ClickableMovementMethod calls
 * when a touch is released over the span.
 */
package com.dranevex.zhiwang.ui;

import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;

public abstract class ClickableImageSpan extends ImageSpan {
    public ClickableImageSpan(Drawable drawable) {
        super(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    public abstract void onClick(View widget);
}
