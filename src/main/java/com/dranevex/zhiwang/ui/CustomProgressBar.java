/*
 * Draws a horizontal bar with a rounded label that sits at the progress point and shows the whole
 * percentage or, once setProgressText is called, that text. Each draw first computes the label
 * rectangle, then paints the label, the filled part from the left edge up to a gap before the
 * label, and the background part from a gap after the label to the right edge. Sizes and colors
 * come from XML attributes with dp defaults. The padding is cached in fields that the setPadding
 * override keeps current. Height is measured as the bar height plus vertical padding unless the
 * parent fixes it exactly.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dranevex.zhiwang.R;

@SuppressWarnings("unused")
public class CustomProgressBar extends View {
    /**
     * Copies of the view padding that the drawing code reads instead of the getters; they are
     * filled in readAttributes and refreshed by setPadding.
     */
    private int paddingLeft;
    private int paddingRight;
    private int paddingTop;
    private int paddingBottom;

    private int backgroundColor;
    private int progressColor;
    /**
     * barHeight is the bar thickness and, with vertical padding, the measured height; barRadius
     * sizes the rounded bar ends and cornerRadius sizes the label corners.
     */
    private int barHeight;
    private int barRadius;
    private int cornerRadius;

    /**
     * Neither value is clamped; progress outside 0..maxProgress still draws, and
     * calculateProgressRect keeps the label inside the padded width.
     */
    private int maxProgress;
    private int progress;

    private int textColor;
    private int textSize;

    /**
     * label的左内边距
     */
    private int labelPaddingLeft;
    /**
     * label的上内边距
     */
    private int labelPaddingTop;
    /**
     * label的右内边距
     */
    private int labelPaddingRight;
    /**
     * label的下内边距
     */
    private int labelPaddingBottom;
    /**
     * 百分比标签与两侧Bar之间的间隙
     */
    private int gap;

    /**
     * 背景画笔对象
     */
    private Paint backgroundPaint;
    /**
     * 进度画笔对象
     */
    private Paint progressPaint;
    /**
     * 百分比文字画笔对象
     */
    private Paint textPaint;

    /**
     * 是否使用自定义的进度文字
     */
    private boolean hasCustomText;
    /**
     * 自定义的进度文字
     */
    private String progressText;

    /**
     * 百分比标签所在的矩形区域
     */
    private RectF progressRect = new RectF();

    public CustomProgressBar(Context context) {
        this(context, null);
    }

    public CustomProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(context, attrs);
        initPaints();
    }

    /**
     * 读取XML配置属性
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomProgressBar);

        // getDimensionPixelOffset truncates to whole pixels; the defaults are dp converted with
        // dpToPx.
        barHeight = typedArray.getDimensionPixelOffset(R.styleable.CustomProgressBar_cpb_barHeight,
                dpToPx(context, 10));
        barRadius = typedArray.getDimensionPixelOffset(R.styleable.CustomProgressBar_cpb_barRadius, dpToPx(context, 5));
        textSize = typedArray.getDimensionPixelOffset(R.styleable.CustomProgressBar_cpb_textSize,
                dpToPx(context, 14));
        textColor = typedArray.getColor(R.styleable.CustomProgressBar_cpb_textColor, Color.WHITE);
        labelPaddingLeft = typedArray.getDimensionPixelOffset(R.styleable.CustomProgressBar_cpb_labelPaddingLeft,
                dpToPx(context, 5));
        labelPaddingTop = typedArray.getDimensionPixelOffset(R.styleable.CustomProgressBar_cpb_labelPaddingTop,
                dpToPx(context, 5));
        labelPaddingRight = typedArray.getDimensionPixelOffset(R.styleable.CustomProgressBar_cpb_labelPaddingRight,
                dpToPx(context, 5));
        labelPaddingBottom = typedArray.getDimensionPixelOffset(R.styleable.CustomProgressBar_cpb_labelPaddingBottom,
                dpToPx(context, 5));
        cornerRadius = typedArray.getDimensionPixelOffset(R.styleable.CustomProgressBar_cpb_cornerRadius,
                dpToPx(context, 4));
        gap = typedArray.getDimensionPixelOffset(R.styleable.CustomProgressBar_cpb_gap,
                dpToPx(context, 2));

        backgroundColor = typedArray.getColor(R.styleable.CustomProgressBar_cpb_backgroundColor, Color.GRAY);
        progressColor = typedArray.getColor(R.styleable.CustomProgressBar_cpb_progressColor, Color.RED);
        // The defaults put the label in the middle showing "50%" until the values are set from
        // code.
        maxProgress = typedArray.getInt(R.styleable.CustomProgressBar_cpb_maxProgress, 100);
        progress = typedArray.getInt(R.styleable.CustomProgressBar_cpb_progress, 50);

        // View's constructor has already applied any XML padding, so these reads see it.
        paddingLeft = getPaddingLeft();
        paddingTop = getPaddingTop();
        paddingRight = getPaddingRight();
        paddingBottom = getPaddingBottom();

        typedArray.recycle();
    }

    /**
     * 初始化画笔对象
     */
    private void initPaints() {
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(backgroundColor);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setColor(progressColor);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        // Left alignment makes the x passed to drawText the left edge of the text, placed
        // labelPaddingLeft inside the label.
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);

        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // Example: a 20 px bar with 4 px top and bottom padding wants 28 px; an AT_MOST limit of
        // 100 yields exactly 28, and an EXACTLY spec is left as given. The label is centered on
        // the bar, and its height is not counted here.
        final int desiredHeight = barHeight + paddingTop + paddingBottom;

        if (heightSpecMode == MeasureSpec.AT_MOST) {
            heightSpecSize = Math.min(heightSpecSize, desiredHeight);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.EXACTLY);
        } else if (heightSpecMode == MeasureSpec.UNSPECIFIED) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setProgressMax(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * 设置作为进度条背景的Bar的颜色
     */
    public void setProgressBarBackground(int barBackground) {
        backgroundColor = barBackground;
        backgroundPaint.setColor(barBackground);
        invalidate();
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        progressPaint.setColor(progressColor);
        invalidate();
    }

    /**
     * From here on the label shows this text instead of the percentage; nothing in this class sets
     * hasCustomText back to false.
     */
    public void setProgressText(String progressText) {
        this.progressText = progressText;
        this.hasCustomText = true;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // super.draw paints the view background first, so the bar and label appear on top of it.
        super.draw(canvas);

        // This must run before the three drawing calls, because all of them read progressRect.
        calculateProgressRect();
        drawLabel(canvas);
        drawProgress(canvas);
        drawRemainder(canvas);
    }

    /**
     * 计算progressRect，即百分比标签所在的矩形区域
     */
    private void calculateProgressRect() {
        // 百分比标签中心所在的x坐标，即progressBar的进度处以max的比率乘以progressBar的宽度
        int centerX = paddingLeft + (int) ((getMeasuredWidth() - paddingLeft - paddingRight) * 1.0f / maxProgress * progress);
        // 百分比标签的中心y坐标
        int centerY = (int) (paddingTop + barHeight * 1.0f / 2);

        String percentage;
        if (!hasCustomText) {
            // The percentage is truncated: 33 of 200 is 16.5 and shows "16%"; drawLabel builds the
            // same string, so the two must change together.
            percentage = (int) (progress * 1.0f / maxProgress * 100) + "%";
        } else {
            percentage = progressText;
        }
        Rect bounds = new Rect();
        // The ink bounds of the string, plus the label padding on each side, give the label's
        // width and height.
        textPaint.getTextBounds(percentage, 0, percentage.length(), bounds);

        // 百分比标签的宽度
        int progressWidth = bounds.width() + labelPaddingLeft + labelPaddingRight;
        // 百分比标签的高度
        int progressHeight = bounds.height() + labelPaddingTop + labelPaddingBottom;

        // 计算左坐标
        int startX = (int) (centerX - progressWidth * 1.0f / 2);
        // Example: with a 300 px content width and no padding, progress 50 of 100 centers a 40 px
        // label at 150, giving 130 to 170; near zero, the start is pulled up to the left padding.
        if (startX < paddingLeft) {
            startX = paddingLeft;
        }
        // 计算右坐标
        int endX = startX + progressWidth;
        // Example: at progress 100 the center is 300, so the end of 320 is pulled back to 300 and
        // the start shifts to 260.
        if (endX > getMeasuredWidth() - paddingRight) {
            endX = getMeasuredWidth() - paddingRight;
            startX = endX - progressWidth;
        }

        // A label wider than the content area would start left of the padding here; pinning it
        // leaves a rectangle only as wide as the content area.
        if (startX < paddingLeft) {
            startX = paddingLeft;
        }

        // 上坐标
        int startY = (int) (centerY - progressHeight * 1.0f / 2);
        // 下坐标
        int endY = (int) (centerY + progressHeight * 1.0f / 2);

        // The label is centered vertically on the bar and can reach above and below it when it is
        // taller than barHeight.
        progressRect.set(startX, startY, endX, endY);
    }

    /**
     * 绘制右边剩余空间的Bar
     */
    private void drawRemainder(Canvas canvas) {
        int totalWidth = getMeasuredWidth() - paddingRight;
        // When the label touches the right edge, no background part is drawn.
        if (progressRect.right >= totalWidth) {
            // 没有剩余空间，不需要绘制
            return;
        }

        //绘制右边的长方形背景
        int startX = (int) (progressRect.right + gap);
        // The rectangle stops barRadius short of the edge; the rounded cap below fills the last 2
        // * barRadius square.
        int endX = totalWidth - barRadius;
        canvas.drawRect(startX, paddingTop, endX, paddingTop + barHeight, backgroundPaint);

        RectF rectF = new RectF(totalWidth - barRadius * 2, paddingTop, totalWidth, paddingTop + barHeight);
        canvas.drawArc(rectF, 270, 450, false, backgroundPaint);
    }

    /**
     * 绘制进度条
     */
    private void drawProgress(Canvas canvas) {
        int endX = (int) (progressRect.left - gap);
        // At low progress the label sits at the left edge, so no filled part is drawn.
        if (endX <= paddingLeft) {
            // progress没有足够的进度条空间，不需要绘制
            return;
        }

        //绘制左边的弧形以及矩形背景
        RectF rectF = new RectF(paddingLeft, paddingTop, paddingLeft + barRadius * 2, paddingTop + barHeight);
        // The cap fills the first 2 * barRadius square, and the rectangle starts at its center, so
        // the two overlap and join without a seam.
        canvas.drawArc(rectF, 90, 270, false, progressPaint);

        canvas.drawRect(paddingLeft + barRadius, paddingTop, endX, paddingTop + barHeight, progressPaint);
    }

    /**
     * 绘制百分比标签
     */
    private void drawLabel(Canvas canvas) {
        // The text baseline sits labelPaddingBottom above the label bottom, matching the padding
        // added to its height in calculateProgressRect.
        int centerY = (int) (progressRect.bottom - labelPaddingBottom);

        String percentage;
        if (!hasCustomText) {
            percentage = (int) (progress * 1.0f / maxProgress * 100) + "%";
        } else {
            percentage = progressText;
        }

        // 进度条矩形和下面的百分比文字
        canvas.drawRoundRect(progressRect, cornerRadius, cornerRadius, progressPaint);//绘制框
        canvas.drawText(percentage, progressRect.left + labelPaddingLeft, centerY, textPaint);
    }

    private int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: 5 dp at density 1.5 is 7.5 + 0.5, which becomes 8.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
