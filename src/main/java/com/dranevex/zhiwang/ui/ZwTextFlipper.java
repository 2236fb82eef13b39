/*
 * Runs a vertical ticker that shows up to six key/value entries two at a time, using two child
 * views built by a ViewFactory. setFactory adds the views and setData writes the first pair into
 * the current one. A Runnable posted every flipInterval ms calls showNext, which binds the next
 * pair into the other child and animates it in while the old child animates out (an upward slide
 * by default). The timer runs only while flipping is true, and updateFlipping keeps that equal to
 * attached && running, fed by window attachment, window visibility and start/stopFlipping.
 * setFactory must run before setData so there is a child to bind into.
 */
package com.dranevex.zhiwang.ui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;

import java.util.ArrayList;
import java.util.List;

public class ZwTextFlipper extends FrameLayout {
    private ViewFactory factory;
    private List<KeyValue> data;

    /**
     * Targets are left null and set on each flip to the incoming and outgoing child, so one pair
     * of animators is reused for every step.
     */
    private ObjectAnimator inAnimation;
    private ObjectAnimator outAnimation;

    private int flipInterval = 3000;
    private int flipDuration = 500;
    private int translationDistance = 200;
    /**
     * attached means on a visible window, running means startFlipping was called, and flipping
     * records whether a flip is scheduled, so updateFlipping acts only on a change.
     */
    private boolean attached = false;
    private boolean running = false;
    private boolean flipping = false;
    /**
     * displayedChild indexes the child views while dataIndex counts pairs of entries; both advance
     * on each flip but wrap at different points.
     */
    private int displayedChild = 0;
    private int dataIndex = 0;

    public ZwTextFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read first because init builds the default animators from
        // translationDistance and applies flipDuration to them.
        readAttributes(context, attrs);
        init();
    }

    public ZwTextFlipper(Context context) {
        this(context, null);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        } else {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ZwTextFlipper);
            flipDuration = a.getInteger(R.styleable.ZwTextFlipper_zf_flipDuration, 500);
            flipInterval = a.getInteger(R.styleable.ZwTextFlipper_zf_flipInterval, 3000);
            translationDistance = (int) a.getDimension(R.styleable.ZwTextFlipper_zf_translationDistance,
                    200);

            a.recycle();
        }
    }

    private void init() {
        // The animators must exist before setFlipDuration, which sets the duration on both and so
        // replaces the 500 ms built into the defaults.
        setInAnimation(getDefaultInAnimation());
        setOutAnimation(getDefaultOutAnimation());
        setFlipInterval(flipInterval);
        setFlipDuration(flipDuration);
        data = new ArrayList<>();
    }

    private ObjectAnimator getDefaultInAnimation() {
        // Moves the view from translationDistance below its place up to rest; the out animator
        // continues the same upward motion off the top.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(null, "translationY", translationDistance, 0);
        objectAnimator.setDuration(500);
        return objectAnimator;
    }

    private ObjectAnimator getDefaultOutAnimation() {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(null, "translationY", 0, -translationDistance);
        objectAnimator.setDuration(500);
        return objectAnimator;
    }

    public void setOutAnimation(ObjectAnimator animator) {
        outAnimation = animator;
    }

    public void setInAnimation(ObjectAnimator animator) {
        inAnimation = animator;
    }

    public void setInAnimation(Context context, int resourceID) {
        setInAnimation((ObjectAnimator) AnimatorInflater.loadAnimator(context, resourceID));
    }

    public void setOutAnimation(Context context, int resourceID) {
        setOutAnimation((ObjectAnimator) AnimatorInflater.loadAnimator(context, resourceID));
    }

    public void setData(List<KeyValue> data) {
        if (data == null) return;
        this.data.clear();
        // Only the first six entries are kept, which is at most three distinct pairs.
        if (data.size() > 6) {
            this.data.addAll(data.subList(0, 6));
        } else {
            this.data.addAll(data);
        }
        // With an empty list nothing is bound, and showChild later returns early.
        displayedChild = 0;
        dataIndex = 0;
        if (!this.data.isEmpty()) {
            bindData(getDataPair(dataIndex), getCurrentView(), dataIndex);
        }

        refreshFlipping();
    }

    public View getCurrentView() {
        return getChildAt(displayedChild);
    }

    /**
     * Maps a pair number to two entries, wrapping around the list. With three entries, index 0
     * gives entries 0 and 1, index 1 gives 2 and 0, and index 2 gives 1 and 2. With one entry,
     * both slots hold it.
     */
    private List<KeyValue> getDataPair(int index) {
        List<KeyValue> dataPair = new ArrayList<>();
        int len = data.size();
        dataPair.add(data.get((index * 2) % len));
        dataPair.add(data.get((index * 2 + 1) % len));
        return dataPair;
    }

    private void bindData(List<KeyValue> data, View parentView, int inx) {
        ((TextView) parentView.findViewById(R.id.tv_content)).setText(data.get(0).key);
        ((TextView) parentView.findViewById(R.id.tv_content_2)).setText(data.get(1).key);
        ((TextView) parentView.findViewById(R.id.tv_date)).setText(data.get(0).value);
        ((TextView) parentView.findViewById(R.id.tv_date_2)).setText(data.get(1).value);
    }

    private void refreshFlipping() {
        updateFlipping(true);
    }

    /**
     * Only the child at index is changed. With animation, the out animator runs on the previous
     * child (the last one when index is 0) together with the in animator on this child. The child
     * is shown when the animation starts and the previous one is hidden when it ends. Without
     * animation, the child is just made visible.
     */
    void animateToChild(int index, boolean async) {
        final int visibleChildCount = getChildCount();
        for (int i = 0; i < visibleChildCount; i++) {
            final View child = getChildAt(i);
            final View pre = getChildAt(i == 0 ? visibleChildCount - 1 : i - 1);
            if (i == index) {
                if (async && inAnimation != null) {
                    outAnimation.setTarget(pre);
                    inAnimation.setTarget(child);
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.play(outAnimation).with(inAnimation);

                    animatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            child.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            pre.setVisibility(View.GONE);
                        }
                    });
                    animatorSet.start();
                } else {
                    child.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void updateFlipping(boolean async) {
        // Acts only when the wanted state differs from flipping, so repeated calls never post the
        // runnable twice; starting shows the current child and schedules the first flip one
        // interval later.
        boolean onGoing = attached && running;
        if (onGoing != flipping) {
            if (onGoing) {
                animateToChild(displayedChild, async);
                postDelayed(flipRunnable, flipInterval);
            } else {
                removeCallbacks(flipRunnable);
            }
            flipping = onGoing;
        }
    }

    private final Runnable flipRunnable = new Runnable() {
        @Override
        public void run() {
            if (flipping) {
                showNext();
            }
        }
    };

    public void showNext() {
        if (flipping) {
            // Removing before posting keeps a single pending flip, so a manual showNext restarts
            // the interval instead of adding a second timer.
            removeCallbacks(flipRunnable);
            postDelayed(flipRunnable, flipInterval);
        }
        setDisplayedChild(displayedChild + 1);
    }

    public void setDisplayedChild(int whichChild) {
        showChild(whichChild, true);
    }

    private void showChild(int whichChild, boolean async) {
        if (data.isEmpty()) return;
        // With two children, index 1 stays 1 and index 2 wraps to 0, so the children alternate.
        displayedChild = whichChild == getChildCount() ? 0 : whichChild;
        // With six entries, dataIndex runs 0 to 5, giving pairs 0-1, 2-3, 4-5 twice per cycle.
        dataIndex = dataIndex == data.size() - 1 ? 0 : dataIndex + 1;
        // The new pair is written into the incoming child before it animates, so the outgoing
        // child keeps its old text while leaving.
        bindData(getDataPair(dataIndex), getCurrentView(), dataIndex);

        final boolean hasFocus = getFocusedChild() != null;
        animateToChild(displayedChild, async);
        if (hasFocus) {
            requestFocus(FOCUS_FORWARD);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        startFlipping();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        stopFlipping();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // A hidden window counts as detached, which pauses the timer until it is visible again.
        attached = visibility == VISIBLE;
        updateFlipping(false);
    }

    public void startFlipping() {
        running = true;
        updateFlipping(false);
    }

    public void stopFlipping() {
        running = false;
        refreshFlipping();
    }

    public void setFlipInterval(int milliseconds) {
        flipInterval = milliseconds;
    }

    public void setFlipDuration(int milliseconds) {
        flipDuration = milliseconds;
        inAnimation.setDuration(milliseconds);
        outAnimation.setDuration(milliseconds);
    }

    public void setFactoryLayout(final int layoutID) {
        // Inflating with a null parent leaves the root without layout params, so addFactoryView
        // gives it full width and wrapped height.
        setFactory(() -> LayoutInflater.from(getContext())
                .inflate(layoutID, null));
    }

    public void setFactory(ViewFactory factory) {
        this.factory = factory;
        // Each call adds two children: the first is visible as the current view, and the second is
        // hidden to serve as the incoming one.
        addFactoryView().setVisibility(View.VISIBLE);
        addFactoryView().setVisibility(View.GONE);
    }

    private View addFactoryView() {
        View view = factory.createView();
        LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
        }
        addView(view, layoutParams);
        return view;
    }

    public interface ViewFactory {

        View createView();
    }

}
