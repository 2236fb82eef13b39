/*
 * Header for a pull-to-refresh frame. It reacts to the pull position with a frame animation,
 * status texts and a last-update label, and shows a full-screen background and a custom title once
 * the pull passes a second, deeper offset. The frame calls the PtrUIHandler methods for reset,
 * prepare, position change, refresh begin and refresh complete. These calls toggle the animation,
 * rewrite the texts, and start or stop a once-per-second updater for the label. The last update
 * time is kept in memory and in SharedPreferences under a caller-set key; without a key the label
 * stays hidden and nothing is saved.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.util.DisplayMetricsUtil;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SecondFloorHeader extends FrameLayout implements PtrUIHandler {

    private ImageView frameAnimView;
    private ImageView backgroundView;
    private ImageView portraitView;
    private TextView rotateTitleView;
    private TextView lastUpdateView;
    private TextView titleTextView;
    private AnimationDrawable frameAnimation;
    private CharSequence titleText;

    /**
     * True from a reset or prepare until a refresh begins; the last-update label is shown only
     * while it is set.
     */
    private boolean refreshPending;
    private int frameDuration = 300;

    private String lastUpdateTimeKey;
    /**
     * -1 means not yet known, and getLastUpdateTime then loads it from preferences.
     */
    private long lastUpdateTime = -1;
    /**
     * Used only for updates more than 24 hours old, and shared by all instances.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private LastUpdateTimeUpdater lastUpdateTimeUpdater = new LastUpdateTimeUpdater();

    public SecondFloorHeader(Context context) {
        super(context);
        initViews((AttributeSet) null);
    }

    public SecondFloorHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }

    public SecondFloorHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(attrs);
    }

    /**
     * Reads the rotate time attribute into frameDuration, keeping 300 when it is absent, and
     * recycles the array. It then inflates the layout into this view; the animation image must
     * hold an AnimationDrawable or the cast fails.
     */
    protected void initViews(AttributeSet attrs) {
        TypedArray arr = getContext().obtainStyledAttributes(attrs,
                R.styleable.PtrClassicHeader, 0, 0);
        if (arr != null) {
            frameDuration = arr.getInt(R.styleable.PtrClassicHeader_ptr_rotate_ani_time, frameDuration);
            arr.recycle();
        }

        View header = LayoutInflater.from(getContext()).inflate(R.layout.header_second_floor, this);
        frameAnimView = (ImageView) header.findViewById(R.id.ptr_header_frame_anim);
        frameAnimation = (AnimationDrawable) frameAnimView.getDrawable();
        portraitView = (ImageView) header.findViewById(R.id.ptr_classic_header_portrait);
        titleTextView = (TextView) header.findViewById(R.id.ptr_header_title_text);
        backgroundView = (ImageView) header.findViewById(R.id.ptr_header_background);
        rotateTitleView = (TextView) header.findViewById(R.id.ptr_classic_header_rotate_view_header_title);
        lastUpdateView = (TextView) header.findViewById(R.id.ptr_classic_header_rotate_view_header_last_update);

        // Keeps the animation idle until a refresh state starts it.
        stopAnimation();
    }

    /**
     * 设置title字段是否显示
     */
    public void setTitleTextVisible(boolean visible) {
        titleTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Specify the title text shown after pulling past the two-level refresh offset
     */
    public void setTitleText(CharSequence titleText) {
        this.titleText = titleText;
    }

    /**
     * Specify the background image resource of the header area, scaled to the screen size
     */
    public void setSecondFloorBackground(int colorValue) {
        // The int goes to setImageResource, so it must be a drawable resource id; the image view
        // is sized to the full screen width and height.
        setSecondFloorBackground(colorValue, new FrameLayout.LayoutParams(DisplayMetricsUtil.getScreenWidth(),
                DisplayMetricsUtil.getScreenHeight()));
    }

    private void setSecondFloorBackground(int colorValue,
                                          FrameLayout.LayoutParams layoutParams) {
        backgroundView.setLayoutParams(layoutParams);
        backgroundView.setImageResource(colorValue);
    }

    public Drawable getSecondFloorBackgroundDrawable() {
        return backgroundView.getDrawable();
    }

    public void setSecondFloorBackground(Bitmap bitmap) {
        // Makes a filtered copy stretched to exactly the screen size, so the source bitmap's
        // aspect ratio is not kept.
        backgroundView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, DisplayMetricsUtil.getScreenWidth(), DisplayMetricsUtil.getScreenHeight(), true));
    }

    /**
     * Specify the last update time keywords
     */
    public void setLastUpdateTimeKey(String key) {
        // Null or empty keys are ignored, and any earlier key stays in place.
        if (TextUtils.isEmpty(key)) {
            return;
        }
        lastUpdateTimeKey = key;
    }

    /**
     * Uses the class name of the given object as the keyword
     */
    public void setLastUpdateTimeRelateObject(Object object) {
        // All instances of the same class share one stored time; object must be non-null.
        setLastUpdateTimeKey(object.getClass().getName());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the updater from reposting itself once the view leaves the window.
        lastUpdateTimeUpdater.stop();
    }

    private void stopAnimation() {
        if (frameAnimation.isRunning()) {
            frameAnimation.stop();
        }
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        stopAnimation();
        lastUpdateTimeUpdater.stop();
        // Makes the label eligible again, so the stored time shows on the next pull.
        refreshPending = true;
        updateLastUpdateView();
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        refreshPending = true;
        updateLastUpdateView();
        // Starts the per-second label refresh; it does nothing without a key.
        lastUpdateTimeUpdater.start();
        rotateTitleView.setVisibility(View.VISIBLE);
        titleTextView.setText("下拉刷新");
        if (frame.isPullToRefresh()) {
            rotateTitleView.setText(getResources().getString(R.string.local_cube_ptr_pull_down_to_refresh));
        } else {
            rotateTitleView.setText(getResources().getString(R.string.local_cube_ptr_pull_down));
        }
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        // Clearing the flag makes the updateLastUpdateView call below hide the label during the
        // refresh.
        refreshPending = false;
        rotateTitleView.setVisibility(View.VISIBLE);
        rotateTitleView.setText(R.string.local_cube_ptr_refreshing);
        titleTextView.setText(null);
        if (!frameAnimation.isRunning()) {
            frameAnimation.start();
        }
        updateLastUpdateView();
        lastUpdateTimeUpdater.stop();
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        if (frameAnimation.isRunning()) {
            frameAnimation.stop();
        }

        rotateTitleView.setVisibility(View.VISIBLE);
        rotateTitleView.setText(getResources().getString(R.string.local_cube_ptr_refresh_complete));
        titleTextView.setText(null);

        // commit writes synchronously, and the time is also kept in memory so the next display
        // does not reread preferences.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("cube_ptr_classic_last_update", Context.MODE_PRIVATE);
        if (!TextUtils.isEmpty(lastUpdateTimeKey)) {
            lastUpdateTime = new Date().getTime();
            sharedPreferences.edit().putLong(lastUpdateTimeKey, lastUpdateTime).commit();
        }

    }

    private void updateLastUpdateView() {
        // The label shows only when a key is set, a refresh is pending, and getLastUpdateTime
        // returns text.
        if (!TextUtils.isEmpty(lastUpdateTimeKey) && refreshPending) {
            String time = getLastUpdateTime();
            if (TextUtils.isEmpty(time)) {
                lastUpdateView.setVisibility(View.GONE);
            } else {
                lastUpdateView.setVisibility(View.VISIBLE);
                lastUpdateView.setText(time);
            }
        } else {
            lastUpdateView.setVisibility(View.GONE);
        }
    }

    private String getLastUpdateTime() {
        // Loads lazily from preferences on first use; a missing entry leaves the time at -1.
        if (lastUpdateTime == -1 && !TextUtils.isEmpty(lastUpdateTimeKey)) {
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("cube_ptr_classic_last_update", Context.MODE_PRIVATE);
            lastUpdateTime = sharedPreferences.getLong(lastUpdateTimeKey, -1);
        }
        if (lastUpdateTime == -1) {
            return null;
        }
        long diffTime = new Date().getTime() - lastUpdateTime;
        int seconds = (int) (diffTime / 1000);
        // A clock set back, or an update less than one second ago, gives no label.
        if (diffTime < 0) {
            return null;
        }
        if (seconds <= 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(getContext().getString(R.string.cube_ptr_last_update));

        // Example: 45 s appends 45 plus the seconds suffix. 3725 s is 62 minutes, which is over
        // 60, so it becomes 1 hour. Exactly 60 minutes stays in minutes. 25 hours prints the
        // absolute date.
        if (seconds < 60) {
            sb.append(seconds + getContext().getString(R.string.cube_ptr_seconds_ago));
        } else {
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
        // The frame must be a LocalPtrRefreshLayout to supply the second offset. Each branch fires
        // only when the position crosses an offset between two updates, and only while touched in
        // the prepare state.
        final int mOffsetToTwoLevelRefresh = ((LocalPtrRefreshLayout) frame).getOffsetToTwoLevelRefresh();
        final int mOffsetToRefresh = frame.getOffsetToRefresh();
        final int currentPos = ptrIndicator.getCurrentPosY();
        final int lastPos = ptrIndicator.getLastPosY();

        // Example with a refresh offset of 100 and a second offset of 300: moving from 105 to 95
        // shows the pull text and stops the animation. Moving from 95 to 105, or from 310 back to
        // 290, shows the release text and starts it. Moving from 290 to 310 shows the custom
        // title.
        if (currentPos < mOffsetToRefresh && lastPos >= mOffsetToRefresh) {
            if (isUnderTouch && status == PtrFrameLayout.PTR_STATUS_PREPARE) {
                showPullDown(frame);
                if (frameAnimation.isRunning()) {
                    frameAnimation.stop();
                }
            }
        } else if (currentPos > mOffsetToRefresh && lastPos <= mOffsetToRefresh
                || currentPos < mOffsetToTwoLevelRefresh && lastPos >= mOffsetToTwoLevelRefresh) {
            if (isUnderTouch && status == PtrFrameLayout.PTR_STATUS_PREPARE) {
                showReleaseToRefresh(frame);
                if (!frameAnimation.isRunning()) {
                    frameAnimation.start();
                }
            }
        } else if (currentPos > mOffsetToTwoLevelRefresh && lastPos <= mOffsetToTwoLevelRefresh) {
            if (isUnderTouch && status == PtrFrameLayout.PTR_STATUS_PREPARE) {
                showTitleText(frame);
            }
        }
    }

    private void showReleaseToRefresh(PtrFrameLayout frame) {
        // Texts change only when the frame is not in pull-to-refresh mode; otherwise the previous
        // texts stay.
        if (!frame.isPullToRefresh()) {
            rotateTitleView.setVisibility(View.VISIBLE);
            rotateTitleView.setText(R.string.local_cube_ptr_release_to_refresh);
            titleTextView.setText("释放即可刷新");
        }
    }

    private void showPullDown(PtrFrameLayout frame) {
        rotateTitleView.setVisibility(View.VISIBLE);
        if (frame.isPullToRefresh()) {
            rotateTitleView.setText(getResources().getString(R.string.local_cube_ptr_pull_down_to_refresh));
        } else {
            rotateTitleView.setText(getResources().getString(R.string.local_cube_ptr_pull_down));
        }
        titleTextView.setText("下拉刷新");
    }

    private void showTitleText(PtrFrameLayout frame) {
        // Shows the caller's titleText; if it was never set, the title is cleared.
        if (!frame.isPullToRefresh()) {
            rotateTitleView.setVisibility(View.VISIBLE);
            titleTextView.setText(titleText);
        }
    }

    /**
     * Runnable posted to this view's queue: run refreshes the label and reposts itself one second
     * later while running is true. stop clears the flag and removes any pending post.
     */
    private class LastUpdateTimeUpdater implements Runnable {
        private boolean running = false;

        private void start() {
            if (TextUtils.isEmpty(lastUpdateTimeKey)) {
                return;
            }
            running = true;
            // Runs once right away so the label is current before the first delayed tick.
            run();
        }

        private void stop() {
            running = false;
            removeCallbacks(this);
        }

        @Override
        public void run() {
            updateLastUpdateView();
            if (running) {
                postDelayed(this, 1000);
            }
        }
    }

}
