/*
 * Turns marked-up strings into styled Spannable text for TextViews: brackets mark a piece to be
 * colored, scaled, styled or made clickable, and braces mark strikethrough in
 * applyStrikeAndColorTags. Each parser walks the string left to right, stripping the markers and
 * copying the text between them either unchanged or with an outer style. linkifyText,
 * linkifyWithUrls and linkifyBracketDates also set LinkMovementMethod on the given TextView, which
 * ClickableSpan needs to receive taps, but the caller still has to set the returned text on that
 * view. Two date helpers reformat yyyy-MM-dd strings.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.ui.ClickableImageSpan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringFormatUtil {

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    private StringFormatUtil() {
    }

    /**
     * Example: "Pay [100] now" yields "Pay ", then "100" in the given color, then " now"; the
     * brackets are dropped. colorId is used directly as the span's color value, not resolved
     * through Util.getColorSafe as the link builders do.
     */
    public static SpannableStringBuilder applyColorTags(String msg, int colorId) {
        SpanStringBuilder ssb = new SpanStringBuilder();
        if (TextUtils.isEmpty(msg)) {
            return ssb.getBuilder();
        }
        int begin, end;
        while (msg.contains("[")) {
            // Each pass appends the text before the first '[', styles the text up to the next ']'
            // after it, then carries on with what follows that ']'.
            ssb.append(msg.substring(0, msg.indexOf('[', 0)));
            begin = msg.indexOf('[', 0) + 1;
            end = msg.indexOf(']', begin);
            if (end < 0) {
                return new SpannableStringBuilder(msg);
            }
            ssb.appendColor(msg.substring(begin, msg.indexOf(']', begin)), colorId);
            msg = msg.substring(msg.indexOf(']', begin) + 1);
        }
        ssb.append(msg);
        return ssb.getBuilder();
    }

    /**
     * Same bracket walk as applyColorTags, but bracketed text gets a StyleSpan for fontStyle
     * instead of a color.
     */
    public static SpannableStringBuilder applyStyleTags(String msg, SpanStringBuilder.FontStyle fontStyle) {
        SpanStringBuilder ssb = new SpanStringBuilder();
        if (TextUtils.isEmpty(msg)) {
            return ssb.getBuilder();
        }
        int begin, end;
        while (msg.contains("[")) {
            ssb.append(msg.substring(0, msg.indexOf('[', 0)));
            begin = msg.indexOf('[', 0) + 1;
            end = msg.indexOf(']', begin);
            if (end < 0) {
                return new SpannableStringBuilder(msg);
            }
            ssb.appendStyled(msg.substring(begin, msg.indexOf(']', begin)), fontStyle);
            msg = msg.substring(msg.indexOf(']', begin) + 1);
        }
        ssb.append(msg);
        return ssb.getBuilder();
    }

    /**
     * Text outside brackets gets outColor and outScale, text inside gets color and scale. Example
     * with scale 1.5: "Rate [5.2]%" gives "Rate " and "%" at outScale and "5.2" at 1.5 times the
     * base text size.
     */
    public static SpannableStringBuilder applyColorAndScaleTags(String msg, float scale,
                                                                int color,
                                                                float outScale,
                                                                int outColor) {
        SpanStringBuilder ssb = new SpanStringBuilder();
        if (TextUtils.isEmpty(msg)) {
            return ssb.getBuilder();
        }
        int start, end;
        while (msg.contains("[")) {
            ssb.appendColorScaled(msg.substring(0, msg.indexOf("[", 0)), outColor, outScale);
            start = msg.indexOf('[', 0) + 1;
            end = msg.indexOf("]", start);
            if (end < 0) {
                SpanStringBuilder ssb2 = new SpanStringBuilder();
                ssb2.appendColorScaled(msg, outColor, outScale);
                return ssb2.getBuilder();
            }
            ssb.appendColorScaled(msg.substring(start, end), color, scale);
            msg = msg.substring(end + 1);
        }
        ssb.appendColorScaled(msg, outColor, outScale);
        return ssb.getBuilder();
    }

    /**
     * A tap first records a tracking event labelled with the service_protocol string, then opens
     * url through ContextUtil.
     */
    public static Spannable setServiceProtocolLink(TextView textView, String content,
                                                   final String url, int color,
                                                   final Context context) {
        return linkify(textView, content, color, context, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingUtil.onEvent(context, "Click", context.getString(R.string.service_protocol));
                ContextUtil.openUrl(context, url);
            }
        });
    }

    public static Spannable linkify(TextView textView, String content,
                           int color, Context context, View.OnClickListener clickListener) {
        return linkifyText(textView, content, color, false, context, clickListener);
    }

    public static Spannable linkifyText(TextView textView, String content,
                               int color, boolean withUnderlineLink,
                               Context context, View.OnClickListener clickListener) {
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        return buildClickableSpans(content, color, withUnderlineLink, context, clickListener);
    }

    /**
     * Unlike linkifyText, this touches no TextView, so the caller must set a LinkMovementMethod
     * for the spans to take taps. Every bracketed piece becomes clickable and colored, and all
     * share the one onClickListener, which may be null.
     */
    public static Spannable buildClickableSpans(String content,
                                                int contentColor,
                                                final boolean withUnderlineLink,
                                                final Context context,
                                                final View.OnClickListener onClickListener) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("");

        String highlightContentWithTag;
        int startIndex, endIndex;
        while (content.contains("[")) {
            // An unmatched '[' ends the loop, and the rest, brackets included, is appended as
            // plain text after the pieces already built.
            if (content.indexOf("]", content.indexOf("[")) < 0) {
                break;
            }
            // Example for "Read [terms] now": ']' sits at index 11, so endIndex 12 cuts the piece
            // "Read [terms]" and leaves " now". With '[' at 5 and endIndex 11 - 1 = 10, the spans
            // cover 5 to 10 of the stripped "Read terms", exactly "terms"; the minus one accounts
            // for the removed '['.
            endIndex = content.indexOf("]") + 1;
            highlightContentWithTag = content.substring(0, endIndex);
            content = content.substring(endIndex);

            startIndex = highlightContentWithTag.indexOf("[");
            endIndex = highlightContentWithTag.indexOf("]") - 1;

            final String highlightContent = highlightContentWithTag.replace("[", "").replace("]", "");
            SpannableString spannableString = new SpannableString(highlightContent);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (onClickListener != null) {
                        onClickListener.onClick(widget);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // super is not called, so the paint is not switched to the link color; the
                    // color comes from the ForegroundColorSpan added below.
                    ds.setUnderlineText(withUnderlineLink);
                }
            };
            spannableString.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableString.setSpan(new ForegroundColorSpan(Util.getColorSafe(context, contentColor)),
                    startIndex, endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ssb.append(spannableString);
        }

        ssb.append(content);

        return ssb;

    }

    public static void appendHelpIcon(Context context, SpannableStringBuilder ssb, final View.OnClickListener listener) {
        // The space separates the icon from the text before it; "[imageSpan]" is placeholder text
        // that imageSpan covers from start to the end of ssb.
        ssb.append(" ");
        int start = ssb.length();
        ssb.append("[imageSpan]");
        Drawable drawable = Util.getDrawableCompat(context, R.drawable.ic_explain);
        // A Drawable's bounds are empty until set, so they are given the intrinsic size here to
        // give the icon something to draw in.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        ClickableImageSpan imageSpan = new ClickableImageSpan(drawable) {
            @Override
            public void onClick(View widget) {
                if (listener != null) {
                    listener.onClick(widget);
                }
            }
        };

        ssb.setSpan(imageSpan, start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * The n-th bracketed piece links to urls[n]; pieces past the end of the array, or any piece
     * when it is null, are colored but do nothing on tap. Example: "See [A] and [B]" with a
     * one-element urls gives a working link on "A" only.
     */
    public static Spannable linkifyWithUrls(TextView textView, String content, final String[] urls,
                                            final boolean withUnderlineLink,
                                            int contentColor, final BaseActivity activity,
                                            final View.OnClickListener linkClickListener) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("");

        String highlightContentWithTag;
        int startIndex, endIndex;
        int urlIndex = 0;
        while (content.contains("[")) {
            if (content.indexOf("]", content.indexOf("[")) < 0) {
                break;
            }
            endIndex = content.indexOf("]") + 1;
            highlightContentWithTag = content.substring(0, endIndex);
            content = content.substring(endIndex);

            final String linkUrl;
            if (urls == null || urls.length <= urlIndex) {
                linkUrl = null;
            } else {
                linkUrl = urls[urlIndex];
            }
            urlIndex += 1;

            startIndex = highlightContentWithTag.indexOf("[");
            endIndex = highlightContentWithTag.indexOf("]") - 1;

            final String highlightContent = highlightContentWithTag.replace("[", "").replace("]", "");
            SpannableString spannableString = new SpannableString(highlightContent);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // After the URL is handled, the listener gets the view with the URL stored
                    // under R.id.sLinkUrl, so it can tell which link was tapped; links without a
                    // URL never reach it.
                    if (urls != null && !TextUtils.isEmpty(linkUrl)) {
                        UrlUtil.handleUrlOrOpenExternal(activity, linkUrl, true);

                        if (linkClickListener != null) {
                            widget.setTag(R.id.sLinkUrl, linkUrl);
                            linkClickListener.onClick(widget);
                        }
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(withUnderlineLink);
                }
            };
            spannableString.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Util.getColorSafe(activity, contentColor)),
                    startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ssb.append(spannableString);
        }

        textView.setMovementMethod(LinkMovementMethod.getInstance());
        ssb.append(content);
        return ssb;
    }

    /**
     * @param msg: '{}' for strikethough, '[]' for colorful
     */
    public static SpannableStringBuilder applyStrikeAndColorTags(Context context, String msg, int colorId) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("");

        int startIndex, endIndex;
        String temp;
        // Whichever marker opens first is handled, and '{' wins when there is no '['. Example:
        // "{100}[80]" gives a struck-through "100" followed by "80" in the colorId color.
        while (msg.contains("{") || msg.contains("[")) {
            if (msg.contains("{") && (!msg.contains("[") ||
                    (msg.indexOf("{") <= msg.indexOf("[")))) {
                // strike
                if (msg.indexOf("}", msg.indexOf("{")) < 0) {
                    // An unclosed marker stops parsing; the remaining text, markers included, is
                    // appended unchanged after the pieces already built.
                    break;
                }
                endIndex = msg.indexOf("}") + 1;
                temp = msg.substring(0, endIndex);
                msg = msg.substring(endIndex);

                startIndex = temp.indexOf("{");
                // One is subtracted because removing '{' shifts the closing position left by one,
                // so the span ends right after the last struck character.
                endIndex = temp.indexOf("}") - 1;
                temp = temp.replace("{", "").replace("}", "");
                SpannableString spannableString = new SpannableString(temp);
                spannableString.setSpan(new StrikethroughSpan(), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ssb.append(spannableString);
            } else if (msg.contains("[")) {
                // colors
                if (msg.indexOf("]", msg.indexOf("[")) < 0) {
                    break;
                }
                endIndex = msg.indexOf("]") + 1;
                temp = msg.substring(0, endIndex);
                msg = msg.substring(endIndex);

                startIndex = temp.indexOf("[");
                endIndex = temp.indexOf("]") - 1;
                temp = temp.replace("[", "").replace("]", "");
                SpannableString spannableString = new SpannableString(temp);
                spannableString.setSpan(new ForegroundColorSpan(Util.getColorSafe(context, colorId)),
                        startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ssb.append(spannableString);
            }
        }

        ssb.append(msg);
        return ssb;
    }

    /**
     * Returns null for null or empty text; otherwise the whole text gets the color
     * Util.getTrendColor picks for that same text.
     */
    public static SpannableString colorize(Context context, String originalText) {
        if (TextUtils.isEmpty(originalText)) {
            return null;
        }
        SpannableString spannableString = new SpannableString(originalText);
        spannableString.setSpan(new ForegroundColorSpan(Util.getTrendColor(context, originalText)), 0, originalText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    public static String formatDateMonthDay(String date) {
        String dateFormat = "yyyy-MM-dd";
        String dateResultFormat = "MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        SimpleDateFormat sdfResult = new SimpleDateFormat(dateResultFormat);
        try {
            // Only values with at least two hyphens are parsed; a value with one hyphen or none,
            // such as an MM-dd value, comes back unchanged. A parse failure returns the empty
            // string.
            if (date.indexOf("-") != date.lastIndexOf("-")) {
                // parse reads only a leading yyyy-MM-dd, so trailing text such as a time is
                // ignored, and it also accepts single-digit month and day fields, which come out
                // zero-padded.
                Date d = sdf.parse(date);
                return sdfResult.format(new Date(d.getTime()));
            } else {
                return date;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Round-trips through the same pattern, so a parsable value comes back as yyyy-MM-dd with
     * zero-padded fields and nothing after the day; unparsable input gives the empty string.
     */
    public static String formatDate(String date) {
        String dateFormat = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        try {
            Date d = sdf.parse(date);
            return sdf.format(new Date(d.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Only brackets holding nothing but digits and '-' become links, for example "[12-34]". Other
     * bracketed text stays as literal text. The link text, with the brackets removed, is what
     * IntentUtil.callPhone receives.
     */
    public static Spannable linkifyBracketDates(TextView textView, String content, int color,
                                                final Context context) {
        // Matches are found left to right; the text between them, including brackets holding
        // anything but digits and '-', is copied unchanged, and the text after the last match is
        // appended at the end. Example: "Call [5-6] now" gives "Call ", the link "5-6", then "
        // now".
        String regEx = "\\[([0-9-]+)\\]";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(content);
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        int lastEnd = 0;
        while (matcher.find()) {
            ssb.append(content.substring(lastEnd, matcher.start()));
            final String dateText = matcher.group().replace("[", "").replace("]", "");
            SpannableString spannableString = new SpannableString(dateText);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    IntentUtil.callPhone(context, dateText);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Removes the underline that super.updateDrawState turns on.
                    ds.setUnderlineText(false);
                }
            };
            spannableString.setSpan(clickableSpan, 0, dateText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Util.getColorSafe(context, color)), 0, dateText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            ssb.append(spannableString);
            lastEnd = matcher.end();
        }
        ssb.append(content.substring(lastEnd));

        textView.setMovementMethod(LinkMovementMethod.getInstance());
        return ssb;
    }
}
