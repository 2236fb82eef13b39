/*
 * Wraps a list-item view that has a title, a content text and a line image, with setters for each
 * plus an int tag. Each static factory first decorates the view's lines through ItemViewFormatter
 * and then builds the wrapper, so styling is applied before the title is set.
 */
package com.dranevex.zhiwang.ui;

import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.Util;

public class ActionViewWrapper {
    /**
     * Caller-defined identifier, held only in this wrapper and separate from View.setTag.
     */
    private int tag;
    private TextView titleView;
    private TextView contentView;
    private ImageView lineImageView;

    public ActionViewWrapper(View view) {
        this(view,null);
    }

    /**
     * Looks up the three child views by id, so the view must contain them. A non-empty title goes
     * through applyColorTags with the g_red color; a null or empty title keeps the layout's own
     * text.
     */
    public ActionViewWrapper(View view, CharSequence title) {
        titleView = (TextView) view.findViewById(R.id.tv_action_view_title);
        contentView = (TextView) view.findViewById(R.id.tv_action_view_content);
        lineImageView = (ImageView) view.findViewById(R.id.img_line_title);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(StringFormatUtil.applyColorTags(title.toString(), Util.getColorSafe(view.getContext(), R.color.g_red)));
        }
    }

    /**
     * Both image setters also make the line image visible, whatever visibility the layout gave it.
     */
    public void setLineImageResource(int id){
        lineImageView.setVisibility(View.VISIBLE);
        lineImageView.setImageResource(id);
    }

    public void setLineImageBitmap(Bitmap bitmap){
        lineImageView.setVisibility(View.VISIBLE);
        lineImageView.setImageBitmap(bitmap);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public void setContent(CharSequence content) {
        contentView.setText(content);
    }

    /**
     * Colors the whole content, from index 0 to its length; content must be non-null.
     */
    public void setContentColor(CharSequence content , int color){
        Spannable spanTips = new SpannableString(content); //生成想要修改格式的spanString
        spanTips.setSpan(new ForegroundColorSpan(color), 0, content.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE); //设置SPAN范围及颜色，SPAN_INCLUSIVE_EXCLUSIVE表示包头不包尾
        contentView.setText(spanTips);
    }

    /**
     * createWithStyle and createWithAlternateStyle apply the same decoration with the given
     * resource, and create and createWithLayout are likewise identical.
     */
    public static ActionViewWrapper createWithStyle(View view, CharSequence title, int resId) {
        ItemViewFormatter.decorateBothLinesTopIndented(view, resId);
        return new ActionViewWrapper(view,title);
    }

    public static ActionViewWrapper create(View view, CharSequence title) {
        ItemViewFormatter.decorateTopLineIndented(view);
        return new ActionViewWrapper(view, title);
    }

    public static ActionViewWrapper createWithLayoutStyle(View view, CharSequence title, int resId) {
        ItemViewFormatter.decorateTopLine(view, resId);
        return new ActionViewWrapper(view,title);
    }

    public static ActionViewWrapper createWithLayout(View view, CharSequence title) {
        ItemViewFormatter.decorateTopLineIndented(view);
        return new ActionViewWrapper(view, title);
    }

    /**
     * type is passed unchanged to the indented top-line decoration.
     */
    public static ActionViewWrapper createWithFormat(View view, CharSequence title, int type) {
        ItemViewFormatter.decorateTopLineIndented(view, type);
        return new ActionViewWrapper(view, title);
    }

    /**
     * Decorates both lines with the formatter's defaults; no resource is passed.
     */
    public static ActionViewWrapper createWithDefaultFormat(View view, CharSequence title) {
        ItemViewFormatter.decorateBothLines(view);
        return new ActionViewWrapper(view, title);
    }

    public static ActionViewWrapper createWithAlternateStyle(View view, CharSequence title, int resId) {
        ItemViewFormatter.decorateBothLinesTopIndented(view, resId);
        return new ActionViewWrapper(view,title);
    }

}
