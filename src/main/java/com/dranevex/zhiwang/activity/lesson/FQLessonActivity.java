/*
 * Builds a course page from an FQCourseBean passed in as a JSON intent extra, with four sections:
 * banners, a daily listening award, up to three audio lessons and a list of chosen courses.
 * onCreate parses the bean and calls bindSections. Pull-to-refresh fetches the same data again,
 * replaces courseBean and calls bindSections again, so each bind method must cope with repeated
 * calls: adapters are built once and refreshed after that. The embedded FinanceAudioPlayer reports
 * back through the listener methods here. Progress ticks restyle the award button, and state
 * changes redraw lesson rows and send tracking events. Leaving through the back key, the toolbar
 * or the player's close button can be intercepted by a quit dialog when today's listening time is
 * between two and five minutes.
 */
package com.dranevex.zhiwang.activity.lesson;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.adapter.BannerPagerAdapter;
import com.dranevex.zhiwang.adapter.CommonAdapter;
import com.dranevex.zhiwang.adapter.LessonListAdapter;
import com.dranevex.zhiwang.bean.AudioItem;
import com.dranevex.zhiwang.bean.Banner;
import com.dranevex.zhiwang.bean.FQCourseBean;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.dialog.DailyAwardResultDialog;
import com.dranevex.zhiwang.http.BaseImageListener;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.QxfResponseListener;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.AutoScrollViewPager;
import com.dranevex.zhiwang.ui.DotView;
import com.dranevex.zhiwang.ui.LocalPtrRefreshLayout;
import com.dranevex.zhiwang.ui.NonScrollableListView;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.ZwScrollView;
import com.dranevex.zhiwang.ui.audio.AudioPlayerManager;
import com.dranevex.zhiwang.ui.audio.FinanceAudioPlayer;
import com.dranevex.zhiwang.ui.audio.IllegalPlayerOperationException;
import com.dranevex.zhiwang.util.AudioPlayerUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.Log;
import com.dranevex.zhiwang.util.PlayerVisibilityUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Layout(R.layout.activity_fqlesson)
public class FQLessonActivity extends BaseActivity implements View.OnClickListener, FinanceAudioPlayer.OnStateChangeListener{
    @InjectView(R.id.iv_xw_talkfin)
    private ImageView talkfinImage;
    @InjectView(R.id.list_wang_course)
    private NonScrollableListView wangCourseList;
    @InjectView(R.id.ll_chosencourse_group)
    private LinearLayout chosenCourseGroup;
    @InjectView(R.id.fql_title)
    private TextView titleText;
    @InjectView(R.id.tv_showmore)
    private TextView showMoreText;
    @InjectView(R.id.course_list)
    private NonScrollableListView courseList;
    @InjectView(R.id.ptr_layout)
    private LocalPtrRefreshLayout ptrLayout;
    @InjectView(R.id.ll_fql_banner)
    private LinearLayout bannerLayout;
    @InjectView(R.id.root_scroll_view)
    private ZwScrollView scrollView;
    @InjectView(R.id.finance_audio_player)
    private FinanceAudioPlayer audioPlayer;
    @InjectView(R.id.layout_daily_award)
    private View dailyAwardLayout;
    @InjectView(R.id.tv_daily_listen_time)
    private TextView dailyListenTimeText;
    @InjectView(R.id.tv_daily_listen_hint)
    private TextView dailyListenHintText;
    @InjectView(R.id.btn_get_award)
    private Button getAwardButton;
    @InjectView(R.id.iv_single_banner)
    private ImageView singleBannerImage;

    private BannerPagerAdapter bannerAdapter;
    /**
     * Page data, parsed from the intent extra in onCreate and replaced after each successful
     * refresh; the bind methods and award helpers check it for null before reading it.
     */
    private FQCourseBean courseBean;
    private BaseAdapter financeCourseAdapter;
    /**
     * Playlist cache set only by loadAndPlayEpisode; a later lesson click reuses it when it is
     * non-empty instead of fetching the lesson list again.
     */
    private List<Long> episodeIds;
    private LessonListAdapter lessonAdapter;
    /**
     * Five minutes in milliseconds; today's listening time at or above this counts as the award
     * being reached.
     */
    private static final int AWARD_LISTEN_TIME = 5 * 60 * 1000;
    /**
     * Two minutes in milliseconds; the quit alert is offered only while listening time lies
     * strictly between this and AWARD_LISTEN_TIME.
     */
    private static final int AWARD_REMINDER_TIME = 2 * 60 * 1000;
    /**
     * Last look applied to the award button: 0 before any, 1 keep listening, 2 ready to claim, 3
     * already claimed. updateAwardButton runs on every progress tick and returns early when the
     * state is unchanged, so the button is not restyled each time.
     */
    private int awardState;

    @InjectView(R.id.tv_daily_award_title)
    private TextView dailyAwardTitleText;
    @InjectView(R.id.fql_banner)
    private AutoScrollViewPager bannerPager;
    @InjectView(R.id.ll_fql_banner_indicator)
    private LinearLayout bannerIndicator;

    /**
     * Backing list shared with the adapter built in bindFinanceCourses; it is cleared and refilled
     * in place so that adapter always reads the current courses.
     */
    private List<FQCourseBean.Content> financeCourses = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupToolbarFull(R.drawable.icon_back_black,true,true,false);
        applyToolbarColors(R.color.app_color_primary_dark, R.color.white, R.color.color_363636, false);

        // Raw JSON handed over by the caller under the "financial_course" key; it is parsed right
        // away into courseBean.
        String financeString = getIntent().getStringExtra("financial_course");

        this.courseBean = GsonUtil.fromJson(financeString, FQCourseBean.class);

        // 设置刷新控件
        initPtr();

        // Binding runs only after courseBean is set, because every section reads its visibility
        // and content from it.
        bindSections();

        singleBannerImage.setOnClickListener(this);
        getAwardButton.setOnClickListener(this);

        // Gives focus to the banner container at the top of the page.
        bannerLayout.setFocusable(true);
        bannerLayout.setFocusableInTouchMode(true);
        bannerLayout.requestFocus();

        final PlayerVisibilityUtil playerVisibility = new PlayerVisibilityUtil(this, audioPlayer);

        // Hides the player while the page scrolls and shows it again once scrolling stops, but
        // only when the player manager has items; the isHidden check skips repeated hide calls on
        // every scroll event.
        scrollView.addOnScrollChangeListener(new ZwScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChanged(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (playerVisibility.isHidden()) {
                    return;
                }
                if (AudioPlayerManager.getInstance().hasItems()) {
                    playerVisibility.hide();
                }
            }

            @Override
            public void onScrollStopped() {
                if (playerVisibility.isHidden() && AudioPlayerManager.getInstance().hasItems()) {
                    playerVisibility.show();
                }
            }
        });

        // A bind failure is only logged and the page keeps working without a bound player;
        // onDestroy checks isBound before it unbinds.
        try {
            audioPlayer.bindPlayerManager();
        } catch (IllegalPlayerOperationException e) {
            Log.error(e.getMessage());
        }
        audioPlayer.setOnStateChangeListener(this);
        // Closing the player first offers the quit alert with isFinish false, so the alert's close
        // action stops playback instead of finishing the page; when no alert is shown, playback
        // stops at once.
        audioPlayer.setOnCloseClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if(!showQuitAlertIfNeeded(false)){
                    AudioPlayerManager.getInstance().stop();
                }
            }
        });
        AudioPlayerUtil.restoreCurrentAudio();
    }

    void bindSections(){
        // Each bind method sets its own section's visibility from courseBean, so calling this
        // after a refresh brings all four sections up to date.
        bindBanner();
        bindDailyAward();
        bindWangCourses();
        bindFinanceCourses();
    }

    private void initPtr(){
        // Pulling down starts loadCourseData, which ends the refresh indicator in both its success
        // and its error path.
        Util.setupRefreshLayout(ptrLayout);
        ptrLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loadCourseData();
            }
        });
    }

    /**
     * Shows at most three lessons. The title icon and the "view all" text come from course_items
     * entries looked up by the ids "title_icon" and "view_all", and each is applied only when
     * found. Example: five contents are cut by subList(0, 3) to three rows.
     */
    private void bindWangCourses(){
        if (this.courseBean != null && this.courseBean.wang_courses != null && this.courseBean.wang_courses.contents.length >= 1){
            wangCourseList.setVisibility(View.VISIBLE);
            KeyValue buyOrigin = KeyValueUtil.findById(courseBean.wang_courses.course_items, "title_icon");
            if (buyOrigin != null) {
                Util.loadResizedBitmap(talkfinImage, buyOrigin.value);
            }

            KeyValue showMore = KeyValueUtil.findById(courseBean.wang_courses.course_items, "view_all");
            if (showMore != null) {
                showMoreText.setText(showMore.key);
            }
            // "View all" records a tracking event, then fetches the full lesson list and opens
            // FQLessonListActivity with it.
            showMoreText.setOnClickListener(v -> {
                TrackingUtil.onEvent(this, "Click", "小旺说财-查看全部");
                openLessonList();
            });

            List<FQCourseBean.Content> contents = new ArrayList<>();
            Collections.addAll(contents, this.courseBean.wang_courses.contents);
            if (contents.size() > 3) {
                contents = contents.subList(0, 3);
            }
            // The adapter and click listener are set up on the first bind only; later binds hand
            // the new contents to the same adapter.
            if (lessonAdapter == null) {
                lessonAdapter = new LessonListAdapter(this, contents);
                wangCourseList.setAdapter(lessonAdapter);
                wangCourseList.setOnItemClickListener(wangCourseClickListener);
            } else {
                lessonAdapter.setContents(contents);
                lessonAdapter.notifyDataSetChanged();
            }
        }else {
            wangCourseList.setVisibility(View.GONE);
        }
    }

    /**
     * Picks one of three layouts: no banners hides both views, exactly one shows a static image,
     * and two or more show the auto-scrolling pager with indicator dots.
     */
    private void bindBanner() {
        if (this.courseBean == null || this.courseBean.banner_items == null || this.courseBean.banner_items.length < 1) {
            bannerLayout.setVisibility(View.GONE);
            singleBannerImage.setVisibility(View.GONE);
            return;
        }
        if (this.courseBean.banner_items.length == 1) {
            bannerLayout.setVisibility(View.GONE);
            singleBannerImage.setVisibility(View.VISIBLE);
            // The single banner loads its large background image and falls back to the
            // banner_background drawable if loading fails.
            Util.fetchImage(courseBean.banner_items[0].background_image_large, new BaseImageListener() {
                @Override
                protected void onImageLoaded(Bitmap bitmap) {
                    singleBannerImage.setImageBitmap(bitmap);
                }

                @Override
                protected void onImageFailed() {
                    singleBannerImage.setImageResource(R.drawable.banner_background);
                }

            });
            return;
        }

        bannerLayout.setVisibility(View.VISIBLE);
        singleBannerImage.setVisibility(View.GONE);

        // 轮播图添加
        // 初始化banner
        bannerPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.dp_10));
        // The indicator manager and adapter are created once; later binds reuse them and only swap
        // the banner list.
        if (bannerAdapter == null) {
            BannerPagerAdapter.IndicatorManager manager = new BannerPagerAdapter.IndicatorManager() {
                @Override
                public View createIndicator() {
                    return new DotView(FQLessonActivity.this);
                }

                @Override
                public LinearLayout.LayoutParams createIndicatorParams(int padding, int position) {
                    int size = getResources().getDimensionPixelSize(R.dimen.margin_3);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                    if (position > 0) {
                        lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.margin_5);
                    } else {
                        lp.leftMargin = 0;
                    }
                    return lp;
                }

                @Override
                public void setIndicatorSelected(View indictor, boolean selected) {
                    // The selected dot uses the darker grey and the others the lighter grey.
                    if (selected) {
                        ((DotView) indictor).setColor(Util.getColorSafe(FQLessonActivity.this,R.color.color_999999));
                    } else {
                        ((DotView) indictor).setColor(Util.getColorSafe(FQLessonActivity.this,R.color.color_d8d8d8));
                    }
                }
            };

            bannerAdapter = new BannerPagerAdapter(FQLessonActivity.this, bannerPager, bannerIndicator, manager) {
                @Override
                public int getLayoutRes() {
                    return R.layout.item_banner_invest_plan;
                }

                @Override
                public String getHeaderTitle() {
                    return "财商课banner";
                }
            };
        }
        bannerPager.setAdapter(bannerAdapter);

        // 自动滚动 间隔3秒
        bannerPager.setCycle(true);
        bannerPager.setDirection(1);
        bannerPager.setInterval(3000);
        bannerPager.setSlideBorderMode(1);
        bannerPager.setStopScrollWhenTouch(true);

        // Banners are set after the adapter is attached and before auto-scroll starts, so
        // scrolling runs over the new list.
        bannerAdapter.setBanners(Arrays.asList(this.courseBean.banner_items));
        bannerPager.startAutoScroll();
    }

    /**
     * Hides the chosen-course group when there is no bean, no financial_courses or an empty
     * contents array; otherwise it shows the title and fills financeCourses.
     */
    private void bindFinanceCourses() {
        if (this.courseBean == null || this.courseBean.financial_courses == null
                || this.courseBean.financial_courses.contents.length < 1) {
            chosenCourseGroup.setVisibility(View.GONE);
            return;
        }
        chosenCourseGroup.setVisibility(View.VISIBLE);

        titleText.setText(this.courseBean.financial_courses.title);

        financeCourses.clear();
        Collections.addAll(financeCourses, this.courseBean.financial_courses.contents);

        if (financeCourseAdapter == null) {
            financeCourseAdapter = new CommonAdapter<FQCourseBean.Content>(this, financeCourses) {
                @Override
                public void onBindItem(ViewHolder holder, int position, int itemType) {
                    // Each row reads its course from financeCourses by position. tags[0] and
                    // tags[1] are read directly, so each course needs at least two tags.
                    holder.findTextView(R.id.participant_total).setText(financeCourses.get(position).participant_total);
                    holder.findTextView(R.id.course_title).setText(financeCourses.get(position).title);
                    holder.findTextView(R.id.course_subtitle).setText(financeCourses.get(position).subtitle);
                    holder.findTextView(R.id.update_tip).setText(financeCourses.get(position).update_tip);
                    holder.findTextView(R.id.course_total_courses).setText(financeCourses.get(position).tags[0]);
                    holder.findTextView(R.id.course_description).setText(financeCourses.get(position).tags[1]);
                    // update_status 0 hides the divider and uses the grey tip style, and 1 shows
                    // the divider and uses the orange tip style; any other value changes neither.
                    if(financeCourses.get(position).update_status ==0){
                        holder.findView(R.id.v_line).setVisibility(View.INVISIBLE);
                        holder.findTextView(R.id.update_tip).setTextColor(getResources().getColor(R.color.color_999999));
                        holder.findTextView(R.id.update_tip).setBackgroundResource(R.drawable.shape_gray_text_bg);
                    }
                    if(financeCourses.get(position).update_status ==1){
                        holder.findView(R.id.v_line).setVisibility(View.VISIBLE);
                        holder.findTextView(R.id.update_tip).setTextColor(getResources().getColor(R.color.color_f5a623));
                        holder.findTextView(R.id.update_tip).setBackgroundResource(R.drawable.shape_orange_text_bg);
                    }

                    // The course image is loaded with rounded corners of dp_6.
                    Util.loadRoundedImage(holder.findImageView(R.id.course_image),financeCourses.get(position).image_url,getResources().getDimensionPixelSize(R.dimen.dp_6));
                }

                @Override
                public int getLayoutRes(int viewType) {
                    return R.layout.item_fqlesson_chosen;
                }
            }.getListAdapter();
            courseList.setAdapter(financeCourseAdapter);
            courseList.setOnItemClickListener(courseItemClickListener);
        } else {
            // Since financeCourses was refilled in place above, a change notification is enough
            // for the existing adapter.
            financeCourseAdapter.notifyDataSetChanged();
        }
    }

    private void bindDailyAward() {
        // The award section is only shown to logged-in users; otherwise it stays hidden whatever
        // the bean holds.
        if (!QxfApplication.isLogin()) {
            dailyAwardLayout.setVisibility(View.GONE);
            return;
        }

        if (this.courseBean == null || this.courseBean.daily_award == null) {
            dailyAwardLayout.setVisibility(View.GONE);
        } else {
            FQCourseBean.DailyAward dailyAward = this.courseBean.daily_award;
            dailyAwardLayout.setVisibility(View.VISIBLE);
            dailyAwardTitleText.setText(dailyAward.title);
            dailyListenHintText.setText(dailyAward.content);
            updateAwardButton();
        }
    }

    /**
     * Picks the button style from today's listening time and the award state, in this priority:
     * already sent, then time reached, then keep listening. Example: 180000 ms with the award not
     * sent gives state 1 and the go_on text; at 300000 ms it becomes state 2 with receive_award.
     * The time text is updated on every call, even when the button style stays the same.
     */
    private void updateAwardButton() {
        if (this.courseBean == null || this.courseBean.daily_award == null) {
            return;
        }
        FQCourseBean.DailyAward dailyAward = this.courseBean.daily_award;

        int time = AudioPlayerUtil.getTodayListenDuration();
        dailyListenTimeText.setText(AudioPlayerUtil.formatTimeChinese(time));

        if (dailyAward.isAwardSent()) {
            if (awardState == 3) {
                return;
            }
            ViewCompat.setBackground(getAwardButton, ContextCompat.getDrawable(this,R.drawable.bg_btn_got_daily_award));
            getAwardButton.setTextColor(Util.getColorSafe(this,R.color.color_999999));
            getAwardButton.setText(dailyAward.already_received);
            awardState = 3;
        } else if (isListenTimeReached(time)) {
            if (awardState == 2) {
                return;
            }
            ViewCompat.setBackground(getAwardButton, ContextCompat.getDrawable(this,R.drawable.bg_btn_get_daily_award));
            getAwardButton.setTextColor(Util.getColorSafe(this,R.color.white));
            getAwardButton.setText(dailyAward.receive_award);
            awardState = 2;
        } else {
            if (awardState == 1) {
                return;
            }
            ViewCompat.setBackground(getAwardButton, ContextCompat.getDrawable(this,R.drawable.bg_btn_to_daily_award));
            getAwardButton.setTextColor(Util.getColorSafe(this,R.color.g_red));
            getAwardButton.setText(dailyAward.go_on);
            awardState = 1;
        }
    }

    private void openLessonList() {
        String url = URLConfig.wangCourseUrl;
        // The progress dialog is passed to the listener along with the request; a non-zero
        // return_code shows return_message as a toast.
        ResponseListener listener = new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            protected void onSuccess(JSONObject response) {
                int returnCode = response.optInt("return_code");
                if (returnCode == 0) {
                    String title = response.optString("title");
                    String total = response.optString("resource_total");
                    String lessonStr = response.optString("wang_courses");
                    // The lessons go to the next screen as the raw JSON string of "wang_courses",
                    // together with the title and the total.
                    Intent intent = FQLessonListActivity.createIntent(FQLessonActivity.this, lessonStr, title, total);
                    startActivity(intent);
                } else {
                    String message = response.optString("return_message");
                    showToast(message, 0);
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        };

        CommonHttper.requestWithParams(url, null, listener);
    }

    /**
     * Fetches the same lesson list as openLessonList, but without a progress dialog. It turns the
     * contents into episode ids, caches them in episodeIds and starts playback at the clicked
     * episode; a non-zero return_code is ignored.
     */
    private void loadAndPlayEpisode(final long audioEpisodeId) {
        String url = URLConfig.wangCourseUrl;
        ResponseListener listener = new ResponseListener(this, null) {
            @Override
            protected void onSuccess(JSONObject response) {
                int returnCode = response.optInt("return_code");
                if (returnCode == 0) {
                    String lessonStr = response.optString("wang_courses");
                    FQCourseBean.Content[] contents = GsonUtil.fromJson(lessonStr, FQCourseBean.Content[].class);
                    episodeIds = AudioPlayerUtil.toEpisodeIds(contents);
                    AudioPlayerManager.getInstance().setPlaylist(episodeIds, audioEpisodeId, 0);
                    AudioPlayerManager.getInstance().setPlayWhenReady(true);
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        };

        CommonHttper.requestWithParams(url, null, listener);
    }

    /**
     * Refresh path: the whole response body is parsed as a new FQCourseBean and all sections are
     * rebound. stopRefresh is called first in both callbacks so the pull indicator always ends.
     */
    private void loadCourseData() {
        requestCourseData(new ResponseListener(this, null) {
            @Override
            protected void onSuccess(JSONObject response) {
                stopRefresh();
                if (response.optInt("return_code") == 0) {
                    courseBean = GsonUtil.fromJson(response.toString(), FQCourseBean.class);
                    bindSections();
                    return;
                }
                String message = response.optString("return_message");
                showToast(message, 0);
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                stopRefresh();
                return false;
            }
        });
    }

    private void stopRefresh() {
        if (ptrLayout.isRefreshing()) {
            ptrLayout.refreshComplete();
        }
    }

    /**
     * Public and static, so other code can fetch the same course data with the common request
     * parameters and its own listener.
     */
    public static void requestCourseData(QxfResponseListener<JSONObject> listener) {
        String url = URLConfig.financialCoursesUrl;

        Map<String, String> params = RequestManager.getCommonParams();

        CommonHttper.requestWithParams(url, params, listener);
    }

    /**
     * Opens the lesson's resource_url, then syncs audio. The same episode resumes or starts unless
     * it is already playing; a different episode becomes the current item of the cached playlist,
     * or is fetched first when no playlist is cached yet.
     */
    private AdapterView.OnItemClickListener wangCourseClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FQCourseBean.Content content = lessonAdapter.getContent(position);
            if (content == null) {
                return;
            }

            ContextUtil.openUrlOrLesson(FQLessonActivity.this, content.resource_url,true);

            if (AudioPlayerUtil.isCurrentCourse(content.financial_course_episode_id)) {
                if (AudioPlayerManager.getInstance().isPlaying()) {
                    return;
                } else {
                    if (AudioPlayerManager.getInstance().isPaused()) {
                        // A paused item resumes; in any other non-playing state, play-when-ready
                        // is set instead.
                        AudioPlayerManager.getInstance().startPlayback();
                    } else {
                        AudioPlayerManager.getInstance().setPlayWhenReady(true);
                    }
                }
            } else {
                if (episodeIds != null && episodeIds.size() > 0) {
                    AudioPlayerManager.getInstance().setPlaylist(episodeIds, content.financial_course_episode_id, 0);
                    AudioPlayerManager.getInstance().setPlayWhenReady(true);
                } else {
                    loadAndPlayEpisode(content.financial_course_episode_id);
                }
            }
        }
    };

    private AdapterView.OnItemClickListener courseItemClickListener = (parent, view, position, id) -> {
        // Position comes from courseList, whose adapter is backed by financeCourses, so both index
        // the same items.
        FQCourseBean.Content content = financeCourses.get(position);
        if (content == null) {
            return;
        }
        TrackingUtil.onEvent(this, "Click", "精选课程-" + content.title);
        startActivity(InvestPlanLessonActivity.createIntent(this, content.financial_course_id, content.title));
    };

    @Override
    public void onPause() {
        super.onPause();
        // Auto-scroll is stopped while the page is not in front and restarted in onResume.
        bannerPager.stopAutoScroll();
    }

    @Override
    public void onResume() {
        super.onResume();
        bannerPager.startAutoScroll();
    }

    @Override
    protected void onDestroy() {
        // Unbinding only when bound pairs with onCreate, where binding may have failed; it runs
        // before super.onDestroy.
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
        // Redraws the lesson rows so they pick up the player's current state.
        if (lessonAdapter != null) {
            lessonAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStateChanged(int state) {
        if (lessonAdapter != null) {
            lessonAdapter.notifyDataSetChanged();
        }
        // State 2 sends two tracking events: today's total listening time, then the current item's
        // listening time, both in whole seconds. Example: 125400 ms becomes "125s" because integer
        // division truncates.
        if (state == 2) {
            int duration = AudioPlayerUtil.getTodayListenDuration();
            duration /= 1000;

            HashMap<String, String> map = new HashMap<>();
            map.put("duration", String.valueOf(duration) + "s");
            TrackingUtil.onEvent(this, "duration", "听课时长", map);

            AudioItem audioItem = AudioPlayerManager.getInstance().getCurrentItem();
            if (audioItem == null) {
                return;
            }
            int itemDuration = AudioPlayerUtil.getItemListenDuration(audioItem);
            HashMap<String, String> itemParams = new HashMap<>();
            itemParams.put("duration", String.valueOf(itemDuration / 1000) + "s");
            TrackingUtil.onEvent(this, "duration", "课程-" + audioItem.title, itemParams);
        }
    }

    @Override
    public void onProgressChanged(int duration) {
        // Called on every progress tick; awardState keeps this from restyling the button when
        // nothing has changed.
        updateAwardButton();
    }

    @Override
    public void onPlaybackCompleted() {
        if (lessonAdapter != null) {
            lessonAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_get_award:
                onAwardButtonClick();
                // The tracked label is the button text read right after the click; requestAward
                // replies asynchronously, so this is still the text from before the response.
                TrackingUtil.trackClick(FQLessonActivity.this, getAwardButton.getText().toString());
                break;
            case R.id.iv_single_banner:
                // Only an "H5" banner, compared without regard to case, opens its URL and records
                // the target_url; other types do nothing.
                if (courseBean.banner_items != null && courseBean.banner_items.length == 1) {
                    Banner banner = courseBean.banner_items[0];
                    if ("H5".equalsIgnoreCase(banner.item_type)) {
                        ContextUtil.openUrl(FQLessonActivity.this, banner.item_url);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("target_url", banner.item_url);
                        TrackingUtil.onEvent(FQLessonActivity.this, "Click", "财商课banner", map);
                    }
                }
                break;
        }
    }

    @Override
    protected void onNavigateBack() {
        TrackingUtil.trackClick(this,"返回");
        // Back from the toolbar is tracked first; the page finishes only when no quit alert was
        // shown.
        if(showQuitAlertIfNeeded(true)){
            return;
        }else {
            finish();
        }
    }

    private void onAwardButtonClick() {
        if (this.courseBean == null || this.courseBean.daily_award == null) {
            return;
        }

        // An award already marked as sent still calls requestAward, and the server's status then
        // picks the dialog variant in showAwardDialog.
        if (this.courseBean.daily_award.isAwardSent()) {
            requestAward();
        } else {
            int time = AudioPlayerUtil.getTodayListenDuration();
            if (isListenTimeReached(time)) {
                requestAward();
            } else {
                showGoOnHint(time);
            }
        }
    }

    /**
     * Shows the go_on_hint template with the remaining time filled in. It does nothing when the
     * hint is empty or the time is already reached. Example: 180500 ms gives (300000 - 180500) /
     * 1000.0 = 119.5, which ceil rounds up to 120 seconds.
     */
    private void showGoOnHint(int time) {
        if (this.courseBean == null || this.courseBean.daily_award == null) {
            return;
        }
        if (TextUtils.isEmpty(this.courseBean.daily_award.go_on_hint)) {
            return;
        }

        if (isListenTimeReached(time)) {
            return;
        }

        int seconds = (int) Math.ceil((AWARD_LISTEN_TIME - time) / 1000.0);
        String timeString = AudioPlayerUtil.formatSecondsChinese(seconds);

        DialogUtil.buildMessageDialogRes(this,
                fillTemplate(this.courseBean.daily_award.go_on_hint, timeString),
                R.string.get_it,
                null
        );
    }

    private void requestAward() {
        String url = URLConfig.financialCourseDailyAwardReceiveUrl;
        ResponseListener listener = new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            protected void onSuccess(JSONObject response) {
                int returnCode = response.optInt("return_code", -1);
                if (returnCode == 0) {
                    // Status 1 marks the local award as sent before restyling the button, so later
                    // clicks and progress ticks see the claimed state. award_tips is parsed and
                    // shown for any status when return_code is 0.
                    int status = response.optInt("status", 0);
                    if (status == 1) {
                        courseBean.daily_award.status = 1;
                        updateAwardButton();
                    }
                    KeyValue[] items = GsonUtil.fromJson(response.optString("award_tips"), KeyValue[].class);
                    showAwardDialog(status, items);
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        };

        CommonHttper.requestWithParams(url, null, listener);
    }

    /**
     * Maps the tip entries by id: the title comes from "content", the text from "textOnThePicture"
     * and the icon from "amount", each using the key field. The button uses value and unit,
     * falling back to R.string.next and an empty unit. A null array shows nothing.
     */
    private void showAwardDialog(int status, KeyValue[] items) {
        if (items == null) {
            return;
        }

        KeyValue keyValue = KeyValueUtil.findById(items, "content");
        String title = keyValue != null ? keyValue.key : "";

        keyValue = KeyValueUtil.findById(items, "textOnThePicture");
        String content = keyValue != null ? keyValue.key : "";

        keyValue = KeyValueUtil.findById(items, "amount");
        String iconUrl = keyValue != null ? keyValue.key : "";

        keyValue = KeyValueUtil.findById(items, "button");
        String buttonText = getString(R.string.next);
        String unit = "";
        if (keyValue != null) {
            buttonText = keyValue.value;
            unit = keyValue.unit;
        }

        DailyAwardResultDialog dialog = new DailyAwardResultDialog(this);
        dialog.setAwardInfo(status, title, content, iconUrl, buttonText, unit);
        dialog.show();

        // Status 1 is tracked as the award dialog and any other status as the already-claimed
        // dialog.
        if (status == 1) {
            TrackingUtil.onEvent(this, "Show", "领奖弹窗");
        } else {
            TrackingUtil.onEvent(this, "Show", "已领奖弹窗");
        }
    }


    /**
     * Returns true only when it shows the dialog, so callers skip their own back or close action.
     * Requires a quit_alert, no earlier showing reported by AudioPlayerUtil, and listening time in
     * the reminder window. Example: 240000 ms gives 60 seconds left. The first %s in the message
     * is filled with the time left, then the next %s with the time already listened.
     */
    public boolean showQuitAlertIfNeeded(boolean isFinish) {
        if (this.courseBean == null || this.courseBean.quit_alert == null) {
            return false;
        }
        if (AudioPlayerUtil.isQuitDialogShown()) {
            return false;
        }

        int time = AudioPlayerUtil.getTodayListenDuration();
        if (!isInReminderWindow(time)) {
            return false;
        }
        int seconds = (int) Math.ceil((AWARD_LISTEN_TIME - time) / 1000.0);
        String timeLeft = AudioPlayerUtil.formatSecondsChinese(seconds);
        String timeListened = AudioPlayerUtil.formatTimeChinese(time);

        // This action only records a tracking click and leaves the page and the playback
        // unchanged.
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TrackingUtil.trackClick(FQLessonActivity.this, courseBean.quit_alert.more_action_tip);
            }
        };

        // This action carries out the exit that was intercepted: it finishes the page when called
        // from back navigation, and stops playback when called from the player's close button.
        DialogInterface.OnClickListener onAwardClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isFinish) {
                    finish();
                }else {
                    AudioPlayerManager.getInstance().stop();
                }
            }
        };
        DialogUtil.buildConfirmDialog(this,
                fillTemplate(fillTemplate(courseBean.quit_alert.message, timeLeft), timeListened),
                courseBean.quit_alert.more_action_tip,
                courseBean.quit_alert.close_tip,
                clickListener,
                onAwardClick);
        TrackingUtil.onEvent(FQLessonActivity.this, "Show", "关闭弹窗");
        // The dialog is marked as shown once it is built, so a later check through
        // isQuitDialogShown returns false right away.
        AudioPlayerUtil.markQuitDialogShown();
        return true;
    }

    /**
     * Replaces only the first "%s" with the value; a null or empty template gives "" and a
     * template without "%s" comes back unchanged. Example: "A%sB%s" with "x" gives "AxB%s", which
     * is why the quit message calls this twice.
     */
    private String fillTemplate(String template, String value) {
        if (TextUtils.isEmpty(template)) {
            return "";
        }

        if (template.contains("%s")) {
            int i = template.indexOf("%s");
            template = template.substring(0, i) + value + template.substring(i + 2, template.length());
        }
        return template;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Toolbar home is consumed only when the quit alert is shown; otherwise it falls through
        // to the superclass.
        if (id == android.R.id.home && showQuitAlertIfNeeded(true)) {
            TrackingUtil.trackClick(this, "返回");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key is intercepted the same way; when no alert is shown, the default
        // back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && showQuitAlertIfNeeded(true)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean isListenTimeReached(int time) {
        // Inclusive bound: exactly 300000 ms counts as reached.
        return time >= AWARD_LISTEN_TIME;
    }

    private boolean isInReminderWindow(int time) {
        // Both bounds are exclusive: 120000 ms and 300000 ms are each outside the window.
        return time > AWARD_REMINDER_TIME && time < AWARD_LISTEN_TIME;
    }
}
