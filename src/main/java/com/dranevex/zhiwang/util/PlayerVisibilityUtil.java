/*
 * Animates one view in and out on a player page. A bit field records whether show or hide was
 * called last, and the matching animation is loaded once, cached and replayed on each call. The
 * hide animation makes the view visible when it starts and GONE when it ends. The show animation
 * makes it visible and leaves it that way.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dranevex.zhiwang.R;

/**
 * 播放页控制view显示隐藏的工具类
 *
 */
public class PlayerVisibilityUtil {
    /**
     * HIDDEN and SHOWN are separate bits. show and hide each clear one and set the other, so at
     * most one is set at a time.
     */
    private final static int HIDDEN = 0x1;
    private final static int SHOWN = 0x2;

    /**
     * Starts at 0 with neither bit set, so isHidden is false before the first show or hide.
     */
    private int visibilityState;
    private Context context;
    private View view;

    private Animation hideAnimation;
    private Animation showAnimation;

    public PlayerVisibilityUtil(Context context, View view) {
        this.context = context;
        this.view = view;
    }

    /**
     * 查询view是否已处于hide状态
     *
     * @return true if the view is hidden
     */
    public boolean isHidden() {
        return (visibilityState & HIDDEN) == HIDDEN;
    }

    /**
     * 播放入场动画
     */
    public void show() {
        // Calling show again while already shown still replays the show animation, since nothing
        // checks the previous state.
        visibilityState &= ~HIDDEN;
        visibilityState |= SHOWN;

        startVisibilityAnimation();
    }

    /**
     * 播放退场动画
     */
    public void hide() {

        visibilityState &= ~SHOWN;
        visibilityState |= HIDDEN;

        startVisibilityAnimation();
    }

    /**
     * Picks the animation from the bit hide just set or cleared. Each animation and its listener
     * are created only on first use, then reused.
     */
    private void startVisibilityAnimation() {
        if ((visibilityState & HIDDEN) == HIDDEN) {
            if (hideAnimation == null) {
                hideAnimation = AnimationUtils
                        .loadAnimation(context, R.anim.anim_player_hide);
                hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation anim) {
                        // The view must be visible during the hide animation or nothing would be
                        // seen. It is then removed from layout at the end.
                        view.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation anim) {
                    }

                    @Override
                    public void onAnimationEnd(Animation anim) {
                        view.setVisibility(View.GONE);
                    }
                });
            }
            view.startAnimation(hideAnimation);
        } else {
            if (showAnimation == null) {
                showAnimation = AnimationUtils
                        .loadAnimation(context, R.anim.anim_player_show);
                showAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation anim) {
                        view.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation anim) {
                    }

                    @Override
                    public void onAnimationEnd(Animation anim) {
                    }
                });
            }
            view.startAnimation(showAnimation);
        }

    }

}
