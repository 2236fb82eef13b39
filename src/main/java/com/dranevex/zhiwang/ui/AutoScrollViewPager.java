/*
 * A ViewPager that advances pages on a timer and can shrink its pages while they are touched or
 * while an automatic slide runs. A Handler message drives each slide. In zoom mode a slide becomes
 * a chain: zoom in, scroll when that animation ends, zoom out once the pager settles after a page
 * change, then restart the timer when the zoom-out ends. The status field tracks the zoom phase
 * and decides which animation may start. The state bit field carries pending intents between the
 * touch handlers, the animation listeners and the page-change listener. Page jumps requested
 * during a zoom-out are deferred until it finishes.
 */
package com.dranevex.zhiwang.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.lang.reflect.Field;

public class AutoScrollViewPager extends ViewPager {
  private static final int MSG_WHAT_SLIDE = 0;

  private static final int STATE_SWIPED = 1;// 开始下一个page


  private static final int STATE_ZOOM_OUT = 8;// 正在缩小viewpager

  private static final int STATUS_IDEL = 0;
  private static final int STATUS_ZOOMED_IN = 1;
  private static final int STATUS_ZOOM_ANIMATING = 2;

  /**
   * Zoom phase: zoomIn starts only from IDEL and zoomOut only from ZOOMED_IN. Both animations and
   * stopAutoScroll set ZOOM_ANIMATING, and only startAutoScrollWithDelay restores IDEL.
   */
  private int status = STATUS_IDEL;

  /**
   * Delay in milliseconds between automatic slides, passed to the Handler.
   */
  private long interval = 1500;
  /**
   * 0 moves backward; any other value moves forward.
   */
  private int direction = 1;
  private boolean cycle = true;
  private boolean stopScrollWhenTouch = true;
  /**
   * 0 leaves border drags to ViewPager, 1 jumps to the opposite end, and 2 hands the gesture to
   * the parent (see onTouchEvent).
   */
  private int slideBorderMode = 0;
  private boolean borderAnimation = true;

  private int zoomDuration = 200;
  /**
   * Kept within 0.5 to 1 by setZoomFactor.
   */
  private float zoomFactor = 0.9f;
  private boolean zoomAnimation;

  private Handler handler;
  private boolean running = false;
  private boolean touchScrolled = false;

  private float currentX = 0;
  private float downX = 0;
  private float downY = 0;

  private int lastPosition;

  private int touchSlop;

  private CustomDurationScroller scroller = null;

  private boolean pageChanged;
  /**
   * -1 means no deferred page.
   */
  private int pendingItem = -1;

  /**
   * Bits: 1 marks a finger swipe, 2 a release while zoom-in is still animating, 4 an automatic
   * slide in progress, and 8 a zoom-out animation running.
   */
  private int state;

  public AutoScrollViewPager(Context context) {
    super(context);
    this.init(context);
  }

  public AutoScrollViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.init(context);
  }

  private void init(Context context) {
    this.handler = new MyHandler();
    this.touchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();

    this.addOnPageChangeListener(new MyPageChangeListener());
    initScroller();
  }

  public void setScrollerCustomDuration(int duration) {
    this.scroller.setDuration(duration);
  }

  public void startAutoScroll() {
    this.startAutoScrollWithDelay(this.interval);
  }

  public void startAutoScrollWithDelay(long delay) {
    this.running = true;
    this.status = STATUS_IDEL;
    scheduleNextScroll(delay);
  }

  public void stopAutoScroll() {
    this.running = false;
    // Besides cancelling queued slides, ZOOM_ANIMATING blocks both zoomIn and zoomOut until auto
    // scroll is restarted.
    this.status = STATUS_ZOOM_ANIMATING;
    this.handler.removeMessages(MSG_WHAT_SLIDE);
  }

  private void setZoomScale(float factor) {
    final int childCount = getChildCount();
    for (int i = 0; i < childCount; i++) {
      View childView = getChildAt(i);
      if (childView != null) {
        childView.setScaleX(factor);
        childView.setScaleY(factor);
      }
    }
  }

  @Override
  public void setCurrentItem(int item, boolean smoothScroll) {
    // Each call drops an earlier deferred item, so only the latest request made during a zoom-out
    // survives.
    pendingItem = -1;

    // While a zoom-out runs, the item is stored and applied without animation when it ends.
    if ((state & STATE_ZOOM_OUT) == STATE_ZOOM_OUT) {
      pendingItem = item;
      return;
    }

    super.setCurrentItem(item, smoothScroll);
  }

  private void zoomOut() {
    if (status == STATUS_ZOOMED_IN) {
      ValueAnimator valueAnimator = ValueAnimator.ofFloat(zoomFactor, 1f).setDuration(zoomDuration);
      valueAnimator.addUpdateListener(valueAnimator1 -> {
        setZoomScale((float) valueAnimator1.getAnimatedValue());
      });
      AnimatorSet set = new AnimatorSet();
      set.play(valueAnimator);
      set.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          super.onAnimationEnd(animation);
          // Bit 8 must be cleared before replaying pendingItem, or setCurrentItem would defer it
          // again.
          state = state & ~STATE_ZOOM_OUT;

          if (pendingItem >= 0) {
            setCurrentItem(pendingItem, false);
          }

          // Resets status to IDEL and schedules the next slide after interval, closing the zoom
          // cycle.
          startAutoScroll();
        }

        @Override
        public void onAnimationStart(Animator animation) {
          super.onAnimationStart(animation);
          state = state | STATE_ZOOM_OUT;
          // Cancels queued slides and marks the zoom as animating, so neither zoom can start
          // midway.
          stopAutoScroll();
        }
      });
      set.start();
    } else {
      log("can not zoom out, status = " + status);
    }
  }

  private void zoomIn() {
    if (status == STATUS_IDEL) {
      ValueAnimator valueAnimator = ValueAnimator.ofFloat(1f, zoomFactor).setDuration(zoomDuration);
      valueAnimator.addUpdateListener(valueAnimator1 ->
              setZoomScale((float) valueAnimator1.getAnimatedValue()));
      AnimatorSet set = new AnimatorSet();
      set.play(valueAnimator);
      set.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          super.onAnimationEnd(animation);
          status = STATUS_ZOOMED_IN;

          // Bit 4 means the timer triggered this zoom-in, so the slide happens now while the pages
          // are shrunk.
          if ((state & 4) == 4) {
            // Comparing items catches slides that move nothing, such as a single page or a border
            // with cycle off, where no page-change event would follow.
            int before = getCurrentItem();
            scrollToNextPage();
            if (getCurrentItem() == before) {
              // No page change follows, so zoom back out here.
              state = state & ~4;
              zoomOut();
            }
          } else if ((state & 2) == 2) {
            state = state & ~2;
            zoomOut();
          }
        }

        @Override
        public void onAnimationStart(Animator animation) {
          super.onAnimationStart(animation);
          stopAutoScroll();
        }
      });
      set.start();
    } else {
      log("can not zoom in, status = " + status);
    }
  }

  public boolean isRunning() {
    return running;
  }

  private void scheduleNextScroll(long delay) {
    // Removing first keeps at most one slide message queued.
    this.handler.removeMessages(MSG_WHAT_SLIDE);
    this.handler.sendEmptyMessageDelayed(MSG_WHAT_SLIDE, delay);
  }

  private void initScroller() {
    try {
      final Class<ViewPager> viewPagerClass = ViewPager.class;
      // Replaces ViewPager's private mScroller so setScrollerCustomDuration can set the slide
      // speed. On a reflection failure the stack trace is printed and scroller stays null.
      final Field scrollerField = viewPagerClass.getDeclaredField("mScroller");
      scrollerField.setAccessible(true);
      final Field interpolatorField = viewPagerClass.getDeclaredField("sInterpolator");
      interpolatorField.setAccessible(true);

      scroller = new CustomDurationScroller(getContext(), new AccelerateDecelerateInterpolator());
      scrollerField.set(this, scroller);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Moves one page in direction; a null adapter or fewer than two pages does nothing. Past either
   * end it wraps only when cycle is set, using borderAnimation: with 5 pages, moving forward from
   * 4 gives 5, which equals the count, so item 0 is shown.
   */
  public void scrollToNextPage() {
    final PagerAdapter adapter = getAdapter();

    int nextPage = getCurrentItem();

    int totalCount;
    if (adapter != null && (totalCount = adapter.getCount()) > 1) {
      if (this.direction == 0) {
        --nextPage;
      } else {
        ++nextPage;
      }

      if (nextPage < 0) {
        if (cycle) {
          setCurrentItem(totalCount - 1, this.borderAnimation);
        }
      } else if (nextPage == totalCount) {
        if (cycle) {
          setCurrentItem(0, this.borderAnimation);
        }
      } else {
        setCurrentItem(nextPage, true);
      }
    }
  }

  public void setZoomAnimation(boolean zoomAnimation) {
    this.zoomAnimation = zoomAnimation;
  }

  public void setZoomDuration(int zoomDuration) {
    this.zoomDuration = zoomDuration;
  }

  public void setZoomFactor(float zoomFactor) {
    this.zoomFactor = zoomFactor;
    // Clamps into 0.5 to 1, so 0.3 becomes 0.5 and 1.2 becomes 1.
    if (this.zoomFactor < 0.5f) {
      this.zoomFactor = 0.5f;
    }
    if (this.zoomFactor > 1f) {
      this.zoomFactor = 1f;
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // Zoom handling runs here, before ViewPager processes the event.
    if (zoomAnimation) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          downX = event.getX();
          downY = event.getY();
          state = state & ~STATE_SWIPED;
          zoomIn();
          // Keeps the parent from stealing the gesture while the pages zoom.
          getParent().requestDisallowInterceptTouchEvent(true);
          break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
          float dx = Math.abs(event.getX() - downX);
          float dy = Math.abs(event.getY() - downY);
          // A release counts as a swipe when horizontal travel passes the paging slop and exceeds
          // vertical travel (for example dx 80 against dy 10). A swipe leaves the zoom-out to the
          // page-change listener.
          if (dx > touchSlop && dx > dy) {
            state = state | STATE_SWIPED;
          }

          if ((state & STATE_SWIPED) != STATE_SWIPED) {
            if (status == STATUS_ZOOMED_IN) {
              zoomOut();
            } else {
              // Zoom-in is still animating, so bit 2 asks its end handler to zoom out.
              state = state | 2;
            }
          }
          getParent().requestDisallowInterceptTouchEvent(false);
          break;
      }
    }
    return super.dispatchTouchEvent(event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Without zoom mode, touching pauses the timer and lifting restarts it. touchScrolled records
    // that this touch did the pausing.
    if (this.stopScrollWhenTouch && !this.zoomAnimation) {
      if (((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_MOVE)) && this.running) {
        this.touchScrolled = true;
        this.stopAutoScroll();
      } else if (event.getAction() == MotionEvent.ACTION_UP && this.touchScrolled) {
        this.touchScrolled = false;
        startAutoScroll();
      }
    }
    if (this.slideBorderMode == 2 || slideBorderMode == 1) {

      currentX = event.getX();
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        this.downX = this.currentX;
      }

      int currentIndex = getCurrentItem();
      int count = getAdapter() == null ? 0 : getAdapter().getCount();
      // True when dragging right on the first page or left on the last one, toward a page that
      // does not exist.
      if ((currentIndex == 0 && this.downX <= this.currentX) || (currentIndex == count - 1 && this.downX >= this.currentX)) {

        if (slideBorderMode == 2) {
          this.getParent().requestDisallowInterceptTouchEvent(false);
        } else {
          if (count > 1) {
            // Mirror index: with 4 pages, index 0 goes to 3 and index 3 goes to 0.
            setCurrentItem(count - currentIndex - 1, this.borderAnimation);
          }
          this.getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(event);
      }
    }
    this.getParent().requestDisallowInterceptTouchEvent(true);
    return super.onTouchEvent(event);
  }

  public long getInterval() {
    return this.interval;
  }

  public void setInterval(long interval) {
    this.interval = interval;
  }

  public int getDirection() {
    // Any nonzero direction reads as 1.
    return (this.direction == 0) ? 0 : 1;
  }

  public void setDirection(int direction) {
    this.direction = direction;
  }

  public boolean isCycle() {
    return this.cycle;
  }

  public void setCycle(boolean cycle) {
    this.cycle = cycle;
  }

  public void setStopScrollWhenTouch(boolean stopScrollWhenTouch) {
    this.stopScrollWhenTouch = stopScrollWhenTouch;
  }

  public int getSlideBorderMode() {
    return this.slideBorderMode;
  }

  public void setSlideBorderMode(int slideBorderMode) {
    this.slideBorderMode = slideBorderMode;
  }

  public void setBorderAnimation(boolean borderAnimation) {
    this.borderAnimation = borderAnimation;
  }

  private void log(String msg) {
  }

  private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
    // scroll state changed
    @Override
    public void onPageScrollStateChanged(int scrollState) {
      switch (scrollState) {
        case ViewPager.SCROLL_STATE_IDLE:
          // Zoom-out runs only after a real page change, whether from an
          // automatic slide or a swipe.
          if (pageChanged) {
            // An automatic slide (bit 4) takes priority over a swipe; each clears its own bit
            // before zooming out.
            if ((state & 4) == 4) {
              state = state & ~4;
              zoomOut();
            } else if ((state & STATE_SWIPED) == STATE_SWIPED) {
              state = state & ~STATE_SWIPED;
              zoomOut();
            }
          }
          break;
        default:
          break;
      }
    }

    // page scrolled
    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    // page selected
    @Override
    public void onPageSelected(int position) {
      // Every selection counts as a change except, in cycle mode, moving from the last page to
      // index 1 or from index 0 to count - 2. Those cases leave pageChanged false, so no zoom-out
      // fires on idle.
      pageChanged = true;
      if (isCycle()) {
        int count = getAdapter() != null ? getAdapter().getCount() : 0;
        if (lastPosition == count - 1 && position == 1) {
          pageChanged = false;
        } else if (lastPosition == 0 && position == count - 2) {
          pageChanged = false;
        }
      }
      lastPosition = position;
    }
  }

  private class MyHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case MSG_WHAT_SLIDE:
          // In zoom mode the slide is delegated. Bit 4 makes zoomIn scroll when it ends, and the
          // zoom-out that follows restarts the timer, so nothing is rescheduled here.
          if (zoomAnimation) {
            state = state | 4;
            zoomIn();
          } else {
            scrollToNextPage();
            // Without zoom, the next slide is queued directly after each scroll.
            scheduleNextScroll(interval);
          }
          break;
        default:
          break;
      }
    }
  }
}
