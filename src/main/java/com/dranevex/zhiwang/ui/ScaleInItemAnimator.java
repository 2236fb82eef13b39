/*
 * Scales each added item from 0 to 1 at once inside animateAdd and reports the start and end to
 * RecyclerView; other animations are inherited.
 */
package com.dranevex.zhiwang.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Item animator whose added rows grow from nothing to full size; other changes animate as in
 * DefaultItemAnimator.
 */
public class ScaleInItemAnimator extends DefaultItemAnimator {

    @Override
    public boolean animateAdd(final RecyclerView.ViewHolder holder) {
        final View view = holder.itemView;
        view.animate().cancel();
        view.setScaleX(0f);
        view.setScaleY(0f);
        view.animate().scaleX(1f).scaleY(1f).setDuration(getAddDuration())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        dispatchAddStarting(holder);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // A cancelled add is left at full size, so a reused view is not stuck
                        // shrunk.
                        view.setScaleX(1f);
                        view.setScaleY(1f);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The view's animator is reused, so its listener is cleared before a later
                        // animation fires it.
                        view.animate().setListener(null);
                        dispatchAddFinished(holder);
                    }
                }).start();
        // Returns false because the animation has already started, so no later
        // runPendingAnimations call is requested for it.
        return false;
    }
}
