/*
 * A singleton that drives one MediaPlayer for a course playlist. A data manager created in attach
 * decides which item plays and hands it back through onItemReady, which stores the item, tells the
 * listeners and resets and prepares the player asynchronously. onPrepared moves playState from
 * IDLE to PAUSED, seeks to the saved position and starts playback if playWhenReady is set. A
 * Handler re-posts a progress tick every second while in PLAY, and it also schedules the
 * auto-advance after a track completes. Pausing records the listened time and saves progress
 * through AudioPlayerUtil, and audio-focus changes pause playback and later resume it.
 */
package com.dranevex.zhiwang.ui.audio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.bean.AudioItem;
import com.dranevex.zhiwang.util.AudioPlayerUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AudioPlayerManager implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, OnDataCallback {
    /**
     * Lazy holder: the instance is built on the first getInstance call, and the JVM's class
     * initialisation makes that creation happen once even under concurrent calls.
     */
    private static class Holder {
        static final AudioPlayerManager INSTANCE = new AudioPlayerManager();
    }

    public static AudioPlayerManager getInstance() {
        return Holder.INSTANCE;
    }

    private MediaSessionManager mediaSessionManager;

    private AudioItem currentItem;
    /**
     * Holds one of the three STATE constants: IDLE while no prepared player exists (including
     * during prepareAsync), PAUSED once prepared or paused, and PLAY only after startPlayback has
     * started the player.
     */
    private int playState = STATE_IDLE;
    private MediaPlayer mediaPlayer;
    private boolean playWhenReady;//标识准备完成后是否播放
    private IAudioDataManager dataManager;//数据管理员

    private AudioManager audioManager;
    private boolean focusPending = false;   // 是否正在等待焦点响应（流程中）
    private boolean resumeAfterFocus = false;   // 焦点恢复时是否要恢复播放（流程中）
    private final Object lock = new Object();//焦点锁

    /*播放状态*/
    private static final int STATE_IDLE = 0;
    private static final int STATE_PAUSED = 1;
    private static final int STATE_PLAY = 2;

    /**
     * Last known position, which onPrepared uses as the seek target and getPosition returns while
     * the player is not active.
     */
    private int position;//毫秒
    /**
     * Wall-clock start of the current playing stretch; pausePlayback sets it to -1 after using it
     * to compute listen time.
     */
    private long playStartTime;//播放开始时间
    private Handler handler;//发消息定时播放进度等事务

    private List<OnPlayListener> listeners = new ArrayList<>();//播放回调

    /**
     * Whether startCourse has already been reported for the currently prepared item; preparePlayer
     * and release clear it.
     */
    private boolean started = false;

    private AudioPlayerManager() {
        // The Handler constructor without a Looper binds to the thread that first calls
        // getInstance, so that thread needs a Looper; both message types are handled there.
        handler = new Handler(msg -> {
            switch (msg.what) {
                case MSG_UPDATE_POSITION://进度
                    updatePosition();
                    break;
                case MSG_AUTO_ADVANCE://自动下一曲
                    onAutoAdvance();
                    break;
            }
            return true;
        });
    }

    private static final int MSG_UPDATE_POSITION = 10;//定时更新
    private static final int MSG_AUTO_ADVANCE = 11;//播放完成后的下一曲

    /**
     * Pausing first saves the outgoing item's listen time and progress, and removing queued ticks
     * stops them from overwriting the new resume point. Nothing is loaded here; the position waits
     * for the next onPrepared seek.
     */
    public void setPlaylist(Collection<Long> playlist, long currentId, int position) {
        //正在播放时先暂停并清理进度消息
        if (isPlaying()) {
            pausePlayback();
            handler.removeMessages(MSG_UPDATE_POSITION);
        }

        if (dataManager != null) {
            dataManager.setPlaylist(playlist, currentId);
        }

        this.position = position;//断点播放进度
    }

    /**
     * The data manager receives this instance as its callback, which is how onItemReady gets
     * called; without audioManager, focus requests and abandon calls return early.
     */
    public void attach(Activity activity) {
        //提供数据管理员
        this.dataManager = new AudioDataManager(activity, this);

        //获取声音管理器
        this.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Only the data manager is dropped; the player, focus and listeners stay as they are until
     * release.
     */
    public void detach() {
        if (dataManager != null) {
            dataManager.release();
        }
        dataManager = null;
    }

    public boolean hasPrevious() {
        return dataManager != null && dataManager.hasPrevious();
    }

    public boolean hasNext() {
        return dataManager != null && dataManager.hasNext();
    }

    /**
     * The outgoing track is paused so its listen time is saved, and position 0 makes the next
     * onPrepared seek to the start; the switch itself completes later through onItemReady.
     */
    public void playPrevious() {
        if (dataManager == null) {
            return;
        }
        if (hasPrevious()) {
            if (isPlaying()) {
                pausePlayback();
            }
            position = 0;//片头
            playWhenReady = true;//准备完成后自动播放
            dataManager.previous();
        }
    }

    public void playNext() {
        if (dataManager == null) {
            return;
        }
        if (hasNext()) {
            if (isPlaying()) {
                pausePlayback();
            }
            position = 0;//片头
            playWhenReady = true;//准备完成后自动播放
            dataManager.next();
        }
    }

    /**
     * Reloads the current item through the data manager without starting it once prepared.
     */
    public void stopAutoPlay() {
        setPlayWhenReady(false);
    }

    /**
     * The flag is only read in onPrepared, so it affects the load requested here and any later
     * preparation.
     */
    public void setPlayWhenReady(boolean autoPlay) {
        this.playWhenReady = autoPlay;

        if (dataManager != null) {
            dataManager.loadCurrentItem();
        }
    }

    /**
     * The first call creates the player and media session, sets attributes before requesting focus
     * because the API 26 focus request reuses audioAttributes, and requests focus only at that
     * point. Later calls pause (saving listen time) and reset the existing player.
     */
    private void preparePlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();

            //媒体会话
            mediaSessionManager = new MediaSessionManager(QxfApplication.getInstance().getApplicationContext(), this);

            //非循环播放
            mediaPlayer.setLooping(false);

            //注册声音属性，获取焦点
            configureAudioAttributes();
            requestAudioFocus();
        } else {
            if (isPlaying()) {
                pausePlayback();
            }
            mediaPlayer.reset();
        }

        try {
            // Any exception here is only printed; the state then stays IDLE because onPrepared
            // never arrives, and controls that need PAUSED or PLAY do nothing.
            mediaPlayer.setDataSource(currentItem.audio_url);
            //异步准备
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // prepareAsync returns at once and onPrepared comes later, so these resets happen before
        // the prepared callback.
        started = false;
        playState = STATE_IDLE;//过程中不可用
    }

    @Override
    public void onItemReady(AudioItem item) {
        playItem(item);
    }

    /**
     * dispatchItemChanged must run first because it sets currentItem, whose audio_url
     * preparePlayer reads.
     */
    private void playItem(AudioItem audioItem) {
        //通知替换，内部设置音频源
        dispatchItemChanged(audioItem);
        preparePlayer();
    }

    /**
     * Listeners get the new item together with the pending position (0 after next or previous, or
     * the resume point from setPlaylist) before the player is prepared.
     */
    private void dispatchItemChanged(AudioItem currentItem) {
        this.currentItem = currentItem;
        for (OnPlayListener listener : listeners) {
            listener.onItemChanged(currentItem);
            listener.onProgress(position);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Only forwards to the data manager's cache; currentItem is not replaced here.
     */
    public void updateItem(AudioItem newItem) {
        if (dataManager != null) {
            dataManager.cacheItem(newItem);
        }
    }

    /*
     * 当 mediaPlayer 准备完毕
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set before the seek and the media-session update so that getDuration and
        // getPosition read the live player instead of the stored fallback.
        playState = STATE_PAUSED;//准备完毕后可恢复或播放
        mediaPlayer.seekTo(this.position);//直接使用断点进度
        notifyPositionChanged();

        updateMediaSession();

        if (playWhenReady) {
            startPlayback();//数据已准备，直接播放
        }
    }

    /**
     * Expects currentItem to be set, which holds on the preparePlayer path because
     * dispatchItemChanged runs first.
     */
    private void updateMediaSession() {
        if (mediaSessionManager != null) {
            mediaSessionManager.updateMetadata(currentItem.title, currentItem.subtitle, getDuration());
        }
    }

    /*
     * 当 mediaPlayer 播放完毕
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onTrackFinished();
    }

    /*
     * 指定位置播放
     */
    public void seekTo(int seekPosition) {
        // The value is stored even while idle, so a seek made before preparation is applied by the
        // next onPrepared.
        this.position = seekPosition;
        if (isActive() && mediaPlayer != null) {
            mediaPlayer.seekTo(position);
        }
        notifyPositionChanged();
    }

    /**
     * The current item and position are replayed at once so a late listener shows the same state;
     * duplicates are not filtered, and a listener added twice is called twice.
     */
    public void addListener(OnPlayListener listener) {
        if (listener != null) {
            listeners.add(listener);

            if (currentItem != null) {
                listener.onItemChanged(currentItem);
                listener.onProgress(getPosition());
            }
        }
    }

    public void removeListener(OnPlayListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /*
     * 开始或恢复播放
     */
    public void startPlayback() {
        // Returns early in PLAY, so a second call does not restart the listen timer. It also
        // returns while there is no prepared player.
        if (isPlaying()) {
            return;
        }
        if (mediaPlayer == null || !isPaused()) {
            return;
        }

        // onPlaying is sent while playState is still PAUSED, so a listener that calls isPlaying
        // from that callback gets false.
        mediaPlayer.start();
        playStartTime = System.currentTimeMillis();//更新计时
        notifyPlaying();
        playState = STATE_PLAY; //恢复播放状态
        // This runs after the state becomes PLAY, which is what makes updatePosition schedule the
        // first one-second tick.
        updatePosition();//及时同步播放进度并发送间隔时间

        //只在首次播放时通知开课
        if (!started) {
            started = true;
            if (dataManager != null) {
                dataManager.startCourse();
            }
        }

        AudioPlayerUtil.clearCurrentAudio();
    }

    /*
     * 暂停播放
     */
    public void pausePlayback() {
        // Listen time is measured as the current time minus the start time; for example, starting
        // at 10,000 ms and pausing at 25,000 ms adds 15,000 ms.
        if (isPlaying()) {//正在播放
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();//暂停
            }
            int duration = (int) (System.currentTimeMillis() - playStartTime);//耗时
            AudioPlayerUtil.addListenDuration(currentItem, duration);

            playStartTime = -1;//取消播放开始时间
            notifyPaused();

            playState = STATE_PAUSED;//播放暂停
            // The state is PAUSED here, so updatePosition captures the final position and cancels
            // the tick without re-posting it; the saves below depend on that fresh position.
            updatePosition();//取消消息

            if (dataManager != null) {
                //缓存播放进度
                AudioPlayerUtil.saveCurrentAudio(dataManager.getCurrentEpisodeId(), this.position, currentItem, dataManager.getEpisodeIds());
                AudioPlayerUtil.saveCourseProgress(dataManager.getCurrentEpisodeId(), this.position);
            }
        }
    }

    /*
     * 释放
     */
    public void release() {
        //释放音频焦点
        abandonFocus();

        // Pausing before stop saves listen time and progress while the player can still report its
        // position.
        if (mediaPlayer != null) {
            if (isPlaying()) {//暂停播放
                pausePlayback();
            }
            mediaPlayer.stop();
            mediaPlayer.release();//释放播放
            this.mediaPlayer = null;
        }

        if (mediaSessionManager != null) {
            mediaSessionManager.release();
            mediaSessionManager = null;
        }

        // After this reset, the next item creates a new player and media session and requests
        // focus again.
        position = 0;//进度
        currentItem = null;//item
        playState = STATE_IDLE;//闲置状态
        started = false;

        if (dataManager != null) {
            dataManager.release();
        }
    }

    /**
     * Beyond release, this clears the saved current-audio record and tells every listener to hide
     * or reset.
     */
    public void stop() {
        release();

        AudioPlayerUtil.clearCurrentAudio();

        for (OnPlayListener listener : listeners) {
            listener.onStopped();
        }
    }


    /*
     * 播放进度
     */
    public int getPosition() {
        // Returns milliseconds from the live player when prepared, otherwise the stored resume
        // point.
        if (isActive() && mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return position;
    }


    /*
     * 总时间
     */
    public int getDuration() {
        // Falls back to the item's length in seconds converted to milliseconds, so an
        // audio_seconds of 90 gives 90,000; the result is 0 when there is no item.
        if (isActive() && mediaPlayer != null) {//可用
            return mediaPlayer.getDuration();
        }
        if (currentItem != null) {
            return currentItem.audio_seconds * 1000;
        }
        return 0;
    }

    /**
     * Milliseconds in the current playing stretch only; it is 0 whenever the player is not in
     * PLAY.
     */
    public int getElapsedTime() {
        if (playStartTime < 0) {
            return 0;
        }
        if (isIdle() || isPaused()) {
            return 0;//空状态或暂停状态
        }
        return (int) (System.currentTimeMillis() - playStartTime);
    }

    /**
     * Compares against the data manager's current episode when attached, and otherwise against the
     * loaded item; a true result does not mean the audio is in PLAY.
     */
    public boolean isPlayingEpisode(long episodeId) {
        return dataManager != null ? dataManager.getCurrentEpisodeId() == episodeId
                : currentItem != null && currentItem.financial_course_episode_id == episodeId;
    }

    /**
     * Needs both a positive current episode id and a non-empty episode list.
     */
    public boolean hasItems() {
        return dataManager != null && dataManager.getCurrentEpisodeId() > 0 && dataManager.getEpisodeIds().size() > 0;
    }

    public boolean isPlaying() {
        return playState == STATE_PLAY;
    }

    /*
     * 活跃：正在播放或者暂停播放
     */
    public boolean isActive() {
        return isPlaying() || isPaused();
    }

    public boolean isPaused() {
        return playState == STATE_PAUSED;
    }

    public boolean isIdle() {
        return playState == STATE_IDLE;
    }

    /*
     * 只在有消息且正在播放中的时候通知播放进度
     */
    private void updatePosition() {
        if (mediaPlayer != null) {
            //通知进度
            position = mediaPlayer.getCurrentPosition();
            notifyPositionChanged();

            handler.removeMessages(MSG_UPDATE_POSITION);
            if (isPlaying()) {
                handler.sendEmptyMessageDelayed(MSG_UPDATE_POSITION, 1000);
            }

        }
    }

    private void notifyPositionChanged() {
        for (OnPlayListener listener : listeners) {
            listener.onProgress(position);
        }
    }

    private void notifyPlaying() {
        for (OnPlayListener listener : listeners) {
            listener.onPlaying();
        }
        if (mediaSessionManager != null) {
            mediaSessionManager.updatePlaybackState(1);
        }
    }

    private void notifyPaused() {
        for (OnPlayListener listener : listeners) {
            listener.onPaused();
        }
        if (mediaSessionManager != null) {
            mediaSessionManager.updatePlaybackState(0);
        }
    }

    /**
     * Pausing records the final stretch and saves progress before the episode is reported
     * finished; the 300 ms delayed message then performs the advance through the Handler.
     */
    private void onTrackFinished() {
        //暂停并记录收听时长
        pausePlayback();

        if (dataManager != null) {
            //通知本课完成
            dataManager.finishEpisode(currentItem.financial_course_episode_id);

            //下一曲
            Message newMsg = handler.obtainMessage(MSG_AUTO_ADVANCE);
            handler.sendMessageDelayed(newMsg, 300);
        }
    }

    /**
     * Listeners get onCompleted first; playNext runs only when the network is available and itself
     * does nothing at the end of the list.
     */
    private void onAutoAdvance() {
        for (OnPlayListener listener : listeners) {
            listener.onCompleted();
        }

        //自动播放
        if (dataManager != null && dataManager.isNetworkAvailable()) {
            playNext();
        }
    }

    private AudioAttributes audioAttributes;
    private AudioFocusRequest audioFocusRequest;

    /**
     * Below API 21 audioAttributes stays null, but it is only read by the focus request built on
     * API 26 and above.
     */
    private void configureAudioAttributes() {
        if (mediaPlayer == null) {
            return;
        }

        if (Util.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            // Audio Attributes for >= 21 (Lollipop)
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            mediaPlayer.setAudioAttributes(audioAttributes);
        } else {
            // Legacy audio stream usage
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * The request is built once and kept, so abandonAudioFocusRequest receives the same object
     * that was granted. Accepting delayed gain allows the DELAYED result, and pausing when ducked
     * sends duck losses to the listener instead of lowering the volume automatically.
     */
    @TargetApi(26)
    private void buildFocusRequest() {
        if (audioFocusRequest == null) {
            this.audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(this.audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusChangeListener)
                    .build();
        }
    }

    /**
     * Playback does not depend on the result; a DELAYED result only sets focusPending so that a
     * later GAIN starts playback.
     */
    private void requestAudioFocus() {
        if (audioManager == null) {
            return;
        }

        int focusRequestStatus;
        if (Util.isSdkAtLeast(Build.VERSION_CODES.O)) {
            buildFocusRequest();
            focusRequestStatus = audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            focusRequestStatus = audioManager.requestAudioFocus(focusChangeListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        switch (focusRequestStatus) {
            case AudioManager.AUDIOFOCUS_REQUEST_FAILED://请求失败
                focusPending = false;
                break;
            case AudioManager.AUDIOFOCUS_REQUEST_GRANTED://请求成功
                focusPending = false;
                break;
            case AudioManager.AUDIOFOCUS_REQUEST_DELAYED://延迟获取
                focusPending = true;
                break;
            default:
                break;
        }
    }

    private void abandonFocus() {
        if (audioManager == null) {
            return;
        }

        // On API 26 and above, a request is abandoned only if one was built; below that, the
        // listener identifies the focus holder.
        if (Util.isSdkAtLeast(Build.VERSION_CODES.O)) {
            if (audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            }
        } else {
            audioManager.abandonAudioFocus(focusChangeListener);
        }
    }

    /**
     * Example: during a call a transient loss arrives while playing, so resumeAfterFocus becomes
     * true and playback pauses; the later GAIN clears both flags and resumes. The flag is read
     * before pausePlayback because that call changes the state to PAUSED. startPlayback still does
     * nothing unless a prepared player is paused.
     */
    private AudioManager.OnAudioFocusChangeListener focusChangeListener = focusChange -> {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // 失去焦点时暂停，并记录重新获得焦点时是否需要恢复播放
                synchronized (lock) {
                    focusPending = false;
                    resumeAfterFocus = isPlaying();
                }
                pausePlayback();//暂停播放
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                //获取焦点
                if (focusPending || resumeAfterFocus) {
                    synchronized (lock) {
                        focusPending = false;
                        resumeAfterFocus = false;
                    }
                    startPlayback();//恢复播放
                }
                break;
            default:
                break;
        }
    };

    /**
     * Positions passed to onProgress are in milliseconds; onItemChanged and onProgress are also
     * replayed to each newly added listener.
     */
    public interface OnPlayListener {
        /**
         * 播放
         */
        void onPlaying();

        /**
         * 进度
         *
         * @param position
         */
        void onProgress(int position);

        /**
         * 切换
         *
         * @param data
         */
        void onItemChanged(AudioItem data);

        /**
         * 暂停
         */
        void onPaused();

        /**
         * 完成
         */
        void onCompleted();

        /**
         * 停止
         */
        void onStopped();
    }
}
