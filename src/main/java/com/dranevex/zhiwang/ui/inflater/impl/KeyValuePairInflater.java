/*
 * Inflates a layout with two side-by-side key/value/extra groups and a divider, then fills it from
 * two KeyValue beans and a text style. Callers first get the view from createView or
 * createViewWithParent and then call bindValues with the data; setTextPadding can adjust spacing
 * on the same view. bindValues changes the given beans by replacing their null fields with empty
 * strings, and uses createDefaultStyle when no style is passed. All sizes in the style are pixel
 * values and are applied with COMPLEX_UNIT_PX.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.inflater.ViewInflater;

public class KeyValuePairInflater implements ViewInflater<KeyValue> {

    public View createView(Context context) {
        // With a null parent, inflate returns the new layout root itself, not attached to any view
        // group.
        return createViewWithParent(context, null);
    }

    public View createViewWithParent(Context context, ViewGroup parent) {
        // With a non-null parent, LayoutInflater.inflate(int, ViewGroup) attaches the layout to
        // parent and returns parent rather than the new root, so later findViewById calls search
        // the whole parent.
        return LayoutInflater.from(context).inflate(R.layout.view_two_key_value, parent);
    }

    /**
     * Does nothing for a null view. A null left or right hides that half with INVISIBLE, which
     * keeps its space so the other half does not shift; a non-null side is made visible again, so
     * a reused view can switch between the two states.
     */
    public void bindValues(View view, KeyValue left, KeyValue right, KeyValueTextStyle textStyle) {
        if (view == null) return;

        // Null fields become empty strings on the caller's own objects, so the beans stay changed
        // after this call and setText never gets null.
        fillEmptyFields(left);
        fillEmptyFields(right);

        if (textStyle == null) {
            // The fallback style is rebuilt from resources on every call that passes null.
            textStyle = createDefaultStyle(view.getContext());
        }
        if (left == null) {
            view.findViewById(R.id.rl_left_container).setVisibility(View.INVISIBLE);
        } else {
            view.findViewById(R.id.rl_left_container).setVisibility(View.VISIBLE);
            TextView key = (TextView) view.findViewById(R.id.tv_key_left);
            TextView value = (TextView) view.findViewById(R.id.tv_value_left);
            TextView extra = (TextView) view.findViewById(R.id.tv_extra_left);

            key.setText(left.key);
            value.setText(left.value);
            extra.setText(left.extra);

            // The style's sizes are already in pixels, so COMPLEX_UNIT_PX applies them as they are
            // instead of scaling them again as sp.
            key.setTextSize(TypedValue.COMPLEX_UNIT_PX, textStyle.keyLeftTextSize);
            value.setTextSize(TypedValue.COMPLEX_UNIT_PX, textStyle.valueLeftTextSize);
            extra.setTextSize(TypedValue.COMPLEX_UNIT_PX, textStyle.extraLeftTextSize);

            // Only value and extra take the style colour; the key keeps whatever colour the layout
            // gives it.
            value.setTextColor(textStyle.leftTextColor);
            extra.setTextColor(textStyle.leftTextColor);
        }

        if (right == null) {
            view.findViewById(R.id.rl_right_container).setVisibility(View.INVISIBLE);
        } else {
            view.findViewById(R.id.rl_right_container).setVisibility(View.VISIBLE);
            TextView key = (TextView) view.findViewById(R.id.tv_key_right);
            TextView value = (TextView) view.findViewById(R.id.tv_value_right);
            TextView extra = (TextView) view.findViewById(R.id.tv_extra_right);

            key.setText(right.key);
            value.setText(right.value);
            extra.setText(right.extra);

            key.setTextSize(TypedValue.COMPLEX_UNIT_PX, textStyle.keyRightTextSize);
            value.setTextSize(TypedValue.COMPLEX_UNIT_PX, textStyle.valueRightTextSize);
            extra.setTextSize(TypedValue.COMPLEX_UNIT_PX, textStyle.extraRightTextSize);

            value.setTextColor(textStyle.rightTextColor);
            extra.setTextColor(textStyle.rightTextColor);
        }

        // Hiding the divider with INVISIBLE keeps the space it takes up.
        if (textStyle.showDivider) {
            view.findViewById(R.id.v_divider).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.v_divider).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Accepts null and leaves it alone; id is filled too, although bindValues never shows it.
     */
    private void fillEmptyFields(KeyValue keyValue) {
        if (keyValue == null) return;

        if (keyValue.id == null) {
            keyValue.id = "";
        }
        if (keyValue.key == null) {
            keyValue.key = "";
        }
        if (keyValue.value == null) {
            keyValue.value = "";
        }
        if (keyValue.extra == null) {
            keyValue.extra = "";
        }
    }

    /**
     * Both sides get the same values: key, value and extra sizes from font_12, font_25 and
     * font_15, colour e_hint, and no divider. getDimension converts each dimension to pixels for
     * the current display, matching the PX unit bindValues uses.
     */
    public KeyValueTextStyle createDefaultStyle(Context context) {
        KeyValueTextStyle style = new KeyValueTextStyle();
        style.showDivider = false;
        style.keyLeftTextSize =
                style.keyRightTextSize = context.getResources().getDimension(R.dimen.font_12);
        style.valueLeftTextSize =
                style.valueRightTextSize = context.getResources().getDimension(R.dimen.font_25);
        style.extraLeftTextSize =
                style.extraRightTextSize = context.getResources().getDimension(R.dimen.font_15);

        style.leftTextColor = style.rightTextColor = ContextCompat.getColor(context, R.color.e_hint);
        return style;
    }

    /**
     * 强行设置view的padding
     * 涉及如下tv的paddingTop(key_left/right)和paddingBottom(value_left/right)
     */
    public void setTextPadding(View view, int paddingPx) {
        // Only the key views' top padding and the value views' bottom padding are replaced; every
        // other side keeps its current value. Any view not found is skipped, but view itself must
        // not be null.
        View keyLeft = view.findViewById(R.id.tv_key_left);
        if (keyLeft != null) {
            keyLeft.setPadding(keyLeft.getPaddingLeft(), paddingPx,
                    keyLeft.getPaddingRight(), keyLeft.getPaddingBottom());
        }
        View keyRight = view.findViewById(R.id.tv_key_right);
        if (keyRight != null) {
            keyRight.setPadding(keyRight.getPaddingLeft(), paddingPx,
                    keyRight.getPaddingRight(), keyRight.getPaddingBottom());
        }
        View valueLeft = view.findViewById(R.id.tv_value_left);
        if (valueLeft != null) {
            valueLeft.setPadding(valueLeft.getPaddingLeft(), valueLeft.getPaddingTop(),
                    valueLeft.getPaddingRight(), paddingPx);
        }
        View valueRight = view.findViewById(R.id.tv_value_right);
        if (valueRight != null) {
            valueRight.setPadding(valueRight.getPaddingLeft(), valueRight.getPaddingTop(),
                    valueRight.getPaddingRight(), paddingPx);
        }
    }

    /**
     * Mutable holder with public fields; createDefaultStyle sets every field, while a style made
     * by the caller starts with zero sizes and colours.
     */
    public static class KeyValueTextStyle {
        /**
         * Renders a line that divides this keyValuePair
         * to other stuff
         */
        public boolean showDivider;

        public float keyLeftTextSize;
        /**
         * Left value size in px
         */
        public float valueLeftTextSize;
        public float extraLeftTextSize;
        /**
         * Colour int applied to the left value and extra only.
         */
        public int leftTextColor;

        /**
         * Right key size in px
         */
        public float keyRightTextSize;
        public float valueRightTextSize;
        public float extraRightTextSize;
        public int rightTextColor;
    }
}
