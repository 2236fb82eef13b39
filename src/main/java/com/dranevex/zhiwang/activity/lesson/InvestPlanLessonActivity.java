/*
 * Shows one financial course: its cover, description, participant count, progress bar and episode
 * list, loaded from the server by course id. fetchCourseDetail runs on create, on pull-to-refresh
 * and after playback completes. It parses the whole response into course, and bindCourseDetails
 * renders it. An embedded FinanceAudioPlayer is bound for the activity's lifetime; its callbacks
 * redraw episode rows and send listening-time tracking events. The start button picks which online
 * episode to open and play. It resumes the loaded one, else starts the first unfinished one, else
 * replays the first finished one.
 */
package com.dranevex.zhiwang.activity.lesson;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.adapter.FinancialCourseAdapter;
import com.dranevex.zhiwang.bean.AudioItem;
import com.dranevex.zhiwang.bean.FinancialCourse;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.LocalPtrRefreshLayout;
import com.dranevex.zhiwang.ui.NonScrollableListView;
import com.dranevex.zhiwang.ui.ZwScrollView;
import com.dranevex.zhiwang.ui.audio.AudioPlayerManager;
import com.dranevex.zhiwang.ui.audio.FinanceAudioPlayer;
import com.dranevex.zhiwang.ui.audio.IllegalPlayerOperationException;
import com.dranevex.zhiwang.util.AudioPlayerUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.Log;
import com.dranevex.zhiwang.util.PlayerVisibilityUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@Layout(R.layout.activity_invest_plan_lesson)
public class InvestPlanLessonActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, FinanceAudioPlayer.OnStateChangeListener {

    @InjectView(R.id.scroll_view)
    private ZwScrollView scrollView;

    @InjectView(R.id.ptr_layout)
    private LocalPtrRefreshLayout refreshLayout;

    @InjectView(R.id.iv_lesson_cover)
    private ImageView coverImage;
    @InjectView(R.id.tv_lesson_name)
    private TextView lessonNameText;
    @InjectView(R.id.tv_total_participant)
    private TextView participantText;
    @InjectView(R.id.tv_lesson_description)
    private TextView descriptionText;
    @InjectView(R.id.progress_lesson)
    private ProgressBar progressBar;
    @InjectView(R.id.tv_start_lesson)
    private TextView startButton;
    @InjectView(R.id.list_lesson_view)
    private NonScrollableListView episodeList;

    @InjectView(R.id.finance_audio_player)
    private FinanceAudioPlayer audioPlayer;

    /**
     * Course id from the Intent. It is 0 when the extra is missing, and it is sent as
     * financial_course_id on every fetch.
     */
    private long courseId;
    /**
     * Replaced only by a successful, parsable response. Until the first one arrives it is null,
     * and the click handlers return early.
     */
    private FinancialCourse course;

    private FinancialCourseAdapter episodeAdapter;

    /**
     * Last whole-number playback percentage that caused a redraw, used to throttle
     * onProgressChanged.
     */
    private int lastProgressPercent;

    @InjectView(R.id.tv_progress_title)
    private TextView progressTitleText;
    @InjectView(R.id.tv_current_progress)
    private TextView progressText;

    public static Intent createIntent(Context context, long courseId, String title) {
        Intent intent = new Intent(context, InvestPlanLessonActivity.class);
        intent.putExtra("financial_course_id", courseId);
        intent.putExtra("activity_title", title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbarFull(R.drawable.icon_back_black, true, true, false);
        applyToolbarColors(R.color.app_color_primary_dark,
                R.color.white, R.color.color_363636, false);
        courseId = getIntent().getLongExtra("financial_course_id", 0L);
        String title = getIntent().getStringExtra("activity_title");
        // The title passed in is shown while loading. bindCourseDetails replaces it with
        // course.title when that is not empty.
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }

        Util.setupRefreshLayout(refreshLayout);
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                fetchCourseDetail();
            }
        });

        PlayerVisibilityUtil playerVisibility = new PlayerVisibilityUtil(this, audioPlayer);
        scrollView.addOnScrollChangeListener(new ZwScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChanged(View who, int l, int t, int oldl, int oldt) {
                if (playerVisibility.isHidden()) {
                    return;
                }
                if (AudioPlayerManager.getInstance().hasItems()) {
                    playerVisibility.hide();
                }
            }

            @Override
            public void onScrollStopped() {
                if (playerVisibility.isHidden() &&
                        AudioPlayerManager.getInstance().hasItems()) {
                    playerVisibility.show();
                }
            }
        });

        try {
            // If binding throws, the error is only logged; onDestroy checks isBound before
            // unbinding.
            audioPlayer.bindPlayerManager();
        } catch (IllegalPlayerOperationException e) {
            Log.error(e.getMessage());
        }
        audioPlayer.setOnStateChangeListener(this);
        startButton.setOnClickListener(this);
        // When the shared audio manager is not active, the last audio is restored so the player
        // has something to show.
        if (!AudioPlayerManager.getInstance().isActive()) {
            AudioPlayerUtil.restoreCurrentAudio();
        }
        fetchCourseDetail();
    }

    private void bindCourseDetails() {
        // Guards against being called before any successful fetch.
        if (course == null) {
            return;
        }
        if (!TextUtils.isEmpty(course.title)) {
            setTitle(course.title);
        }
        int margin = getResources().getDimensionPixelSize(R.dimen.margin_5);
        Util.loadRoundedImage(coverImage, course.cover, margin);
        lessonNameText.setText(course.name);
        descriptionText.setText(course.description);
        participantText.setText(course.total_participant);

        // The progress block is skipped when progress is absent, so the previous values stay on
        // screen.
        if (course.progress != null) {
            progressBar.setMax(course.progress.total);
            progressBar.setProgress(course.progress.current);
            startButton.setText(course.progress.button_content);

            progressTitleText.setText(course.progress.title);
            // For example, current 3 and total 10 display as "3/10".
            String progress = course.progress.current + "/" + course.progress.total;
            progressText.setText(progress);
        }

        if (course.financial_course_episodes != null) {
            // The adapter and click listener are created on the first bind; later binds only swap
            // the episode list and redraw.
            if (episodeAdapter == null) {
                episodeAdapter = new FinancialCourseAdapter(this, course.financial_course_episodes);
                episodeList.setAdapter(episodeAdapter);
                episodeList.setOnItemClickListener(this);
            } else {
                episodeAdapter.setCourses(course.financial_course_episodes);
                episodeAdapter.notifyDataSetChanged();
            }
        }
    }

    private void fetchCourseDetail() {
        Map<String, String> params = new HashMap<>();
        params.put("financial_course_id", StringUtil.longToString(courseId));
        CommonHttper.requestWithParams(URLConfig.financialCourseListUrl, params, new ResponseListener(this, null) {
            @Override
            protected void onSuccess(JSONObject response) {
                stopRefreshing();
                // A missing return_code defaults to -1 and so counts as a failure. Failures are
                // ignored here without any message.
                if (response.optInt("return_code", -1) == 0) {
                    // The whole response object is parsed as the course, so its fields sit at the
                    // top level of the JSON.
                    FinancialCourse result = GsonUtil.fromJson(response.toString(), FinancialCourse.class);
                    if (result != null) {
                        course = result;
                        bindCourseDetails();
                    }
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                // The error path also stops the refresh indicator, so it doesn't keep spinning
                // after a failed request.
                stopRefreshing();
                return false;
            }
        });
    }

    private void stopRefreshing() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.refreshComplete();
        }
    }

    @Override
    public void onItemShown() {
        if (episodeAdapter != null) {
            episodeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStateChanged(int to) {
        if (episodeAdapter != null) {
            episodeAdapter.notifyDataSetChanged();
        }
        // In state 2, two tracking events are sent: today's total listening time, then the current
        // item's listening time. Both values are divided by 1000 and suffixed with "s", and
        // integer division truncates, so 125999 becomes "125s".
        if (to == 2) {
            int total = AudioPlayerUtil.getTodayListenDuration() / 1000;
            Map<String, String> params = new HashMap<>();
            params.put("duration", String.valueOf(total) + "s");
            TrackingUtil.onEvent(this, "duration", "听课时长", params);

            AudioItem item = AudioPlayerManager.getInstance().getCurrentItem();
            // Without a current item, only the daily total is reported.
            if (item == null) {
                return;
            }

            int durationInMs = AudioPlayerUtil.getItemListenDuration(item);
            params = new HashMap<>();
            params.put("duration", String.valueOf(durationInMs / 1000) + "s");
            TrackingUtil.onEvent(this, "duration", "课程-" + item.title, params);
        }
    }

    @Override
    public void onProgressChanged(int p) {
        if (episodeAdapter != null) {
            int duration = AudioPlayerManager.getInstance().getDuration();
            if (duration == 0) {
                return;
            }
            // For example, p = 45000 and duration = 180000 gives 25. Rows are redrawn only when
            // this whole percentage changes; a duration of 0 returns early to avoid dividing by
            // zero.
            int progressPercent = p * 100 / duration;
            if (lastProgressPercent != progressPercent) {
                episodeAdapter.notifyDataSetChanged();
                lastProgressPercent = progressPercent;
            }
        }
    }

    @Override
    public void onPlaybackCompleted() {
        // Re-fetches the course after an episode finishes, so progress and episode states are
        // refreshed.
        fetchCourseDetail();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // If the episode list is non-empty, a course has been bound, so episodeAdapter already
        // exists here.
        if (course == null || course.financial_course_episodes == null
                || course.financial_course_episodes.isEmpty()) {
            return;
        }
        // The list has no header view, so position maps straight to an adapter entry.
        FinancialCourse.Course item = episodeAdapter.getCourse(position);
        // Taps on episodes that are not online are ignored.
        if (!item.isOnline()) {
            return;
        }
        ContextUtil.openUrlOrLesson(this, item.resource_url, true);
        // The playlist holds only online episode ids, matching the ids used by startLesson.
        AudioPlayerUtil.togglePlayback(AudioPlayerUtil.getOnlineCourseIds(course.financial_course_episodes),
                item.financial_course_episode_id);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_start_lesson) {
            startLesson();
        }
    }

    /**
     * Resumes the episode that is currently loaded, otherwise starts the first
     * unfinished online episode, otherwise replays the first finished one.
     */
    private void startLesson() {
        if (course == null || course.financial_course_episodes == null
                || course.financial_course_episodes.isEmpty()) {
            return;
        }
        int playing = -1;
        int next = -1;
        int finished = -1;
        // Offline episodes are skipped. Finding the loaded episode stops the scan. Otherwise the
        // first unfinished and the first finished online episodes are remembered. For example,
        // with [offline, finished, unfinished], next = 2 and finished = 1, so the unfinished
        // episode starts.
        for (int i = 0; i < course.financial_course_episodes.size(); i++) {
            FinancialCourse.Course ep = course.financial_course_episodes.get(i);
            if (!ep.isOnline()) {
                continue;
            }
            if (AudioPlayerUtil.isCurrentCourse(ep.financial_course_episode_id)) {
                playing = i;
                break;
            }
            if (next < 0 && !ep.isCourseFinished()) {
                next = i;
            }
            if (finished < 0 && ep.isCourseFinished()) {
                finished = i;
            }
        }
        if (playing >= 0) {
            ContextUtil.openUrlOrLesson(this, course.financial_course_episodes.get(playing).resource_url, true);
            // A paused player resumes, and an idle one is told to play once ready. If neither
            // holds, the lesson page is only opened.
            if (AudioPlayerManager.getInstance().isPaused()) {
                AudioPlayerManager.getInstance().startPlayback();
            } else if (AudioPlayerManager.getInstance().isIdle()) {
                AudioPlayerManager.getInstance().setPlayWhenReady(true);
            }
            return;
        }

        if (next >= 0) {
            FinancialCourse.Course ep = course.financial_course_episodes.get(next);
            // The unfinished episode resumes from its saved position.
            int lastPosition = AudioPlayerUtil.getCourseProgress(ep.financial_course_episode_id);
            ContextUtil.openUrlOrLesson(this, ep.resource_url, true);
            AudioPlayerManager.getInstance().setPlaylist(
                    AudioPlayerUtil.getOnlineCourseIds(course.financial_course_episodes),
                    ep.financial_course_episode_id, lastPosition);
            AudioPlayerManager.getInstance().setPlayWhenReady(true);
            return;
        }

        if (finished >= 0) {
            FinancialCourse.Course ep = course.financial_course_episodes.get(finished);
            ContextUtil.openUrlOrLesson(this, ep.resource_url, true);
            AudioPlayerManager.getInstance().setPlaylist(
                    AudioPlayerUtil.getOnlineCourseIds(course.financial_course_episodes),
                    ep.financial_course_episode_id, 0);
            AudioPlayerManager.getInstance().setPlayWhenReady(true);
            return;
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinds only if onCreate's bind succeeded, because a failed bind was just logged.
        if (audioPlayer.isBound()) {
            try {
                audioPlayer.unbindPlayerManager();
            } catch (IllegalPlayerOperationException e) {
                Log.error(e.getMessage());
            }
        }
        super.onDestroy();
    }
}
