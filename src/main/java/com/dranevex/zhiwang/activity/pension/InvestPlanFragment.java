/*
 * Tab page that shows an investment-plan screen: a banner carousel, calculators chosen by the
 * plan's types, a course list, a consult prompt bar and a floating bonus image. One shared
 * planBean drives every section. It is first read from the SharedPrefsUtil cache in onCreate.
 * requestData replaces it when the tab is first refreshed, on pull-to-refresh and on each login or
 * logout event, saves it back to the cache, and then calls refreshViews to redraw everything. Each
 * update method checks planBean and its fields for null and hides its own section when data is
 * missing. The consult prompt also depends on per-user preference flags that record a "hide
 * forever" choice and the day of the last dismissal.
 */
package com.dranevex.zhiwang.activity.pension;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.TabFragment;
import com.dranevex.zhiwang.activity.lesson.InvestPlanLessonActivity;
import com.dranevex.zhiwang.adapter.BannerPagerAdapter;
import com.dranevex.zhiwang.adapter.CommonAdapter;
import com.dranevex.zhiwang.bean.InvestmentPlanBean;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.event.LoginOrOutEvent;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.AutoScrollViewPager;
import com.dranevex.zhiwang.ui.DotView;
import com.dranevex.zhiwang.ui.LocalPtrRefreshLayout;
import com.dranevex.zhiwang.ui.NonScrollableListView;
import com.dranevex.zhiwang.ui.Toast;
import com.dranevex.zhiwang.ui.ZwScrollView;
import com.dranevex.zhiwang.ui.inflater.impl.EducationCalculateInflater;
import com.dranevex.zhiwang.ui.inflater.impl.HouseCalculateInflater;
import com.dranevex.zhiwang.ui.inflater.impl.PensionCalculateInflater;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DisplayMetricsUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * 投资规划
 */
@Layout(R.layout.fragment_invest_plan)
public class InvestPlanFragment extends TabFragment {

    @InjectView(R.id.ll_pension_container)
    private ViewGroup pensionContainer;
    @InjectView(R.id.course_list)
    private NonScrollableListView courseList;
    @InjectView(R.id.ptr_layout)
    private LocalPtrRefreshLayout ptrLayout;
    @InjectView(R.id.course_head)
    private ViewGroup courseHead;
    @InjectView(R.id.course_group)
    private ViewGroup courseGroup;
    @InjectView(R.id.ll_banner)
    private LinearLayout bannerContainer;
    @InjectView(R.id.rl_bottom_container)
    private RelativeLayout bottomContainer;
    @InjectView(R.id.linear_banner_indicator)
    private LinearLayout bannerIndicator;
    @InjectView(R.id.banner)
    private AutoScrollViewPager bannerPager;
    @InjectView(R.id.ll_house_container)
    private LinearLayout houseContainer;
    @InjectView(R.id.ll_education_container)
    private LinearLayout educationContainer;
    @InjectView(R.id.tv_img_desc)
    private TextView imgDescView;
    @InjectView(R.id.tv_img_title)
    private TextView imgTitleView;
    @InjectView(R.id.tv_contact_us)
    private TextView contactUsView;
    @InjectView(R.id.img_close)
    private ImageView imgCloseView;
    @InjectView(R.id.img_service)
    private ImageView serviceImage;
    @InjectView(R.id.sv_container)
    private ZwScrollView scrollContainer;

    /**
     * Built once in updateCourses and reused; later refreshes only call notifyDataSetChanged on
     * it.
     */
    private BaseAdapter courseAdapter;
    BannerPagerAdapter bannerAdapter;
    /**
     * Set on the first refreshTab and again on every successful response, so refreshTab requests
     * data at most once.
     */
    private boolean hasLoaded;
    private InvestmentPlanBean planBean;
    /**
     * The adapter holds this same list object, so updates clear and refill it in place rather than
     * reassigning it.
     */
    private List<InvestmentPlanBean.Content> courseContents = new ArrayList<>();
    /**
     * Both preference keys are passed through Util.md5WithUserId before use, so each user's
     * dismissal state is stored separately.
     */
    private final String dayHintKey = "day_hint";
    private final String hideForeverKey = "hide_forever";
    /**
     * Remembers which scroll view already has the prompt's scroll listener, so repeated
     * showConsultPrompt calls do not stack duplicate listeners.
     */
    private ZwScrollView consultScrollTarget;

    @Override
    public void refreshTab() {
        if (!hasLoaded) {
            hasLoaded = true;
            requestData();
        }
    }

    @Override
    public void initView() {
        initRefresh();

        Util.bindEdgeAds(serviceImage, scrollContainer, ptrLayout, null);
        // Draws whatever planBean holds at this point, possibly the cached copy or null, before
        // any network response arrives.
        refreshViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null when nothing is cached yet; every update method handles that case.
        planBean = SharedPrefsUtil.getInvestmentPlan();
        // Paired with the unregister in onDestroy, so the fragment receives LoginOrOutEvent for
        // its whole lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Auto-scroll is stopped while the fragment is paused and restarted in onResume.
        bannerPager.stopAutoScroll();
    }

    @Override
    public void onResume() {
        super.onResume();

        bannerPager.startAutoScroll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 登录或者注销
     */
    @Subscribe
    public void onEvent(LoginOrOutEvent loginEvent) {
        // Refetches unconditionally, ignoring hasLoaded.
        requestData();
    }

    /**
     * Shows the bottom consult bar when allowed and wires its buttons. The click listeners are
     * reassigned on every call, but the scroll listener is added only once.
     */
    private void showConsultPrompt() {
        if (!shouldShowConsultPrompt()) {
            return;
        }

        TrackingUtil.onEvent(getActivity(), "Show", "咨询提示");

        // shouldShowConsultPrompt has already confirmed that the "before_click" entry exists, so
        // beforeClick is non-null here.
        final KeyValue beforeClick = KeyValueUtil.findById(planBean.portfolio_plan_consult, "before_click");
        imgTitleView.setText(beforeClick.key);
        imgDescView.setText(beforeClick.value);
        contactUsView.setText(beforeClick.extra);

        final KeyValue afterClick = KeyValueUtil.findById(planBean.portfolio_plan_consult, "after_click");
        imgCloseView.setOnClickListener(v -> {
            bottomContainer.setVisibility(View.GONE);
            TrackingUtil.onEvent(getActivity(), "Click", "咨询提示关闭");
            // Stores the current time under the per-user day key; shouldShowConsultPrompt then
            // hides the bar for the rest of the same calendar day.
            SharedPrefsUtil.putLong(Util.md5WithUserId(dayHintKey), System.currentTimeMillis());
        });
        contactUsView.setOnClickListener(v -> {
            bottomContainer.setVisibility(View.GONE);
            // Sets the per-user "hide forever" flag, so this branch of shouldShowConsultPrompt
            // keeps the bar hidden from now on.
            SharedPrefsUtil.putBoolean(Util.md5WithUserId(hideForeverKey), true);

            TrackingUtil.onEvent(getActivity(), "Click", contactUsView.getText().toString());
            // Fires the consult submit request with null params and a null listener, so no
            // response is handled.
            CommonHttper.requestWithParams(URLConfig.portfolioPlanConsultSubmitUrl, null, null);
            if (afterClick != null) {
                Toast.makeText(getActivity(), afterClick.value, 1).show();
            }
        });

        // Skips re-adding the scroll listener when it is already attached to this scroll view.
        if (consultScrollTarget == scrollContainer) {
            return;
        }
        consultScrollTarget = scrollContainer;
        scrollContainer.addOnScrollChangeListener(new ZwScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChanged(View v, int l, int t, int oldl, int oldt) {
                if (t > oldt) { // 向下滚动时隐藏提示，否则重新判断是否显示
                    bottomContainer.setVisibility(View.GONE);
                } else {
                    // The return value is ignored; the call is made for its side effect of setting
                    // the bar's visibility.
                    shouldShowConsultPrompt();
                }
            }

            @Override
            public void onScrollStopped() { // 滚动停止后重新判断是否显示提示
                shouldShowConsultPrompt();
            }
        });
    }

    /**
     * Serves as both a query and a visibility setter. The checks run in order: missing consult
     * data, the hide-forever flag, a dismissal earlier today, and a missing "before_click" entry.
     * Each failing check hides the bar and returns false. Only when every check passes is the bar
     * made visible.
     */
    private boolean shouldShowConsultPrompt() {
        if (planBean == null || planBean.portfolio_plan_consult == null) {
            bottomContainer.setVisibility(View.GONE);
            return false;
        } else if (SharedPrefsUtil.getBoolean(Util.md5WithUserId(hideForeverKey))) {
            bottomContainer.setVisibility(View.GONE);
            return false;
        }
        long time = SharedPrefsUtil.getLong(Util.md5WithUserId(dayHintKey));
        // Only a positive stored time is compared. If the bar was dismissed at 09:00 today, both
        // timestamps format to the same yyyy-MM-dd string in local time, so the bar stays hidden.
        // On the next day the strings differ and this check passes.
        if (time > 0) {
            String td = DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()).toString();
            String times = DateFormat.format("yyyy-MM-dd", time).toString();
            if (td.equalsIgnoreCase(times)) {
                bottomContainer.setVisibility(View.GONE);
                return false;
            }
        }
        if (KeyValueUtil.findById(planBean.portfolio_plan_consult, "before_click") == null) {
            bottomContainer.setVisibility(View.GONE);
            return false;
        }
        bottomContainer.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * 刷新所有View
     */
    private void refreshViews() {
        // Every section is redrawn from the current planBean, in this order.
        updateBanner();

        updateCalculators();

        updateCourses();

        showConsultPrompt();

        updateBonus();
    }

    private void updateBonus() {
        if (planBean == null || planBean.bonus_info_item == null) {
            serviceImage.setVisibility(View.GONE);
        } else {
            final KeyValue bonus_info_item = planBean.bonus_info_item;
            serviceImage.setVisibility(View.VISIBLE);
            // In the bonus item, extra holds the image address and key holds the URL opened on
            // click.
            Util.loadImage(serviceImage, bonus_info_item.extra);
            serviceImage.setOnClickListener(v -> {
                TrackingUtil.trackClick(getActivity(), "投资规划-浮标");
                ContextUtil.openUrl(getActivity(), bonus_info_item.key);
            });
        }
    }

    /**
     * request投资规划
     */
    private void requestData() {
        // The success callback ends the pull-to-refresh indicator whatever the return code is. A
        // non-zero code leaves planBean, the cache and the views unchanged.
        CommonHttper.requestWithParams(URLConfig.investmentPlanningUrl, RequestManager.getCommonParams(), new ResponseListener(getActivity(), null) {
            @Override
            protected void onSuccess(JSONObject response) {
                hasLoaded = true;
                ptrLayout.refreshComplete();

                // A response with no return_code reads as -1 and is treated as a failure.
                int rc = response.optInt("return_code", -1);
                if (rc == 0) {
                    planBean = GsonUtil.fromJson(response.toString(), InvestmentPlanBean.class);
                    // Caches the new plan so the next onCreate starts from it.
                    SharedPrefsUtil.saveInvestmentPlan(planBean);

                    refreshViews();
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                // Ends the refresh indicator on network errors too, so it never stays spinning.
                ptrLayout.refreshComplete();
                return false;
            }
        });
    }

    private void updateBanner() {
        if (planBean == null || planBean.banner_items == null || planBean.banner_items.length == 0) {
            bannerContainer.setVisibility(View.GONE);
            return;
        } else {
            bannerContainer.setVisibility(View.VISIBLE);

            bannerPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.dp_10));
            int width = DisplayMetricsUtil.getScreenWidth();
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) bannerPager.getLayoutParams();
            // Height is a quarter of the pager's usable width. For example, a 1080 px screen with
            // 30 px margins on each side gives 1080 - 30 - 30 = 1020 px of width and an int height
            // of 255 px.
            int newWidth = width - layoutParams.leftMargin - layoutParams.rightMargin;
            float newHeight = (float) newWidth / 4;
            layoutParams.height = (int) newHeight;
            bannerPager.setLayoutParams(layoutParams);

            // The adapter and its dot indicators are created only once; later refreshes just swap
            // in the new banners.
            if (bannerAdapter == null) {
                bannerAdapter = new BannerPagerAdapter(
                        getActivity(),
                        bannerPager,
                        bannerIndicator,
                        new BannerPagerAdapter.IndicatorManager() {

                            @Override
                            public View createIndicator() {
                                return new DotView(getActivity());
                            }

                            @Override
                            public LinearLayout.LayoutParams createIndicatorParams(int total, int position) {
                                final int size = getResources()
                                        .getDimensionPixelSize(R.dimen.margin_3);
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                        size, size);
                                // Only the first dot has no left margin; every later dot is spaced
                                // from its neighbour by margin_5.
                                if (position > 0) {
                                    params.leftMargin = getResources()
                                            .getDimensionPixelSize(R.dimen.margin_5);
                                } else {
                                    params.leftMargin = 0;
                                }
                                return params;
                            }

                            @Override
                            public void setIndicatorSelected(final View indicator,
                                                             final boolean isSelected) {
                                if (isSelected) {
                                    ((DotView) indicator).setColor(Util.getColorSafe(getActivity(),
                                            R.color.color_999999));
                                } else {
                                    ((DotView) indicator).setColor(Util.getColorSafe(getActivity(),
                                            R.color.color_d8d8d8));
                                }
                            }
                        }) {
                    @Override
                    public int getLayoutRes() {
                        return R.layout.item_banner_invest_plan;
                    }

                    @Override
                    public String getHeaderTitle() {
                        return "投资规划banner";
                    }
                };
            }
            bannerPager.setAdapter(bannerAdapter);
            bannerPager.setCycle(true);
            bannerPager.setDirection(1);
            // Pages advance every 3000 ms.
            bannerPager.setInterval(3 * 1000);
            bannerPager.setSlideBorderMode(1);
            bannerPager.setStopScrollWhenTouch(true);
            // Banners are set after the adapter is attached, and auto-scroll is then restarted for
            // the new list.
            bannerAdapter.setBanners(Arrays.asList(planBean.banner_items));
            bannerPager.startAutoScroll();
        }
    }

    private void updateCalculators() {

        // 规划类型包含教育时显示教育计算器，否则隐藏。
        educationContainer.removeAllViews();
        if (hasPlanningType("portfolio_education")) {
            educationContainer.setVisibility(View.VISIBLE);
            educationContainer.addView(
                    new EducationCalculateInflater().inflateView(getActivity(), educationContainer, planBean.education_url)
            );
        } else {
            educationContainer.setVisibility(View.GONE);
        }

        // 规划类型包含养老时显示养老计算器，否则隐藏。
        pensionContainer.removeAllViews();
        if (hasPlanningType("portfolio_pension")) {
            pensionContainer.setVisibility(View.VISIBLE);
            pensionContainer.addView(
                    new PensionCalculateInflater().inflateView(getActivity())
            );
        } else {
            pensionContainer.setVisibility(View.GONE);
        }

        // 规划类型包含买房时显示买房计算器，否则隐藏。
        houseContainer.removeAllViews();
        if (hasPlanningType("portfolio_house")) {
            // Logs a show event on every refresh where the house calculator is displayed.
            TrackingUtil.onEvent(getActivity(), "Show", "买房投资规划");
            houseContainer.setVisibility(View.VISIBLE);
            houseContainer.addView(
                    new HouseCalculateInflater().createView(getActivity())
            );
        } else {
            houseContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Linear scan of planning_types using TextUtils.equals, which tolerates null entries. A null
     * plan or an empty types array returns false, which hides all three calculators.
     */
    private boolean hasPlanningType(String type) {
        if (planBean == null || planBean.planning_types == null || planBean.planning_types.length == 0) {
            return false;
        }
        String[] types = planBean.planning_types;
        for (String t : types) {
            if (TextUtils.equals(t, type)) {
                return true;
            }
        }
        return false;
    }

    private void updateCourses() {
        if (planBean == null || planBean.courses == null || planBean.courses.contents == null || planBean.courses.contents.length == 0) {
            courseGroup.setVisibility(View.GONE);
            return;
        } else {
            courseGroup.setVisibility(View.VISIBLE);

            TextView titleView = (TextView) courseHead.findViewById(R.id.title);
            titleView.setText(planBean.courses.title);

            // Refilled in place so the existing adapter sees the new courses when it is notified
            // below.
            courseContents.clear();
            courseContents.addAll(Arrays.asList(planBean.courses.contents));

            // The first non-empty refresh attaches the adapter and click listener; after that only
            // notifyDataSetChanged is needed.
            if (courseAdapter == null) {
                courseAdapter = new CommonAdapter<InvestmentPlanBean.Content>(getActivity(), courseContents) {
                    @Override
                    public void onBindItem(ViewHolder vh, int position, int itemViewType) {
                        vh.findTextView(R.id.course_count).setText(courseContents.get(position).resource_total);
                        vh.findTextView(R.id.course_title).setText(courseContents.get(position).title);
                        vh.findTextView(R.id.course_subtitle).setText(courseContents.get(position).subtitle);

                        Util.loadRoundedImage(
                                vh.findImageView(R.id.image),
                                courseContents.get(position).image_url,
                                InvestPlanFragment.this.getResources().getDimensionPixelOffset(R.dimen.dp_6));
                    }

                    @Override
                    public int getLayoutRes(int itemViewType) {
                        return R.layout.view_pension_course_item;
                    }
                }.getListAdapter();

                courseList.setAdapter(courseAdapter);
                courseList.setOnItemClickListener(courseClickListener);
            } else {
                courseAdapter.notifyDataSetChanged();
            }
        }
    }

    private void initRefresh() {
        Util.setupRefreshLayout(ptrLayout);
        // A pull gesture starts requestData, whose success and error callbacks both call
        // refreshComplete to end the gesture.
        ptrLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                requestData();
            }
        });
    }

    private AdapterView.OnItemClickListener courseClickListener = (parent, view, position, id) -> {
        // Ignores positions outside courseContents, which guards against clicks that do not map to
        // a course.
        if (position < 0 || position > courseContents.size() - 1)
            return;
        InvestmentPlanBean.Content content = courseContents.get(position);

        Map<String, String> values = new HashMap<>();
        // resource_url is used only for tracking; the lesson screen is opened with the course id
        // and title.
        values.put("target_url", content.resource_url);
        TrackingUtil.onEvent(getActivity(), "Click", "课程", values);
        startActivity(InvestPlanLessonActivity.createIntent(getActivity(), content.financial_course_id, content.title));
    };

}
