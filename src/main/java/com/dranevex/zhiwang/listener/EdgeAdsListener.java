package com.dranevex.zhiwang.listener;

import android.support.v4.view.ViewPropertyAnimatorListener;
import android.view.View;

import com.dranevex.zhiwang.ui.ZwScrollView;
import com.dranevex.zhiwang.util.AnimationUtil;

/**
 * Hides the view while the scroll view scrolls and shows it again when scrolling stops. Four flags
 * track animation state so that a stream of scroll events does not restart an animation that is
 * already running. hiding is set as the hide starts (a show then cancels it) and visible is
 * cleared as it ends.
 */
public class EdgeAdsListener implements ZwScrollView.OnScrollChangeListener{
    private View view;
    private boolean hiding = false;
    private boolean hidden = false;
    private boolean showing = false;
    private boolean visible = true;

    public EdgeAdsListener(View view) {
        this.view = view;
        if (this.view == null) {
            throw new NullPointerException("View can't be null");
        }
    }

    private void hideAds() {
        // Only a view that is currently VISIBLE is animated. A GONE or INVISIBLE view is left
        // alone, and the flags keep their last values.
        if (view == null || view.getVisibility() != View.VISIBLE) return;

        // A running show animation is cancelled so the hide can take over.
        if (showing && view.animate() != null) {
            view.animate().cancel();
        }
        if (!hiding && !hidden) {    // 若未在隐藏状态，执行隐藏动画
            AnimationUtil.slideOutView(view, new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationCancel(View view) {
                    hidden = false;
                    hiding = false;
                    showing = false;
                    visible = true;
                }

                @Override
                public void onAnimationStart(View view) {
                    hidden = false;
                    hiding = true;
                    showing = false;
                    visible = true;
                }

                @Override
                public void onAnimationEnd(View view) {
                    hidden = true;
                    hiding = false;
                    showing = false;
                    visible = false;
                }
            });
        }
    }

    public void showAds() {
        if (view == null || view.getVisibility() != View.VISIBLE) return;

        if (hiding && view.animate() != null) {
            view.animate().cancel();
        }
        // Runs only after a callback has cleared visible and while no show is running.
        if (!showing && !visible) {    // 若未在显示状态，执行显示动画
            AnimationUtil.slideInView(view, new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationCancel(View view) {
                    showing = false;
                    visible = true;
                    hidden = false;
                    hiding = false;
                }

                @Override
                public void onAnimationStart(View view) {
                    showing = true;
                    visible = false;
                    hidden = true;
                    hiding = false;
                }

                @Override
                public void onAnimationEnd(View view) {
                    showing = false;
                    visible = true;
                    hidden = false;
                    hiding = false;
                }
            });
        }
    }

    @Override
    public void onScrollChanged(View v, int l, int t, int oldL, int oldT) {
        // Scroll events arrive continuously, so nothing more is done once hiding is set.
        if (!hiding) {
            hideAds();
        }
    }

    @Override
    public void onScrollStopped() {
        if (!showing) {
            showAds();
        }
    }
}
