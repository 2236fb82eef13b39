/*
 * Builds a pull-to-refresh frame around a ScrollView it creates itself, using the library's
 * classic header. Callers put content into getRefreshableView and set a listener that the frame
 * calls when a refresh begins. They end each refresh with onRefreshComplete.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

/**
 * A ScrollView that is pulled down to refresh. It makes its own ScrollView (getRefreshableView);
 * callers add their content to it.
 */
public class PullToRefreshScrollView extends PtrFrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private final ScrollView refreshableView;

    public PullToRefreshScrollView(Context context) {
        this(context, null);
    }

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(context);
        setHeaderView(header);
        // The header is also registered as a UI handler, so it follows the pull and refresh
        // states.
        addPtrUIHandler(header);
        refreshableView = new ScrollView(context);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ScrollView getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(final OnRefreshListener listener) {
        // Each call replaces the previous handler.
        setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the content cannot scroll up any further.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                listener.onRefresh();
            }
        });
    }

    public void onRefreshComplete() {
        // Until this is called after a refresh, the frame stays in its refreshing state.
        refreshComplete();
    }
}
