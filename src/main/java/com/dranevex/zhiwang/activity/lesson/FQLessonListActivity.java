/*
 * Shows a list of course items passed in as a JSON array through the launching Intent, and
 * re-fetches that list from the server on pull-to-refresh or when audio playback completes. Both
 * the intent data and each response are parsed into the shared courses list. That list is sorted
 * in place by the current sortOrder and then handed to a LessonListAdapter. An embedded
 * FinanceAudioPlayer is bound in onCreate and unbound in onDestroy, and its callbacks redraw the
 * rows. The player is hidden while the page scrolls and shown again when scrolling stops.
 */
package com.dranevex.zhiwang.activity.lesson;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.adapter.LessonListAdapter;
import com.dranevex.zhiwang.bean.FQCourseBean;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.QxfResponseListener;
import com.dranevex.zhiwang.http.RequestManager;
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
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Layout(R.layout.activity_fqlesson_course_list)
public class FQLessonListActivity extends BaseActivity implements AdapterView.OnItemClickListener, FinanceAudioPlayer.OnStateChangeListener {

    @InjectView(R.id.ptr_layout)
    private LocalPtrRefreshLayout refreshLayout;
    @InjectView(R.id.course_list)
    private NonScrollableListView courseListView;
    @InjectView(R.id.finance_audio_player)
    private FinanceAudioPlayer audioPlayer;

    private TextView totalCourseText;
    private TextView orderText;

    @InjectView(R.id.scroll_view)
    private ZwScrollView scrollView;
    /**
     * Holds the parsed course items. After loadIntentData it is never null, and it is re-sorted in
     * place whenever the order changes.
     */
    private List<FQCourseBean.Content> courses;
    private String title;
    private String resourceTotal;
    /**
     * Last whole-number playback percentage that caused a redraw, used to throttle
     * onProgressChanged.
     */
    private int lastProgressPercent;

    private LessonListAdapter adapter;

    /**
     * Sort mode: 0 sorts by the DESC serial field, and any other value sorts by the ASC field.
     */
    private int sortOrder = 0;

    /**
     * Builds the launch Intent. courses must be a JSON array of FQCourseBean.Content, because
     * loadIntentData parses it as one.
     */
    public static Intent createIntent(Context context, String courses, String title, String resourceTotal) {
        Intent intent = new Intent(context, FQLessonListActivity.class);
        intent.putExtra("wang_courses", courses);
        intent.putExtra("title", title);
        intent.putExtra("resource_total", resourceTotal);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbarFull(R.drawable.icon_back_black, true, true, false);
        applyToolbarColors(R.color.app_color_primary_dark,
                R.color.white, R.color.color_363636, false);
        try {
            // If binding throws, the error is only logged and the activity still opens; onDestroy
            // checks isBound before unbinding.
            audioPlayer.bindPlayerManager();
        } catch (IllegalPlayerOperationException e) {
            Log.error(e.getMessage());
        }
        audioPlayer.setOnStateChangeListener(this);
        // Must run before refreshContent, which reads title, resourceTotal and courses.
        loadIntentData();

        setupRefresh();
        // Must run before refreshContent, because bindTitleAndOrder writes into the header
        // TextViews created here.
        setupHeaderViews();

        refreshContent();

        PlayerVisibilityUtil playerVisibility = new PlayerVisibilityUtil(this, audioPlayer);
        scrollView.addOnScrollChangeListener(new ZwScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChanged(View who, int l, int t, int oldl, int oldt) {
                // Once the player is hidden, later scroll events do nothing until onScrollStopped
                // shows it again.
                if (playerVisibility.isHidden()) {
                    return;
                }
                // The player is only hidden or shown while the audio manager has a playlist.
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
    }

    private void setupHeaderViews() {
        View viewHeader = View.inflate(this, R.layout.header_fqlcourse_list, null);
        totalCourseText = (TextView) viewHeader.findViewById(R.id.tv_total_course);
        orderText = (TextView) viewHeader.findViewById(R.id.tv_change_order);
        courseListView.addHeaderView(viewHeader);

        View viewFooter = View.inflate(this, R.layout.layout_bottom_tips, null);
        // The footer is added as not selectable, so clicks on it don't count as list items.
        courseListView.addFooterView(viewFooter, null, false);
    }

    private void refreshContent() {
        // The order matters: bindTitleAndOrder sorts courses before updateAdapter hands the list
        // to the adapter.
        bindTitleAndOrder();
        updateAdapter();
    }

    private void bindTitleAndOrder() {
        setTitle(title);
        totalCourseText.setText(resourceTotal);
        updateOrderText();

        // Each tap flips sortOrder between 0 and 1, re-sorts courses in place, and pushes the list
        // back to the adapter.
        orderText.setOnClickListener(v -> {
            TrackingUtil.onEvent(this, "Click", "排序");
            if (sortOrder == 0) {
                sortOrder = 1;
                updateOrderText();
            } else {
                sortOrder = 0;
                updateOrderText();
            }
            adapter.setContents(courses);
            adapter.notifyDataSetChanged();
        });
    }

    private void updateOrderText() {
        if (sortOrder == 0) {
            orderText.setText(getString(R.string.reverse_order));
            orderText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_reverse, 0, 0, 0);
            sortDescending();
        } else {
            orderText.setText(R.string.nomal_order);
            orderText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_fql_order, 0, 0, 0);
            sortAscending();
        }
    }

    private void updateAdapter() {
        // With an empty list no adapter is created, and the list view stays without rows.
        if (courses == null || courses.size() < 1) {
            return;
        }
        if (adapter == null) {
            adapter = new LessonListAdapter(this, this.courses);
            adapter.setShowListenStatus(true);
            courseListView.setAdapter(adapter);
            courseListView.setOnItemClickListener(this);
        } else {
            adapter.setContents(this.courses);
            adapter.notifyDataSetChanged();
        }
    }

    private void setupRefresh() {
        Util.setupRefreshLayout(refreshLayout);
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                requestCourses();
            }
        });
    }

    /**
     * If the JSON is missing or parses to an empty array, courses stays an empty list rather than
     * null.
     */
    private void loadIntentData() {
        Intent intent = getIntent();
        String allCoursesJson = intent.getStringExtra("wang_courses");
        title = intent.getStringExtra("title");
        resourceTotal = intent.getStringExtra("resource_total");
        courses = new ArrayList<>();
        FQCourseBean.Content[] apiCourses = GsonUtil.fromJson(allCoursesJson, FQCourseBean.Content[].class);
        if (apiCourses != null && apiCourses.length > 0) {
            courses.clear();
            Collections.addAll(courses, apiCourses);
        }
    }

    private void stopRefreshing() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.refreshComplete();
        }
    }

    /**
     * 按sort_rule.serial_num.ASC升序排列
     */
    private void sortAscending() {
        // Sorts ascending by subtracting the two int keys. For example, ASC values 3 and 1 give 2,
        // so the item with 1 comes first.
        Collections.sort(courses, (o1, o2) -> o1.sort_rule.serial_num.ASC - o2.sort_rule.serial_num.ASC);
    }

    /**
     * 按sort_rule.serial_num.DESC升序排列
     */
    private void sortDescending() {
        // Also sorts ascending, but by the DESC key.
        Collections.sort(courses, (o1, o2) -> o1.sort_rule.serial_num.DESC - o2.sort_rule.serial_num.DESC);
    }

    private void requestCourses() {
        fetchCourses(new ResponseListener(this, null) {
            @Override
            protected void onSuccess(JSONObject response) {
                // Called first on every response, so the pull-to-refresh indicator stops whether
                // or not the return code means success.
                stopRefreshing();
                if (response.optInt("return_code") == 0) {
                    title = response.optString("title");
                    // optString yields an empty string when a key is absent, so the header text is
                    // overwritten even if the response omits these fields.
                    resourceTotal = response.optString("resource_total");
                    FQCourseBean.Content[] apiCourses = GsonUtil.fromJson(response.optString("wang_courses"), FQCourseBean.Content[].class);
                    // An empty or unparsable course array leaves the previous list in place.
                    // refreshContent then re-sorts with the current sortOrder.
                    if (apiCourses != null && apiCourses.length > 0) {
                        courses.clear();
                        Collections.addAll(courses, apiCourses);
                    }
                    refreshContent();
                } else {
                    String errorMsg = response.optString("return_message");
                    // Failure responses show the server's return_message as a toast.
                    showToast(errorMsg, 0);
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

    /**
     * Static, so other code can request the same course list with the shared common parameters and
     * its own listener.
     */
    public static void fetchCourses(QxfResponseListener<JSONObject> listener) {
        Map<String, String> params = RequestManager.getCommonParams();
        CommonHttper.requestWithParams(URLConfig.wangCourseUrl, params, listener);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // the list has a header view, so shift the position by one
        position--;
        // The guard rejects taps on the header (-1 after the shift) and on the footer (equal to
        // courses.size()).
        if (position < 0 || courses == null || courses.isEmpty() || position >= courses.size()) {
            return;
        }
        FQCourseBean.Content item = courses.get(position);
        ContextUtil.openUrlOrLesson(this, item.resource_url, true);
        // Passes the episode ids of the whole list, so playback toggles the tapped episode within
        // that playlist.
        AudioPlayerUtil.togglePlayback(AudioPlayerUtil.toEpisodeIdsFromList(courses), item.financial_course_episode_id);
    }

    @Override
    protected void onDestroy() {
        if (audioPlayer.isBound()) {
            try {
                audioPlayer.unbindPlayerManager();
            } catch (IllegalPlayerOperationException e) {
                Log.error(e.getMessage());
            }
        }
        super.onDestroy();
    }

    @Override
    public void onItemShown() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStateChanged(int to) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onProgressChanged(int p) {
        if (adapter != null) {
            // A duration of 0 returns early, which avoids dividing by zero.
            int duration = AudioPlayerManager.getInstance().getDuration();
            if (duration == 0) {
                return;
            }
            // For example, p = 45000 and duration = 180000 gives 25. Rows are redrawn only when
            // this whole percentage changes, not on every tick.
            int progressPercent = p * 100 / duration;
            if (lastProgressPercent != progressPercent) {
                adapter.notifyDataSetChanged();
                lastProgressPercent = progressPercent;
            }
        }
    }

    @Override
    public void onPlaybackCompleted() {
        // Reloads the list after an episode finishes, so rows reflect the latest server data.
        requestCourses();
    }
}
