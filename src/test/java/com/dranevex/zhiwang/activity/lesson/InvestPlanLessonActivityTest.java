package com.dranevex.zhiwang.activity.lesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;

/**
 * P12, a chosen course: "start" plays the course's online lessons in turn (a lesson not out yet is
 * skipped and can't be tapped), the course's progress counts the lessons heard to the end, and
 * "start" again goes back to the lesson that is loaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class InvestPlanLessonActivityTest {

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
    public void startPlaysTheOnlineLessonsAndProgressCountsThoseHeard() {
        AppDriver.logInDemoUser();
        TabContainerActivity home = Robolectric.buildActivity(TabContainerActivity.class,
                new Intent().putExtra("tab", 0)).setup().get();
        assertTrue(AppDriver.runUntil(() -> home.findViewById(R.id.iv_xwicon) != null));
        assertTrue(((View) home.findViewById(R.id.iv_xwicon).getParent()).performClick());
        FQLessonActivity lessons = (FQLessonActivity) AppDriver.start(AppDriver.nextStarted());
        ListView chosen = lessons.findViewById(R.id.course_list);
        assertEquals("基金入门课", ((TextView) chosen.getChildAt(0).findViewById(R.id.course_title)).getText().toString());
        chosen.performItemClick(chosen.getChildAt(0), 0, 0);
        InvestPlanLessonActivity course = (InvestPlanLessonActivity) AppDriver.start(AppDriver.nextStarted());
        TextView progress = course.findViewById(R.id.tv_current_progress);
        assertTrue(AppDriver.runUntil(() -> "0/3".equals(progress.getText().toString())));
        ListView episodes = course.findViewById(R.id.list_lesson_view);
        assertEquals(3, episodes.getAdapter().getCount());
        for (long id : new long[] {11, 12}) {
            JSONObject audio = AppDriver.request(l -> CommonHttper.requestWithParams(URLConfig.financialCoursePlayerUrl,
                    Collections.singletonMap("financial_course_episode_id", String.valueOf(id)), l)).optJSONObject("audio_item");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.optString("audio_url")),
                    new ShadowMediaPlayer.MediaInfo(audio.optInt("audio_seconds") * 1000, 0));
        }

        // the lesson not out yet opens nothing
        episodes.performItemClick(episodes.getChildAt(2), 2, 2);
        AppDriver.run(200);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        AppDriver.click(course, R.id.tv_start_lesson);
        assertTrue(AppDriver.nextStarted().getStringExtra("url").endsWith("/page/lesson_11"));
        View player = course.findViewById(R.id.finance_audio_player);
        assertTrue(AppDriver.runUntil(() -> AppDriver.textOf(player).contains("第1讲 基金是什么")));
        // the second lesson follows the first; heard to the end, both count
        assertTrue(AppDriver.runUntil(() -> AppDriver.textOf(player).contains("第2讲 怎样挑基金")));
        assertTrue(progress.getText().toString(), AppDriver.runUntil(() -> "2/3".equals(progress.getText().toString())));
        assertEquals("继续学习", ((TextView) course.findViewById(R.id.tv_start_lesson)).getText().toString());

        // all out are heard: "start" goes back to the lesson loaded, the second
        AppDriver.click(course, R.id.tv_start_lesson);
        assertTrue(AppDriver.nextStarted().getStringExtra("url").endsWith("/page/lesson_12"));
    }
}
