/*
 * Shows two key/value columns side by side in one inflated layout. Every constructor funnels into
 * initViews, which inflates the layout into this view and caches its child views. setKeyValuePair
 * then fills each column from a KeyValue and a text style, using createDefaultStyle when no style
 * is given. setItemPadding adjusts the vertical spacing of the same cached views. A null side is
 * hidden but keeps its space in the layout.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;

public class KeyValuePairView extends FrameLayout {
    private TextView leftKeyText;
    private TextView rightKeyText;
    private TextView leftValueText;
    private TextView rightValueText;
    private View divider;
    private View leftContainer;
    private View rightContainer;

    public KeyValuePairView(Context context) {
        this(context, null);
    }

    public KeyValuePairView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The one- and two-argument constructors end here, so the layout is inflated once per instance
     * whichever constructor is used.
     */
    public KeyValuePairView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Attaching with true makes this FrameLayout the parent of the inflated tree, so the
        // findViewById calls below search those new children.
        LayoutInflater.from(context).inflate(R.layout.view_two_key_value_with_bg_transparent, this, true);
        leftContainer = findViewById(R.id.rl_left_container);
        rightContainer = findViewById(R.id.rl_right_container);
        leftKeyText = (TextView) findViewById(R.id.tv_key_left);
        leftValueText = (TextView) findViewById(R.id.tv_value_left);
        rightKeyText = (TextView) findViewById(R.id.tv_key_right);
        rightValueText = (TextView) findViewById(R.id.tv_value_right);
        divider = findViewById(R.id.v_divider);
    }

    /**
     * Text colors are reset to white on every call, even for hidden sides, so colors set on these
     * TextViews elsewhere do not survive it.
     */
    public void setKeyValuePair(KeyValue left, KeyValue right, KeyValueTextStyle keyValueTextStyle) {
        if(null == keyValueTextStyle){
            keyValueTextStyle = createDefaultStyle(getContext());
        }

        if(null == left){
            // INVISIBLE rather than GONE keeps the column's space in the layout, unlike removing
            // it.
            leftContainer.setVisibility(INVISIBLE);
        }else{
            leftContainer.setVisibility(VISIBLE);
            leftKeyText.setText(left.key);
            leftValueText.setText(left.value);

            // Sizes are applied as raw pixels because createDefaultStyle fills them from
            // Resources.getDimension, which already converts to pixels. A hand-built style must
            // also hold pixel values, and an unset field gives size 0.
            leftKeyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, keyValueTextStyle.leftKeySize);
            leftValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, keyValueTextStyle.leftValueSize);
        }

        if(null == right){
            rightContainer.setVisibility(INVISIBLE);
        }else{
            rightContainer.setVisibility(VISIBLE);
            rightKeyText.setText(right.key);
            rightValueText.setText(right.value);

            rightKeyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, keyValueTextStyle.rightKeySize);
            rightValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, keyValueTextStyle.rightValueSize);
        }

        if(keyValueTextStyle.showDivider){
            divider.setVisibility(VISIBLE);
        }else{
            divider.setVisibility(View.INVISIBLE);
        }

        leftValueText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        leftKeyText.setTextColor(ContextCompat.getColor(getContext(), R.color.white_with_alpha_90_percent));
        rightValueText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        rightKeyText.setTextColor(ContextCompat.getColor(getContext(), R.color.white_with_alpha_90_percent));
    }

    /**
     * Sets only the top padding of both keys and the bottom padding of both values, and keeps the
     * other sides. For example, 8 puts 8 px above each key and 8 px below each value.
     */
    public void setItemPadding(int padding) {
        leftKeyText.setPadding(leftKeyText.getPaddingLeft(), padding, leftKeyText.getPaddingRight(), leftKeyText.getPaddingBottom());
        rightKeyText.setPadding(rightKeyText.getPaddingLeft(), padding, rightKeyText.getPaddingRight(), rightKeyText.getPaddingBottom());
        leftValueText.setPadding(leftValueText.getPaddingLeft(), leftValueText.getPaddingTop(), leftValueText.getPaddingRight(), padding);
        rightValueText.setPadding(rightValueText.getPaddingLeft(), rightValueText.getPaddingTop(), rightValueText.getPaddingRight(), padding);
    }


    /**
     * Builds a new style on each call: values from font_15, keys from font_12, divider hidden. The
     * chained assignments give both sides the same sizes.
     */
    public KeyValueTextStyle createDefaultStyle(Context context){
        KeyValueTextStyle style = new KeyValueTextStyle();
        style.showDivider = false;
        Resources res = context.getResources();
        style.rightValueSize = style.leftValueSize = res.getDimension(R.dimen.font_15);
        style.rightKeySize = style.leftKeySize = res.getDimension(R.dimen.font_12);
        return style;
    }

    /**
     * Plain holder of the pixel text sizes and the divider flag that setKeyValuePair reads.
     */
    public static class KeyValueTextStyle{
        public boolean showDivider;
        public float leftKeySize;
        public float rightKeySize;
        public float leftValueSize;
        public float rightValueSize;
        public int reservedInt;
        public int reservedIntTwo;
    }
}
