/*
 * Header view inflated from a layout that shows a title, an optional shift button and a row of
 * status icons. bind fills these from a KeyValue and a flag array and can be called again for a
 * new item.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;

public class CombinationHeader extends FrameLayout {

    private TextView titleView;
    private LinearLayout iconsContainer;
    private TextView shiftButton;

    public CombinationHeader(Context context) {
        this(context, null);
    }

    public CombinationHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CombinationHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_combination_header, this);
        titleView = findViewById(R.id.tv_combination_title);
        iconsContainer = findViewById(R.id.ll_icons_container);
        shiftButton = findViewById(R.id.bt_confirm_shift);
    }

    /**
     * The title's key is the title text and its value is the button label. extra enables the
     * button only when it equals "1", ignoring case. A null title leaves the previous title and
     * button state as they were.
     */
    public void bind(KeyValue title, String[] prodListFlags) {
        // Cleared first so that rebinding replaces the icons instead of appending to them.
        iconsContainer.removeAllViews();

        if (title != null) {
            titleView.setText(title.key);
            if (TextUtils.isEmpty(title.value)) {
                shiftButton.setVisibility(GONE);
            } else {
                shiftButton.setVisibility(VISIBLE);
                shiftButton.setText(title.value);
                shiftButton.setEnabled("1".equalsIgnoreCase(title.extra));
            }
        }

        // A null or empty flag array hides the whole icon row.
        if (prodListFlags == null || prodListFlags.length <= 0) {
            iconsContainer.setVisibility(GONE);
        } else {
            iconsContainer.setVisibility(VISIBLE);
            for (String flag : prodListFlags) {
                ImageView imageView = new ImageView(getContext());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(getResources().getDimensionPixelOffset(R.dimen.margin_8), 0, 0, 0);
                imageView.setLayoutParams(layoutParams);
                // A flag other than payback, transfer or confirm still adds an ImageView with a
                // margin, but with no image.
                if ("payback".equalsIgnoreCase(flag)) {
                    imageView.setImageResource(R.drawable.icon_redeeming);
                } else if ("transfer".equalsIgnoreCase(flag)) {
                    imageView.setImageResource(R.drawable.icon_shifting);
                } else if ("confirm".equalsIgnoreCase(flag)) {
                    imageView.setImageResource(R.drawable.icon_confirming);
                }
                iconsContainer.addView(imageView);
            }
        }
    }

    /**
     * The listener is kept even while the button is hidden or disabled; a disabled button ignores
     * clicks.
     */
    public void setShiftButtonClickListener(OnClickListener listener) {
        shiftButton.setOnClickListener(listener);
    }
}
