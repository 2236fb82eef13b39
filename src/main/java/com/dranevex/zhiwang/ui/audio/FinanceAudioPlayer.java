/*
 * A mini player bar that mirrors the shared AudioPlayerManager: once bindPlayerManager registers
 * it as a listener, the manager's callbacks drive what it shows. onItemChanged fills the title,
 * subtitle and cover and makes the bar visible. onProgress rewrites the elapsed/total text.
 * onPlaying, onPaused and onStopped set the status icon and playState, and onStopped also hides
 * the bar. Taps on the status icon pause, resume or request playback through the manager, the
 * close icon stops it, and a tap on the bar opens the current item's resource_url. Every event is
 * passed on to an optional OnStateChangeListener, and bind and unbind calls must alternate or they
 * throw.
 */
package com.dranevex.zhiwang.ui.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.AudioItem;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.util.AudioPlayerUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

public class FinanceAudioPlayer extends LinearLayout implements AudioPlayerManager.OnPlayListener {

    /**
     * Non-null only between bindPlayerManager and unbindPlayerManager; isBound tests this field,
     * and the status and close handlers skip every manager call while it is null.
     */
    private AudioPlayerManager playerManager;

    private ImageView statusImage;
    private ImageView closeButton;

    private ImageView coverImage;
    private TextView titleView;
    private TextView descView;

    // 0: 00/05:00
    private TextView progressView;

    private OnStateChangeListener stateChangeListener;

    /**
     * Last item delivered through onItemChanged; a tap on the bar opens its resource_url, and
     * while it is null the tap only records the tracking event.
     */
    private AudioItem currentItem;

    // 0: stopped, 1: playing, 2: paused
    private int playState;

    public FinanceAudioPlayer(Context context) {
        this(context, null);
    }

    public FinanceAudioPlayer(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FinanceAudioPlayer(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(VERTICAL);

        // Inflates the layout into this LinearLayout itself, so the findViewById lookups below
        // search this view's own children.
        inflate(context, R.layout.finance_audio_player_layout, this);

        closeButton = (ImageView) findViewById(R.id.iv_close_player);

        coverImage = (ImageView) findViewById(R.id.iv_cover);
        statusImage = (ImageView) findViewById(R.id.iv_player_status);
        titleView = (TextView) findViewById(R.id.tv_article_title);
        progressView = (TextView) findViewById(R.id.tv_player_progress);
        descView = (TextView) findViewById(R.id.tv_article_desc);

        // Starts with the same icon that onPaused sets; bindPlayerManager or a later onPlaying
        // replaces it.
        statusImage.setImageResource(R.drawable.ic_pause);

        // Default close action; setOnCloseClickListener replaces this whole handler, including its
        // tracking call.
        closeButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (isBound()) {
                    playerManager.stop();
                }

                TrackingUtil.trackClick(context, "关闭");
            }
        });

        statusImage.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Three cases: playing leads to pause, paused leads to resume, and neither asks
                // the manager to play once ready. The icon is not changed here; it follows the
                // onPlaying and onPaused callbacks.
                if (isBound()) {
                    if (playerManager.isPlaying()) {
                        playerManager.pausePlayback();

                        TrackingUtil.trackClick(context, "暂停");
                    } else if (playerManager.isPaused()) {
                        playerManager.startPlayback();

                        TrackingUtil.trackClick(context, "播放");
                    } else {
                        playerManager.setPlayWhenReady(true);

                        TrackingUtil.trackClick(context, "播放");
                    }
                }
            }
        });

        // A tap anywhere else on the bar opens the current item; the tracking event fires even
        // when there is no item.
        setOnClickListener(v -> {
            if (currentItem != null) {
                ContextUtil.openUrlOrLesson(getContext(), currentItem.resource_url, true);
            }
            TrackingUtil.trackClick(context, "非详情页播放器");
        });
    }

    /**
     * Replaces the close handler set in the constructor, so this view no longer stops the manager
     * on close unless the new listener does it.
     */
    public void setOnCloseClickListener(OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }

    private void setTitle(String title) {
        titleView.setText(title);
    }

    private void setSubTitle(String title) {
        descView.setText(title);
    }

    private void setCoverImage(String url) {
        Util.loadImage(coverImage, url);
    }

    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
        stateChangeListener = onStateChangeListener;
    }

    public boolean isBound() {
        return playerManager != null;
    }

    /**
     * Takes the shared manager instance and subscribes to its callbacks, then sets the status icon
     * from isPlaying so the icon is right without waiting for the next callback. Throwing when
     * already bound keeps this view from being registered twice.
     */
    public void bindPlayerManager() throws IllegalPlayerOperationException {
        if (isBound()) {
            throw new IllegalPlayerOperationException("the audio player cannot bind AudioPlayManager"
                    + " again before unBind AudioPlayerManager");
        }

        playerManager = AudioPlayerManager.getInstance();
        playerManager.addListener(this);

        // 通知UI状态
        if (playerManager.isPlaying()) {
            statusImage.setImageResource(R.drawable.ic_playing);
        } else {
            statusImage.setImageResource(R.drawable.ic_pause);
        }

    }

    /**
     * Unsubscribes and drops the manager reference, and throws if not bound. After this the status
     * icon does nothing, and the close icon only records its tracking event.
     */
    public void unbindPlayerManager() throws IllegalPlayerOperationException {
        if (!isBound()) {
            throw new IllegalPlayerOperationException("the audio player must bind AudioPlayerManager"
                    + " first if want to unBind AudioPlayManager");
        }

        playerManager.removeListener(this);
        playerManager = null;
    }

    @Override
    public void onItemChanged(AudioItem item) {
        showItem(item);
    }

    /**
     * Runs for each new item. The Show event is logged only when the bar goes from GONE to
     * visible, so changing items while the bar is shown is not counted again; onStopped sets GONE,
     * so the next item after a stop counts anew.
     */
    private void showItem(AudioItem item) {
        // 第一次show，统计一次
        if (getVisibility() == GONE) {
            TrackingUtil.onEvent(getContext(), "Show", "非详情页播放器");
        }

        setVisibility(VISIBLE);

        currentItem = item;

        setTitle(item.title);
        setSubTitle(item.subtitle);
        setCoverImage(item.cover);

        // The listener is told only after the views hold the new item.
        if (stateChangeListener != null) {
            stateChangeListener.onItemShown();
        }
    }

    @Override
    public void onProgress(int position) {
        updateProgress(position);
    }

    @Override
    public void onPlaying() {
        // playState is set before the listener is notified, so the value passed matches the icon.
        playState = 1;

        statusImage.setImageResource(R.drawable.ic_playing);

        if (stateChangeListener != null) {
            stateChangeListener.onStateChanged(playState);
        }
    }

    @Override
    public void onPaused() {
        playState = 2;

        statusImage.setImageResource(R.drawable.ic_pause);

        if (stateChangeListener != null) {
            stateChangeListener.onStateChanged(playState);
        }
    }

    @Override
    public void onStopped() {
        // Hides the bar but keeps currentItem and the texts; the next onItemChanged refills them
        // and shows the bar again.
        setVisibility(GONE);

        playState = 0;
        if (stateChangeListener != null) {
            stateChangeListener.onStateChanged(playState);
        }
    }

    @Override
    public void onCompleted() {
        // Completion only notifies the listener; the icon, playState and visibility are left to
        // the other callbacks.
        if (stateChangeListener != null) {
            stateChangeListener.onPlaybackCompleted();
        }
    }

    // 0:00/2:00
    private void updateProgress(int progress) {
        // Reads the duration from the manager on every tick, so a bound manager is required. With
        // a positive duration both values go through formatTime; with 0 or less the total is the
        // literal "00".
        int duration = playerManager.getDuration();
        if (duration > 0) {
            progressView.setText(StringUtil.concatNonEmpty(
                    AudioPlayerUtil.formatTime(progress),
                    "/",
                    AudioPlayerUtil.formatTime(duration)));
        } else {
            progressView.setText(StringUtil.concatNonEmpty(
                    AudioPlayerUtil.formatTime(progress),
                    "/",
                    "00"));
        }

        // The listener gets the raw position value from onProgress, not the formatted text.
        if (stateChangeListener != null) {
            stateChangeListener.onProgressChanged(progress);
        }
    }

    /**
     * Host-side callbacks: onStateChanged carries playState (0 from onStopped, 1 from onPlaying, 2
     * from onPaused), onProgressChanged the raw position, onItemShown fires after a new item is
     * displayed, and onPlaybackCompleted fires on completion.
     */
    public interface OnStateChangeListener {
        void onStateChanged(int playState);

        void onProgressChanged(int progress);

        void onItemShown();

        void onPlaybackCompleted();
    }

}
