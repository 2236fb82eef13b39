/*
 * A switch-style view that draws a rounded track and a round thumb and animates between off and on
 * with a Rebound spring. toggle, setToggleOn and setToggleOff set the spring's end value to 1 or
 * 0. The spring listener, registered only while the view is attached, maps the current value to a
 * thumb position, a ring width and a color blended between offColor and onColor, then requests a
 * redraw. onLayout derives the geometry from the view size and padding, and draw paints the track,
 * the ring, a covering slice and the thumb in that order. Clicks call toggle, and when disabled
 * all three setters do nothing.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dranevex.zhiwang.R;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;

public class ToggleButton extends View {

    private Paint paint;
    private int offColor = Color.parseColor("#dadbda");
    private int onColor = Color.parseColor("#4ebb7f");
    private int thumbRingColor = Color.parseColor("#ffffff");
    private int thumbInnerColor = Color.parseColor("#ffffff");
    /**
     * Taken from the default off color at field setup; a styled offColor from setup reaches the
     * track only once the spring listener runs.
     */
    private int currentColor = offColor;

    private float radius;
    private float centerY;
    private float ringWidth;
    private boolean toggled = false;
    /**
     * In pixels; overridden by tb_padding when present.
     */
    private int padding = 2;
    private int thumbSize;
    private float leftEdge;
    private float rightEdge;
    private float untoggledX;
    private float toggledX;
    private float thumbX;
    private SpringSystem springSystem;
    private Spring spring;
    private RectF rect = new RectF();
    private OnToggleChanged listener;
    private boolean enabled = true;

    SimpleSpringListener springListener = new SimpleSpringListener() {
        @Override
        public void onSpringUpdate(Spring spring) {
            double value = spring.getCurrentValue();
            // Value 0 puts the thumb at untoggledX and 1 at toggledX; the mapping is linear, so
            // values past either end during overshoot move the thumb past that end.
            float thumbValue = (float) SpringUtil.mapValueFromRangeToRange(value, 0, 1, untoggledX, toggledX);
            thumbX = thumbValue;
            // Shrinks from thumbSize at value 0 to 10 at value 1, e.g. value 0.5 with thumbSize 40
            // gives 10 + 0.5 * 30 = 25.
            ringWidth = (float) SpringUtil.mapValueFromRangeToRange(1 - value, 0, 1, 10, thumbSize);
            //颜色运算
            int b1 = Color.blue(onColor);
            int r1 = Color.red(onColor);
            int g1 = Color.green(onColor);
            int b2 = Color.blue(offColor);
            int r2 = Color.red(offColor);
            int g2 = Color.green(offColor);

            //根据value值渐变颜色
            int blue = (int) SpringUtil.mapValueFromRangeToRange(1 - value, 0, 1, b1, b2);
            int red = (int) SpringUtil.mapValueFromRangeToRange(1 - value, 0, 1, r1, r2);
            int green = (int) SpringUtil.mapValueFromRangeToRange(1 - value, 0, 1, g1, g2);

            //clamp color value
            int clampB = clamp(blue, 0, 255);
            int clampR = clamp(red, 0, 255);
            int clampG = clamp(green, 0, 255);

            currentColor = Color.rgb(clampR, clampG, clampB);
            // postInvalidate requests the redraw through the view's message queue instead of
            // invalidating directly.
            postInvalidate();
        }

    };

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(attrs);
    }

    public ToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removed on detach and re-added on attach, so spring updates only redraw the view while
        // it is attached.
        spring.removeListener(springListener);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        spring.addListener(springListener);
    }

    public void setup(AttributeSet attrs) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);

        springSystem = SpringSystem.create();
        spring = springSystem.createSpring();
        spring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(50, 7));

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });

        // Attributes missing from the XML keep the field defaults; tb_enabled defaults to true.
        TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs,
                R.styleable.ToggleButton);
        offColor = styledAttributes.getColor(R.styleable.ToggleButton_tb_offColor, offColor);
        onColor = styledAttributes.getColor(R.styleable.ToggleButton_tb_onColor, onColor);
        thumbInnerColor = styledAttributes.getColor(R.styleable.ToggleButton_tb_thumbInnerColor, thumbInnerColor);
        thumbRingColor = styledAttributes.getColor(R.styleable.ToggleButton_tb_thumbRingColor, thumbRingColor);
        padding = styledAttributes.getDimensionPixelSize(R.styleable.ToggleButton_tb_padding, padding);
        enabled = styledAttributes.getBoolean(R.styleable.ToggleButton_tb_enabled, true);
        styledAttributes.recycle();
    }

    public void toggle() {
        if (!enabled) return;
        toggled = !toggled;
        // Sets the animation target; the listener is called at once with the new state, not when
        // the animation ends.
        spring.setEndValue(toggled ? 1.0 : 0.0);
        if (listener != null) {
            listener.onToggleChanged(toggled);
        }
    }

    public void setToggleOn() {
        if (!enabled) return;
        toggled = true;
        // Unlike toggle, this does not call the listener.
        spring.setEndValue(toggled?1.0:0.0);
    }

    public void setToggleOff() {
        if (!enabled) return;
        toggled = false;
        spring.setEndValue(toggled?1.0:0.0);
    }

    public boolean getToggleState() {
        return toggled;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int w = getWidth();
        int h = getHeight();
        // For a 100x50 view with padding 2: radius 25, leftEdge 25, rightEdge 75, untoggledX 27,
        // toggledX 73, thumbSize 42.
        radius = Math.min(w, h) * 0.5f;
        centerY = radius;
        leftEdge = radius;
        rightEdge = w - radius;
        untoggledX = leftEdge + padding;
        toggledX = rightEdge - padding;
        thumbSize = h - (padding * 4);
        // Snaps the thumb to the end for the current state, and the zero ring width hides the ring
        // until the spring next updates.
        if (toggled) {
            thumbX = toggledX;
        } else {
            thumbX = untoggledX;
        }
        ringWidth = 0;
    }

    private int clamp(int value, int floor, int ceiling) {
        return Math.min(Math.max(value, floor), ceiling);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int w = getWidth();
        int h = getHeight();

        // The track fills the view, with corners of half the shorter side.
        rect.set(0, 0, w, h);
        paint.setColor(currentColor);
        canvas.drawRoundRect(rect, radius, radius, paint);

        //draw ring
        if (ringWidth > 0) {
            float rw = ringWidth * 0.5f;
            // The ring spans from the thumb to the right edge, ringWidth tall, centered
            // vertically.
            rect.set(thumbX - rw, centerY - rw, rightEdge + rw, centerY + rw);
            paint.setColor(thumbRingColor);
            canvas.drawRoundRect(rect, rw, rw, paint);
        }

        //copy pie slice to remove old color
        rect.set(thumbX - 1 - radius, centerY - radius, 1.1f + thumbX + radius, centerY + radius);
        paint.setColor(currentColor);
        canvas.drawRoundRect(rect, radius, radius, paint);

        //draw inner circle
        float tRadius = thumbSize * 0.5f;
        rect.set(thumbX - tRadius, centerY - tRadius, thumbX + tRadius, centerY + tRadius);
        paint.setColor(thumbInnerColor);
        canvas.drawRoundRect(rect, tRadius, tRadius, paint);
    }

    public void setOnToggleChanged(OnToggleChanged listener) {
        this.listener = listener;
    }

    public interface OnToggleChanged {
        void onToggleChanged(boolean on);
    }
}
