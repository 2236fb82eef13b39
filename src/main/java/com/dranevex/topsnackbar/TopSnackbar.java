/*
 * Shows a text bar over the top of an activity's decor view. make builds the styled TextView; show
 * adds it, slides it in from above and schedules dismiss after the chosen duration; dismiss slides
 * it up by its own height and removes it when the animation ends. Nothing is shown when the
 * context isn't an activity or the activity is finishing.
 */
package com.dranevex.topsnackbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dranevex.topsnackbar.interpolator.Interpolators;

/**
 * A message bar that slides in at the top of the activity's window and slides out again after its
 * duration. Durations follow the support Snackbar: -1 short, 0 long, a positive value in ms.
 */
public class TopSnackbar {

    private static final int ANIMATION_DURATION = 250;

    private final Context context;
    private final TextView view;
    private final int duration;

    private TopSnackbar(Context context, CharSequence text, int duration) {
        this.context = context;
        this.duration = duration;
        view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xF0333333);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                context.getResources().getDisplayMetrics());
        view.setPadding(padding, padding, padding, padding);
    }

    public static TopSnackbar make(Context context, CharSequence text, int duration) {
        return new TopSnackbar(context, text, duration);
    }

    public void show() {
        // Only an activity has a window to attach to; a finishing one would soon drop the view.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        // The decor view is a FrameLayout, so FrameLayout params with TOP gravity place the bar at
        // the top.
        final ViewGroup parent = (ViewGroup) ((Activity) context).getWindow().getDecorView();
        parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // The view is not laid out yet, so its height is unknown; it starts 60dp above, e.g.
        // -180px at density 3.
        view.setTranslationY(-view.getResources().getDisplayMetrics().density * 60);
        view.animate().translationY(0).setInterpolator(Interpolators.fastOutSlowIn)
                .setDuration(ANIMATION_DURATION).start();
        // The delay counts from show, so the 250 ms slide-in is part of the visible time.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss(parent);
            }
        }, getDurationMillis());
    }

    /**
     * Positive values are used as ms, e.g. 3000 stays 3000; -1 gives 1500; 0 or any other
     * non-positive value gives 2750.
     */
    private long getDurationMillis() {
        if (duration > 0) {
            return duration;
        }
        return duration == -1 ? 1500 : 2750;
    }

    private void dismiss(final ViewGroup parent) {
        // Measured by now, so the bar slides up exactly out of sight before it is removed.
        int height = view.getHeight();
        view.animate().translationY(-height).setInterpolator(Interpolators.fastOutSlowIn)
                .setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        parent.removeView(view);
                    }
                }).start();
    }
}
