/*
 * Declares what an audio player uses from its playlist source: setting or clearing episode ids
 * with a current episode, caching and loading items, stepping back and forth, marking progress and
 * releasing.
 */
package com.dranevex.zhiwang.ui.audio;

import com.dranevex.zhiwang.bean.AudioItem;

import java.util.Collection;
import java.util.List;

/**
 * The playlist and item source the audio player works from.
 */
public interface IAudioDataManager {

    void setPlaylist(Collection<Long> playlist, long episodeId);

    void clearPlaylist();

    void cacheItem(AudioItem item);

    long getCurrentEpisodeId();

    List<Long> getEpisodeIds();

    void loadCurrentItem();

    void startCourse();

    void finishEpisode(long episodeId);

    boolean hasPrevious();

    boolean hasNext();

    boolean isNetworkAvailable();

    void previous();

    void next();

    void release();
}
