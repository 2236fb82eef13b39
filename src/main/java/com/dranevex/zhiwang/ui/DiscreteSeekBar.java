/*
 * Draws a horizontal seek bar with discrete ticks and lets the user pick one by tapping or
 * dragging. A background track, a progress bar that ends at cursorX, divider marks at the interior
 * text ticks, the cursor, and the tick labels are drawn in that order. During touch the cursor
 * follows the finger. On release it either snaps to the nearest data tick or, if that tick is more
 * than the touch slop away, animates there through the Scroller, which computeScroll drives frame
 * by frame. The listener is notified once the cursor has settled, or when setSelect applies a
 * position.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.dranevex.zhiwang.R;

/**
 * 实现简单的DiscreteSeekBar
 * 高度未指定为EXACTLY时是 trackHeight + paddingTop + paddingBottom + text高度 + textPadding
 * 触摸点距离左右两个data刻度一样时，选中靠右的刻度
 * <p>
 * 属性默认值：
 * Track高度默认8dp
 * 刻度的文字颜色，默认999999
 * 刻度的文字大小，默认14dp
 * 文字与seekBar的Track之间的距离，默认10dp
 * 当点击触发滑动时，cursor移动的动画时长，默认300ms
 * <p>
 * 功能：
 * setData(String[] data)设置SeekBar的数据刻度
 * setTextData(String[] textData) 设置底部刻度文字，可以不和data对应。默认等同于data
 * setSelect(int position)设置当前选中的刻度，并且会触发OnSeekBarSelectedListener的回调
 */
public class DiscreteSeekBar extends View {

    /**
     * Shared text paint; its size and color come from the attributes, and textHeight is derived
     * once from its font metrics in initPaint.
     */
    private Paint paint;
    private Paint.FontMetrics fontMetrics;
    private static final int defaultTextColor = Color.parseColor("#999999");

    private int trackHeight;
    private int textColor;
    private int textSize;
    private int textPadding;
    private int animationDuration;

    private int textHeight;
    /**
     * Cached paddings that all drawing and hit math read; the setPadding override keeps them in
     * step with the view's padding.
     */
    private int paddingLeft;
    private int paddingRight;
    private int paddingTop;
    private int paddingBottom;

    private Drawable backgroundDrawable;
    private Drawable progressDrawable;
    private Drawable dividerDrawable;
    private Drawable cursorDrawable;

    /**
     * Pixel x of the cursor center, which is also the right edge of the progress bar.
     */
    private int cursorX;
    private int touchSlop;
    /**
     * X of the most recent touch event, clamped to the track before the nearest tick is computed.
     */
    private float touchX;
    private Scroller scroller;

    private String[] data;
    private String[] textData;
    /**
     * True from startScroll until computeScroll has reported the settled position, so the listener
     * fires only once per animation.
     */
    private boolean isScrolling;
    /**
     * Index into data; starts at 0 and is not reset by setData.
     */
    private int selectedPosition;
    private OnSeekBarSelectedListener listener;

    public DiscreteSeekBar(Context context) {
        this(context, null);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // initAttributes must run before initPaint, because the paint reads textSize and textColor
        // set there.
        initAttributes(context, attrs);
        initPaint();
        scroller = new Scroller(context, new DecelerateInterpolator());
        // Minimum distance in pixels before a release animates rather than snapping.
        touchSlop = android.view.ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DiscreteSeekBar);
        // Each dimension falls back to a dp default converted with dpToPx; the animation duration
        // defaults to 300 ms.
        trackHeight = (int) array.getDimension(R.styleable.DiscreteSeekBar_dsb_trackHeight, dpToPx(context, 8));

        backgroundDrawable = array.getDrawable(R.styleable.DiscreteSeekBar_dsb_background);
        progressDrawable = array.getDrawable(R.styleable.DiscreteSeekBar_dsb_progress);
        dividerDrawable = array.getDrawable(R.styleable.DiscreteSeekBar_dsb_divider);
        cursorDrawable = array.getDrawable(R.styleable.DiscreteSeekBar_dsb_cursor);

        textColor = array.getColor(R.styleable.DiscreteSeekBar_dsb_textColor, defaultTextColor);
        textSize = (int) array.getDimension(R.styleable.DiscreteSeekBar_dsb_textSize, dpToPx(context, 14));
        textPadding = (int) array.getDimension(R.styleable.DiscreteSeekBar_dsb_textPadding, dpToPx(context, 10));
        animationDuration = array.getInteger(R.styleable.DiscreteSeekBar_dsb_animationDuration, 300);

        paddingLeft = getPaddingLeft();
        paddingTop = getPaddingTop();
        paddingRight = getPaddingRight();
        paddingBottom = getPaddingBottom();

        // The cursor starts at the left edge, so the progress bar begins with zero width.
        cursorX = paddingLeft;

        // When the layout supplies no drawable, a bundled resource is used, so none of the four
        // drawables is null during drawing.
        if (backgroundDrawable == null) {
            backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.bg_discrete_seekbar);
        }

        if (progressDrawable == null) {
            progressDrawable = ContextCompat.getDrawable(context, R.drawable.bg_discrete_seekbar_progress);
        }

        if (dividerDrawable == null) {
            dividerDrawable = ContextCompat.getDrawable(context, R.drawable.divider_discrete_seekbar);
        }

        if (cursorDrawable == null) {
            cursorDrawable = ContextCompat.getDrawable(context, R.drawable.cursor_discrete_seekbar);
        }

        // Recycled only after every attribute has been read.
        array.recycle();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(1);
        fontMetrics = paint.getFontMetrics();
        // Full line height from ascent to descent; onMeasure adds it to the view height.
        textHeight = (int) (fontMetrics.descent - fontMetrics.ascent);
    }

    /**
     * 设置SeekBar的数据刻度
     */
    public void setData(String[] data) {
        this.data = data;
        // Labels follow data only if setTextData has not been called yet; calling setTextData
        // afterwards replaces them.
        if (textData == null) {
            textData = data;
        }
        // Only redraws; the selection and cursorX stay as they were.
        invalidate();
    }

    /**
     * 设置SeekBar的刻度文本
     */
    public void setTextData(String[] textData) {
        this.textData = textData;
        invalidate();
    }

    public void setSelect(final int position) {
        // Selecting the current position is a no-op and does not call the listener.
        if (selectedPosition == position) {
            return;
        }

        // A null data array throws, but only when the position differs from the current one.
        if (data == null) {
            throw new NullPointerException("the data of DiscreteSeekBar is null");
        }

        // Out-of-range positions are ignored without an error.
        if (position < 0 || position >= data.length) {
            return;
        }

        // The update is deferred with post, so selectedPosition, cursorX and the callback change
        // on a later pass of the message queue, not within this call.
        post(new Runnable() {
            @Override
            public void run() {

                selectedPosition = position;
                // Jumps straight to the tick without the Scroller animation.
                cursorX = getDataPositionX(selectedPosition);
                invalidate();

                if (listener != null) {
                    listener.onPositionSelected(selectedPosition);
                }

            }
        });
    }

    public int getCurrentPosition() {
        return selectedPosition;
    }

    public void setOnSeekBarSelectedListener(OnSeekBarSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Keeps the cached fields equal to the values the framework now holds.
        super.setPadding(left, top, right, bottom);
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Wanted height, e.g. track 16 + top 4 + bottom 4 + text 34 + textPadding 20 = 78 px; any
        // non-EXACTLY mode is forced to this exact size.
        final int height = trackHeight + paddingTop + paddingBottom + textHeight + textPadding;
        // Width is passed through unchanged.
        super.onMeasure(widthMeasureSpec,
                heightMode == MeasureSpec.EXACTLY ?
                        MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY) :
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Later layers paint over earlier ones: the track, the progress, the dividers with the
        // cursor on top, and then the labels.
        super.onDraw(canvas);
        drawTrack(canvas);
        drawProgress(canvas);
        drawDividers(canvas);
        drawText(canvas);
    }

    /**
     * 绘制背景Track
     */
    private void drawTrack(Canvas canvas) {
        final int left = paddingLeft;
        final int top = paddingTop;
        // The track spans the full width between the paddings and sits at the top padding.
        final int right = getMeasuredWidth() - paddingRight;
        final int bottom = top + trackHeight;
        Rect bounds = new Rect(left, top, right, bottom);
        backgroundDrawable.setBounds(bounds);
        backgroundDrawable.draw(canvas);
    }

    private void drawProgress(Canvas canvas) {
        final int left = paddingLeft;
        final int top = paddingTop;
        // The progress bar ends at the cursor, so it grows and shrinks as cursorX changes.
        final int right = cursorX;
        final int bottom = top + trackHeight;
        Rect bounds = new Rect(left, top, right, bottom);
        progressDrawable.setBounds(bounds);
        progressDrawable.draw(canvas);
    }

    private void drawDividers(Canvas canvas) {
        if (data == null || data.length == 0) {
            drawCursor(canvas);
            return;
        }
        // Dividers go only at interior label positions; the first and last ticks get none.
        for (int i = 1; i < textData.length - 1; i++) {
            drawDivider(canvas, i);
        }
        // Drawn after the dividers so the cursor covers any divider it sits on.
        drawCursor(canvas);
    }

    private void drawCursor(Canvas canvas) {
        final int centerX = cursorX;
        // Vertical middle of the track; the divider uses the same center.
        final int centerY = (int) (paddingTop + trackHeight * 1f / 2);

        int drawableWidth = cursorDrawable.getIntrinsicWidth();
        int drawableHeight = cursorDrawable.getIntrinsicHeight();

        // Centers the drawable on cursorX using its intrinsic size, so it can extend above and
        // below the track.
        final int left = (int) (centerX - drawableWidth * 1f / 2);
        final int top = (int) (centerY - drawableHeight * 1f / 2);
        final int right = left + drawableWidth;
        final int bottom = top + drawableHeight;

        Rect bounds = new Rect(left, top, right, bottom);
        cursorDrawable.setBounds(bounds);
        cursorDrawable.draw(canvas);
    }

    private void clampCursorX() {
        // Keeps cursorX within [paddingLeft, width - paddingRight].
        if (cursorX < paddingLeft) {
            cursorX = paddingLeft;
        } else if (cursorX > getMeasuredWidth() - paddingRight) {
            cursorX = getMeasuredWidth() - paddingRight;
        }
    }

    private void clampTouchX() {
        // Same bounds as clampCursorX, applied to the raw touch x.
        if (touchX < paddingLeft) {
            touchX = paddingLeft;
        } else if (touchX > getMeasuredWidth() - paddingRight) {
            touchX = getMeasuredWidth() - paddingRight;
        }
    }

    private void drawDivider(Canvas canvas, int textPosition) {
        final int centerX = getTextPositionX(textPosition);
        final int centerY = (int) (paddingTop + trackHeight * 1f / 2);

        int drawableWidth = dividerDrawable.getIntrinsicWidth();
        int drawableHeight = dividerDrawable.getIntrinsicHeight();

        final int left = (int) (centerX - drawableWidth * 1f / 2);
        final int top = (int) (centerY - drawableHeight * 1f / 2);
        final int right = left + drawableWidth;
        final int bottom = top + drawableHeight;

        Rect bounds = new Rect(left, top, right, bottom);
        dividerDrawable.setBounds(bounds);
        dividerDrawable.draw(canvas);
    }

    /**
     * 将文字等分left-width之间的宽度，然后绘制到每个中心位置。
     */
    private void drawText(Canvas canvas) {
        if (textData == null || textData == null || textData.length <= 0) {
            return;
        }

        // The baseline is placed so that the font's descent ends exactly at the bottom padding.
        final float y = getMeasuredHeight() - paddingBottom - fontMetrics.descent;

        for (int i = 0; i < textData.length; i++) {
            int x = getTextPositionX(i);
            canvas.drawText(textData[i], x, y, paint);
        }

    }

    /**
     * 获取第i个text刻度正下方的X坐标
     */
    private int getTextPositionX(int i) {
        if (textData == null || textData.length < 1) {
            return paddingLeft;
        }
        // Labels are spread evenly: with 3 labels, width 500 and 50 px padding on each side, the
        // section is 200 and x is 50, 250, 450.
        float availableWidth = getMeasuredWidth() * 1f - paddingLeft - paddingRight;
        float sectionWidth = availableWidth;
        // A single label has i = 0, so it lands at paddingLeft.
        if (textData.length > 1) {
            sectionWidth = (getMeasuredWidth() * 1f - paddingLeft - paddingRight) / (textData.length - 1);
        }
        return (int) (paddingLeft + sectionWidth * i);
    }

    /**
     * 获取seekbar第i个刻度位置的X坐标
     */
    private int getDataPositionX(int i) {
        if (data == null || data.length < 1) {
            return paddingLeft;
        }
        // Same spacing rule as getTextPositionX but counted over data, so ticks and labels line up
        // only when both arrays have the same length.
        float availableWidth = getMeasuredWidth() * 1f - paddingLeft - paddingRight;
        float sectionWidth = availableWidth;
        if (data.length > 1) {
            sectionWidth = (getMeasuredWidth() * 1f - paddingLeft - paddingRight) / (data.length - 1);
        }
        return (int) (paddingLeft + sectionWidth * i);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        // Recorded for every action, including the release.
        touchX = event.getX();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any running snap animation, so the touch takes over the
                // cursor.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                // On touch down the cursor jumps to the finger, clamped to the track.
                cursorX = (int) touchX;
                clampCursorX();
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Lets the parent intercept again once the gesture ends.
                getParent().requestDisallowInterceptTouchEvent(false);
                clampTouchX();
                // Here the selection changes before any animation, so getCurrentPosition already
                // returns the new tick during the scroll.
                selectedPosition = getNearestPosition();
                int disX = getDataPositionX(selectedPosition);
                // Signed pixel distance from the finger to the chosen tick; it is used as the
                // scroll delta, not as a time.
                int duration = (int) (disX - touchX);
                // Distances no larger than touchSlop snap at once and notify right away; longer
                // ones animate and notify in computeScroll.
                if (shouldScroll(duration)) {
                    isScrolling = true;
                    // Animates x from touchX by the delta over animationDuration, decelerating
                    // toward the tick.
                    scroller.startScroll((int) touchX, 0, duration, 0, animationDuration);
                    invalidate();
                } else {
                    cursorX = disX;
                    invalidate();
                    if (listener != null) {
                        listener.onPositionSelected(selectedPosition);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Stops a scrolling parent from taking over the horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                cursorX = (int) touchX;
                clampCursorX();
                invalidate();
                break;
        }
        // Every event is consumed so the view keeps receiving MOVE and UP after DOWN.
        return true;
    }

    @Override
    public void computeScroll() {
        // Called during drawing; each frame copies the Scroller position into cursorX and
        // invalidates to request the next frame.
        if (scroller.computeScrollOffset()) {
            cursorX = scroller.getCurrX();
            invalidate();
        } else {
            // When the animation ends, the listener gets the position chosen on release, and the
            // flag is cleared.
            if (isScrolling && listener != null) {
                listener.onPositionSelected(selectedPosition);
                isScrolling = false;
            }
        }
    }

    /**
     * 获取距离触摸点最近的数据刻度位置
     */
    private int getNearestPosition() {
        // With no data or a single item, 0 is the only choice.
        if (data == null || data.length <= 1) {
            return 0;
        }
        float availableWidth = getMeasuredWidth() * 1f - paddingLeft - paddingRight;
        float sectionWidth = availableWidth;
        if (data.length > 1) {
            sectionWidth = (getMeasuredWidth() * 1f - paddingLeft - paddingRight) / (data.length - 1);
        }
        // Section index left of the finger: width 400, no padding, 5 items gives 100 px sections,
        // and touchX 250 gives left 2, right 3.
        int left = (int) ((touchX - paddingLeft) / sectionWidth);
        int right = left + 1;

        int leftPositionX = getDataPositionX(left);
        int rightPositionX = getDataPositionX(right);
        // Strict comparison, so a tie (50 vs 50 in the example) picks the right tick, 3.
        if (Math.abs(leftPositionX - touchX) < Math.abs(rightPositionX - touchX)) {
            return left;
        }
        return right;
    }

    private boolean shouldScroll(int disX) {
        // True only when the distance exceeds the slop in either direction.
        return Math.abs(disX) > touchSlop;
    }

    private int dpToPx(Context context, int dp) {
        // Rounds half up: density 3 and 8 dp give 24.5, which becomes 24.
        return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    /**
     * Receives the settled index after a touch release or a setSelect call.
     */
    public interface OnSeekBarSelectedListener {
        public void onPositionSelected(int position);
    }
}
