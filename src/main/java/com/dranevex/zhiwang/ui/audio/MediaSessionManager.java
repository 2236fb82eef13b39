/*
 * Exposes an AudioPlayerManager to the system through a MediaSessionCompat, so media buttons and
 * transport controls can play, pause and skip. The constructor builds and activates the session at
 * once, and the callback forwards each command to the manager. Callers push state with
 * updatePlaybackState and track info with updateMetadata, and both do nothing while the session is
 * null. release detaches the callback, deactivates and frees the session, after which every update
 * is a no-op.
 */
package com.dranevex.zhiwang.ui.audio;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;


public class MediaSessionManager {

    private Context context;
    private AudioPlayerManager playerManager;

    private MediaSessionCompat session;
    private PlaybackStateCompat.Builder playbackStateBuilder;

    private MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();

            playerManager.startPlayback();
        }

        @Override
        public void onPause() {
            super.onPause();

            playerManager.pausePlayback();
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();

            // A skip command is dropped when there is no item in that direction, instead of being
            // passed to the manager.
            if (playerManager.hasNext()) {
                playerManager.playNext();
            }
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();

            if (playerManager.hasPrevious()) {
                playerManager.playPrevious();
            }
        }
    };

    public MediaSessionManager(Context context, AudioPlayerManager playerManager) {
        this.context = context;
        this.playerManager = playerManager;

        initSession();
    }

    private void initSession() {
        // Any failure while building the session is only printed; session or playbackStateBuilder
        // may then stay null, which the update methods check for.
        try {
            session = new MediaSessionCompat(context, "MediaSessionManager");
            session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

            // Advertises exactly the actions the callback handles. The builder is kept and reused,
            // so later states still carry these actions.
            playbackStateBuilder = new PlaybackStateCompat.Builder().setActions(
                    PlaybackStateCompat.ACTION_PLAY
                            | PlaybackStateCompat.ACTION_PAUSE
                            | PlaybackStateCompat.ACTION_PLAY_PAUSE
                            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);

            session.setPlaybackState(playbackStateBuilder.build());

            session.setCallback(sessionCallback);

            session.setActive(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updatePlaybackState(int playState) {
        if (session == null || playbackStateBuilder == null) {
            return;
        }

        // 0 maps to STATE_PAUSED and every other value to STATE_PLAYING. The position is read from
        // the manager at call time, with a playback speed of 1.0.
        int state = playState == 0 ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_PLAYING;

        playbackStateBuilder.setState(state, playerManager.getPosition(), 1.0f);
        session.setPlaybackState(playbackStateBuilder.build());
    }

    public void updateMetadata(String title, String subTitle, long duration) {
        if (session == null) {
            return;
        }

        // The subtitle goes under the album key, and the duration is stored as given.
        try {
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, subTitle);
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
            session.setMetadata(builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A second call only clears context again, because session is set to null the first time;
     * playerManager is kept.
     */
    public void release() {
        if (session != null) {
            session.setCallback(null);
            session.setActive(false);
            session.release();

            session = null;
        }

        context = null;
    }
}
