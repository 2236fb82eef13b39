/*
 * Draws a horizontal timeline: a row of icons, line segments joining neighbouring icons, a text
 * above each icon and a text below it. The height is the sum of the two text line heights, the two
 * spacings, the icon height and the padding. getPositionX spreads the entries across the measured
 * width and pins the first and last to the padded edges. Attributes and paints are prepared once
 * in the constructor, and setTexts supplies the two equal-length arrays and triggers a redraw; no
 * icons, lines or texts are drawn before it is called.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.dranevex.zhiwang.R;

/**
 * 项目时间轴，有两组文本，长度必须相等
 * 分别展示文本、图标、横线
 */
public class ProductTimelineView extends View {

    /**
     * Parallel arrays indexed by timeline position; both stay null until setTexts is first called.
     */
    private String[] topTexts;
    private String[] bottomTexts;

    private int topTextSize;
    private int topTextColor;
    private int topSpacing;

    private int bottomTextSize;
    private int bottomTextColor;
    private int bottomSpacing;

    private Drawable icon;

    private int lineWidth;
    private int lineColor;
    private int lineMargin;

    /**
     * Copy of the view's padding used by all layout math, seeded in initAttributes and kept in
     * step by the setPadding override.
     */
    private Rect padding = new Rect();

    /**
     * Half the icon's intrinsic size, truncated: a 25px wide icon gives 12, so icons are drawn
     * 24px wide and centered on their x.
     */
    private int iconHalfWidth = 0;
    private int iconHalfHeight = 0;

    private Paint paintTopText;
    private Paint paintBottomText;
    private Paint paintLine;

    private Paint.FontMetrics topFontMetrics;
    private Paint.FontMetrics bottomFontMetrics;

    private int topTextHeight;
    private int bottomTextHeight;

    public ProductTimelineView(Context context) {
        this(context, null);
    }

    public ProductTimelineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initAttributes must run before initPaints, because the paints read the sizes and colors it
     * loads.
     */
    public ProductTimelineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
        initPaints();
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        // The null check matters if this override is reached from the superclass constructor,
        // which runs before the field initializer assigns padding.
        if (padding == null) {
            padding = new Rect();
        }
        padding.set(left, top, right, bottom);
    }

    /**
     * 更新文案
     */
    public void setTexts(String[] topTexts, String[] bottomTexts) {
        // Rejecting nulls and unequal lengths here lets the draw methods index both arrays with
        // the same position. The arrays are kept by reference, and only invalidate is needed
        // because the measured height does not depend on the texts.
        if (topTexts == null || bottomTexts == null) {
            throw new NullPointerException("texts can't be null");
        }
        if (topTexts.length != bottomTexts.length) {
            throw new IllegalArgumentException("the length of top texts and bottom texts is not same:"
                    + "top.length=" + topTexts.length + ",bottom.length=" + bottomTexts.length);
        }

        this.topTexts = topTexts;
        this.bottomTexts = bottomTexts;

        invalidate();
    }

    /**
     * 读取属性配置
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        // Unset attributes fall back to defaults converted from dp: 12dp text sizes, black text,
        // 10dp spacings, a 2dp red line and a 4dp gap between line and icon.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ProductTimelineView);

        topTextSize = (int) typedArray.getDimension(R.styleable.ProductTimelineView_ptl_topTextSize, dpToPx(context, 12));
        topTextColor = typedArray.getColor(R.styleable.ProductTimelineView_ptl_topTextColor, Color.BLACK);
        topSpacing = (int) typedArray.getDimension(R.styleable.ProductTimelineView_ptl_topSpacing, dpToPx(context, 10));

        bottomTextSize = (int) typedArray.getDimension(R.styleable.ProductTimelineView_ptl_bottomTextSize, dpToPx(context, 12));
        bottomTextColor = typedArray.getColor(R.styleable.ProductTimelineView_ptl_bottomTextColor, Color.BLACK);
        bottomSpacing = (int) typedArray.getDimension(R.styleable.ProductTimelineView_ptl_bottomSpacing, dpToPx(context, 10));

        icon = typedArray.getDrawable(R.styleable.ProductTimelineView_ptl_icon);

        lineWidth = (int) typedArray.getDimension(R.styleable.ProductTimelineView_ptl_lineWidth, dpToPx(context, 2));
        lineColor = typedArray.getColor(R.styleable.ProductTimelineView_ptl_lineColor, Color.RED);
        lineMargin = (int) typedArray.getDimension(R.styleable.ProductTimelineView_ptl_lineMargin, dpToPx(context, 4));

        // Starts the padding copy from the padding the superclass already holds.
        padding.set(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());

        // Falls back to the bundled circle drawable, so from here on icon is non-null, and
        // onMeasure and the draw methods use it without checks.
        if (icon == null) {
            icon = ContextCompat.getDrawable(context, R.drawable.icon_timeline_circle);
        }

        iconHalfWidth = (int) (icon.getIntrinsicWidth() * 1.0f / 2.0f);
        iconHalfHeight = (int) (icon.getIntrinsicHeight() * 1.0f / 2.0f);

        typedArray.recycle();
    }

    /**
     * 初始化Paint
     */
    private void initPaints() {
        paintTopText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintTopText.setColor(topTextColor);
        paintTopText.setTextSize(topTextSize);

        paintBottomText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBottomText.setColor(bottomTextColor);
        paintBottomText.setTextSize(bottomTextSize);

        paintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintLine.setColor(lineColor);
        paintLine.setStrokeWidth(lineWidth);

        topFontMetrics = paintTopText.getFontMetrics();
        // Ascent is negative, so descent minus ascent is the full line height; for example, an
        // ascent of -11.1 and a descent of 2.9 give 14.
        topTextHeight = (int) (topFontMetrics.descent - topFontMetrics.ascent);

        bottomFontMetrics = paintBottomText.getFontMetrics();
        bottomTextHeight = (int) (bottomFontMetrics.descent - bottomFontMetrics.ascent);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With zero padding, 16px text lines, 10px spacings and a 20px icon, the content height is
        // 16+10+20+10+16 = 72. Under AT_MOST with a 50px limit the view gets 50; in any other
        // mode, including an EXACTLY size from the parent, it gets 72.
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int height = padding.top
                + topTextHeight
                + topSpacing
                + icon.getIntrinsicHeight()
                + bottomSpacing
                + bottomTextHeight
                + padding.bottom;
        // 高度总是固定为内容高度，AT_MOST 时不超过父容器给出的上限
        if (heightMode == MeasureSpec.AT_MOST) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.min(heightSize, height), MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

    }

    /**
     * 获取每个部分的X坐标
     */
    private int getPositionX(int position) {
        // Returns -1 when there is nothing to place or the index is out of range, and every draw
        // method skips negative results.
        if (topTexts == null || bottomTexts == null || topTexts.length == 0 || bottomTexts.length == 0) {
            return -1;
        }

        if (position < 0 || position > topTexts.length - 1) {
            return -1;
        }

        // The first and last entries are inset by half an icon so their icons stay inside the
        // padding, while inner entries split the padded width into length-1 equal parts. For
        // example, width 300, padding 10 on each side, half icon 8 and three entries give 18,
        // 10+140 = 150 and 282.
        if (position == 0) {
            return padding.left + iconHalfWidth;
        } else if (position == topTexts.length - 1) {
            return getMeasuredWidth() - padding.right - iconHalfWidth;
        } else {
            float part = (getMeasuredWidth() - padding.left - padding.right) * 1f / (topTexts.length - 1);
            return (int) (padding.left + position * part);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawIcons(canvas);
        drawLines(canvas);
        drawTopTexts(canvas);
        drawBottomTexts(canvas);
    }

    private void drawIcons(Canvas canvas) {
        if (topTexts == null || topTexts.length == 0) {
            return;
        }

        // One drawable is re-bounded before each draw, so every icon shares its state and size.
        for (int i = 0; i < topTexts.length; i++) {
            int x = getPositionX(i);
            if (x < 0) {
                continue;
            }
            // Icon centers sit below the top text line and the top spacing, matching the stack
            // summed in onMeasure.
            int y = padding.top + topTextHeight + topSpacing + iconHalfHeight;

            int left = x - iconHalfWidth;
            int right = x + iconHalfWidth;
            int top = y - iconHalfHeight;
            int bottom = y + iconHalfHeight;

            icon.setBounds(left, top, right, bottom);
            icon.draw(canvas);
        }

    }

    private void drawLines(Canvas canvas) {
        if (topTexts == null || topTexts.length == 0) {
            return;
        }

        // Stops one short of the end because each segment joins entry i to entry i+1, so a single
        // entry draws no line. Each end keeps lineMargin clear of the icon edge: centers 18 and
        // 150 with half icon 8 and margin 4 give a segment from 30 to 138.
        for (int i = 0; i < topTexts.length - 1; i++) {
            int x = getPositionX(i);
            if (x < 0) {
                continue;
            }

            int y = padding.top + topTextHeight + topSpacing + iconHalfHeight;
            int startX = x + iconHalfWidth + lineMargin;
            int stopX = getPositionX(i + 1) - iconHalfWidth - lineMargin;
            canvas.drawLine(startX, y, stopX, y, paintLine);

        }
    }

    private void drawTopTexts(Canvas canvas) {
        if (topTexts == null || topTexts.length == 0) {
            return;
        }

        for (int i = 0; i < topTexts.length; i++) {
            int x = getPositionX(i);
            if (x < 0) {
                continue;
            }

            // Subtracting the negative ascent puts the top of the text line exactly at the top
            // padding.
            int y = (int) (padding.top - topFontMetrics.ascent);
            // The first text starts at its icon's left edge and the last ends at its icon's right
            // edge, which keeps both inside the padded area, and inner texts are centered.
            // Alignment is set on every pass because one paint serves all entries.
            if (i == 0) {
                int writeX = x - iconHalfWidth;
                paintTopText.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(topTexts[i], writeX, y, paintTopText);
            } else if (i == topTexts.length - 1) {
                int writeX = x + iconHalfWidth;
                paintTopText.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(topTexts[i], writeX, y, paintTopText);
            } else {
                paintTopText.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(topTexts[i], x, y, paintTopText);
            }
        }
    }

    private void drawBottomTexts(Canvas canvas) {
        if (bottomTexts == null || bottomTexts.length == 0) {
            return;
        }

        for (int i = 0; i < bottomTexts.length; i++) {
            int x = getPositionX(i);
            if (x < 0) {
                continue;
            }

            // The baseline sits above the bottom padding by the descent, so descenders end at the
            // padding.
            int y = (int) (getMeasuredHeight() - padding.bottom - bottomFontMetrics.descent);
            // Uses the same edge-alignment rule as the top row.
            if (i == 0) {
                int writeX = x - iconHalfWidth;
                paintBottomText.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(bottomTexts[i], writeX, y, paintBottomText);
            } else if (i == bottomTexts.length - 1) {
                int writeX = x + iconHalfWidth;
                paintBottomText.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(bottomTexts[i], writeX, y, paintBottomText);
            } else {
                paintBottomText.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(bottomTexts[i], x, y, paintBottomText);
            }
        }
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: density 1.5 and 3dp give 4.5 + 0.5
     * = 5.
     */
    private int dpToPx(Context context, int dp) {
        return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }

}
