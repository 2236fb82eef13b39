/*
 * Binds an already inflated row layout. It looks up the row's child views by id, sets the title,
 * and shows or hides the toggle and arrow. The static create methods build an instance and then
 * overwrite the left margins of the toggle and arrow, so both views must carry
 * RelativeLayout.LayoutParams or the casts fail. The setters fill in the icon and content text
 * afterwards.
 */
package com.dranevex.zhiwang.ui;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;

public class ForwardLayout {

    /**
     * Zero means the dimension has not been read yet; defaultLeftMargin(View) fills it on first
     * use.
     */
    private static int defaultLeftMargin;
    private ImageView iconImage;

    private View arrowView;

    private TextView titleText;

    private TextView contentText;

    private View toggleView;

    private ImageView avatarImage;

    /**
     * The toggle, arrow and title views are dereferenced right away, so a layout without those ids
     * fails here; content and icon are first used by the setters.
     */
    public ForwardLayout(View layout, CharSequence titleStr, boolean hasToggle,
            boolean hasArrow) {
        toggleView = layout.findViewById(R.id.toggle);
        arrowView = layout.findViewById(R.id.arrow);

        toggleView.setVisibility(hasToggle ? View.VISIBLE : View.GONE);
        arrowView.setVisibility(hasArrow ? View.VISIBLE : View.GONE);

        titleText = (TextView) layout.findViewById(R.id.title);
        titleText.setText(titleStr);

        contentText = (TextView) layout.findViewById(R.id.content);
        avatarImage = (ImageView)layout.findViewById(R.id.avatar_image);
        iconImage = (ImageView) layout.findViewById(R.id.icon);
    }

    /**
     * The divider margin is cached in a static field from the first layout's resources. Later
     * calls reuse it, whatever their context.
     */
    private static int defaultLeftMargin(View layout) {
        // If the dimension itself resolves to 0, the resource is read again on every call.
        if (defaultLeftMargin == 0) {
            defaultLeftMargin = layout.getContext().getResources()
                    .getDimensionPixelOffset(R.dimen.divider_left);
        }
        return defaultLeftMargin;
    }

    public static ForwardLayout create(View layout, CharSequence titleStr) {
        // Both toggle and arrow are shown, and both margins are zero.
        return createWithMargins(layout, titleStr, true, true, 0, 0);
    }

    public static ForwardLayout createWithDefaultMargin(View layout, CharSequence titleStr) {
        return createWithMargins(layout, titleStr, true, true, defaultLeftMargin(layout), 0);
    }

    /**
     * marginToggle and marginArrow replace the left margins declared in XML rather than adding to
     * them; every create helper passes 0 for the arrow.
     */
    public static ForwardLayout createWithMargins(View layout,
            CharSequence titleStr,
            boolean hasToggle, boolean hasArrow,
            int marginToggle, int marginArrow) {
        ForwardLayout self = new ForwardLayout(layout, titleStr, hasToggle, hasArrow);

        // setLayoutParams is called again after the change so the new margin takes effect in the
        // next layout pass.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) self.toggleView.getLayoutParams();
        lp.leftMargin = marginToggle;
        self.toggleView.setLayoutParams(lp);

        lp = (RelativeLayout.LayoutParams) self.arrowView.getLayoutParams();
        lp.leftMargin = marginArrow;
        self.arrowView.setLayoutParams(lp);

        return self;
    }

    public static ForwardLayout createWithoutArrow(View layout,
            CharSequence titleStr) {
        return createWithMargins(layout, titleStr, true, false, 0, 0);
    }

    public static ForwardLayout createWithoutArrowAndDefaultMargin(View layout,
            CharSequence titleStr) {
        return createWithMargins(layout, titleStr, true, false, defaultLeftMargin(layout), 0);
    }

    /**
     * The icon is made visible here, so a layout can hide it by default and only rows that call
     * this method show one.
     */
    public void setIcon(int resId) {
        iconImage.setVisibility(View.VISIBLE);
        iconImage.setImageResource(resId);
    }

    public void setContent(CharSequence content) {
        contentText.setText(content);
    }

    /**
     * The color covers the whole content; with INCLUSIVE_EXCLUSIVE, text later inserted at the
     * start takes the color and text added at the end does not.
     */
    public void setColoredContent(CharSequence content, int color) {
        Spannable ss = new SpannableString(content);
        ss.setSpan(new ForegroundColorSpan(color), 0, content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        contentText.setText(ss);
    }

}
