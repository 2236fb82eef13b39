/*
 * Shows a key and value pair in two text views inflated from view_product_info_element.
 * setProductInfo sets both, setProductValue changes only the value, and setProductIcon places an
 * icon to the left of the key text.
 */
package com.dranevex.zhiwang.ui.buy;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;

public class ProductInfoElementView extends FrameLayout {

    private TextView keyView;
    private TextView valueView;

    public ProductInfoElementView(@NonNull Context context) {
        this(context, null);
    }

    public ProductInfoElementView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProductInfoElementView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.view_product_info_element, this);
        keyView = (TextView) findViewById(R.id.tv_element_key);
        valueView = (TextView) findViewById(R.id.tv_element_value);
    }

    public void setProductInfo(CharSequence key, CharSequence value) {
        keyView.setText(key);
        valueView.setText(value);
    }

    public void setProductValue(CharSequence value) {
        valueView.setText(value);
    }

    /**
     * Draws the icon at the drawable's intrinsic size; passing null removes any left icon.
     */
    public void setProductIcon(Drawable icon) {
        keyView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }

    /**
     * Takes a drawable resource id; 0 clears the left icon, and the zeros leave the other three
     * sides empty.
     */
    public void setProductIcon(int icon) {
        keyView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }
}
