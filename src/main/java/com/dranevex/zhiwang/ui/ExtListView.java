/*
 * Extends ListView to report when the list has been scrolled to its end. init registers the view
 * as its own scroll listener, and any listener passed to setOnScrollListener is kept as a delegate
 * that receives both forwarded callbacks. onScroll checks whether the last row is visible and its
 * bottom lies within the view's height before calling the bottom-reached listener.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView上添加了底部滑动至底部的功能监听的 ListView 实现类；
 */
public class ExtListView extends ListView implements AbsListView.OnScrollListener {
    private AbsListView.OnScrollListener scrollListener;
    private ExtListView.OnBottomReachedListener bottomReachedListener;

    public ExtListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ExtListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExtListView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Calls super because the overridden setOnScrollListener only stores a delegate. Without
        // this, the list would never deliver scroll events to this class.
        super.setOnScrollListener(this);
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        // Does not replace the internal listener; the given one only receives forwarded callbacks,
        // and null stops the forwarding.
        this.scrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        //判断是否到底部
        if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
            // For example, 10 items with the first visible at 6 and 4 visible gives 10, so the
            // last item is on screen. An empty list never reaches this point.
            View lastItemView = getChildAt(getChildCount() - 1);
            // Nothing latches this check, so the listener fires on every scroll callback while the
            // last row stays fully inside the view.
            if (lastItemView.getBottom() <= getHeight() && bottomReachedListener != null) {
                bottomReachedListener.onBottomReached();
            }
        }
    }

    public ExtListView.OnBottomReachedListener getOnBottomReachedListener() {
        return bottomReachedListener;
    }

    public void setOnBottomReachedListener(ExtListView.OnBottomReachedListener bottomReachedListener) {
        this.bottomReachedListener = bottomReachedListener;
    }

    public interface OnBottomReachedListener {
        void onBottomReached();
    }

}
