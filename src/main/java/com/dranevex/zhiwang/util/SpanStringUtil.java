/*
 * Builds styled text by appending pieces to one SpannableStringBuilder, each piece optionally
 * covered over its whole length by color and relative size spans. Each append method returns this
 * so calls can chain. getBuilder hands out the live builder, so later appends still change text
 * that was already returned.
 */
package com.dranevex.zhiwang.util;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

public class SpanStringUtil {
    private SpannableStringBuilder builder;

    public SpanStringUtil() {
        builder = new SpannableStringBuilder();
    }

    public SpannableStringBuilder getBuilder() {
        return builder;
    }

    private SpanStringUtil appendSpans(String textString, Object[] spans) {
        if (builder == null) {
            builder = new SpannableStringBuilder();
        }
        // Null or empty text adds nothing, and its spans are discarded.
        if (TextUtils.isEmpty(textString)) {
            builder.append("");
        } else if (spans == null || spans.length == 0) {
            builder.append(textString);
        } else {
            SpannableString spannableString = new SpannableString(textString);
            for (Object span : spans) {
                // EXCLUSIVE_EXCLUSIVE keeps text appended later from inheriting this piece's
                // style.
                spannableString.setSpan(span, 0, textString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            builder.append(spannableString);
        }
        return this;
    }

    /**
     * textSize multiplies the surrounding text size: 1.5f draws the piece 50% larger.
     */
    public SpanStringUtil appendRelativeSize(String textString, float textSize) {
        return appendSpans(textString, new Object[] {
                new RelativeSizeSpan(textSize)
        });
    }

    public SpanStringUtil appendColor(String textString, int colorResourceId) {
        // -1 appends the text with no color span; any other value goes straight into
        // ForegroundColorSpan as a color.
        return appendSpans(textString, colorResourceId == -1 ? null
                : new Object[] {
                        new ForegroundColorSpan(colorResourceId)
                });
    }

    /**
     * There is no -1 check here, so the value is always applied as a color, together with the size
     * span.
     */
    public SpanStringUtil appendColorAndSize(String textString, int colorResourceId, float textSize) {
        return appendSpans(textString, new Object[] {
                new ForegroundColorSpan(colorResourceId),
                new RelativeSizeSpan(textSize)
        });
    }
}
