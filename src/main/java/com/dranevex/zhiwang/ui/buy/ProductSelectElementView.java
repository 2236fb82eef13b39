/*
 * A selectable row showing a key, a value, an optional hint and a select icon. setContent and
 * setValueAndHint show the hint only when it is non-empty and hide it otherwise, so setValue
 * always hides it. setEnableSelect stores a flag that callers read through isSelectEnabled and
 * greys out the value and hint; setContentColor sets the colors directly, and whichever of the two
 * runs last decides the colors.
 */
package com.dranevex.zhiwang.ui.buy;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.util.Util;

public class ProductSelectElementView extends FrameLayout {

    private TextView keyView;
    private TextView valueView;
    private TextView hintView;
    private ImageView selectIcon;
    /**
     * Starts true to match a newly created, enabled view; only setEnableSelect changes it.
     */
    private boolean selectEnabled = true;

    public ProductSelectElementView(@NonNull Context context) {
        this(context, null);
    }

    public ProductSelectElementView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProductSelectElementView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.view_product_select_element, this);
        keyView = (TextView) findViewById(R.id.tv_element_key);
        valueView = (TextView) findViewById(R.id.tv_element_value);
        hintView = (TextView) findViewById(R.id.tv_element_hint);
        selectIcon = (ImageView) findViewById(R.id.iv_select);
    }

    public void setContent(CharSequence key, CharSequence value) {
        setContent(key, value, null);
    }

    /**
     * A null or empty hint hides the hint view instead of leaving old hint text visible.
     */
    public void setContent(CharSequence key, CharSequence value, CharSequence hint) {
        keyView.setText(key);
        valueView.setText(value);

        if (!TextUtils.isEmpty(hint)) {
            hintView.setVisibility(VISIBLE);
            hintView.setText(hint);
        } else {
            hintView.setVisibility(GONE);
        }
    }

    public void setValue(CharSequence value) {
        setValueAndHint(value,null);
    }

    public void setValueAndHint(CharSequence value, CharSequence hint) {
        valueView.setText(value);

        if (!TextUtils.isEmpty(hint)) {
            hintView.setVisibility(VISIBLE);
            hintView.setText(hint);
        } else {
            hintView.setVisibility(GONE);
        }
    }

    /**
     * setEnabled acts on this FrameLayout itself, not on its child views. Enabled rows use
     * color_666666 and disabled rows use color_dbdbdb for both the value and the hint.
     */
    public void setEnableSelect(boolean enableSelect) {
        this.selectEnabled = enableSelect;
        setEnabled(enableSelect);
        if (enableSelect) {
            valueView.setTextColor(Util.getColorSafe(getContext(), R.color.color_666666));
            hintView.setTextColor(Util.getColorSafe(getContext(), R.color.color_666666));
        } else {
            valueView.setTextColor(Util.getColorSafe(getContext(), R.color.color_dbdbdb));
            hintView.setTextColor(Util.getColorSafe(getContext(), R.color.color_dbdbdb));
        }
    }

    public void setContentColor(@ColorInt int valueColor, @ColorInt int hintColor) {
        valueView.setTextColor(valueColor);
        hintView.setTextColor(hintColor);
    }

    public boolean isSelectEnabled() {
        return selectEnabled;
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden icon takes no space in the layout.
     */
    public void setSelectIconVisible(boolean visible) {
        if (visible) {
            selectIcon.setVisibility(VISIBLE);
        } else {
            selectIcon.setVisibility(GONE);
        }
    }
}
