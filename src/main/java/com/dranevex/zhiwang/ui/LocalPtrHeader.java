/*
 * Pull-to-refresh header driven by the PtrFrameLayout callbacks. It swaps the title text and runs
 * a frame animation while a pull is past the refresh offset or a refresh is under way. It also
 * shows how long ago the last refresh finished. That time is stored per key in shared preferences
 * when a refresh completes and read back lazily, and without a key the last-update line stays
 * hidden. While a pull is prepared, an inner Runnable redraws that line once a second until reset
 * or refresh begins.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.util.Util;

import in.srain.cube.views.ptr.indicator.PtrIndicator;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LocalPtrHeader extends FrameLayout implements PtrUIHandler {
    private TextView titleText;
    private TextView lastUpdateText;

    /**
     * -1 means not yet known; getLastUpdateTime then tries the preferences, provided a key is set.
     */
    private long lastUpdateTime = -1;
    private String lastUpdateTimeKey;
    private ImageView frameAnimView;
    private AnimationDrawable frameAnimation;
    /**
     * True from prepare or reset until refresh begins; the last-update line shows only while it is
     * true.
     */
    private boolean isPullingDown;
    private int animDuration = 300;
    /**
     * Used only for times more than 24 hours ago, which are shown as a full date.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private ImageView logoView;

    public LocalPtrHeader(Context context) {
        super(context);
        initViews(null);
    }

    public LocalPtrHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }

    public LocalPtrHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(attrs);
    }

    protected void initViews(AttributeSet attrs) {
        // With null attrs, as from the one-argument constructor, the default rotate time is kept.
        // The array is recycled once it has been read.
        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.PtrClassicHeader, 0, 0);
        if (arr != null) {
            animDuration = arr.getInt(R.styleable.PtrClassicHeader_ptr_rotate_ani_time, animDuration);
            arr.recycle();
        }
        View header = LayoutInflater.from(getContext()).inflate(R.layout.local_ptr_header, this);
        frameAnimView = (ImageView) header.findViewById(R.id.ptr_header_frame_anim);
        // The layout's image must hold an AnimationDrawable, or this cast fails; the header starts
        // with the animation stopped.
        frameAnimation = (AnimationDrawable) frameAnimView.getDrawable();
        logoView = (ImageView) header.findViewById(R.id.ptr_classic_header_portrait);
        titleText = (TextView) header.findViewById(R.id.ptr_classic_header_rotate_view_header_title);
        lastUpdateText = (TextView) header.findViewById(R.id.ptr_classic_header_rotate_view_header_last_update);
        stopFrameAnimation();
    }

    /**
     * Sets the local red logo and the text colors first, so they show while the URL loads, when
     * the load fails, or when the URL is empty.
     */
    public void applyRedTheme(String loadingLogoUrl) {
        logoView.setImageResource(R.drawable.ptr_logo_red);
        titleText.setTextColor(Util.getColorSafe(getContext(), R.color.asset_menu_text_color));
        lastUpdateText.setTextColor(Util.getColorSafe(getContext(), R.color.asset_menu_text_color));
        loadRedLogo(loadingLogoUrl);
    }

    public void loadOriginLogo(String logoUrl) {
        if (TextUtils.isEmpty(logoUrl)) {
            return;
        }
        // The listener shows the origin drawable while loading and on error. An empty URL returns
        // before this and leaves the current image.
        RequestManager.getImageLoader().get(logoUrl, ImageLoader.getImageListener(logoView, R.drawable.ptr_logo_origin, R.drawable.ptr_logo_origin));
    }

    private void loadRedLogo(String logoUrl) {
        if (TextUtils.isEmpty(logoUrl)) {
            return;
        }
        RequestManager.getImageLoader().get(logoUrl, ImageLoader.getImageListener(logoView, R.drawable.ptr_logo_red, R.drawable.ptr_logo_red));
    }

    public void setLastUpdateTimeKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        lastUpdateTimeKey = key;
    }

    /**
     * Uses the object's class name as the key, so every instance of the same class shares one
     * stored time. The object must not be null.
     */
    public void setLastUpdateTimeRelateObject(Object object) {
        setLastUpdateTimeKey(object.getClass().getName());
    }

    private void stopFrameAnimation() {
        if (frameAnimation.isRunning()) {
            frameAnimation.stop();
        }
    }

    // Header reset
    @Override
    public void onUIReset(PtrFrameLayout frame) {
        // Stops both the frame animation and the one-second updater, then re-enables the
        // last-update line for the next pull.
        stopFrameAnimation();
        lastUpdateTimeUpdater.stop();
        isPullingDown = true;
        updateLastUpdateView();
    }

    // Pull about to start
    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        isPullingDown = true;
        updateLastUpdateView();
        // Refreshes the line at once and then every second; it does nothing without a key.
        lastUpdateTimeUpdater.start();
        titleText.setVisibility(View.VISIBLE);
        if (frame.isPullToRefresh()) {
            titleText.setText(getResources().getString(R.string.local_cube_ptr_pull_down_to_refresh));
        } else {
            titleText.setText(getResources().getString(R.string.local_cube_ptr_pull_down));
        }
    }

    // Refresh started
    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        // Clearing the flag before updateLastUpdateView hides the last-update line during the
        // refresh.
        isPullingDown = false;
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(R.string.local_cube_ptr_refreshing);
        if (!frameAnimation.isRunning()) {
            frameAnimation.start();
        }
        updateLastUpdateView();
        lastUpdateTimeUpdater.stop();
    }

    // Refresh finished
    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        if (frameAnimation.isRunning()) {
            frameAnimation.stop();
        }
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(getResources().getString(R.string.local_cube_ptr_refresh_complete));
        // The time is written synchronously with commit and also kept in lastUpdateTime, so the
        // next read skips the preferences. Without a key, nothing is stored.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("cube_ptr_classic_last_update", Context.MODE_PRIVATE);
        if (!TextUtils.isEmpty(lastUpdateTimeKey)) {
            lastUpdateTime = new Date().getTime();
            sharedPreferences.edit().putLong(lastUpdateTimeKey, lastUpdateTime).commit();
        }
    }

    private void updateLastUpdateView() {
        // The line is hidden when there is no key, when no pull is in progress, or when no text
        // comes back.
        if (TextUtils.isEmpty(lastUpdateTimeKey) || !isPullingDown) {
            lastUpdateText.setVisibility(View.GONE);
        } else {
            String text = getLastUpdateTime();
            if (TextUtils.isEmpty(text)) {
                lastUpdateText.setVisibility(View.GONE);
            } else {
                lastUpdateText.setVisibility(View.VISIBLE);
                lastUpdateText.setText(text);
            }
        }
    }

    /**
     * Returns null when there is no stored time, when the time lies in the future, or when it is
     * under a second ago. Otherwise the result is in seconds below 60 s, in minutes up to 60
     * minutes, in hours up to 24 hours, and as the full date beyond that.
     */
    private String getLastUpdateTime() {
        // Reads the preferences only while the cached time is -1, so after one successful read or
        // a completed refresh the field is used as it is.
        if (lastUpdateTime == -1 && !TextUtils.isEmpty(lastUpdateTimeKey)) {
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("cube_ptr_classic_last_update", Context.MODE_PRIVATE);
            lastUpdateTime = sharedPreferences.getLong(lastUpdateTimeKey, -1);
        }
        if (lastUpdateTime == -1) {
            return null;
        }
        long diffTime = new Date().getTime() - lastUpdateTime;
        int seconds = (int) (diffTime / 1000);
        if (diffTime < 0) {
            return null;
        }
        if (seconds <= 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(getContext().getString(R.string.cube_ptr_last_update));
        if (seconds < 60) {
            sb.append(seconds + getContext().getString(R.string.cube_ptr_seconds_ago));
        } else {
            // For example, 3700 s gives 61 minutes, which is over 60, so the text shows 1 hour.
            // 3600 s gives exactly 60 minutes and still shows 60 minutes.
            int minutes = (seconds / 60);
            if (minutes > 60) {
                int hours = minutes / 60;
                if (hours > 24) {
                    Date date = new Date(lastUpdateTime);
                    sb.append(dateFormat.format(date));
                } else {
                    sb.append(hours + getContext().getString(R.string.local_cube_ptr_hours_ago));
                }

            } else {
                sb.append(minutes + getContext().getString(R.string.local_cube_ptr_minutes_ago));
            }
        }
        return sb.toString();
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
        // Only crossings of the refresh offset matter. Dropping from at-or-above to below shows
        // the pull text and stops the animation; rising from at-or-below to above shows the
        // release text and starts it. Both act only while the finger is down and status is 2.
        final int mOffsetToRefresh = frame.getOffsetToRefresh();
        final int currentPos = ptrIndicator.getCurrentPosY();
        final int lastPos = ptrIndicator.getLastPosY();

        if (currentPos < mOffsetToRefresh && lastPos >= mOffsetToRefresh) {
            if (isUnderTouch && status == 2) {
                showPullDownText(frame);
                if (frameAnimation.isRunning()) {
                    frameAnimation.stop();
                }
            }
        } else if (currentPos > mOffsetToRefresh && lastPos <= mOffsetToRefresh) {
            if (isUnderTouch && status == 2) {
                showReleaseText(frame);
                if (!frameAnimation.isRunning()) {
                    frameAnimation.start();
                }
            }
        }
    }

    private void showReleaseText(PtrFrameLayout frame) {
        // In pull-to-refresh mode the title keeps its earlier text; only the other mode gets the
        // release prompt.
        if (!frame.isPullToRefresh()) {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(R.string.local_cube_ptr_release_to_refresh);
        }
    }

    private void showPullDownText(PtrFrameLayout frame) {
        titleText.setVisibility(View.VISIBLE);
        if (frame.isPullToRefresh()) {
            titleText.setText(getResources().getString(R.string.local_cube_ptr_pull_down_to_refresh));
        } else {
            titleText.setText(getResources().getString(R.string.local_cube_ptr_pull_down));
        }
    }

    private LastUpdateTimeUpdater lastUpdateTimeUpdater = new LastUpdateTimeUpdater();

    /**
     * Self-rescheduling ticker: run redraws the line and, while active, posts itself again after
     * 1000 ms. stop clears the flag and removes any pending post, so no tick runs after it.
     */
    private class LastUpdateTimeUpdater implements Runnable {
        private boolean isActive = false;

        private void start() {
            if (TextUtils.isEmpty(lastUpdateTimeKey))
                return;
            // The flag is set before the first run, so that call already schedules the next tick.
            isActive = true;
            run();
        }

        private void stop() {
            isActive = false;
            removeCallbacks(this);
        }

        @Override
        public void run() {
            updateLastUpdateView();
            if (isActive) {
                LocalPtrHeader.this.postDelayed(this, 1000);
            }
        }
    }
}
