/*
 * Shows a block of description text on a white background, inflated from
 * view_product_description_element. Callers set the text with setDescription and can pass a
 * MovementMethod, such as LinkMovementMethod, when the text holds clickable spans that must
 * respond to touches.
 */
package com.dranevex.zhiwang.ui.buy;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.util.Util;

public class ProductDescriptionElementView extends FrameLayout {

    private TextView descriptionView;

    public ProductDescriptionElementView(@NonNull Context context) {
        this(context, null);
    }

    public ProductDescriptionElementView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProductDescriptionElementView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(Util.getColorSafe(context, R.color.white));
        inflate(context, R.layout.view_product_description_element, this);
        descriptionView = (TextView) findViewById(R.id.tv_description);
    }

    public void setDescription(CharSequence description) {
        descriptionView.setText(description);
    }

    /**
     * Without a suitable movement method, ClickableSpan regions in the text do not react to taps.
     */
    public void setMovementMethod(MovementMethod movementMethod) {
        descriptionView.setMovementMethod(movementMethod);
    }
}
