/*
 * Draws a copy of the section row that heads the visible part of the list on top of the list's
 * children. The view installs its own scroll listener, passes each callback on to the listener
 * callers set, then runs updatePinnedSection on every scroll and every adapter data change.
 * updatePinnedSection finds the nearest pinned row at or above the top. It rebuilds a detached
 * view for that row only when the section changes, and works out how far the next section row
 * pushes it up. dispatchDraw paints it using pinnedView, pinnedPosition and pinnedOffset.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose section rows (the view types the adapter names pinned) stay at the top while
 * their section scrolls under them; the next section row pushes the current one up.
 */
public class PinnedSectionListView extends ListView {

    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private OnScrollListener delegateScrollListener;
    private View pinnedView;
    private int pinnedPosition = -1;
    /**
     * Zero or negative: how many pixels the pinned view is drawn above the top padding while the
     * next section row pushes it out.
     */
    private int pinnedOffset;
    private boolean shadowVisible = true;
    private final GradientDrawable shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0x40000000, 0x00000000});
    private final int shadowHeight;

    private final OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (delegateScrollListener != null) {
                delegateScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (delegateScrollListener != null) {
                delegateScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            updatePinnedSection(firstVisibleItem, visibleItemCount);
        }
    };

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The cached view and its position may no longer match the data, so they are dropped
            // and rebuilt from the current first visible row.
            pinnedView = null;
            pinnedPosition = -1;
            updatePinnedSection(getFirstVisiblePosition(), getChildCount());
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public PinnedSectionListView(Context context) {
        this(context, null);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        shadowHeight = (int) (8 * context.getResources().getDisplayMetrics().density);
        // The internal listener goes straight to the superclass, because this class's
        // setOnScrollListener only stores a delegate; without this the pinned row would never
        // update.
        super.setOnScrollListener(scrollListener);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        delegateScrollListener = listener;
    }

    public void setShadowVisible(boolean visible) {
        shadowVisible = visible;
        invalidate();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        ListAdapter old = getAdapter();
        if (old != null) {
            old.unregisterDataSetObserver(dataSetObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        pinnedView = null;
        pinnedPosition = -1;
    }

    private PinnedSectionListAdapter getPinnedAdapter() {
        ListAdapter adapter = getAdapter();
        // With header or footer views ListView wraps the adapter, so the pinned-row test has to
        // reach the inner adapter.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof PinnedSectionListAdapter ? (PinnedSectionListAdapter) adapter : null;
    }

    /**
     * List position (headers counted) of a pinned row, tested through the list's own adapter so
     * header rows are never pinned.
     */
    boolean isPinnedPosition(int position) {
        PinnedSectionListAdapter pinnedAdapter = getPinnedAdapter();
        ListAdapter adapter = getAdapter();
        if (pinnedAdapter == null || adapter == null || position < 0 || position >= adapter.getCount()) {
            return false;
        }
        int headers = getHeaderViewsCount();
        // With 2 header views, list position 5 is adapter item 3, while position 1 becomes -1 and
        // is rejected; footer positions fall past the inner adapter's count.
        int itemPosition = position - headers;
        if (itemPosition < 0 || itemPosition >= pinnedAdapter.getCount()) {
            return false;
        }
        return pinnedAdapter.isItemViewTypePinned(pinnedAdapter.getItemViewType(itemPosition));
    }

    void updatePinnedSection(int firstVisibleItem, int visibleItemCount) {
        int section = -1;
        // Walks backward from the first visible row to the nearest pinned row, which heads the
        // section on screen; with pinned rows at 2 and 9 and first visible row 7, the section is
        // 2.
        for (int p = firstVisibleItem; p >= 0; p--) {
            if (isPinnedPosition(p)) {
                section = p;
                break;
            }
        }
        View first = getChildAt(0);
        // No overlay is needed when no section row lies above, or when the section row is itself
        // the first child and starts at or below the top padding; the pinned view is cleared and
        // the list redrawn only if one was showing.
        if (section < 0 || (section == firstVisibleItem && first != null && first.getTop() >= getPaddingTop())) {
            if (pinnedView != null) {
                pinnedView = null;
                pinnedPosition = -1;
                invalidate();
            }
            return;
        }
        if (section != pinnedPosition || pinnedView == null) {
            createPinnedView(section);
        }
        pinnedOffset = 0;
        // Looks for the next pinned row among the visible children, whose child index is p minus
        // firstVisibleItem. If its top is above the pinned view's bottom, the pinned view shifts
        // up by the overlap: height 60 and next top 40 give offset -20. Only the first such row
        // counts.
        for (int p = firstVisibleItem + 1; p < firstVisibleItem + visibleItemCount; p++) {
            if (isPinnedPosition(p)) {
                View next = getChildAt(p - firstVisibleItem);
                int top = next.getTop() - getPaddingTop();
                if (top < pinnedView.getHeight()) {
                    pinnedOffset = top - pinnedView.getHeight();
                }
                break;
            }
        }
        invalidate();
    }

    private void createPinnedView(int position) {
        int itemPosition = position - getHeaderViewsCount();
        // A null convertView makes the adapter build a fresh view that is not shared with the
        // list's children; getPinnedAdapter is non-null here because isPinnedPosition returned
        // true.
        View view = getPinnedAdapter().getView(itemPosition, null, this);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        // A positive fixed height in the row's layout params is kept exactly; otherwise the height
        // is measured unbounded, so the row takes its content height.
        int heightSpec = params != null && params.height > 0
                ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        pinnedView = view;
        pinnedPosition = position;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pinnedView == null) {
            return;
        }
        int saved = canvas.save();
        // Moves to the top-left of the content area; a negative pinnedOffset lifts the view while
        // the next section pushes it.
        canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedOffset);
        // The clip covers the pinned view plus the shadow strip when shown, so nothing spills
        // further down the list.
        canvas.clipRect(0, 0, pinnedView.getWidth(), pinnedView.getHeight() + (shadowVisible ? shadowHeight : 0));
        drawChild(canvas, pinnedView, getDrawingTime());
        if (shadowVisible) {
            shadowDrawable.setBounds(0, pinnedView.getHeight(), pinnedView.getWidth(), pinnedView.getHeight() + shadowHeight);
            shadowDrawable.draw(canvas);
        }
        canvas.restoreToCount(saved);
    }
}
