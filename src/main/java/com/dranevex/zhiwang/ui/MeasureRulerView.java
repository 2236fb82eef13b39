/*
 * Draws a horizontal ruler whose ticks slide under a fixed center indicator and reports the value
 * under the indicator to a listener. setRange stores the range and step, and recalculateRange
 * snaps those numbers to the step and turns them into pixel limits for the offset. Dragging in
 * onTouchEvent and fling scrolling in computeScroll change currentOffset. Each onDraw clamps that
 * offset, derives currentValue from it and notifies the listener. After a release,
 * snapToNearestStep animates the offset onto a step through the nested animator, which re-posts
 * itself until its duration runs out. The offset limits and step values come from setRange and
 * stay zero until it runs.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.OverScroller;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.util.ArithmeticUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/*
 * A horizontal ruler view for picking a value by scrolling
 * */
public class MeasureRulerView extends View {
    /**
     * Built once in initPaints; tickPaint's stroke width is switched on every tick between the
     * major and minor widths.
     */
    private Paint backgroundPaint, tickPaint, textPaint, indicatorPaint, baselinePaint;
    private float density;

    private float majorLineWidth, majorLineHeight;
    private float minorLineWidth, minorLineHeight;//minor ticks' height are shorter
    /**
     * Fractions of the major tick width and height used for minor ticks, kept in (0, 1] by
     * clampLineRates.
     */
    private float lineRateX, lineRateY;
    private float labelSpacing, paddingTop, paddingBottom;
    private float indicatorLength;

    private int indicatorColor;
    private float indicatorStrokeWidth;

    /**
     * Height of the digit glyph bounds, reserved as the label band above the ticks; set in
     * initPaints.
     */
    private float textHeight;
    private float textSize;
    private int textColor;

    private float baselineWidth;//dims of baseline
    private int baselineColor;

    /**
     * Measured size cached by measureWidth and measureHeight and used for all drawing coordinates.
     */
    private int viewWidth, viewHeight;

    private int lineColor;
    private int tickColor;

    private int minFlingVelocity;

    /**
     * Pixel width of one full unit (baseUnitValue); stepUnitWidth is that width split by tickCount
     * and is the gap between neighbouring ticks when tickCount is not zero.
     */
    private float unitWidthPx;
    private float stepUnitWidth;
    private int tickCount;//tick count for micro-unit

    /**
     * Limits for currentOffset from recalculateRange: minOffset is zero or negative and
     * corresponds to maxValue, maxOffset is zero or positive and corresponds to minValue.
     */
    private float maxOffset, minOffset;
    private float baseUnitValue, maxValue, minValue;
    /**
     * initialValue is the value under the indicator at offset zero; currentValue is recomputed
     * from the offset on every draw; stepUnitValue is baseUnitValue / tickCount, or 0 when
     * tickCount is 0.
     */
    private float initialValue, currentValue, stepUnitValue;

    /**
     * currentOffset is the pixel shift of the ticks from the initial position, where positive
     * moves them right and lowers the value; baseOffset is what remains of that shift after whole
     * step widths.
     */
    private float currentOffset, baseOffset;//for scrolling

    private VelocityTracker velocityTracker;
    private OnValueChangeListener valueChangeListener;
    private OnValueFormatter valueFormatter;
    /**
     * Fallback used when no formatter is given; it shows the float through String.valueOf.
     */
    private OnValueFormatter defaultFormatter = new OnValueFormatter() {
        @Override
        public String format(float value) {
            return String.valueOf(value);
        }
    };

    private OverScroller scroller;
    private float lastTouchX, lastTouchY;
    /**
     * Set on release and read by computeScroll to decide whether to settle when no fling is
     * running.
     */
    private boolean isTouchReleased = false;

    /**
     * Both flags gate onAnimationUpdate: isAnimating turns true when the animator is cancelled,
     * isAnimationStopped when it ends, and either one stops further offset updates.
     */
    private boolean isAnimating = false;
    private boolean isAnimationStopped = false;

    /**
     * Each animation update posts this again, so the animation advances once per message-queue
     * turn; it calls whichever animator the field holds when it runs.
     */
    private Runnable animatorRunnable = new Runnable() {
        @Override
        public void run() {
            animator.update();
        }
    };

    public MeasureRulerView(Context context) {
        this(context, null);
    }

    public MeasureRulerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MeasureRulerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        scroller = new OverScroller(context);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        // The defaults below are density-independent sizes converted to pixels, except
        // baselineWidth, which is 4 raw pixels; styled attributes then override them.
        density = getResources().getDisplayMetrics().density;

        majorLineWidth = density * 2;
        majorLineHeight = density * 20;
        labelSpacing = density * 8;
        baselineWidth = 4f;
        baselineColor = Color.GRAY;
        paddingTop = paddingBottom = density * 8;
        textSize = density * 17;
        indicatorLength = density * 30;
        unitWidthPx = density * 100;

        // indices into R.styleable.MeasureRulerView
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.MeasureRulerView);
        if (attributes != null) {
            // lineColor fills the whole background in drawBackground; the ticks use tickColor
            // instead.
            lineColor = attributes.getColor(R.styleable.MeasureRulerView_mr_lineColor, DEFAULT_LINE_COLOR);

            baselineWidth = attributes.getDimension(R.styleable.MeasureRulerView_mr_baselineWidth, 4f);
            baselineColor = attributes.getColor(R.styleable.MeasureRulerView_mr_baselineColor, Color.GRAY);

            labelSpacing = attributes.getDimension(R.styleable.MeasureRulerView_mr_labelSpacing, labelSpacing);
            majorLineWidth = attributes.getDimension(R.styleable.MeasureRulerView_mr_majorLineWidth, majorLineWidth);
            majorLineHeight = attributes.getDimension(R.styleable.MeasureRulerView_mr_majorLineHeight, majorLineHeight);
            lineRateX = attributes.getFloat(R.styleable.MeasureRulerView_mr_lineRateX, 0.5f);
            lineRateY = attributes.getFloat(R.styleable.MeasureRulerView_mr_lineRateY, 0.5f);

            textSize = attributes.getDimension(R.styleable.MeasureRulerView_mr_textSize, textSize);
            textColor = attributes.getColor(R.styleable.MeasureRulerView_mr_textColor, Color.WHITE);
            unitWidthPx = attributes.getDimension(R.styleable.MeasureRulerView_mr_unitWidth, unitWidthPx);
            tickColor = attributes.getColor(R.styleable.MeasureRulerView_mr_tickColor, Color.WHITE);

            paddingTop = attributes.getDimension(R.styleable.MeasureRulerView_mr_paddingTop, paddingTop);
            paddingBottom = attributes.getDimension(R.styleable.MeasureRulerView_mr_paddingBottom, paddingBottom);

            indicatorColor = attributes.getColor(R.styleable.MeasureRulerView_mr_indicatorColor, Color.WHITE);
            indicatorStrokeWidth = attributes.getDimension(R.styleable.MeasureRulerView_mr_indicatorStrokeWidth, 4f);
            indicatorLength = attributes.getDimension(R.styleable.MeasureRulerView_mr_indicatorLength, indicatorLength);

            attributes.recycle();
        }
        // Rates are clamped before the minor sizes are derived; a rate of 1.5 becomes 1, giving
        // minor ticks the major size, and 0 or a negative rate becomes 0.5.
        clampLineRates();
        minorLineWidth = majorLineWidth * lineRateX;
        minorLineHeight = majorLineHeight * lineRateY;

        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();

        // The paints read the colors and sizes set above, so this call stays last.
        initPaints();
    }

    //reset all related range (non-scrolling part)
    public void setRange(float minValue, float maxValue, float currentValue, float baseValue, int tickCount, OnValueChangeListener changeListener, OnValueFormatter formatter) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.currentValue = currentValue;//initial value

        // The starting value is clamped into [minValue, maxValue] before recalculateRange rounds
        // it; for example 120 with a maximum of 100 starts at 100.
        if (currentValue < minValue) this.currentValue = minValue;
        if (currentValue > maxValue) this.currentValue = maxValue;
        initialValue = this.currentValue;

        this.baseUnitValue = baseValue;
        // tickCount 0 means no minor ticks: stepUnitValue stays 0, getBaseUnit falls back to
        // baseValue and every tick gets a label. With baseValue 10 and tickCount 5 the step is 2,
        // so labels land on multiples of 10 with four minor ticks between them.
        this.stepUnitValue = tickCount == 0 ? 0 : baseValue / tickCount;
        this.tickCount = tickCount;

        this.valueChangeListener = changeListener;

        this.valueFormatter = formatter;
        if (valueFormatter == null) valueFormatter = defaultFormatter;

        recalculateRange();
    }

    private void initPaints() {
        // Applied in onDraw so that every paint is drawn with antialiasing and bitmap filtering.
        mDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(lineColor);

        indicatorPaint = new Paint();
        indicatorPaint.setColor(indicatorColor);
        indicatorPaint.setStrokeWidth(indicatorStrokeWidth);

        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        // Measured from digits only, so the height of the label band comes from digit bounds at
        // textSize.
        textHeight = measureTextHeight(textPaint, "0123456789");

        tickPaint = new Paint();
        tickPaint.setColor(tickColor);

        baselinePaint = new Paint();
        baselinePaint.setColor(baselineColor);
        baselinePaint.setStrokeWidth(baselineWidth);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    private int measureWidth(int widthMeasureSpec) {
        final int mode = MeasureSpec.getMode(widthMeasureSpec);
        int size = MeasureSpec.getSize(widthMeasureSpec);

        // AT_MOST and EXACTLY both take the full offered width; UNSPECIFIED falls back to the
        // suggested minimum.
        int width = getSuggestedMinimumWidth();
        switch (mode) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                width = size;
                break;
            case MeasureSpec.UNSPECIFIED:
                width = getSuggestedMinimumWidth();
                break;
        }
        return viewWidth = width;
    }

    private int measureHeight(int heightMeasureSpec) {
        final int mode = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);

        // Content height stacks top padding, label band, gap, major tick, baseline and bottom
        // padding; minor tick and indicator sizes don't enter it.
        int height = (int) (paddingTop + paddingBottom + majorLineHeight + textHeight + labelSpacing + baselineWidth);

        switch (mode) {
            case MeasureSpec.AT_MOST:
                // AT_MOST caps the height at the offered size, while EXACTLY never goes below the
                // content height, even if the parent offers less.
                height = Math.min(height, size);
                break;
            case MeasureSpec.EXACTLY:
                height = Math.max(height, size);
                break;
            case MeasureSpec.UNSPECIFIED:
                break;
        }
        return viewHeight = height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Background is drawn first so it doesn't cover the rest. drawTicks also updates
        // currentValue and calls the listener, so every redraw reports the value.
        canvas.setDrawFilter(mDrawFilter);
        drawBackground(canvas);
        drawTicks(canvas);
        drawIndicator(canvas);
        drawBaseline(canvas);
    }

    private PaintFlagsDrawFilter mDrawFilter;

    private void drawBackground(Canvas canvas) {
        canvas.drawRect(0, 0, viewWidth, viewHeight, backgroundPaint);
    }

    private void drawIndicator(Canvas canvas) {
        // A vertical line at the horizontal center that ends at the shared tick bottom and rises
        // indicatorLength from it; the 30dp default is taller than the 20dp major tick.
        canvas.drawLine(viewWidth / 2, 0 + paddingTop + textHeight + labelSpacing + majorLineHeight - indicatorLength,
                viewWidth / 2, 0 + paddingTop + textHeight + labelSpacing + majorLineHeight,
                indicatorPaint);
    }

    private void drawTicks(Canvas canvas) {
        // Clamping here keeps the offset from dragging, flinging and snapping inside the range
        // before any value is derived from it.
        if (currentOffset < minOffset) {
            currentOffset = minOffset;
        }
        if (currentOffset > maxOffset) {
            currentOffset = maxOffset;
        }

        // Number of step widths that fit in half the view; the loop below runs one step beyond on
        // each side so ticks sliding in at the edges are covered.
        int halfUnitsCount = (int) (viewWidth / 2 / getBaseUnitWidth());
        float ticksOffset = currentOffset / getBaseUnitWidth();

        // With a step value of 2, a 20px step width and initialValue 50, an offset of 47 gives
        // ticksOffset 2.35, which rounds to 2 steps, so currentValue is 46. An offset of 53 gives
        // 2.65, which rounds to 3, so currentValue is 44: always the tick nearest the indicator.
        float nearestUnitOffset = Math.round(ticksOffset) * getBaseUnit();
        currentValue = initialValue - nearestUnitOffset;

        // startValue belongs to tick i = 0 and uses the truncated step count; at offset 53 that is
        // 46, drawn 13px right of center, while tick -1 (44) sits 7px left.
        float startValue = initialValue - (int) ticksOffset * getBaseUnit();

        // Remainder of the offset after whole step widths, e.g. 47 with 20px steps leaves 7.
        baseOffset = currentOffset - (int) (currentOffset / getBaseUnitWidth()) * getBaseUnitWidth();

        for (int i = -halfUnitsCount - 1; i <= halfUnitsCount + 1; ++i) {
            // Tick i's value is startValue plus i steps, computed through ArithmeticUtil's helpers
            // with a scale of 2.
            float value = ArithmeticUtil.addAndRound(startValue, ArithmeticUtil.multiplyScaled((float) i, getBaseUnit(), 2), 2);

            // Ticks outside [minValue, maxValue] are skipped, so blank space shows past the
            // ruler's ends.
            if (value < minValue || value > maxValue) {
                continue;
            }

            float lineOffset = viewWidth / 2 + baseOffset + i * getBaseUnitWidth();
            // Ticks on or beyond either edge are not drawn.
            if (lineOffset <= 0 || lineOffset >= viewWidth) {
                continue;
            }

            // With minor ticks, only values whose remainderInCents against baseUnitValue is zero
            // get a label; with base 10 and step 2, 40 is labeled and 42 to 48 are minor.
            if (tickCount != 0) {
                if (ArithmeticUtil.remainderInCents(value, baseUnitValue) == 0) {
                    drawLabeledTick(canvas, i, value);
                } else {
                    drawMinorTick(canvas, i);
                }
            } else {
                drawLabeledTick(canvas, i, value);
            }
        }

        notifyValueChanged();
    }

    private void notifyValueChanged() {
        if (valueChangeListener != null) {
            // The value is rounded with scale 2 and stored back before reporting; without a
            // listener nothing is rounded or reported.
            currentValue = ArithmeticUtil.round(currentValue, 2);
            valueChangeListener.onValueChanged(currentValue);
        }
    }

    private void drawMinorTick(Canvas canvas, int i) {
        // Set on each call because tickPaint is shared with labeled ticks.
        tickPaint.setStrokeWidth(minorLineWidth);
        // A minor tick shares the major tick's bottom edge and is minorLineHeight tall.
        canvas.drawLine(viewWidth / 2 + baseOffset + i * getBaseUnitWidth(),
                0 + paddingTop + textHeight + labelSpacing + majorLineHeight - minorLineHeight,
                viewWidth / 2 + baseOffset + i * getBaseUnitWidth(),
                0 + paddingTop + textHeight + labelSpacing + majorLineHeight,
                tickPaint);
    }

    private void drawLabeledTick(Canvas canvas, int i, float value) {
        tickPaint.setStrokeWidth(majorLineWidth);
        // A labeled tick spans the full major height, from just below the label gap down to the
        // shared tick bottom.
        canvas.drawLine(viewWidth / 2 + baseOffset + i * getBaseUnitWidth(),
                paddingTop + textHeight + labelSpacing,
                viewWidth / 2 + baseOffset + i * getBaseUnitWidth(),
                0 + paddingTop + textHeight + labelSpacing + majorLineHeight,
                tickPaint);

        if (valueFormatter == null) {
            valueFormatter = defaultFormatter;
        }
        String text = valueFormatter.format(value);
        // Null or empty text becomes an empty string so measureText and drawText get a non-null
        // argument.
        if (TextUtils.isEmpty(text)) text = "";
        float textLength = textPaint.measureText(text);
        // Shifting left by half the measured width centers the label over its tick.
        float textStartX = viewWidth / 2 + baseOffset + i * getBaseUnitWidth() - textLength / 2;
        // fontMetrics.top is negative (above the baseline), so subtracting it puts the top of the
        // tallest glyphs at paddingTop.
        float textStartY = paddingTop - textPaint.getFontMetrics().top;
        canvas.drawText(text, textStartX, textStartY, textPaint);
    }

    private void drawBaseline(Canvas canvas) {
        // Runs the full width; offsetting by half its stroke width places its top edge at the tick
        // bottom.
        canvas.drawLine(0, 0 + paddingTop + textHeight + labelSpacing + majorLineHeight + baselineWidth / 2,
                viewWidth, 0 + paddingTop + textHeight + labelSpacing + majorLineHeight + baselineWidth / 2,
                baselinePaint);
    }

    private float getBaseUnitWidth() {
        // Pixel and value spacing of adjacent ticks; all offset and value math goes through this
        // pair, so both switch together on whether tickCount is zero.
        return tickCount != 0 ? stepUnitWidth : unitWidthPx;
    }

    private float getBaseUnit() {
        return tickCount != 0 ? stepUnitValue : baseUnitValue;
    }

    private void recalculateRange() {
        // A zero base unit is replaced by 10 before anything divides by getBaseUnit or rounds to
        // it.
        if (baseUnitValue == 0) {
            baseUnitValue = 10;
            stepUnitValue = tickCount == 0 ? 0 : baseUnitValue / tickCount;
        }

        // Rounding uses the step set above, and the offset limits below are then taken from the
        // rounded values.
        minValue = roundToStep(minValue);
        maxValue = roundToStep(maxValue);
        currentValue = roundToStep(currentValue);
        initialValue = currentValue;

        if (tickCount != 0) {
            // stepUnitWidth must be set before the limits because getBaseUnitWidth returns it
            // whenever tickCount is not zero.
            stepUnitWidth = ArithmeticUtil.divideScaled(unitWidthPx, tickCount, 2);
        }

        // With range 0 to 100, initial 50 and 20px per step of 2, minOffset is -500 and maxOffset
        // 500: moving the ticks 500px left reaches 100.
        minOffset = -(maxValue - initialValue) * getBaseUnitWidth() / getBaseUnit();
        maxOffset = (initialValue - minValue) * getBaseUnitWidth() / getBaseUnit();

        invalidate();
    }

    //if the step less than 10, it should be rounded to meet the step
    private float roundToStep(float value) {
        // Moves the value upward, recursing until remainderInCents against the step is zero: steps
        // under 0.1 add 0.01, steps under 1 add 0.1, steps under 10 add 1. Steps of 10 or more
        // leave the value as it is. Step 2 turns 47 into 48.
        if (getBaseUnit() < 0.1) {
            if (ArithmeticUtil.remainderInCents(value, getBaseUnit()) != 0) {
                value = roundToStep((float) (value + 0.01));
            }
        } else if (getBaseUnit() < 1) {
            if (ArithmeticUtil.remainderInCents(value, getBaseUnit()) != 0) {
                value = roundToStep((float) (value + 0.1));
            }
        } else if (getBaseUnit() < 10) {
            if (ArithmeticUtil.remainderInCents(value, getBaseUnit()) != 0) {
                // For whole-number steps, floor plus one also drops any fraction, so 46.5 with
                // step 2 goes to 47 and then to 48.
                value = roundToStep((float) (getBaseUnit() % 1 == 0 ? Math.floor(value) + 1 : value + 1));
            }
        }
        return value;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();

        final float x = event.getX();
        final float y = event.getY();
        float offset;

        // One tracker is obtained lazily and kept, fed every event so startFling can read the
        // release velocity.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                isTouchReleased = false;
                // A new touch stops both the fling and the snap animation; cancel triggers
                // onAnimationPause, which blocks further updates from that animator.
                scroller.forceFinished(true);
                if (animator != null) {
                    animator.cancel();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                isTouchReleased = false;

                offset = x - lastTouchX;
                float offsetY = y - lastTouchY;

                // Drags that push past a limit are ignored: at minOffset a leftward move does
                // nothing, while a rightward one still works.
                final boolean canScrollMoreWithLeftHand = currentOffset <= minOffset && offset < 0;
                final boolean canScrollMoreWithRightHand = currentOffset >= maxOffset && offset > 0;

                if (canScrollMoreWithLeftHand || canScrollMoreWithRightHand) {
                    break;
                }

                ViewParent parent = getParent();
                if (parent != null) {
                    // Mostly horizontal drags keep the parent from intercepting the gesture;
                    // mostly vertical ones hand control back to it.
                    if (Math.abs(offset) > Math.abs(offsetY)) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    } else {
                        parent.requestDisallowInterceptTouchEvent(false);
                    }
                }

                // The offset follows the finger's x change since the previous event; the redraw
                // clamps it and recomputes the value.
                currentOffset += offset;
                postInvalidate();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isTouchReleased = true;
                // Lets computeScroll snap once after a release even when no fling starts.
                shouldSettle = true;

                startFling(event);
                invalidate();
                // Returning false here skips the lastTouch update below.
                return false;
        }

        // Updated after DOWN and MOVE, including a move ignored at a limit, so the next move
        // measures from this point.
        lastTouchX = x;
        lastTouchY = y;

        return true;
    }

    private MeasureRulerViewAnimator animator;

    private void snapToNearestStep() {
        isAnimating = false;
        // The target is currentOffset divided by the step width with scale 0, then multiplied back
        // by that width.
        float target = ArithmeticUtil.multiply(ArithmeticUtil.divideScaled(currentOffset, getBaseUnitWidth(), 0), getBaseUnitWidth());
        animator = new MeasureRulerViewAnimator();
        // Animates over 300 ms from the current offset to the target, easing out.
        animator
                .setDuration(300)
                .setValues(currentOffset, target)
                .setInterpolator(new DecelerateInterpolator());
        animator.addListener(new AnimateListener() {
            @Override
            public void onAnimationStart() {
                isAnimating = false;
                isAnimationStopped = false;
            }

            @Override
            public void onAnimationUpdate(float value) {
                // After cancel or end, updates are dropped; otherwise each one moves the offset,
                // redraws and posts animatorRunnable for the next frame.
                if (isAnimating || isAnimationStopped) return;
                currentOffset = value;
                postInvalidate();
                post(animatorRunnable);
            }

            @Override
            public void onAnimationPause() {
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd() {
                isAnimationStopped = true;
            }
        });
        // start notifies listeners, which clears both flags, and then runs the first update
        // itself.
        animator.start();
    }

    /**
     * Set on release and cleared after the settle snap in computeScroll.
     */
    private boolean shouldSettle = true;

    @Override
    public void computeScroll() {
        super.computeScroll();

        // While a fling runs, each frame adds the remaining fling distance (finalX minus currX)
        // times getScrollFactor; 400px remaining adds 80px.
        if (scroller.computeScrollOffset()) {
            float mScrollFactor = getScrollFactor();
            float offset = (scroller.getFinalX() - scroller.getCurrX()) * mScrollFactor;

            boolean canScrollMoreWithLeftHand = currentOffset <= minOffset && offset < 0;
            boolean canScrollMoreWithRightHand = currentOffset >= maxOffset && offset > 0;

            // At a limit the offset is pinned and no new frame is posted from here.
            if (canScrollMoreWithLeftHand) {
                currentOffset = minOffset;
            } else if (canScrollMoreWithRightHand) {
                currentOffset = maxOffset;
            } else {
                currentOffset += offset;

                // When the fling finishes inside the range the ruler snaps; otherwise the next
                // frame is scheduled.
                if (scroller.isFinished()) {
                    snapToNearestStep();
                } else {
                    postInvalidate();
                    lastTouchX = scroller.getFinalX();
                }
            }

        } else {
            // Without a fling, a release snaps once, and clearing shouldSettle stops repeat snaps
            // on later calls.
            if (isTouchReleased && shouldSettle) {
                snapToNearestStep();
                shouldSettle = false;
            }
        }
    }

    private void startFling(MotionEvent event) {
        // Velocity in pixels per second, capped at 3000; releases at or below the system minimum
        // fling velocity start no fling and settle through computeScroll instead.
        velocityTracker.computeCurrentVelocity(1000, 3000);
        float xVelocity = velocityTracker.getXVelocity();

        if (Math.abs(xVelocity) > minFlingVelocity) {
            // The fling starts at 0 with unbounded x; only its distance feeds computeScroll, which
            // enforces the offset limits.
            scroller.fling(0, 0, (int) xVelocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
        }
    }

    private int measureTextHeight(Paint textPaint, String textContent) {
        Rect rect = new Rect();
        textPaint.getTextBounds(textContent, 0, textContent.length(), rect);
        return rect.height();
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface MicroUnitMode {
    }

    public void setLineRate(float lineRateX, float lineRateY) {
        this.lineRateX = lineRateX;
        this.lineRateY = lineRateY;
        clampLineRates();
        // Minor sizes are re-derived; measureHeight doesn't use them, so only a redraw is
        // requested.
        minorLineWidth = majorLineWidth * this.lineRateX;
        minorLineHeight = majorLineHeight * this.lineRateY;
        invalidate();
    }

    private void clampLineRates() {
        if (lineRateX <= 0) {
            lineRateX = 0.5f;
        } else if (lineRateX > 1f) {
            lineRateX = 1;
        }
        if (lineRateY <= 0) {
            lineRateY = 0.5f;
        } else if (lineRateY > 1) {
            lineRateY = 1;
        }
    }

    private float getScrollFactor() {
        return 0.2f;
    }

    public class LinearInterpolator implements TimeInterpolator {
        @Override
        public float getInterpolation(float fraction) {
            return fraction;
        }
    }

    public class DecelerateInterpolator implements TimeInterpolator {

        @Override
        public float getInterpolation(float value) {
            // 2v - v² starts twice as fast as linear and flattens to zero speed at 1; halfway
            // through the time it has covered 0.75 of the distance.
            return 2 * value - value * value;
        }
    }

    public interface Animator {
        Animator setValues(float from, float to);

        Animator setInterpolator(TimeInterpolator interpolator);
    }

    // Minimal value animator; each update is driven by a posted runnable
    public class MeasureRulerViewAnimator implements Animator {

        private boolean isStarted, isEnded, isCancelled;

        /**
         * Taken from AnimationUtils, the same clock that update reads.
         */
        private long startTime;

        private float startValue;
        private float endValue;

        /**
         * Linear unless setInterpolator replaces it.
         */
        private TimeInterpolator interpolator = new LinearInterpolator();
        private List<AnimateListener> listeners = new ArrayList<>();

        private TypeEvaluator<Float> floatEvaluator;
        private TypeEvaluator<Float> evaluator;

        {
            // Linear blend between start and end at the already interpolated fraction.
            evaluator = floatEvaluator = new TypeEvaluator<Float>() {
                @Override
                public Float evaluate(float fraction, Float start, Float end) {
                    return start + (end - start) * fraction;
                }
            };
        }

        private long duration;

        /**
         * setDuration and setValues must come first, since update divides by duration.
         */
        public void start() {
            isStarted = true;
            startTime = AnimationUtils.currentAnimationTimeMillis();
            for (AnimateListener listener : listeners) {
                listener.onAnimationStart();
            }
            update();
        }

        public Animator setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        @Override
        public Animator setValues(float from, float to) {
            startValue = from;
            endValue = to;
            return this;
        }

        @Override
        public Animator setInterpolator(TimeInterpolator interpolator) {
            this.interpolator = interpolator;
            return this;
        }

        public void update() {
            long currentTime = AnimationUtils.currentAnimationTimeMillis();

            // Once the elapsed time passes the duration, end notifies listeners and no further
            // update is delivered.
            if (currentTime > startTime + duration) {
                end();
                return;
            }

            // Elapsed share of the duration; 150 ms into 300 ms gives 0.5, which the decelerate
            // curve turns into 0.75.
            float fraction = (currentTime - startTime) * 1.0f / duration;

            float value = interpolator.getInterpolation(fraction);

            value = evaluator.evaluate(value, startValue, endValue);
            for (AnimateListener listener : listeners) {
                listener.onAnimationUpdate(value);
            }
        }

        public void addListener(AnimateListener listener) {
            if (listener != null) {
                listeners.add(listener);
            }
        }

        /**
         * Only notifies listeners; the view's update loop stops because its listener ignores
         * updates after onAnimationPause.
         */
        public void cancel() {
            isCancelled = true;
            for (AnimateListener listener : listeners) {
                listener.onAnimationPause();
            }
        }

        public void end() {
            isEnded = true;
            for (AnimateListener listener : listeners) {
                listener.onAnimationEnd();
            }
        }
    }

    public interface AnimateListener {
        void onAnimationStart();

        void onAnimationUpdate(float value);

        void onAnimationPause();

        void onAnimationEnd();
    }

    public interface TimeInterpolator {
        float getInterpolation(float fraction);
    }

    public interface TypeEvaluator<T> {
        T evaluate(float fraction, T startValue, T endValue);
    }

    public interface OnValueFormatter {
        String format(float value);
    }

    public interface OnValueChangeListener {
        void onValueChanged(float value);
    }

    /**
     * Default for lineColor, which fills the ruler background.
     */
    public static final int DEFAULT_LINE_COLOR = Color.parseColor("#FAE40B");
}
