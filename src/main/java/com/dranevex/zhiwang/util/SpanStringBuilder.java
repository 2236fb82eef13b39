/*
 * Chains appends onto one SpannableStringBuilder, wrapping each styled piece in a SpannableString
 * whose spans cover exactly that piece; every append method skips null text. getBuilder returns
 * the live builder, so later appends still change a result already handed out.
 */
package com.dranevex.zhiwang.util;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

/**
 * a wrapper for class SpannableStringBuilder
 */

public class SpanStringBuilder {
    private SpannableStringBuilder builder;

    public SpanStringBuilder() {
        builder = new SpannableStringBuilder();
    }

    public SpanStringBuilder append(CharSequence text) {
        if (text != null) {
            builder.append(text);
        }
        return this;
    }

    public SpanStringBuilder appendColor(CharSequence text, int color) {
        return appendSpans(text, new ForegroundColorSpan(color));
    }

    public SpanStringBuilder appendScaled(CharSequence text, float scale) {
        return appendSpans(text, new RelativeSizeSpan(scale));
    }

    public SpanStringBuilder appendStyled(CharSequence text, FontStyle fontStyle) {
        return appendSpans(text, new StyleSpan(fontStyle.style));
    }

    public SpanStringBuilder appendColorScaled(CharSequence text, int color, float scale) {
        return appendSpans(text, new ForegroundColorSpan(color), new RelativeSizeSpan(scale));
    }

    private SpanStringBuilder appendSpans(CharSequence text, Object... spans) {
        if (text == null) {
            return this;
        }
        SpannableString span = new SpannableString(text);
        for (Object object : spans) {
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing over text appended after this
            // piece, so the next plain append stays unstyled; with several spans, each covers the
            // same whole range.
            span.setSpan(object, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        builder.append(span);
        return this;
    }

    public SpannableStringBuilder getBuilder() {
        return builder;
    }


    public enum FontStyle {
        /**
         * Each constant carries the Typeface style int that appendStyled passes to StyleSpan.
         */
        NORMAL(Typeface.NORMAL), BOLD(Typeface.BOLD),
        ITALIC(Typeface.ITALIC), BOLD_ITALIC(Typeface.BOLD_ITALIC);

        public int style;

        FontStyle(int style) {
            this.style = style;
        }
    }
}
