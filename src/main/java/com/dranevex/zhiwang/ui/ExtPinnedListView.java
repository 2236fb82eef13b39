/*
 * Makes itself the list's scroll listener through super and only stores any listener set later,
 * passing every scroll call on to it. After each onScroll it also checks whether the last row's
 * bottom lies within the list's height, and if so it calls the bottom-reached listener.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

/**
 * {@link PinnedSectionListView} that also tells when its last row is fully shown, as
 * {@link ExtListView} does.
 */
public class ExtPinnedListView extends PinnedSectionListView implements AbsListView.OnScrollListener {
    private AbsListView.OnScrollListener scrollListener;
    private ExtListView.OnBottomReachedListener bottomReachedListener;

    public ExtPinnedListView(Context context) {
        super(context);
        init();
    }

    public ExtPinnedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Goes to super directly, because this class's own setOnScrollListener only stores the
        // listener.
        super.setOnScrollListener(this);
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        // An outside listener is never registered with the list; it gets calls only through the
        // forwarding below.
        this.scrollListener = l;
    }

    public void setOnBottomReachedListener(ExtListView.OnBottomReachedListener bottomReachedListener) {
        this.bottomReachedListener = bottomReachedListener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        // The last row is on screen when first + visible equals total, for example 15 + 5 = 20.
        // The total > 0 test skips empty lists.
        if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
            View lastItemView = getChildAt(getChildCount() - 1);
            // A bottom at or above the list height means the row is fully shown. This runs on
            // every scroll call while true, so the listener may fire many times.
            if (lastItemView != null && lastItemView.getBottom() <= getHeight() && bottomReachedListener != null) {
                bottomReachedListener.onBottomReached();
            }
        }
    }
}
