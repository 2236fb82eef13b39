/*
 * Renders one list row of title, content and hint text, an optional arrow and a bottom divider,
 * all from the inflated view_item layout. The current Style supplies color resource ids and pixel
 * text sizes, and setItemData applies it before filling the texts, so a style change shows only on
 * the next setItemData call. Empty texts hide their views, and passing a click listener turns the
 * row into a pressable item with an arrow.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.util.Util;

import java.io.Serializable;

/**
 * 用于封装一些常用的首项列表样式（在显示方面）
 **/
public class ItemView extends FrameLayout {
    private TextView titleView;
    private TextView contentView;
    private TextView hintView;
    private ImageView arrowView;

    private View dividerBottom;

    /**
     * Never null: the constructor sets defaults, and setStyle ignores null.
     */
    private Style style;

    public ItemView(Context context) {
        this(context, null);
    }

    public ItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_item, this);
        titleView = findViewById(R.id.tv_item_title);
        contentView = findViewById(R.id.tv_item_content);
        hintView = findViewById(R.id.tv_item_hint);
        arrowView = findViewById(R.id.img_item_clickable);
        dividerBottom = findViewById(R.id.v_divider_bottom);

        applyDefaultStyle(context);
    }

    /**
     * Colors are stored as resource ids and sizes as pixels, matching how setItemData reads them.
     */
    private void applyDefaultStyle(Context context) {
        style = new Style();
        style.titleTextColor = R.color.color_363636;
        style.titleTextSize = context.getResources().getDimensionPixelSize(R.dimen.font_15);
        style.contentTextColor = R.color.color_999999;
        style.contentTextSize = context.getResources().getDimensionPixelSize(R.dimen.font_15);
        style.hintTextColor = R.color.color_999999;
        style.hintTextSize = context.getResources().getDimensionPixelSize(R.dimen.font_13);
    }

    public void setStyle(Style style) {
        if (style == null) return;
        this.style = style;
    }

    /**
     * Returns the live object, so changing its fields affects the next setItemData call.
     */
    public Style getStyle() {
        return style;
    }

    public void setItemData(String title, String content, String hint, OnClickListener listener) {
        titleView.setTextColor(Util.getColorSafe(getContext(),style.titleTextColor));
        // COMPLEX_UNIT_PX is used because the style sizes already hold pixels from
        // getDimensionPixelSize.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.titleTextSize);
        contentView.setTextColor(Util.getColorSafe(getContext(),style.contentTextColor));
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.contentTextSize);
        hintView.setTextColor(Util.getColorSafe(getContext(),style.hintTextColor));
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.hintTextSize);
        // title
        if (!TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }
        // content
        if (!TextUtils.isEmpty(content)) {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(content);
        } else {
            contentView.setVisibility(View.GONE);
        }
        // hint
        if (!TextUtils.isEmpty(hint)) {
            hintView.setVisibility(VISIBLE);
            hintView.setText(hint);
        } else {
            hintView.setVisibility(GONE);
        }
        // clickable arrow
        if (listener == null) {
            arrowView.setVisibility(GONE);
            findViewById(R.id.rl_item_root).setBackgroundResource(R.color.white);
            findViewById(R.id.rl_item_root).setOnClickListener(null);
        } else {
            arrowView.setVisibility(VISIBLE);
            findViewById(R.id.rl_item_root).setBackgroundResource(R.drawable.bg_item_view_selector);
            findViewById(R.id.rl_item_root).setOnClickListener(listener);
        }
    }

    /**
     * Updates only these two texts with the same hide-when-empty rule; style, title and click
     * state stay as the last setItemData call left them.
     */
    public void setContentAndHint(String content, String hint) {
        if (!TextUtils.isEmpty(content)) {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(content);
        } else {
            contentView.setVisibility(View.GONE);
        }
        // hint
        if (!TextUtils.isEmpty(hint)) {
            hintView.setVisibility(VISIBLE);
            hintView.setText(hint);
        } else {
            hintView.setVisibility(GONE);
        }
    }

    /**
     * bottom divider line
     */
    public void setDividerVisible(boolean visible) {
        if (visible) {
            dividerBottom.setVisibility(VISIBLE);
        } else {
            dividerBottom.setVisibility(GONE);
        }
    }

    /**
     * Color fields hold color resource ids and size fields hold pixel values; being Serializable
     * lets a Style travel as an Intent or Bundle extra.
     */
    public static class Style implements Serializable {
        // title style
        public int titleTextColor;
        public int titleTextSize;
        // content style
        public int contentTextColor;
        public int contentTextSize;
        // hint style
        public int hintTextColor;
        public int hintTextSize;
    }
}
