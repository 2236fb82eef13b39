/*
 * Shows or hides an item's top and bottom separator lines and can indent them from the left. Each
 * public shortcut fixes one combination of flags and passes either defaultMargin or a caller's
 * dimension resource to applyLines.
 */
package com.dranevex.zhiwang.ui;

import android.view.View;
import android.view.ViewGroup;

import com.dranevex.zhiwang.R;

public class ItemViewFormatter {
    /**
     * A dimension resource id, not pixels; it is public and mutable, so changing it changes every
     * later call that uses the default.
     */
    public static int defaultMargin = R.dimen.dp_45;

    public static void decorateBothLines(View itemView) {
        applyLines(itemView, true, true, false, false, defaultMargin);
    }

    public static void decorateBothLines(View itemView, int lineMargin) {
        applyLines(itemView, true, true, false, false, lineMargin);
    }

    public static void decorateTopLine(View itemView) {
        applyLines(itemView, true, false, false, false, defaultMargin);
    }

    public static void decorateTopLine(View itemView, int lineMargin) {
        applyLines(itemView, true, false, false, false, lineMargin);
    }

    public static void decorateTopLineIndented(View itemView) {
        applyLines(itemView, true, false, true, false, defaultMargin);
    }

    public static void decorateTopLineIndented(View itemView, int lineMargin) {
        applyLines(itemView, true, false, true, false, lineMargin);
    }

    public static void decorateBothLinesTopIndented(View itemView) {
        applyLines(itemView, true, true, true, false, defaultMargin);
    }

    public static void decorateBothLinesTopIndented(View itemView, int lineMargin) {
        applyLines(itemView, true, true, true, false, lineMargin);
    }

    /**
     * Line views missing from the item are skipped. Hidden lines use INVISIBLE, so they keep their
     * space. The margin is written only to a visible line whose indent flag is set, and is not
     * reset otherwise; none of the shortcuts indents the bottom line.
     */
    public static void applyLines(View itemView, boolean top, boolean bottom, boolean indentTop,
                                  boolean indentBottom, int lineMarginLeft) {
        View topLine = itemView.findViewById(R.id.line_top);
        View bottomLine = itemView.findViewById(R.id.line_bottom);
        int lineMargin = itemView.getContext().getResources().getDimensionPixelOffset(lineMarginLeft);
        if (topLine != null) {
            topLine.setVisibility(top ? View.VISIBLE : View.INVISIBLE);
            // The line's layout params must be MarginLayoutParams for this cast to succeed.
            if (top && indentTop) {
                ((ViewGroup.MarginLayoutParams) topLine.getLayoutParams()).leftMargin = lineMargin;
            }
        }
        if (bottomLine != null) {
            bottomLine.setVisibility(bottom ? View.VISIBLE : View.INVISIBLE);
            if (bottom && indentBottom) {
                ((ViewGroup.MarginLayoutParams) bottomLine.getLayoutParams()).leftMargin = lineMargin;
            }
        }
    }

}
