/*
 * Draws a ring-shaped progress indicator: a full track circle plus a gradient arc that grows
 * clockwise from the top. Setting a listener starts a background thread that raises
 * currentProgress in steps and calls postInvalidate. Each onDraw on the UI thread then reports the
 * fraction to the listener, so the listener hears progress only when a frame is drawn. The thread
 * and onDraw share currentProgress and notifying without locking. Once the arc passes maxProgress
 * the loop ends, and the next draw fires onComplete and turns notifying off.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.dranevex.zhiwang.R;

import java.util.Date;

public class CircleProgressView extends View {

    private Context context;
    /**
     * Degrees added per tick. With maxProgress 360 and a 15 ms delay the loop runs 61 ticks, from
     * 6 up to 366, and sleeps 60 times, about 0.9 s plus scheduling.
     */
    private static int progressStep = 6;
    private static int maxProgress = 360;

    private float currentProgress = 0;
    private float strokeWidth = 60;
    private boolean stopped;
    private int animationDelay = 15;//ms

    private Paint progressPaint;
    private Paint trackPaint;

    private boolean notifying = false;

    private Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            while (!stopped) {
                Log.d("custom view", Thread.currentThread().getId() + "\tanimation circle" + "\t" + currentProgress + "\t" + new Date().getTime());
                // The invalidate is posted before the exit check, so the last frame is drawn with
                // progress above maxProgress, and that is what makes onDraw call onComplete.
                currentProgress += progressStep;
                postInvalidate();
                if (currentProgress > maxProgress) {
                    break;
                }
                try {
                    Thread.currentThread().sleep(animationDelay);
                } catch (InterruptedException e) {
                   e.printStackTrace();
                }
            }
        }
    };

    public interface IOnProgressListener {
        void onProgress(float progress);
        void onComplete();
    }

    private IOnProgressListener progressListener;

    public CircleProgressView(Context context) {
        super(context, null);
        this.context = context;
        initPaints();
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaints();
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initPaints();
    }

    private void initPaints() {
        // The stroke width is read from resources in pixels and replaces the field's 60 default;
        // both paints share it so the arc lies exactly on the track.
        strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.last_welcome_circle_track_width);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeJoin(Paint.Join.ROUND);

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(context.getResources().getColor(R.color.welcome_progress_bg));
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float viewWidth = getWidth();
        float viewHeight = getHeight();

        // The gradient runs top to bottom through the centre, so the arc's colour depends on
        // vertical position, not on how far it has swept; rebuilding it on each draw makes it
        // follow the current size.
        Shader linearGradient = new LinearGradient(getWidth() / 2, 0, getWidth() / 2, getHeight(),
                context.getResources().getColor(R.color.welcome_progress_gradient_start),
                context.getResources().getColor(R.color.welcome_progress_gradient_end),
                Shader.TileMode.CLAMP);
        progressPaint.setShader(linearGradient);


        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF drawRect;
        // A stroke is centred on the oval's edge, so insetting by half the stroke keeps it inside
        // the view; only the width is checked.
        if (getWidth() > strokeWidth) {
            drawRect = new RectF(strokeWidth / 2, strokeWidth / 2,
                    viewWidth - strokeWidth / 2, viewHeight - strokeWidth / 2);
        } else {
            drawRect = viewRect;
        }

        canvas.drawArc(drawRect, 0, maxProgress, false, trackPaint);
        // Start angle -90 is twelve o'clock. The sweep can reach 366, which draws a full ring just
        // like 360.
        canvas.drawArc(drawRect, -90, currentProgress, false, progressPaint);

        if (progressListener != null) {
            // After onComplete has turned notifying off, later draws report nothing.
            if (!notifying) {
                return;
            }
            if (currentProgress > maxProgress) {
                notifying = false;
                progressListener.onComplete();
            } else {
                // For example, a progress of 180 reports 0.5.
                progressListener.onProgress(1f * currentProgress / maxProgress);
            }
        }
    }

    /**
     * Setting the listener starts the animation on its own thread and turns notifying on.
     */
    public void setOnProgressListener(IOnProgressListener listener) {
        progressListener = listener;
        notifying = true;
        new Thread(animationRunnable).start();
    }
}
