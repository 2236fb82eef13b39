/*
 * Draws three circles centred in the view. A ring has its radius animated by a Handler, and a
 * filled disc and an outline share a radius set by setLevel. start queues the first frame, and
 * each frame sets the radius and queues the next. The loop runs until stop removes pending frames
 * and resets every radius to 0. maxSize from onMeasure bounds both the animated radius and the
 * level radius, so sizes depend on the view having been measured.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class RippleView extends View {
    private final static int WHAT_SCHEDULE_FRAME = 0x1000;
    private final static int WHAT_STOP_ANIMATION = 0x1001;
    private Paint ringPaint;
    private Paint fillPaint;
    private Paint outerPaint;

    private int centerX, centerY;
    private int radius;
    private int fillRadius;
    private int outerRadius;

    private int maxSize = 0;
    private int minSize = 0;

    /**
     * Each frame applies the radius, then queues the next frame 30 ms later at radius+10, wrapping
     * at maxSize/2. With maxSize 200 the radius runs 0, 10, … 90 and then wraps back to 0. The
     * view keeps radius 0 while maxSize is below 2, so the modulo never divides by 0.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_SCHEDULE_FRAME:
                    int newRadius = msg.arg1;
                    setRadius(newRadius);
                    newRadius = maxSize / 2 > 0 ? (newRadius + 10) % (maxSize / 2) : 0;

                    scheduleFrame(newRadius, 30);
                    return true;

                case WHAT_STOP_ANIMATION:
                    return true;

                default:
                    break;
            }

            return false;
        }
    });

    public RippleView(Context context) {
        this(context, null);
    }

    public RippleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);


        initPaints();
    }

    private void initPaints() {
        minSize = 0;
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2.5f);
        ringPaint.setColor(Color.parseColor("#dcdcdc"));

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.parseColor("#cdcdcd"));

        outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerPaint.setStyle(Paint.Style.STROKE);
        outerPaint.setStrokeWidth(4);
        outerPaint.setColor(Color.parseColor("#dcdcdc"));

    }

    public void setLevel(double level) {
        // level is divided by 130. A ratio at or below about 0.1923 is raised by 0.05, and one of
        // 1 or more becomes 0.95. With maxSize 200, level 65 gives ratio 0.5 and fillRadius 50.
        // Level 10 gives about 0.077, raised to about 0.2423, so fillRadius is 24.
        double ratio = level / 130;
        // clamp the ratio between a lower bound and 0.95
        Double hisRatio = 0.05 / 0.26;
        if (ratio <= hisRatio) {
            // 0.2423
            ratio = hisRatio + 0.05;
        }
        if (ratio >= 1) {
            ratio = 0.95;
        }
        fillRadius = (int) (ratio * maxSize / 2);
        // The outline is drawn at the same radius as the fill.
        outerRadius = fillRadius;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The centre is recomputed on every draw from the current width and height.
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        canvas.drawCircle(centerX, centerY, radius, ringPaint);
        canvas.drawCircle(centerX, centerY, fillRadius, fillPaint);
        canvas.drawCircle(centerX, centerY, outerRadius, outerPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // maxSize becomes the larger of the width and height without padding, and the measured
        // size is then set to those padding-free dimensions.
        int realWidth = width - getPaddingLeft() - getPaddingRight();
        int realHeight = height - getPaddingTop() - getPaddingBottom();

        if (realWidth > realHeight) {
            maxSize = realWidth;
        } else {
            maxSize = realHeight;
        }

        setMeasuredDimension(realWidth, realHeight);
    }

    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    private void setRadius(int r) {
        radius = r;
        // Clamps into minSize/2 through maxSize/2. The upper bound is checked last, so it wins
        // when minSize exceeds maxSize.
        if (radius <= minSize / 2) {
            radius = minSize / 2;
        }

        if (radius >= maxSize / 2) {
            radius = maxSize / 2;
        }

        invalidate();
    }

    public void start() {
        // Resumes from the current radius, which is 0 after stop or before any frame has run.
        scheduleFrame(radius, 30);
    }

    private void scheduleFrame(int newRadius, long delay) {
        Message msg = handler.obtainMessage();
        msg.what = WHAT_SCHEDULE_FRAME;
        msg.arg1 = newRadius;
        handler.sendMessageDelayed(msg, delay);
    }

    public void stop() {
        // Removing the pending frame message ends the loop, since each frame is queued only by the
        // one before it.
        handler.removeMessages(WHAT_SCHEDULE_FRAME);
        radius = 0;
        fillRadius = 0;
        outerRadius = 0;
        invalidate();
    }

}
