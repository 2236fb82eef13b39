/*
 * Draws a progress ring as two arcs on a square area: a background arc spanning maxAngle and a
 * progress arc spanning currentAngle, both turned by rotationAngle. Attributes set colors, angles,
 * stroke and animation, and computeLayout sizes the arc box and shader whenever the size changes.
 * setProgress maps 0 to 100 onto an angle and either jumps there or lets ProgressAnimation sweep
 * currentAngle toward it while OnProgressListener hears start and end.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.dranevex.zhiwang.R;

/**
 * 圆形的进度条
 */
public class CircleProgress extends View {
    //进度条背景的颜色
    private int backgroundColor;
    /**
     * When true the progress arc uses a diagonal gradient from start to end color; when false it
     * is drawn in the end color alone.
     */
    protected boolean useGradient;
    protected boolean animated;
    protected int defaultDuration = 1000;
    /**
     * 动画时长
     */
    private long animationDuration = defaultDuration;
    private int gradientStartColor;
    private int gradientEndColor;
    protected RectF arcBounds;

    /**
     * Degrees the canvas is turned clockwise before drawing, so arc angle 0 starts here; with the
     * defaults 135 and 270 the ring leaves a 90-degree gap centred at the bottom.
     */
    private int rotationAngle;
    protected PointF center;
    protected float startAngle;
    /**
     * Sweep drawn now; setProgress and the animation move it, while startAngle and targetAngle
     * bound each animation.
     */
    protected float currentAngle;
    protected float targetAngle;
    protected float maxAngle;
    protected float strokeWidth;
    private boolean roundCap;
    protected boolean filled;

    private Paint backgroundPaint;
    private Paint progressPaint;

    private Animation progressAnimation;
    private OnProgressListener progressListener;

    protected int viewWidth;
    protected int viewHeight;

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress( Context context,  AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgress( Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        initPaints();
    }

    protected void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleProgress);
        backgroundColor = a.getColor(R.styleable.CircleProgress_cp_backgroundColor, 0xFF888888);
        animationDuration = a.getInteger(R.styleable.CircleProgress_cp_animationDuration, defaultDuration);
        gradientEndColor = a.getColor(R.styleable.CircleProgress_cp_gradientEndColor, 0xFF0000FF);
        gradientStartColor = a.getColor(R.styleable.CircleProgress_cp_gradientStartColor, 0xFF0000FF);
        maxAngle = a.getInteger(R.styleable.CircleProgress_cp_maxAngle, 270);
        // The fallback 12 is in pixels, since getDimension returns pixels.
        strokeWidth = a.getDimension(R.styleable.CircleProgress_cp_strokeWidth, 12);
        currentAngle = a.getInteger(R.styleable.CircleProgress_cp_currentAngle, 160);
        rotationAngle = a.getInteger(R.styleable.CircleProgress_cp_rotationAngle, 135);
        animated = a.getBoolean(R.styleable.CircleProgress_cp_animated, true);
        useGradient = a.getBoolean(R.styleable.CircleProgress_cp_useGradient, true);
        roundCap = a.getBoolean(R.styleable.CircleProgress_cp_roundCap, true);
        filled = a.getBoolean(R.styleable.CircleProgress_cp_filled, false);
        a.recycle();

        // maxAngle outside 0 to 359 becomes a full circle, e.g. 400 or -10 give 360; currentAngle
        // outside 0 to maxAngle is pinned to maxAngle, so the default 160 with maxAngle 120 draws
        // 120.
        maxAngle = maxAngle >= 0 && maxAngle < 360 ? maxAngle : 360;
        currentAngle = currentAngle <= maxAngle && currentAngle >= 0 ? currentAngle : maxAngle;

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        computeLayout();
    }

    /**
     * The view is treated as a square of its smaller side, e.g. 300 by 200 gives 200 by 200 with
     * center (100, 100), and the arc box is inset by strokeWidth on each side, 12 to 188 for a
     * 12-pixel stroke. progressPaint must already exist, which the constructor ensures by building
     * the paints before any size change.
     */
    protected void computeLayout() {
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        if (viewWidth > viewHeight) {
            viewWidth = viewHeight;
        } else {
            viewHeight = viewWidth;
        }
        center = new PointF(viewWidth / 2, viewHeight / 2);
        arcBounds = new RectF(0 + strokeWidth, 0 + strokeWidth, viewWidth - strokeWidth, viewHeight - strokeWidth);
        if (useGradient) {
            LinearGradient gradient = new LinearGradient(0, 0, viewWidth, viewHeight, gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP);
            progressPaint.setShader(gradient);
        } else {
            progressPaint.setColor(gradientEndColor);
        }
    }

    protected void initPaints() {
        initProgressPaint();
        initBackgroundPaint();
    }

    protected void initProgressPaint() {
        progressPaint = new Paint();
        configurePaint(progressPaint, filled, roundCap);
    }

    protected void initBackgroundPaint() {
        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        configurePaint(backgroundPaint, filled, roundCap);
    }

    protected void configurePaint(Paint paint, boolean filled, boolean isRoundCap) {
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        // Without STROKE the paint keeps its default fill style, and onDraw passes filled as
        // useCenter, so a filled view draws pie wedges instead of rings.
        if (!filled) {
            paint.setStyle(Paint.Style.STROKE);
        }
        if (isRoundCap) {
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 旋转画布
        canvas.rotate(rotationAngle, center.x, center.y);
        // 绘制进度条的背景
        canvas.drawArc(arcBounds, 0, maxAngle, filled, backgroundPaint);
        // 绘制进度条
        canvas.drawArc(arcBounds, 0, currentAngle, filled, progressPaint);
    }

    public void setProgress(int progress) {
        if (progress < 0 || progress > 100) {
            throw new IllegalArgumentException("progress must >=0 && <=100，now progress is " + progress);
        }
        // Starting from currentAngle means a call made mid-animation resumes from the angle on
        // screen, not from the previous target.
        startAngle = currentAngle;
        // E.g. progress 50 with maxAngle 270 gives a target of 135 degrees.
        targetAngle = (progress / 100f) * maxAngle;
        // Without animation currentAngle is set to targetAngle and the view is invalidated.
        if (animated) {
            startProgressAnimation();
        } else {
            currentAngle = targetAngle;
            invalidate();
        }
    }

    private void startProgressAnimation() {
        // One animation object is reused, and its listener is replaced on each call, so only the
        // latest callbacks stay attached.
        if (progressAnimation == null) {
            progressAnimation = new ProgressAnimation();
        }
        progressAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (progressListener != null) {
                    progressListener.onProgressStart();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (progressListener != null) {
                    progressListener.onProgressEnd();
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(progressAnimation);
    }

    public class ProgressAnimation extends Animation {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            super.applyTransformation(interpolatedTime, transformation);
            // Linear sweep between the two angles, e.g. from 0 to 135 at time 0.4 gives 54; the
            // last frame sets the target exactly.
            if (interpolatedTime < 1.0f) {
                currentAngle = startAngle + interpolatedTime * (targetAngle - startAngle);
            } else {
                currentAngle = targetAngle;
            }
            invalidate();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // Duration, fill-after and a linear interpolator are applied when the view initializes
            // the animation, and fill-after keeps the final angle once the run ends.
            setDuration(animationDuration);
            setFillAfter(true);
            setInterpolator(new LinearInterpolator());
        }
    }

    public void setOnProgressListener(OnProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public interface OnProgressListener {
        void onProgressStart();

        void onProgressEnd();
    }
}
