/*
 * Keeps a playlist of episode ids with a current position and turns moves through it into
 * AudioItem deliveries to a callback. loadCurrentItem serves the current episode from an LRU cache
 * or requests it from the player URL. After each delivery, the episodes on either side are fetched
 * in the background so that a later step can be answered from the cache. Separate requests tell
 * the server when an episode starts or finishes.
 */
package com.dranevex.zhiwang.ui.audio;

import android.app.Activity;
import android.support.v4.util.LruCache;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.bean.AudioItem;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.Log;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AudioDataManager implements IAudioDataManager {

    /**
     * The order that previous and next walk; currentIndex is currentEpisodeId's position here, or
     * -1 when the id is missing or the list is empty.
     */
    private List<Long> episodeIds = new ArrayList<>();
    private long currentEpisodeId = 0;
    private int currentIndex = -1;

    /**
     * Holds up to 12 items (6 << 1) keyed by episode id, dropping the least recently used one when
     * full.
     */
    private LruCache<Long, AudioItem> cache = new LruCache<>(6 << 1);

    private OnDataCallback callback;

    private Activity activity;

    public AudioDataManager(Activity activity, OnDataCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void setPlaylist(Collection<Long> playlist, long episodeId) {
        episodeIds.clear();
        if (playlist != null && playlist.size() > 0) {
            episodeIds.addAll(playlist);
        }
        currentEpisodeId = episodeId;
        // indexOf takes the first match. When the id is absent, the index is -1, so hasPrevious is
        // false while next() still moves to entry 0: with list 7, 8, 9 and id 5, next() makes 7
        // current.
        currentIndex = episodeIds.indexOf(currentEpisodeId);
    }

    @Override
    public void clearPlaylist() {
        episodeIds.clear();
        currentEpisodeId = 0;
        currentIndex = -1;
    }

    @Override
    public void cacheItem(AudioItem item) {
        if (item != null) {
            cache.put(item.financial_course_episode_id, item);
        }
    }

    @Override
    public long getCurrentEpisodeId() {
        return currentEpisodeId;
    }

    @Override
    public List<Long> getEpisodeIds() {
        // Returns the live list, not a copy, so changes made through it alter what previous and
        // next walk without moving currentIndex.
        return episodeIds;
    }

    @Override
    public void loadCurrentItem() {
        // On a miss, the reply reaches the callback only if this episode is still current when it
        // arrives.
        AudioItem item = cache.get(currentEpisodeId);
        if (item != null) {
            onItemLoaded(item);
        } else {
            fetchItem(currentEpisodeId, true);
        }
    }

    /**
     * 通知服务器，开始课程
     */
    @Override
    public void startCourse() {
        Map<String, String> params = new HashMap<>();
        params.put("financial_course_episode_id", String.valueOf(currentEpisodeId));
        CommonHttper.requestWithParams(URLConfig.financialCourseEpisodeStartUrl, params,
                new ResponseListener(activity, null) {
                    @Override
                    protected void onSuccess(JSONObject jo) {
                        Log.debug("start financial course");
                    }

                    @Override
                    protected boolean interceptError(VolleyError volleyError) {
                        return false;
                    }
                });
    }

    /**
     * 通知服务器，完成课程
     */
    @Override
    public void finishEpisode(long episodeId) {
        reportFinishedCourse(episodeId);
    }

    @Override
    public boolean hasPrevious() {
        return currentIndex > 0;
    }

    @Override
    public boolean hasNext() {
        // For an empty list this is -1 < -1, which is false.
        return currentIndex < episodeIds.size() - 1;
    }

    @Override
    public boolean isNetworkAvailable() {
        return Util.isNetworkAvailable(activity);
    }

    @Override
    public void previous() {
        if (hasPrevious()) {
            currentIndex--;
            currentEpisodeId = episodeIds.get(currentIndex);
            loadCurrentItem();
        }
    }

    @Override
    public void next() {
        if (hasNext()) {
            currentIndex++;
            currentEpisodeId = episodeIds.get(currentIndex);
            loadCurrentItem();
        }
    }

    @Override
    public void release() {
        // Resets the playlist state the same way clearPlaylist does, and also drops the cache. The
        // activity stays: AudioPlayerManager keeps this data manager after a release (stop, or
        // the home screen coming back) and only detach drops it, so the next lesson still loads.
        currentEpisodeId = 0;
        currentIndex = -1;
        episodeIds.clear();
        cache.evictAll();
    }

    private void fetchItem(final long itemId, final boolean directly) {
        Map<String, String> params = new HashMap<>();
        params.put("financial_course_episode_id", String.valueOf(itemId));
        CommonHttper.requestWithParams(URLConfig.financialCoursePlayerUrl, params,
                new ResponseListener(activity, null) {
                    @Override
                    protected void onSuccess(JSONObject jo) {
                        // Only a return_code of 0 counts; a missing code reads as -1 and the reply
                        // is ignored.
                        if (jo.optInt("return_code", -1) == 0) {
                            AudioItem audioItem = GsonUtil.fromJson(jo.optString("audio_item"),
                                    AudioItem.class);
                            if (audioItem != null) {
                                // A reply from a prefetch, or one arriving after the user moved to
                                // another episode, only fills the cache.
                                if (directly && itemId == currentEpisodeId) {
                                    onItemLoaded(audioItem);
                                }
                                // The key is the id inside the returned item, not the requested
                                // itemId.
                                cache.put(audioItem.financial_course_episode_id,
                                        audioItem);
                            }
                        }
                    }

                    @Override
                    protected boolean interceptError(VolleyError error) {
                        return false;
                    }
                });
    }

    private void onItemLoaded(AudioItem audioItem) {
        if (callback != null) {
            callback.onItemReady(audioItem);
        }
        // Both neighbours are prefetched after every delivery, whether it came from the cache or
        // the network.
        prefetchPrevious();
        prefetchNext();
    }

    private void prefetchPrevious() {
        int index = currentIndex - 1;
        // Nothing to fetch when the current episode is first in the list or not in it.
        if (index < 0 || index > episodeIds.size() - 1) {
            return;
        }
        long episodeId = episodeIds.get(index);
        // The lookup also marks the entry as recently used, which keeps it from eviction.
        AudioItem item = cache.get(episodeId);
        if (item != null) {
            // cached already
            return;
        }
        fetchItem(episodeId, false);
    }

    private void prefetchNext() {
        int index = currentIndex + 1;
        // With currentIndex -1 this prefetches entry 0, where next() would go.
        if (index < 0 || index > episodeIds.size() - 1) {
            return;
        }
        long episodeId = episodeIds.get(index);
        AudioItem item = cache.get(episodeId);
        if (item != null) {
            // cached already
            return;
        }
        fetchItem(episodeId, false);
    }

    /**
     * Uses the given id rather than currentEpisodeId, so a finish can be reported for an episode
     * that is no longer current.
     */
    private void reportFinishedCourse(long episodeId) {
        Map<String, String> params = new HashMap<>();
        params.put("financial_course_episode_id", String.valueOf(episodeId));
        CommonHttper.requestWithParams(URLConfig.financialCourseEpisodeFinishUrl, params,
                new ResponseListener(activity, null) {
                    @Override
                    protected void onSuccess(JSONObject jo) {
                        Log.debug("finish financial course");
                    }

                    @Override
                    protected boolean interceptError(VolleyError volleyError) {
                        return false;
                    }
                });
    }
}
