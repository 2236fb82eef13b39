package com.dranevex.zhiwang.activity.lesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.ui.audio.AudioPlayerManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;

/**
 * P12: from the home tab's lesson entrance, the user opens the finance lessons and their full list,
 * taps a lesson: its page opens and its audio plays in the mini player; heard to the end, the list
 * (reloaded from the server) marks it as heard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class FQLessonListActivityTest {

    @Before
    public void setUp() {
        AppDriver.freshStart();
        // The audio player is one per process: the tests share the process, so a lesson a test
        // before left loaded is released first, as the home screen does when it comes back.
        if (AudioPlayerManager.getInstance().isActive()) {
            AudioPlayerManager.getInstance().release();
        }
    }

    @Test
    public void lessonHeardToTheEndIsMarkedHeard() {
        AppDriver.logInDemoUser();
        TabContainerActivity home = Robolectric.buildActivity(TabContainerActivity.class,
                new Intent().putExtra("tab", 0)).setup().get();
        assertTrue("no lesson entrance on the home tab",
                AppDriver.runUntil(() -> home.findViewById(R.id.iv_xwicon) != null));
        assertTrue(((View) home.findViewById(R.id.iv_xwicon).getParent()).performClick());

        Intent next = AppDriver.nextStarted();
        assertEquals(FQLessonActivity.class.getName(), next.getComponent().getClassName());
        FQLessonActivity lessons = (FQLessonActivity) AppDriver.start(next);
        AppDriver.click(lessons, R.id.tv_showmore);
        next = AppDriver.nextStarted();
        assertEquals(FQLessonListActivity.class.getName(), next.getComponent().getClassName());
        FQLessonListActivity list = (FQLessonListActivity) AppDriver.start(next);
        assertEquals("小旺说财", list.getToolbarTitleText().toString());
        ListView courses = list.findViewById(R.id.course_list);
        // newest first, each not yet heard
        assertEquals("共3课\n倒序\n第3课 基金定投入门\n5秒\n2026-12-15\n已听0%\n"
                        + "第2课 鸡蛋不放一个篮子\n4秒\n2026-12-08\n已听0%\n第1课 复利的力量\n3秒\n2026-12-01\n已听0%\n",
                AppDriver.textOf(courses).replace("\n\n", "\n"));

        // the phone plays the lessons' audio files (3 s to 5 s)
        JSONObject audio = null;
        for (int id = 1; id <= 3; id++) {
            String episode = String.valueOf(id);
            audio = AppDriver.request(l -> CommonHttper.requestWithParams(URLConfig.financialCoursePlayerUrl,
                    Collections.singletonMap("financial_course_episode_id", episode), l)).optJSONObject("audio_item");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.optString("audio_url")),
                    new ShadowMediaPlayer.MediaInfo(audio.optInt("audio_seconds") * 1000, 0));
        }
        courses.performItemClick(courses.getChildAt(1), 1, 1);
        Intent page = AppDriver.nextStarted();
        assertEquals(LessonWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(audio.optString("resource_url"), page.getStringExtra("url"));

        View player = list.findViewById(R.id.finance_audio_player);
        assertTrue(AppDriver.runUntil(() -> player.getVisibility() == View.VISIBLE
                && AppDriver.textOf(player).contains("00:02/00:05")));
        assertTrue(AppDriver.textOf(player), AppDriver.textOf(player).contains("第3课 基金定投入门"));

        // heard to the end: the server has it as finished, and the reloaded list shows it heard
        assertTrue(AppDriver.textOf(courses), AppDriver.runUntil(() -> AppDriver.textOf(courses).contains("已听完")));
        assertTrue(AppDriver.textOf(courses).matches("(?s).*第3课 基金定投入门\n+5秒\n+2026-12-15\n+已听完\n.*第1课 复利的力量\n+3秒\n+2026-12-01\n+已听0%.*"));
        // the next lesson follows; the user closes the player and picks the first lesson instead
        assertTrue(AppDriver.runUntil(() -> AppDriver.textOf(player).contains("第2课 鸡蛋不放一个篮子")));
        AppDriver.click(list, R.id.iv_close_player);
        assertEquals(View.GONE, player.getVisibility());
        courses.performItemClick(courses.getChildAt(3), 3, 3);
        assertTrue(AppDriver.textOf(player), AppDriver.runUntil(() -> player.getVisibility() == View.VISIBLE
                && AppDriver.textOf(player).contains("第1课 复利的力量")));
    }
}
