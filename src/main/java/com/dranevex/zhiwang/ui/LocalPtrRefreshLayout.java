/*
 * PtrFrameLayout that always uses a LocalPtrHeader. Each constructor creates one, sets it as the
 * header view and registers it for UI callbacks. The public setters forward update-time keys and
 * logo URLs to that header. The layout also stores settings for a second pull stage and reports
 * every touch release to an optional edge ad listener.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.AboutUsUrls;
import com.dranevex.zhiwang.listener.EdgeAdsListener;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class LocalPtrRefreshLayout extends PtrFrameLayout {

    private LocalPtrHeader header;
    private AboutUsUrls aboutUsUrls;

    public LocalPtrRefreshLayout(Context context) {
        super(context);
        initHeader();
    }

    public LocalPtrRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHeader();
    }

    public LocalPtrRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHeader();
    }

    private void initHeader() {
        header = new LocalPtrHeader(getContext());
        // The header must be both the header view and a registered handler. Without
        // addPtrUIHandler it would be shown but would never get the reset, refresh and position
        // callbacks.
        setHeaderView(header);
        addPtrUIHandler(header);
    }

    /** A sideways move (a pager's swipe) is not taken for a pull. */
    public void setup() {
        disableWhenHorizontalMove(true);
    }

    public void setDefaultBackground() {
        setBackgroundWithLogo(R.color.color_fa394d);
    }

    /**
     * The red theme takes loading_image from the about-us URLs only if they were set before this
     * call. With no URLs, or an empty URL, the local red logo stays.
     */
    public void setBackgroundWithLogo(int backgroundResId) {
        super.setBackgroundResource(backgroundResId);
        if (aboutUsUrls != null) {
            header.applyRedTheme(aboutUsUrls.loading_image);
        } else {
            header.applyRedTheme(null);
        }
    }

    /**
     * Loads the grey image into the header at once. A later setBackgroundWithLogo swaps in the red
     * theme, so calling this before setDefaultBackground lets that theme use the remote loading
     * image.
     */
    public void setAboutUsUrls(AboutUsUrls aboutUsUrls) {
        this.aboutUsUrls = aboutUsUrls;
        if (aboutUsUrls != null) {
            loadHeaderLogo(aboutUsUrls.loading_image_grey);
        }
    }

    private void loadHeaderLogo(String logoUrl) {
        header.loadOriginLogo(logoUrl);
    }

    public LocalPtrHeader getHeader() {
        return header;
    }

    public void setLastUpdateTimeKey(String key) {
        if (header != null) {
            header.setLastUpdateTimeKey(key);
        }
    }

    public void setLastUpdateTimeRelateObject(Object object) {
        if (header != null) {
            header.setLastUpdateTimeRelateObject(object);
        }
    }

    /**
     * Second floor: with pullToTwoLevelRefresh on, a pull past getOffsetToTwoLevelRefresh (the
     * header height times ratioOfHeaderHeightToTwoLevelRefresh) reaches the second floor, whose
     * header (SecondFloorHeader) switches its text there. Off, that offset is never reached.
     */
    private boolean pullToTwoLevelRefresh;
    private boolean pullToImageDown;
    private boolean headerAlwaysVisible;
    private int durationToSecondFloor;
    private float ratioOfHeaderHeightToTwoLevelRefresh = 1.8f;

    public void setPullToTwoLevelRefresh(boolean pullToTwoLevelRefresh) {
        this.pullToTwoLevelRefresh = pullToTwoLevelRefresh;
    }

    public void setPullToImageDown(boolean pullToImageDown) {
        this.pullToImageDown = pullToImageDown;
    }

    public void setHeaderAlwaysVisible(boolean headerAlwaysVisible) {
        this.headerAlwaysVisible = headerAlwaysVisible;
    }

    public void setDurationToSecondFloor(int durationToSecondFloor) {
        this.durationToSecondFloor = durationToSecondFloor;
    }

    public void setRatioOfHeaderHeightToTwoLevelRefresh(float ratio) {
        this.ratioOfHeaderHeightToTwoLevelRefresh = ratio;
    }

    public int getOffsetToTwoLevelRefresh() {
        // The cast truncates toward zero. A 100 px header with the default 1.8 gives 180, and a
        // 101 px header gives 181 from 181.8.
        return pullToTwoLevelRefresh ? (int) (getHeaderHeight() * ratioOfHeaderHeightToTwoLevelRefresh) : Integer.MAX_VALUE;
    }

    EdgeAdsListener edgeAdListener;

    public void setEdgeAdListener(EdgeAdsListener edgeAdListener) {
        this.edgeAdListener = edgeAdListener;
    }

    /**
     * Told by a tab page when the user shows or leaves it: a page left while refreshing ends that
     * refresh, so the header does not keep spinning out of sight.
     */
    public void setUserVisible(boolean visible) {
        if (!visible && isRefreshing()) {
            refreshComplete();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The superclass handles the event first, and its result is returned unchanged. The
        // listener is only told after each ACTION_UP.
        boolean result = super.dispatchTouchEvent(event);
        if (MotionEvent.ACTION_UP == event.getAction()) {
            if (null != edgeAdListener) {
                edgeAdListener.onScrollStopped();
            }
        }
        return result;
    }
}
