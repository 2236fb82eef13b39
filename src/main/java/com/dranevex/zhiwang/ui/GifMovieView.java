/*
 * Plays an animated Movie inside a view, scaled down to fit the measure limits and centered.
 * onMeasure computes one uniform scale and the scaled size, and onLayout derives the centering
 * offsets from it. onDraw picks the frame time from the uptime clock, draws that frame and
 * requests the next draw while the view is visible, which forms the animation loop. Pausing
 * freezes movieTime, and resuming shifts startTime so playback continues from the same frame.
 */
package com.dranevex.zhiwang.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class GifMovieView extends View {

    private Movie movie;

    private int movieResId;

    /**
     * Uptime at which frame 0 counts as shown; 0 means the clock has not started yet.
     */
    private long startTime;

    private float scale;

    private int scaledWidth;

    private int scaledHeight;

    private float offsetX;

    private float offsetY;

    /**
     * Set from layout, screen-state and visibility callbacks; redraws are requested only while it
     * is true, so a hidden view stops looping.
     */
    private boolean visible;

    private int movieTime;

    private volatile boolean paused;

    public GifMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    private void invalidateIfVisible() {
        if (visible) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                postInvalidateOnAnimation();
            } else {
                invalidate();
            }
        }
    }

    /**
     * Scaling the canvas also scales the draw position, so the offsets are divided by scale to
     * land on screen pixels: with scale 0.5, an offsetX of 10 is passed as 20 movie units, which
     * shows as 10.
     */
    private void drawFrame(Canvas canvas) {
        movie.setTime(movieTime);
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.scale(scale, scale);
        movie.draw(canvas, offsetX / scale, offsetY / scale);
        canvas.restore();
    }

    private void updateMovieTime() {
        long now = SystemClock.uptimeMillis();
        if (startTime == 0) {
            startTime = now;
        }
        int dur = movie.duration();
        // A reported duration of 0 would break the modulo below, so a 1000 ms period is used
        // instead.
        if (dur == 0) {
            dur = 1000;
        }
        // Example: startTime 1000, now 3500, duration 1000 gives movieTime 500.
        movieTime = (int) ((now - startTime) % dur);
    }

    public Movie getMovie() {
        return movie;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie != null) {
            if (!paused) {
                updateMovieTime();
                drawFrame(canvas);
                // Invalidating from inside onDraw keeps the loop running; the paused branch does
                // not, so a paused movie redraws only on explicit invalidates.
                invalidateIfVisible();
            } else {
                drawFrame(canvas);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Offsets center the scaled movie when the parent gives the view more room than measured;
        // they are 0 when the sizes match.
        offsetX = (getWidth() - scaledWidth) / 2f;
        offsetY = (getHeight() - scaledHeight) / 2f;
        visible = getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie != null) {
            int movieWidth = movie.width();
            int movieHeight = movie.height();
            float scaleH = 1f;
            // UNSPECIFIED carries no usable size, so only AT_MOST and EXACTLY limit the width.
            if (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
                int maximumWidth = View.MeasureSpec.getSize(widthMeasureSpec);
                if (movieWidth > maximumWidth) {
                    scaleH = (float) movieWidth / (float) maximumWidth;
                }
            }
            float scaleV = 1f;
            if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
                int maximumHeight = View.MeasureSpec.getSize(heightMeasureSpec);
                if (movieHeight > maximumHeight) {
                    scaleV = (float) movieHeight / (float) maximumHeight;
                }
            }
            // The larger shrink ratio wins, so the movie fits both limits and keeps its aspect
            // ratio, and it is never enlarged because each ratio is at least 1. Example: a 400x200
            // movie with 200x200 limits gives scaleH 2, scaleV 1, scale 0.5 and a measured size of
            // 200x100.
            scale = 1f / Math.max(scaleH, scaleV);
            scaledWidth = (int) (movieWidth * scale);
            scaledHeight = (int) (movieHeight * scale);
            setMeasuredDimension(scaledWidth, scaledHeight);
        } else {
            setMeasuredDimension(getSuggestedMinimumWidth(),
                    getSuggestedMinimumHeight());
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        visible = screenState == SCREEN_STATE_ON;
        invalidateIfVisible();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        visible = visibility == View.VISIBLE;
        invalidateIfVisible();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visible = visibility == View.VISIBLE;
        invalidateIfVisible();
    }

    public void setMovie(Movie movie) {
        this.movie = movie;
        // Triggers a new measure so the scale and offsets match the new movie's size.
        requestLayout();
    }

    public void setMovieResource(int movieResId) {
        this.movieResId = movieResId;
        InputStream is = getResources().openRawResource(this.movieResId);
        // The stream is closed in finally even if decoding throws; a failure to close is ignored.
        try {
            this.movie = Movie.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
        requestLayout();
    }

    /**
     * The value stays only while paused; during playback the next onDraw recomputes movieTime from
     * the clock.
     */
    public void setMovieTime(int time) {
        movieTime = time;
        invalidate();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused) {
            // Back-dates startTime by the frozen time, so playback resumes at the same frame:
            // paused at 700 ms and resumed at uptime 5000 gives startTime 4300 and movieTime 700.
            startTime = SystemClock.uptimeMillis() - movieTime;
        }
        invalidate();
    }
}
