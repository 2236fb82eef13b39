/*
 * A vertical player bar that drives the shared AudioPlayerManager. bind registers the view as a
 * listener, after which manager callbacks set the title, prev and next icons, seek bar and time
 * text, and its buttons call back into the manager. Every control does nothing until bind, and
 * bind and unbind must alternate or they throw IllegalPlayerOperationException. The bar becomes
 * visible when an item changes and is hidden when playback stops.
 */
package com.dranevex.zhiwang.ui.audio;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.AudioItem;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.util.AudioPlayerUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

public class CourseAudioPlayer extends LinearLayout implements AudioPlayerManager.OnPlayListener {

    private TextView titleView;
    private TextView progressText;
    private ImageView prevButton;
    private ImageView nextButton;
    private ImageView playStatusView;
    private SeekBar progressBar;
    private OnPrepareListener prepareListener;

    private AudioPlayerManager playerManager;

    public CourseAudioPlayer(Context context) {
        this(context, null);
    }

    public CourseAudioPlayer(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CourseAudioPlayer(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(LinearLayout.VERTICAL);
        // The layout is inflated straight into this LinearLayout, so the lookups below need those
        // ids in course_audio_player_layout.
        inflate(context, R.layout.course_audio_player_layout, this);
        playStatusView = (ImageView) findViewById(R.id.iv_player_status);
        prevButton = (ImageView) findViewById(R.id.iv_play_prev);
        nextButton = (ImageView) findViewById(R.id.iv_play_next);
        progressBar = (SeekBar) findViewById(R.id.progress_seek_bar);
        titleView = (TextView) findViewById(R.id.tv_title);
        progressText = (TextView) findViewById(R.id.tv_player_progress);
        progressBar.setThumb(ContextCompat.getDrawable(context, R.drawable.ic_player_thumb));

        //播放或暂停
        playStatusView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Three cases: in PLAY it pauses; in PAUSED, meaning prepared, it resumes; while
                // idle (nothing prepared or still preparing) it asks for the current item to be
                // loaded and started once prepared.
                if (isBound()) {
                    if (playerManager.isPlaying()) {//如果正在播放
                        playerManager.pausePlayback();  //暂停
                        TrackingUtil.trackClick(context, "暂停");
                    } else if (playerManager.isPaused()) {//如果已经暂停
                        playerManager.startPlayback();  //恢复播放
                        TrackingUtil.trackClick(context, "播放");
                    } else {
                        playerManager.setPlayWhenReady(true);   //准备完成后直接播放
                        TrackingUtil.trackClick(context, "播放");
                    }
                }
            }
        });

        //上一课
        prevButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (isBound()) {
                    // playPrevious ignores the tap when there is no previous item, but the click
                    // is still tracked.
                    playerManager.playPrevious();   //播放上一曲
                    TrackingUtil.trackClick(context, "上一课");
                }
            }
        });

        //下一课
        nextButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (isBound()) {
                    playerManager.playNext();
                    TrackingUtil.trackClick(context, "下一课");
                }
            }
        });

        //进度栏
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isBound()) {
                    //目标播放进度
                    int duration = playerManager.getDuration();
                    if (duration > 0) {
                        boolean isPlaying = playerManager.isPlaying();

                        //计算进度
                        int pos = (int) (seekBar.getProgress() * 1.0f / 100 * duration);

                        //暂停播放
                        playerManager.pausePlayback();
                        //置于指定位置
                        playerManager.seekTo(pos);
                        //如果播放状态，开始播放
                        if (isPlaying) {
                            playerManager.startPlayback();
                        }
                    }
                    TrackingUtil.trackClick(context, "进度条拖动");
                }
            }
        });
    }

    public boolean isBound() {
        return playerManager != null;
    }

    /**
     * 绑定播放器
     *
     * @throws IllegalPlayerOperationException 重复绑定时抛出异常信息，提示先解绑
     */
    public void bind() throws IllegalPlayerOperationException {
        if (isBound()) {
            throw new IllegalPlayerOperationException("the audio player cannot bind AudioPlayManager again before unBind AudioPlayerManager");
        }

        playerManager = AudioPlayerManager.getInstance();

        playerManager.addListener(this);

        if (playerManager.isPlaying()) {
            playStatusView.setImageResource(R.drawable.ic_playing);
        } else {
            playStatusView.setImageResource(R.drawable.ic_pause);
        }
    }

    /**
     * 解绑播放器
     *
     * @throws IllegalPlayerOperationException 未绑定就解绑时抛出异常，提示先绑定
     */
    public void unbind() throws IllegalPlayerOperationException {
        // After unbind, manager callbacks no longer reach this view and all controls do nothing.
        if (!isBound()) {
            throw new IllegalPlayerOperationException("the audio player must bind AudioPlayerManager first if want to unBind AudioPlayManager");
        }
        playerManager.removeListener(this);
        playerManager = null;
    }

    public void setOnPrepareListener(OnPrepareListener prepareListener) {
        this.prepareListener = prepareListener;
    }

    /**
     * Called from onItemChanged: on each item switch before the player starts preparing, and once
     * on bind if an item is already loaded.
     */
    public interface OnPrepareListener {
        /**
         * 准备好了
         *
         * @param currentItem
         */
        void onPrepare(AudioItem currentItem);
    }

    /**
     * A maximum of 100 matches the percentage computed in updateProgress; the prev and next icons
     * turn grey when the manager reports no neighbour, and also when it is detached.
     */
    private void showItem(AudioItem currentItem) {
        TrackingUtil.onEvent(getContext(), "Show", "详情页播放器");

        setVisibility(View.VISIBLE);

        titleView.setText(currentItem.title);

        progressBar.setMax(100);

        //调整上下相关按钮
        if (playerManager.hasPrevious()) {
            prevButton.setImageResource(R.drawable.ic_play_prev);
        } else {
            prevButton.setImageResource(R.drawable.ic_play_prev_grey);
        }

        if (playerManager.hasNext()) {
            nextButton.setImageResource(R.drawable.ic_play_next);
        } else {
            nextButton.setImageResource(R.drawable.ic_play_next_grey);
        }
    }

    /**
     * Example: position 30,000 ms of 120,000 ms gives progress 25. With a duration of 0 the bar
     * and text keep their previous values.
     */
    private void updateProgress(int position) {
        //计算播放进度
        int duration = playerManager.getDuration();
        if (duration > 0) {
            int progress = position * 100 / duration;
            //更新进度条
            progressBar.setProgress(progress);

            String text = StringUtil.concatNonEmpty(AudioPlayerUtil.formatTime(position), "/", AudioPlayerUtil.formatTime(duration));
            progressText.setText(text);
        }
    }

    /**
     * Also fires during bind, so the prepare listener should be set before bind to see the current
     * item.
     */
    @Override
    public void onItemChanged(AudioItem data) {
        if (prepareListener != null) {
            prepareListener.onPrepare(data);
        }

        //界面显示，检查是否有上一课等
        showItem(data);
    }

    @Override
    public void onProgress(int position) {
        //更新进度文本
        updateProgress(position);
    }

    @Override
    public void onPlaying() {
        //变播放标识
        playStatusView.setImageResource(R.drawable.ic_playing);
    }

    @Override
    public void onPaused() {
        //变暂停标识
        playStatusView.setImageResource(R.drawable.ic_pause);
    }

    @Override
    public void onCompleted() {

    }

    /**
     * Hiding is the only reaction to a stop; onItemChanged makes the view visible again.
     */
    @Override
    public void onStopped() {
        setVisibility(View.GONE);
    }
}
