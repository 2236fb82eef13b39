/*
 * Turns course lists into lists of episode ids, and saves and restores the current audio session
 * and per-episode progress in per-user preference keys built with Util.md5WithUserId. It drives
 * AudioPlayerManager's singleton to start or resume playback and formats durations as clock text
 * or Chinese unit text. Daily listening totals, per-title listen counts and a quit-dialog flag
 * share one stored day string. Every method that touches them first compares today's date with
 * that string, so the first call on a new day clears all of them before it reads or writes.
 * saveCurrentAudio writes the session that restoreCurrentAudio later reads back, and
 * clearCurrentAudio removes it.
 */
package com.dranevex.zhiwang.util;

import android.text.TextUtils;

import com.dranevex.zhiwang.bean.AudioItem;
import com.dranevex.zhiwang.bean.FQCourseBean;
import com.dranevex.zhiwang.bean.FinancialCourse;
import com.dranevex.zhiwang.ui.audio.AudioPlayerManager;
import com.dranevex.zhiwang.ui.audio.AudioPrefsUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AudioPlayerUtil {

    /**
     * Keeps the array order and returns an empty list for a null array.
     */
    public static List<Long> toEpisodeIds(FQCourseBean.Content[] list) {
        List<Long> episodes = new ArrayList<>();
        if (list != null) {
            for (FQCourseBean.Content content : list) {
                episodes.add(content.financial_course_episode_id);
            }
        }
        return episodes;
    }

    public static List<Long> toEpisodeIdsFromList(List<FQCourseBean.Content> list) {
        List<Long> episodes = new ArrayList<Long>();
        if (list != null) {
            for (FQCourseBean.Content content : list) {
                episodes.add(content.financial_course_episode_id);
            }
        }
        return episodes;
    }

    /**
     * Keeps only courses whose isOnline() is true, in iteration order; a null or empty collection
     * gives an empty list.
     */
    public static List<Long> getOnlineCourseIds(Collection<FinancialCourse.Course> list) {
        List<Long> ids = new ArrayList<Long>();
        if (list != null && list.size() > 0) {
            for (FinancialCourse.Course c : list) {
                if (c.isOnline()) {
                    ids.add(c.financial_course_episode_id);
                }
            }
        }
        return ids;
    }

    /**
     * All four values are stored under user-scoped keys, so each signed-in user keeps a separate
     * session.
     */
    public static void saveCurrentAudio(long episodeId, int progress, AudioItem item,
                                        List<Long> dataSource) {
        SharedPrefsUtil.putLong(Util.md5WithUserId("current_audio_id"), episodeId);
        SharedPrefsUtil.putInt(Util.md5WithUserId("current_audio_progress"), progress);
        SharedPrefsUtil.putObject(Util.md5WithUserId("current_audio_item"), item);

        // The ids are joined with commas and the trailing comma is stripped, so [3, 7] is stored
        // as "3,7" and an empty list as "". restoreCurrentAudio splits on the same comma.
        StringBuilder sb = new StringBuilder();
        for (Long id : dataSource) {
            sb.append(id).append(",");
        }
        if (sb.toString().endsWith(",")) {
            sb.deleteCharAt(sb.length() - 1);
        }
        SharedPrefsUtil.putString(Util.md5WithUserId("data_source"), sb.toString());
    }

    /**
     * Does nothing unless current_audio_id was saved; the other three keys are read without their
     * own checks.
     */
    public static void restoreCurrentAudio() {
        if (!SharedPrefsUtil.hasKey(Util.md5WithUserId("current_audio_id"))) {
            return;
        }

        long id = SharedPrefsUtil.getLong(Util.md5WithUserId("current_audio_id"));
        int progress = SharedPrefsUtil.getInt(Util.md5WithUserId("current_audio_progress"));
        AudioItem item = SharedPrefsUtil.getObject(Util.md5WithUserId("current_audio_item"), AudioItem.class);
        String dataSource = SharedPrefsUtil.getString(Util.md5WithUserId("data_source"));
        List<Long> list = new ArrayList<>();
        for (String s : dataSource.split(",")) {
            list.add(StringUtil.parseLongOrZero(s));
        }
        // The playlist and start position are set first, the stored item replaces the manager's
        // current item next, and stopAutoPlay is called last.
        AudioPlayerManager.getInstance().setPlaylist(list, id, progress);
        AudioPlayerManager.getInstance().updateItem(item);
        AudioPlayerManager.getInstance().stopAutoPlay();
    }

    /**
     * Only the presence of current_audio_id is checked, so if that key is missing the other three
     * keys are left in place.
     */
    public static void clearCurrentAudio() {
        if (!SharedPrefsUtil.hasKey(Util.md5WithUserId("current_audio_id"))) {
            return;
        }
        SharedPrefsUtil.removeOne(Util.md5WithUserId("current_audio_id"));
        SharedPrefsUtil.removeOne(Util.md5WithUserId("current_audio_progress"));
        SharedPrefsUtil.removeOne(Util.md5WithUserId("current_audio_item"));
        SharedPrefsUtil.removeOne(Util.md5WithUserId("data_source"));
    }

    /**
     * Under one hour the result is "mm:ss", for example 125000 ms gives "02:05". From one hour up
     * it is "hh:mm:ss", for example 3725000 ms gives "01:02:05".
     */
    public static String formatTime(int ms) {
        // Convert total duration into time
        int one = 1000 * 60 * 60;

        if (ms < one) {
            int minute = (int) TimeUnit.MILLISECONDS.toMinutes(ms) % 60;
            int second = (int) TimeUnit.MILLISECONDS.toSeconds(ms) % 60;
            return padWithZero(minute + "") + ":" + padWithZero(second + "");
        } else {
            int hour = (int) TimeUnit.MILLISECONDS.toHours(ms) % 24;
            int minute = (int) TimeUnit.MILLISECONDS.toMinutes(ms) % 60;
            int second = (int) TimeUnit.MILLISECONDS.toSeconds(ms) % 60;
            return padWithZero(hour + "") + ":" + padWithZero(minute + "") + ":" + padWithZero(second + "");
        }
    }

    /**
     * Pads only one-character strings, so "7" becomes "07" while "12" and an empty string come
     * back unchanged.
     */
    private static String padWithZero(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        if (s.length() < 2) {
            return "0" + s;
        }
        return s;
    }

    public static void saveCourseProgress(long financialCourseEpisodeId, int progress) {
        Log.debug("save course progress, courseId:" + financialCourseEpisodeId + ", progress:" + progress);
        // The key is built from the episode id and scoped to the user, so each episode keeps its
        // own progress value.
        SharedPrefsUtil.putInt(Util.md5WithUserId("course_id_" + financialCourseEpisodeId), progress);
    }

    public static int getCourseProgress(long financialCourseEpisodeId) {
        return SharedPrefsUtil.getInt(Util.md5WithUserId("course_id_" + financialCourseEpisodeId));
    }

    /**
     * For the current episode it does nothing while playing, calls startPlayback when paused, and
     * otherwise only sets play-when-ready. Any other episode replaces the playlist with
     * dataSource, starting at that episode from position 0, and then plays.
     */
    public static void togglePlayback(List<Long> dataSource, long financialCourseEpisodeId) {
        if (isCurrentCourse(financialCourseEpisodeId)) {
            if (AudioPlayerManager.getInstance().isPlaying()) {
                return;
            }
            if (AudioPlayerManager.getInstance().isPaused()) {
                AudioPlayerManager.getInstance().startPlayback();
            } else {
                AudioPlayerManager.getInstance().setPlayWhenReady(true);
            }
        } else {
            AudioPlayerManager.getInstance().setPlaylist(dataSource, financialCourseEpisodeId, 0);
            AudioPlayerManager.getInstance().setPlayWhenReady(true);
        }
    }

    public static boolean isCurrentCourse(long financialCourseEpisodeId) {
        return AudioPlayerManager.getInstance().isPlayingEpisode(financialCourseEpisodeId);
    }

    /**
     * Shared by every method below that builds today's day string; each one resets it to the
     * current time before reading it.
     */
    private static Calendar calendar = Calendar.getInstance();

    /**
     * Null items and non-positive seconds are ignored. Otherwise the seconds are added to both
     * today's total and the counter for the item's title, so items with the same title share one
     * counter.
     */
    public static void addListenDuration(AudioItem item, int seconds) {
        if (item == null || seconds <= 0) {
            return;
        }
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Calendar.MONTH is zero-based, hence the +1. The parts are not padded, and the string
        // only needs to match the one stored by resetDailyStats.
        String day = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);

        String dayPref = Util.md5WithUserId("course_listen_date");
        String durationPref = Util.md5WithUserId("today_course_listen_duration_since_last_pause");
        // The rollover runs before the stored values are read, so the increments below never build
        // on the previous day's counts.
        if (!TextUtils.equals(day, SharedPrefsUtil.getString(dayPref))) {
            resetDailyStats(day);
        }
        int todayCount = SharedPrefsUtil.getInt(durationPref);
        todayCount += seconds;

        String key = Util.md5WithUserId(item.title);
        int itemCount = AudioPrefsUtil.getListenCount(key);
        itemCount += seconds;

        SharedPrefsUtil.putInt(durationPref, todayCount);
        AudioPrefsUtil.setListenCount(key, itemCount);
    }

    public static int getItemListenDuration(AudioItem item) {
        if (item == null) {
            return 0;
        }
        calendar.setTimeInMillis(System.currentTimeMillis());
        String day = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);

        String dayPref = Util.md5WithUserId("course_listen_date");
        if (!TextUtils.equals(day, SharedPrefsUtil.getString(dayPref))) {
            resetDailyStats(day);
        }

        return AudioPrefsUtil.getListenCount(Util.md5WithUserId(item.title));
    }

    public static int getTodayListenDuration() {
        calendar.setTimeInMillis(System.currentTimeMillis());
        String day = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);

        String dayPref = Util.md5WithUserId("course_listen_date");
        String durationPref = Util.md5WithUserId("today_course_listen_duration_since_last_pause");
        // As in the two methods above, a day change here also clears per-item counts.
        if (!TextUtils.equals(day, SharedPrefsUtil.getString(dayPref))) {
            resetDailyStats(day);
        }
        // Adds the player's getElapsedTime() to the stored total; that elapsed value is read live
        // and is not saved here.
        return SharedPrefsUtil.getInt(durationPref) + AudioPlayerManager.getInstance().getElapsedTime();
    }

    /**
     * Clears today's duration, the quit-dialog flag and all per-title listen counts. It stores the
     * new day last, so later calls on the same day skip the reset.
     */
    private static void resetDailyStats(String day) {
        SharedPrefsUtil.removeOne(Util.md5WithUserId("today_course_listen_duration_since_last_pause"));
        SharedPrefsUtil.removeOne(Util.md5WithUserId("course_quit_dialog_showed"));
        AudioPrefsUtil.clearListenCounts();
        SharedPrefsUtil.putString(Util.md5WithUserId("course_listen_date"), day);
    }

    /**
     * Numbers are not zero-padded, so 125000 ms gives "2分5秒" and 3725000 ms gives "1小时2分5秒".
     */
    public static String formatTimeChinese(int ms) {
        int one = 1000 * 60 * 60;

        if (ms < one) {
            String m = TimeUnit.MILLISECONDS.toMinutes(ms) % 60 + "";
            String s = TimeUnit.MILLISECONDS.toSeconds(ms) % 60 + "";
            return m + "分" + s + "秒";
        } else {
            String h = TimeUnit.MILLISECONDS.toHours(ms) % 24 + "";
            String m = TimeUnit.MILLISECONDS.toMinutes(ms) % 60 + "";
            String s = TimeUnit.MILLISECONDS.toSeconds(ms) % 60 + "";
            return h + "小时" + m + "分" + s + "秒";
        }
    }

    public static String formatSecondsChinese(int seconds) {
        int one = 1000 * 60 * 60;
        // The one-hour threshold is in milliseconds, so the seconds are converted only for the
        // comparison. The parts come from the seconds value, for example 3725 gives "1小时2分5秒".
        int ms = seconds * 1000;

        if (ms < one) {
            String m = TimeUnit.SECONDS.toMinutes(seconds) % 60 + "";
            String s = TimeUnit.SECONDS.toSeconds(seconds) % 60 + "";
            return m + "分" + s + "秒";
        } else {
            String h = TimeUnit.SECONDS.toHours(seconds) % 24 + "";
            String m = TimeUnit.SECONDS.toMinutes(seconds) % 60 + "";
            String s = TimeUnit.SECONDS.toSeconds(seconds) % 60 + "";
            return h + "小时" + m + "分" + s + "秒";
        }
    }

    /**
     * The rollover check clears the flag on a new day, so after markQuitDialogShown this stays
     * true only until the date changes.
     */
    public static boolean isQuitDialogShown() {
        calendar.setTimeInMillis(System.currentTimeMillis());
        String day = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);

        String dayPref = Util.md5WithUserId("course_listen_date");
        if (!TextUtils.equals(day, SharedPrefsUtil.getString(dayPref))) {
            resetDailyStats(day);
        }
        return SharedPrefsUtil.getBooleanOrDefault(Util.md5WithUserId("course_quit_dialog_showed"), false);
    }

    public static void markQuitDialogShown() {
        calendar.setTimeInMillis(System.currentTimeMillis());
        String day = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);

        String dayPref = Util.md5WithUserId("course_listen_date");
        if (!TextUtils.equals(day, SharedPrefsUtil.getString(dayPref))) {
            resetDailyStats(day);
        }
        SharedPrefsUtil.putBoolean(Util.md5WithUserId("course_quit_dialog_showed"), true);
    }
}
