/*
 * Drives a tabbed asset screen for the signed-in user. It draws a cached asset record right away,
 * then asks the server for a fresh one and redraws the header, gains, category rows, news,
 * recommendation, VIP card, welfare, services and banner from it. Control flows from onResume,
 * pull-to-refresh and event-bus events into loadAssets; success goes through onAssetsLoaded, and
 * failure or logout through onLoadFailed, both ending in updateView. updateView picks a state (no
 * login, new user, has assets) and either shows the login prompt or calls bindAssetData, which
 * calls the section updaters. The shared fields assetsRecord, totalStatus and showAmount must be
 * set before updateView runs, and initView must run before any updater touches header views.
 */
package com.dranevex.zhiwang.activity.asset;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.activity.TabFragment;
import com.dranevex.zhiwang.activity.more.MoreActivity;
import com.dranevex.zhiwang.adapter.AssetServiceAdapter;
import com.dranevex.zhiwang.adapter.AssetWelfareAdapter;
import com.dranevex.zhiwang.adapter.BannerPagerAdapter;
import com.dranevex.zhiwang.bean.AssetGroup;
import com.dranevex.zhiwang.bean.AssetStatus;
import com.dranevex.zhiwang.bean.AssetsRecord;
import com.dranevex.zhiwang.bean.ImageConfig;
import com.dranevex.zhiwang.bean.ImageInfoBean;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.SysNote;
import com.dranevex.zhiwang.bean.UrlTipIcon;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.event.OnPensionRedeemEvent;
import com.dranevex.zhiwang.event.OnRefreshVipInfoEvent;
import com.dranevex.zhiwang.event.OnSaveMoneyEvent;
import com.dranevex.zhiwang.event.RefreshAssetRedPointEvent;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.BaseImageListener;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.AutoScrollViewPager;
import com.dranevex.zhiwang.ui.ExtRelativeLayout;
import com.dranevex.zhiwang.ui.LocalPtrRefreshLayout;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.ZwScrollView;
import com.dranevex.zhiwang.ui.inflater.impl.AssetCategoryEntranceInflater;
import com.dranevex.zhiwang.ui.inflater.impl.WithdrawAssetInflater;
import com.dranevex.zhiwang.util.AssetRedPointUtil;
import com.dranevex.zhiwang.util.BitmapResizeUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.DisplayMetricsUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.OuterTargetUtil;
import com.dranevex.zhiwang.util.PtrRefreshLayoutManager;
import com.dranevex.zhiwang.util.ResourceUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

@Layout(R.layout.fragment_assets)
public class AssetsFragment extends TabFragment implements View.OnClickListener {

    /**
     * Length in milliseconds of the total-amount count-up in animateAmount; it is public and
     * static, so a change affects every instance of this fragment.
     */
    public static int animDuration = 1000;
    /**
     * Host captured in onAttach; the cast there throws if the host is not a BaseActivity, and
     * checkLoginState further casts it to TabContainerActivity.
     */
    private BaseActivity baseActivity;
    @InjectView(R.id.iv_toolbar_left)
    private ImageView toolbarLeftIcon;
    @InjectView(R.id.iv_toolbar_vip_tag)
    private ImageView vipTagIcon;
    @InjectView(R.id.tv_toolbar_menu)
    private TextView toolbarMenu;
    @InjectView(R.id.rl_toolbar_layout)
    private RelativeLayout toolbarLayout;
    @InjectView(R.id.asset_header_layout)
    private ExtRelativeLayout headerExtLayout;
    @InjectView(R.id.layout_header)
    private View headerLayout;
    /**
     * Overlay holding the register and login buttons, shown in place of asset data by
     * showNoLoginView and hidden again by updateView once a user is signed in.
     */
    @InjectView(R.id.v_no_login)
    View noLoginView;
    @InjectView(R.id.zw_scroll_view)
    private ZwScrollView scrollView;
    @InjectView(R.id.tv_bottom_divider)
    private View bottomDivider;
    @InjectView(R.id.asset_header_bg)
    private ImageView headerBg;
    @InjectView(R.id.ptr_lead_img)
    private ImageView leadImg;
    /**
     * Pull-to-refresh container; refreshComplete is called on it on the success path and in
     * onLoadFailed, so a pull is closed whether the load succeeds or fails.
     */
    @InjectView(R.id.ptr_asset_Container)
    private LocalPtrRefreshLayout ptrRefreshLayout;

    /*************  header views *******************/
    //总资产相关
    private TextView totalAssetTitle;
    private TextView totalAssetValue;
    private ImageView hideAmountIcon;
    // 昨日收益 | 累计收益
    private LinearLayout gainContainer;
    private LinearLayout yesterdayGainLayout;
    private LinearLayout totalGainLayout;
    private TextView yesterdayGainHint;
    private TextView yesterdayGainContent;
    private TextView totalGainHint;
    private TextView totalGainContent;
    // 各类资产状况表格
    private LinearLayout categoriesContainer;
    /**
     * Creates and fills one row per asset category in updateCategories; its red-dot map is
     * replaced whenever a RefreshAssetRedPointEvent arrives.
     */
    private AssetCategoryEntranceInflater categoryInflater;
    // 最新动态提醒
    private View newsLayout;
    private TextView newsTip;
    private ImageView newsIcon;
    // 用户推荐相关
    private FrameLayout recommendGroup;
    private TextView recommendTip;
    private ImageView recommendArrow;
    private ImageView recommendIcon;
    // 会员签相关
    private LinearLayout vipInfoContainer;
    private TextView vipLevelText;
    private TextView vipSaleTips;
    // 福利
    private LinearLayout welfareGroup;
    private RecyclerView welfareRecycler;
    private AssetWelfareAdapter welfareAdapter;
    // 通知相关
    private View notificationLayout;
    /**
     * Last notification passed to handleSysNote; kept so initView can replay it and so
     * onNotificationClick reads the current note at tap time.
     */
    private SysNote sysNote = null;
    // banner
    private LinearLayout bannerLayout;
    private AutoScrollViewPager bannerPager;
    private LinearLayout bannerIndicator;
    private BannerPagerAdapter bannerAdapter;
    // 服务卡片
    private RecyclerView serviceRecycler;
    private AssetServiceAdapter serviceAdapter;
    private LinearLayout serviceGroup;
    private ImageView evaluationIcon;
    //浮标图标
    @InjectView(R.id.iv_float_icon)
    private ImageView floatIcon;
    // 单个banner图片
    private ImageView encourageIcon;
    /**********************************************/

    private boolean pendingNotification;
    /**
     * State chosen by the most recent updateView, or Init before the first one. checkLoginState
     * compares it with the live state to notice a login or logout that happened while this screen
     * was away.
     */
    private AssetState assetState = AssetState.Init;
    /**
     * When true amounts are shown; when false every amount and gain is masked as "****". It is
     * stored under a key built by Util.md5WithUserId and reloaded in onCreate and onResume.
     */
    private boolean showAmount;//资产数值的显示和隐藏
    /**
     * Record currently drawn: read from preferences in initView and checkLoginState, replaced in
     * onAssetsLoaded, and set to null on logout or when loadAssets finds no login.
     */
    private AssetsRecord assetsRecord;
    /**
     * Entry of assetsRecord.status whose id is "total" (case-insensitive); it supplies the total
     * amount and the gains that the header, the new-user test and isStatusChanged read.
     */
    private AssetStatus totalStatus;//总资产
    /**
     * Builds the extra balance row that updateCategories places before the category rows when the
     * user's bonus info holds an "assets_tip" entry.
     */
    private WithdrawAssetInflater withdrawInflater;
    /**
     * True until the first onAssetsLoaded, which forces the total amount to animate on that first
     * load.
     */
    private boolean firstLoad = true;
    private PtrRefreshLayoutManager ptrManager;
    /**
     * Set as the last step of initView; checkLoginState returns at once while it is false because
     * it writes to views bound there.
     */
    private boolean viewsBound;
    /**
     * Toolbar background alpha in the range 0 to 255, derived from scroll; kept so
     * updateTopBarStyle can apply it to the new gradient drawable instead of resetting it.
     */
    private int scrollAlpha = 0;
    /**
     * Title string used as the screen label in tracking calls.
     */
    private String fragmentTitle;


    /**
     * Stores the context as the host activity; every later handler reads baseActivity, so it must
     * be set before initView.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.baseActivity = (BaseActivity) context;
    }

    /**
     * Loads the show-amount preference, creates both row inflaters and registers with EventBus;
     * onDestroy unregisters, so events are received for the whole fragment life, not only while
     * the view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing preference defaults to true, so amounts are visible until the user hides them.
        showAmount = SharedPrefsUtil.getBooleanOrDefault(Util.md5WithUserId("is_show_asset_money_amount_info"), true);
        categoryInflater = new AssetCategoryEntranceInflater();
        withdrawInflater = new WithdrawAssetInflater();
        EventBus.getDefault().register(this);
    }

    /**
     * Sets up the whole screen. The cached record is read first so updateView(false) can draw at
     * once without waiting for the network, and initHeaderViews runs before updateView because
     * bindAssetData writes to those views. viewsBound is set last, after every listener exists.
     */
    @Override
    public void initView() {
        assetsRecord = SharedPrefsUtil.getObject(Util.md5WithUserId("asserts_record"), AssetsRecord.class);
        if (assetsRecord != null && assetsRecord.status != null) {
            // The loop has no break, so when several entries are "total" the last one wins here,
            // while updateGainSection and onAssetsLoaded take the first.
            for (AssetStatus status : assetsRecord.status) {
                if ("total".equalsIgnoreCase(status.id)) {
                    totalStatus = status;
                }
            }
        }
        fragmentTitle = getString(R.string.mine);
        // Each time the header changes size, the background image is stretched to the status bar
        // height plus the header height so it also lies behind the status bar. Example: a status
        // bar of 72 px and a header of 600 px give an image height of 672 px.
        headerExtLayout.setOnSizeChangeListener((w, h, oldw, oldh) -> {
            ViewGroup.LayoutParams params = headerBg.getLayoutParams();
            params.height = DisplayMetricsUtil.getStatusBarHeight(baseActivity) + headerExtLayout.getHeight();
            headerBg.setLayoutParams(params);
            //设置header背景图片
            Bitmap bitmap =null;
            // Inside the fixed window checked by isFestivalPeriod the festival artwork is used;
            // otherwise the default header art.
            if(isFestivalPeriod()){
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_asset_header_festival);
            }else {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bg_asset_header);
            }
            // Scaled to screen width by BitmapResizeUtil before display so the image spans the
            // header.
            bitmap = BitmapResizeUtil.resizeToBitmapWidth(baseActivity, bitmap);
            headerBg.setImageBitmap(bitmap);
        });
        initClickListeners();
        initHeaderViews();
        updateView(false);
        // While the user pulls down, the header image grows by the pull percentage. Example: with
        // a base height of 672 px and a current percent of 0.5, the height becomes 672 × 1.5 =
        // 1008 px, and the current width is multiplied by the same 1.5.
        Util.bindEdgeAds(floatIcon, scrollView, ptrRefreshLayout, indicator -> {
            ViewGroup.LayoutParams layoutParams = headerBg.getLayoutParams();
            layoutParams.height = (int) ((DisplayMetricsUtil.getStatusBarHeight(baseActivity) + headerExtLayout.getHeight()) * (indicator.getCurrentPercent() + 1.0F));
            layoutParams.width = (int)(layoutParams.width * (indicator.getCurrentPercent() + 1.0F));
            headerBg.setLayoutParams(layoutParams);
        });
        ptrRefreshLayout.setup();
        Util.setupRefreshLayout(ptrRefreshLayout);
        // The manager wraps the pull handler below; loadAssets asks it for its second floor before
        // each request.
        ptrManager = new PtrRefreshLayoutManager(baseActivity, ptrRefreshLayout, leadImg, false, new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull may start only when a user is signed in, the scroll view cannot scroll
                // further up, and the ptr library confirms the content can be pulled down.
                return QxfApplication.isLogin() //判断登录状态
                        && !PtrDefaultHandler.canChildScrollUp(scrollView) //是否还能向上滚动
                        && PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);// 是否回到列表顶部
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Not a transaction load, so a failure shows a toast; no progress dialog is shown,
                // and the forced refresh endpoint is used.
                loadAssets(false, false, true);
                // Red points are refreshed together with the assets; updated red-dot state comes
                // back through RefreshAssetRedPointEvent.
                AssetRedPointUtil.refreshRedPoints(true);
                TrackingUtil.onEvent(baseActivity,"Refresh",fragmentTitle);
            }
        });

        // Fades the toolbar in as the user scrolls past the header, but only while signed in.
        // Example: with a header of 400 px, y = 200 gives 0.5 and an alpha of 127; any y of 400 or
        // more clamps to 1 and gives 255. A header height of 0 leaves the ratio at 0 and avoids
        // division by zero.
        scrollView.addOnScrollChangeListener(new ZwScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChanged(View view, int x, int y, int oldx, int oldy) {
                if (QxfApplication.isLogin()) {
                    float scrollY = 0;
                    if (headerExtLayout.getHeight() > 0) {
                        scrollY = (float) y / headerExtLayout.getHeight();
                    }
                    if (scrollY > 1) scrollY = 1;
                    Drawable toolbarBg = toolbarLayout.getBackground();
                    scrollAlpha = (int) (scrollY * 255);
                    toolbarBg.setAlpha(scrollAlpha);
                }
            }

            @Override
            public void onScrollStopped() {
            }
        });

        // Replays a notification that arrived before the view existed, now that notificationLayout
        // is bound.
        if (pendingNotification) {
            handleSysNote(sysNote);
        }
        viewsBound = true;
    }

    /**
     * Routes both toolbar taps to onClick and refreshes the account insurance tip.
     */
    private void initClickListeners() {
        toolbarLeftIcon.setOnClickListener(this);
        toolbarMenu.setOnClickListener(this);
        updateAccountInsurance();
    }

    /**
     * Returns true when the current wall-clock time falls inside a fixed calendar window set in
     * code, with both bounds inclusive. Both bounds come from Calendar.getInstance, so they keep
     * the time of day at the moment of the call.
     */
    private boolean isFestivalPeriod() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2019, Calendar.JANUARY, 28);
        long start = calendar.getTimeInMillis();
        calendar.set(2019, Calendar.FEBRUARY, 20);
        long end = calendar.getTimeInMillis();
        long currentTimeMillis = System.currentTimeMillis();
        return currentTimeMillis >= start && currentTimeMillis <= end;
    }

    /**
     * Logged in: white title, dark red status bar, transparent divider and a gradient toolbar
     * background given the current scrollAlpha, so the fade state survives a restyle. Logged out:
     * solid primary toolbar color with the default title and divider colors.
     */
    private void updateTopBarStyle(boolean login) {
        int primaryColor = Util.getColorSafe(baseActivity, R.color.app_color_primary);
        int titleColor = Util.getColorSafe(baseActivity, R.color.w_navigation_title);
        int navBgColor = Util.getColorSafe(baseActivity, R.color.app_color_primary_dark);
        int dividerColor = Util.getColorSafe(baseActivity, R.color.v_divider);
        if (login) {
            titleColor = Util.getColorSafe(baseActivity, R.color.white);
            navBgColor = Util.getColorSafe(baseActivity, R.color.app_color_primary_dark_red);
            dividerColor = Util.getColorSafe(baseActivity, android.R.color.transparent);
            Drawable background = ContextCompat.getDrawable(baseActivity, R.drawable.bg_red_gradient_normal);
            // getDrawable can return null; the null drawable is still set, which leaves the
            // toolbar without a background.
            if (background != null) {
                background.setAlpha(scrollAlpha);
            }
            toolbarLayout.setBackgroundDrawable(background);
        } else {
            toolbarLayout.setBackgroundColor(primaryColor);
        }
        toolbarMenu.setTextColor(titleColor);
        bottomDivider.setBackgroundColor(dividerColor);
        Util.setStatusBarColor(baseActivity, navBgColor);
    }

    /**
     * Looks up every header subview from headerLayout, sets up the welfare and service lists and
     * the eye toggle. It must run before any update method, because those methods write to these
     * fields without null checks.
     */
    private void initHeaderViews() {
        totalAssetTitle = (TextView) headerLayout.findViewById(R.id.tv_total_asset_title);
        totalAssetValue = (TextView) headerLayout.findViewById(R.id.auto_tv_total_asset_value);
        hideAmountIcon = (ImageView) headerLayout.findViewById(R.id.img_hide_asset_amount);
        gainContainer = (LinearLayout) headerLayout.findViewById(R.id.linear_gain_container);
        yesterdayGainLayout = (LinearLayout) headerLayout.findViewById(R.id.linear_yesterday_gain);
        totalGainLayout = (LinearLayout) headerLayout.findViewById(R.id.linear_total_gain);
        yesterdayGainHint = (TextView) headerLayout.findViewById(R.id.tv_yesterday_gain_hint);
        yesterdayGainContent = (TextView) headerLayout.findViewById(R.id.tv_yesterday_gain_content);
        totalGainHint = (TextView) headerLayout.findViewById(R.id.tv_total_gain_hint);
        totalGainContent = (TextView) headerLayout.findViewById(R.id.tv_total_gain_content);
        categoriesContainer = (LinearLayout) headerLayout.findViewById(R.id.ll_categories);
        newsLayout = headerLayout.findViewById(R.id.rl_asset_news);
        newsTip = (TextView) headerLayout.findViewById(R.id.tv_news_tip);
        newsIcon = (ImageView) headerLayout.findViewById(R.id.iv_news_icon);
        recommendGroup = (FrameLayout) headerLayout.findViewById(R.id.asset_recommend_group);
        recommendTip = (TextView) headerLayout.findViewById(R.id.asset_recommend_tip);
        recommendIcon = (ImageView) headerLayout.findViewById(R.id.asset_recommend_icon);
        recommendArrow = (ImageView) headerLayout.findViewById(R.id.asset_recommend_arrow);
        evaluationIcon = (ImageView) headerLayout.findViewById(R.id.iv_asset_evaluation);
        bannerPager = (AutoScrollViewPager) headerLayout.findViewById(R.id.asset_banner);
        bannerLayout = (LinearLayout) headerLayout.findViewById(R.id.ll_asset_banner);
        bannerIndicator = (LinearLayout) headerLayout.findViewById(R.id.linear_banner_indicator);
        encourageIcon = (ImageView) headerLayout.findViewById(R.id.iv_encourage);
        welfareGroup = (LinearLayout) headerLayout.findViewById(R.id.asset_welfare_group);
        welfareRecycler = (RecyclerView) headerLayout.findViewById(R.id.asset_welfare_recycler_view);
        vipInfoContainer = (LinearLayout) headerLayout.findViewById(R.id.ll_vip_info_container);
        vipLevelText = (TextView) headerLayout.findViewById(R.id.tv_vip_level);
        vipSaleTips = (TextView) headerLayout.findViewById(R.id.tv_vip_sale_tips);

        // Horizontal welfare strip that can scroll sideways but never vertically, so vertical
        // drags go to the outer scroll view.
        welfareRecycler.setLayoutManager(new LinearLayoutManager(baseActivity, RecyclerView.HORIZONTAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                return true;
            }

            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        welfareAdapter = new AssetWelfareAdapter(baseActivity);
        welfareRecycler.setAdapter(welfareAdapter);
        notificationLayout = headerLayout.findViewById(R.id.rl_notification);
        // Hidden until handleSysNote decides a notification should be shown.
        notificationLayout.setVisibility(View.GONE);
        notificationLayout.setOnClickListener(onNotificationClick);
        serviceGroup = (LinearLayout) headerLayout.findViewById(R.id.asset_service_group);
        serviceRecycler = (RecyclerView) headerLayout.findViewById(R.id.asset_service_recycler_view);
        // Both scroll directions are turned off, so the service list lays out all its rows inside
        // ZwScrollView, which does the scrolling.
        serviceRecycler.setLayoutManager(new LinearLayoutManager(baseActivity, RecyclerView.VERTICAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }

            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        serviceAdapter = new AssetServiceAdapter(baseActivity);
        serviceRecycler.setAdapter(serviceAdapter);
        // Flips showAmount, sends a tracking event, swaps the eye icon, saves the choice for this
        // user and redraws without animation, so masking or unmasking takes effect at once instead
        // of counting up.
        hideAmountIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                showAmount = !showAmount;
                if (showAmount) {
                    TrackingUtil.onEvent(baseActivity, null, "Click", "资产数显示", "我的", null);
                } else {
                    TrackingUtil.onEvent(baseActivity, null, "Click", "资产数隐藏", "我的", null);
                }
                updateAmountVisibilityIcon();

                SharedPrefsUtil.putBoolean(Util.md5WithUserId("is_show_asset_money_amount_info"), showAmount);

                updateView(false);
            }
        });
    }

    /**
     * Injected like the toolbar fields; updateAccountInsurance shows or hides it.
     */
    @InjectView(R.id.tv_account_insurance)
    private TextView accountInsuranceTip;

    /**
     * Shows the tip only when a user exists, has account_insurance data, has not dismissed the
     * tip, and that data holds a "get_account_insurance_tip" entry; the entry's key is the text
     * and its value the URL. A tap saves the dismissal, so later calls return early and keep the
     * tip hidden.
     */
    private void updateAccountInsurance() {
        User user = QxfApplication.getCurrentUser();
        if (user == null || user.account_insurance == null) {
            accountInsuranceTip.setVisibility(View.GONE);
            return;
        }
        boolean hide = SharedPrefsUtil.getBoolean(Util.md5WithUserId("account_insurance_tips"));
        if (hide) {
            accountInsuranceTip.setVisibility(View.GONE);
            return;
        }
        KeyValue item = KeyValueUtil.findById(user.account_insurance, "get_account_insurance_tip");
        if (item != null) {
            accountInsuranceTip.setVisibility(View.VISIBLE);
            accountInsuranceTip.setText(item.key);
            accountInsuranceTip.setOnClickListener(v -> {
                SharedPrefsUtil.putBoolean(Util.md5WithUserId("account_insurance_tips"), true);
                ContextUtil.openWebUrl(getActivity(), item.value, 3);
                accountInsuranceTip.setVisibility(View.GONE);
            });
        } else {
            accountInsuranceTip.setVisibility(View.GONE);
        }
    }

    /**
     * The icon follows showAmount: an open eye while amounts are shown, a closed eye while masked.
     */
    private void updateAmountVisibilityIcon() {
        if (showAmount) {
            hideAmountIcon.setImageResource(R.drawable.icon_eye_show_asset);
        } else {
            hideAmountIcon.setImageResource(R.drawable.icon_eye_hide_asset);
        }
    }

    /**
     * Each resume re-reads the show-amount preference, reconciles the login state and reloads. A
     * true "refresh_asset" flag forces both a progress dialog and the refresh endpoint. Otherwise
     * a forced refresh happens only when the last successful load was not today. Example: last
     * load yesterday and flag false gives loadAssets(true, false, true). txLoad is true here, so a
     * failure shows no toast.
     */
    @Override
    public void onResume() {
        super.onResume();
        showAmount = SharedPrefsUtil.getBooleanOrDefault(Util.md5WithUserId("is_show_asset_money_amount_info"), true);
        checkLoginState();
        boolean refreshDueToOutterJump = SharedPrefsUtil.getBoolean("refresh_asset");
        loadAssets(true, refreshDueToOutterJump,
                refreshDueToOutterJump
                        || !DateUtils.isToday(SharedPrefsUtil.getLong("asset_refresh_time")));
        // Clears the flag after use, so it triggers at most one forced reload.
        SharedPrefsUtil.putBoolean("refresh_asset", false);
    }

    /**
     * Does nothing before views are bound. It always updates the top bar, but continues only when
     * the container's current tab is 4. A change from NoLogin to signed in reloads the cached
     * record for the new user and redraws; a change from signed in to NoLogin drops the record and
     * redraws. The style is then refreshed for the current login state.
     */
    private void checkLoginState() {
        if (!viewsBound) return;
        updateTopBar();
        if (4 != ((TabContainerActivity) baseActivity).getCurrentTab()) return;
        if (assetState == AssetState.NoLogin) {
            if (getAssetState() != AssetState.NoLogin) {
                assetsRecord = SharedPrefsUtil.getObject(Util.md5WithUserId("asserts_record"), AssetsRecord.class);
                // Reset first so a total from the previous user is not kept when the new cache has
                // no "total" entry.
                totalStatus = null;
                if (assetsRecord != null && assetsRecord.status != null) {
                    for (AssetStatus status : assetsRecord.status) {
                        if ("total".equalsIgnoreCase(status.id)) {
                            totalStatus = status;
                        }
                    }
                }
                updateView(false);
            }
        } else {
            if (getAssetState() == AssetState.NoLogin) {
                assetsRecord = null;
                updateView(false);
            }
        }
        updateTopBarStyle(QxfApplication.isLogin());
    }

    /**
     * Consumes one-shot routing values left in preferences. A pending asset id wins: both asset
     * keys are removed before the detail screen opens, so it opens once. In that case the method
     * returns before reading the account flag, so that flag stays stored for a later call.
     */
    private void handlePendingRoute() {
        String assetId = SharedPrefsUtil.getString("temp_asset_detail_param_asset_id");
        String from = SharedPrefsUtil.getString("temp_asset_detail_param_from");
        SharedPrefsUtil.removeOne("temp_asset_detail_param_asset_id");
        SharedPrefsUtil.removeOne("temp_asset_detail_param_from");
        if (!TextUtils.isEmpty(assetId)) {
            ContextUtil.openAssetDetailFrom(baseActivity, assetId, from);
            return;
        }
        boolean gotoMyAccount = SharedPrefsUtil.getBoolean("temp_asset_goto_my_account");
        SharedPrefsUtil.removeOne("temp_asset_goto_my_account");
        if (gotoMyAccount) {
            openAccountOrLogin();
        }
    }

    /**
     * The left icon opens the account screen or login. The menu opens trade records when signed in
     * and the More screen otherwise; its current text, set by updateTopBar, is the tracking label.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_toolbar_left:
                openAccountOrLogin();
                TrackingUtil.trackClick(baseActivity, baseActivity.getString(R.string.my_account));
                break;
            case R.id.tv_toolbar_menu:
                if (QxfApplication.isLogin()) {
                    startActivity(new Intent(baseActivity, TradeRecordActivity.class));
                } else {
                    startActivity(new Intent(baseActivity, MoreActivity.class));
                }
                TrackingUtil.trackClick(baseActivity, toolbarMenu.getText().toString());
                break;
        }
    }

    /**
     * Central redraw. The top bar, VIP info and insurance tip are refreshed in every state.
     * assetState is then recomputed; NewUser and HasAsset both go to bindAssetData, so the
     * difference between them is only kept in assetState.
     */
    private void updateView(boolean animateAmountValue) {
        updateTopBar();
        updateVipInfo();
        updateAccountInsurance();
        assetState = getAssetState();
        if (assetState == AssetState.NoLogin) {
            showNoLoginView();
        } else {
            noLoginView.setVisibility(View.GONE);
            bindAssetData(animateAmountValue);
        }
    }

    /**
     * Draws the VIP tag from the "icon" entry of vip_tags, and the VIP card from the "background",
     * "vip_level" and "sale_content" entries of sale_tips. Both tap handlers do nothing when
     * vip_level is missing. When vip_tags is null, the tag icon's visibility is left as it was.
     */
    private void updateVipInfo() {
        if (assetsRecord != null && assetsRecord.vip_level_info != null
                && assetsRecord.vip_level_info != null) {
            User.VipInfo vipInfo = assetsRecord.vip_level_info;
            if (vipInfo.vip_tags != null) {
                KeyValue iconPair = KeyValueUtil.findById(vipInfo.vip_tags, "icon");
                if (iconPair != null) {
                    vipTagIcon.setVisibility(View.VISIBLE);
                    Util.loadImage(vipTagIcon, iconPair.value);
                    vipTagIcon.setOnClickListener(v -> {
                        if (vipInfo.vip_level == null) return;
                        TrackingUtil.trackClick(baseActivity, "会员标签");
                        ContextUtil.openUrl(baseActivity, vipInfo.vip_level.extra);
                    });
                } else {
                    vipTagIcon.setVisibility(View.GONE);
                }
            }
            if (vipInfo.sale_tips != null) {
                vipInfoContainer.setVisibility(View.VISIBLE);
                KeyValue background = KeyValueUtil.findById(vipInfo.sale_tips, "background");
                KeyValue vipLevel = KeyValueUtil.findById(vipInfo.sale_tips, "vip_level");
                KeyValue saleContent = KeyValueUtil.findById(vipInfo.sale_tips, "sale_content");

                if (background != null) {
                    // The background arrives asynchronously, is scaled to screen width and set as
                    // the card background; on failure the previous background stays.
                    Util.fetchImage(background.value, new BaseImageListener() {
                        @Override
                        protected void onImageLoaded(Bitmap bitmap) {
                            Drawable drawable = new BitmapDrawable(BitmapResizeUtil.resizeToBitmapWidth(baseActivity, bitmap));
                            ViewCompat.setBackground(vipInfoContainer, drawable);
                        }

                        @Override
                        protected void onImageFailed() {
                        }
                    });
                }
                if (vipLevel != null) {
                    vipLevelText.setText(vipLevel.value);
                    ImageView vipLevelIcon = (ImageView) headerLayout.findViewById(R.id.iv_vip_level);
                    // Scales the level icon to the font_15 dimension height while keeping its
                    // aspect ratio. Example: a 60×20 bitmap and a target of 45 px give a width of
                    // 60 × 45 / 20 = 135 px.
                    Util.fetchImage(vipLevel.icon, new BaseImageListener() {
                        @Override
                        protected void onImageLoaded(Bitmap bitmap) {
                            int desiredHeight = Util.getDimensionPixels(R.dimen.font_15);
                            int desiredWidth = (bitmap.getWidth() * desiredHeight) / bitmap.getHeight();
                            vipLevelIcon.setImageBitmap(Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, true));
                        }

                        @Override
                        protected void onImageFailed() {

                        }
                    });
                }
                if (saleContent != null) {
                    vipSaleTips.setText(saleContent.value);
                }
                vipInfoContainer.setOnClickListener(v -> {
                    if (vipInfo.vip_level == null) return;
                    TrackingUtil.onEvent(baseActivity, "Click", "会员卡");
                    ContextUtil.openUrl(baseActivity, vipInfo.vip_level.extra);
                });
            } else {
                vipInfoContainer.setVisibility(View.GONE);
            }
        } else {
            vipTagIcon.setVisibility(View.GONE);
            vipInfoContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the lead image and float icon, wires register and login to open with origin extra 1,
     * and draws both placeholder images at screen width. When image_config holds a valid
     * stimulate_register_img, the top image is replaced asynchronously and becomes a link;
     * otherwise its click listener is cleared so an earlier link does not remain.
     */
    private void showNoLoginView() {
        leadImg.setVisibility(View.GONE);
        floatIcon.setVisibility(View.GONE);
        noLoginView.setVisibility(View.VISIBLE);
        noLoginView.findViewById(R.id.bt_register).setOnClickListener(v -> {
            Intent intent = BaseActivity.createRegisterIntent(baseActivity);
            intent.putExtra("where_url_come_from", 1);
            startActivity(intent);
            TrackingUtil.onEvent(baseActivity, "Button", "Click", getString(R.string.register), fragmentTitle, null);
        });
        noLoginView.findViewById(R.id.bt_login).setOnClickListener(v -> {
            Intent intent = BaseActivity.createLoginIntent(baseActivity);
            intent.putExtra("where_url_come_from", 1);
            startActivity(intent);
            TrackingUtil.onEvent(baseActivity, "Button", "Click", getString(R.string.login), fragmentTitle, null);
        });

        ImageView bottomImageView = (ImageView) noLoginView.findViewById(R.id.iv_no_login_bottom);
        Bitmap bottomBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_assets_no_login_bottom);
        bottomBitmap = BitmapResizeUtil.resizeToBitmapWidth(baseActivity, bottomBitmap);
        bottomImageView.setImageBitmap(bottomBitmap);

        ImageView topImageView = (ImageView) noLoginView.findViewById(R.id.iv_no_login_bg);
        Bitmap topBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_assets_no_login_bg);
        topBitmap = BitmapResizeUtil.resizeToBitmapWidth(baseActivity, topBitmap);
        topImageView.setImageBitmap(topBitmap);
        ImageConfig config = SharedPrefsUtil.getObject("image_config", ImageConfig.class);
        if (config != null
                && config.stimulate_register_img != null
                && config.stimulate_register_img.isValid(false)) {
            ImageInfoBean bean = config.stimulate_register_img;
            topImageView.setOnClickListener(v -> {
                ContextUtil.openUrl(baseActivity, bean.more_action_url);
                Map<String, String> map = new HashMap<>();
                map.put("urltype", "活动图片");
                TrackingUtil.onEvent(baseActivity, "Button", "Click", "url", fragmentTitle, map);
            });
            Util.fetchImage(bean.img_url, new BaseImageListener() {
                @Override
                protected void onImageLoaded(Bitmap bitmap) {
                    Bitmap topBitmap = BitmapResizeUtil.resizeToBitmapWidth(baseActivity, bitmap);
                    topImageView.setImageBitmap(topBitmap);
                }

                @Override
                protected void onImageFailed() {
                }
            });
        } else {
            topImageView.setOnClickListener(null);
        }
    }

    /**
     * Needs both the record and the total status, or nothing is drawn. The title is the KEY of the
     * "total_amount" entry. The amount counts up only when animation is requested and amounts are
     * visible; otherwise it is set directly or masked. The section updaters follow, and the banner
     * is drawn from updateHeaderIcons.
     */
    private void bindAssetData(boolean animTotalAmount) {
        if (assetsRecord == null || totalStatus == null) return;
        totalAssetTitle.setText(
                KeyValueUtil.getValueByType(totalStatus.total_stat, "total_amount", KeyValueUtil.TypeEnum.KEY)
        );
        if (animTotalAmount && showAmount) {
            // A missing or unparseable amount becomes 0, so the count-up then stays at zero.
            double calculatedTotalAmount = StringUtil.parseDoubleOrZero
                    (KeyValueUtil.getValueByType
                            (totalStatus.total_stat, "total_amount", KeyValueUtil.TypeEnum.VALUE)
                    );
            animateAmount(totalAssetValue, calculatedTotalAmount);
        } else {
            if (showAmount) {
                String s = KeyValueUtil.getValueByType(totalStatus.total_stat,
                        "total_amount", KeyValueUtil.TypeEnum.VALUE);
                totalAssetValue.setText(s);
            } else {
                totalAssetValue.setText("****");
            }
        }
        updateHeaderIcons();
        updateAmountVisibilityIcon();
        updateGainSection();
        updateNews(assetsRecord.asset_news);
        updateCategories();
        updateRecommend();
        updateWelfare();
        updateServices();
    }

    /**
     * No banner items hide both views. Exactly one item shows a single image that links to
     * item_url. Two or more show the auto-scrolling pager, cycling every 3000 ms and stopping
     * while touched. The adapter is created once and reused on later calls.
     */
    private void updateBanner() {
        if ((assetsRecord == null || assetsRecord.banner_items == null || assetsRecord.banner_items.length < 1)) {
            bannerLayout.setVisibility(View.GONE);
            encourageIcon.setVisibility(View.GONE);
            return;
        }

        if (assetsRecord.banner_items.length == 1) {
            bannerLayout.setVisibility(View.GONE);
            encourageIcon.setVisibility(View.VISIBLE);
            encourageIcon.setOnClickListener(v -> {
                ContextUtil.openUrl(baseActivity, assetsRecord.banner_items[0].item_url);
                TrackingUtil.trackClick(baseActivity, "banner");
            });
            Util.loadImage(encourageIcon, assetsRecord.banner_items[0].background_image_large);
        } else {
            bannerLayout.setVisibility(View.VISIBLE);
            encourageIcon.setVisibility(View.GONE);
            if (bannerAdapter == null) {
                bannerAdapter = new BannerPagerAdapter(getContext(), bannerPager, bannerIndicator) {


                    @Override
                    public int getLayoutRes() {
                        return R.layout.item_banner_invest_plan;
                    }

                    @Override
                    public String getHeaderTitle() {
                        return "资产页banner";
                    }
                };
            }

            bannerPager.setAdapter(bannerAdapter);
            bannerPager.setCycle(true);
            bannerPager.setDirection(1);
            bannerPager.setInterval(3000);
            bannerPager.setSlideBorderMode(1);
            bannerPager.setStopScrollWhenTouch(true);

            // Arrays.asList wraps the array as a fixed-size list without copying it.
            bannerAdapter.setBanners(Arrays.asList(assetsRecord.banner_items));
            bannerPager.startAutoScroll();
        }
    }

    /**
     * The evaluation icon comes from asset_icon, with the key as link and extra as image URL; the
     * float icon comes from bonus_info_item with the same layout. Either one is hidden when its
     * entry is missing.
     */
    public void updateHeaderIcons() {
        if (assetsRecord == null) return;
        if (assetsRecord.asset_icon != null) {
            evaluationIcon.setVisibility(View.VISIBLE);
            KeyValue iconPair = assetsRecord.asset_icon;
            evaluationIcon.setOnClickListener(v -> {
                ContextUtil.openUrl(baseActivity, iconPair.key);
                TrackingUtil.trackClick(baseActivity, "资产评分");
            });
            Util.loadImage(evaluationIcon, iconPair.extra);
        } else {
            evaluationIcon.setVisibility(View.GONE);
        }
        updateBanner();
        KeyValue bonusItem = assetsRecord.bonus_info_item;
        if (bonusItem == null) {
            floatIcon.setVisibility(View.GONE);
        } else {
            floatIcon.setVisibility(View.VISIBLE);
            Util.loadImage(floatIcon, bonusItem.extra);
            floatIcon.setOnClickListener(v -> {
                TrackingUtil.trackClick(baseActivity, "浮标");
                ContextUtil.openUrl(baseActivity, bonusItem.key);
            });
        }
    }

    /**
     * Looks up the total entry itself into a local variable that shadows the field, taking the
     * first match. The container is hidden when no total exists or when neither gain entry does. A
     * single missing gain is made INVISIBLE rather than GONE, so the other keeps its position.
     */
    private void updateGainSection() {
        if (assetsRecord == null) return;
        AssetStatus totalStatus = null;
        if (assetsRecord.status != null) {
            for (AssetStatus assetStatus : assetsRecord.status) {
                if ("total".equalsIgnoreCase(assetStatus.id)) {
                    totalStatus = assetStatus;
                    break;
                }
            }
        }
        if (totalStatus == null) {
            gainContainer.setVisibility(View.GONE);
            return;
        }
        KeyValue yesterdayGain = KeyValueUtil.findById(totalStatus.total_stat,
                "last_day_interest");
        KeyValue totalGain = KeyValueUtil.findById(totalStatus.total_stat,
                "total_interest");
        if (yesterdayGain == null && totalGain == null) {
            gainContainer.setVisibility(View.GONE);
            return;
        }
        gainContainer.setVisibility(View.VISIBLE);
        if (yesterdayGain != null) {
            yesterdayGainLayout.setVisibility(View.VISIBLE);
            yesterdayGainHint.setText(yesterdayGain.key);
            if (showAmount) {
                yesterdayGainContent.setText(yesterdayGain.value);
            } else {
                yesterdayGainContent.setText("****");
            }
        } else {
            yesterdayGainLayout.setVisibility(View.INVISIBLE);
        }
        if (totalGain != null) {
            totalGainLayout.setVisibility(View.VISIBLE);
            totalGainHint.setText(totalGain.key);
            if (showAmount) {
                totalGainContent.setText(totalGain.value);
            } else {
                totalGainContent.setText("****");
            }
        } else {
            totalGainLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The recommendation shows only when both its tip and its icon are non-empty. A tap acts only
     * when OuterTargetUtil accepts the target, and reads totalStatus at tap time, so a later
     * reload changes where it leads.
     */
    private void updateRecommend() {
        if (totalStatus == null
                || totalStatus.recommend_target == null
                || TextUtils.isEmpty(totalStatus.recommend_target.recommend_tip)
                || TextUtils.isEmpty(totalStatus.recommend_target.icon)) {
            recommendGroup.setVisibility(View.GONE);
            return;
        }
        recommendGroup.setVisibility(View.VISIBLE);
        recommendGroup.setOnClickListener(v -> {
            if (OuterTargetUtil.isValidTarget(totalStatus.recommend_target)) {
                OuterTargetUtil.handleOuterTarget(baseActivity, totalStatus.recommend_target, null);
                TrackingUtil.trackClick(baseActivity, totalStatus.recommend_target.recommend_tip);
            }
        });
        if (TextUtils.isEmpty(totalStatus.recommend_target.recommend_tip)) {
            recommendTip.setVisibility(View.GONE);
        } else {
            recommendTip.setVisibility(View.VISIBLE);
            recommendTip.setText(totalStatus.recommend_target.recommend_tip);
            // The arrow is tinted with the color_fe636c resource next to the tip text.
            Drawable drawable = ResourceUtil.getTintedDrawableById(baseActivity, R.drawable.ic_asset_news_arrow, R.color.color_fe636c);
            recommendArrow.setImageDrawable(drawable);
        }
        Util.loadImage(recommendIcon, totalStatus.recommend_target.icon);
    }

    /**
     * Hidden when the welfare array is null or empty; otherwise the adapter receives the array.
     */
    private void updateWelfare() {
        if (assetsRecord == null || assetsRecord.welfare == null || assetsRecord.welfare.length == 0) {
            welfareGroup.setVisibility(View.GONE);
        } else {
            welfareGroup.setVisibility(View.VISIBLE);
            welfareAdapter.setItems(assetsRecord.welfare);
        }
    }

    /**
     * Same rule as welfare: a null or empty services array hides the group.
     */
    private void updateServices() {
        if (assetsRecord == null || assetsRecord.services == null || assetsRecord.services.length == 0) {
            serviceGroup.setVisibility(View.GONE);
        } else {
            serviceGroup.setVisibility(View.VISIBLE);
            serviceAdapter.setItems(assetsRecord.services);
        }
    }

    /**
     * Passes the new red-dot map to both inflaters and rebuilds the category rows so the dots
     * redraw.
     */
    @Subscribe
    public void onEvent(RefreshAssetRedPointEvent event) {
        categoryInflater.setRedDotMap(event.redPointStates);
        withdrawInflater.setRedDotMap(event.redPointStates);
        updateCategories();
    }

    /**
     * A deposit event forces a server refresh; txLoad is false, so a failure shows a toast.
     */
    @Subscribe
    public void onEvent(OnSaveMoneyEvent saveMoneyEvent) {
        loadAssets(false, false, true);
    }

    /**
     * A pension redemption reloads the assets the same way.
     */
    @Subscribe
    public void onEvent(OnPensionRedeemEvent pensionEvent) { //养老产品赎回成功 更新资产
        loadAssets(false, false, true);
    }

    /**
     * A VIP update reloads the assets, which also carries the new vip_level_info.
     */
    @Subscribe
    public void onEvent(OnRefreshVipInfoEvent vipInfoEvent) { //更新vip 更新资产
        loadAssets(false, false, true);
    }

    /**
     * Rebuilds every row from scratch on each call, so rows never pile up. An optional balance row
     * from the user's bonus info comes first; then each category that has a "category" entry gets
     * a row, and the others are skipped. When the record or its categories are null, the method
     * returns before clearing, so the old rows stay.
     */
    private void updateCategories() {
        if (baseActivity == null) return;
        if (assetsRecord == null || assetsRecord.asset_categories == null) return;
        categoriesContainer.removeAllViews();
        if (QxfApplication.isLogin() && QxfApplication.getCurrentUser() != null && QxfApplication.getCurrentUser().bonus_info != null) {
            KeyValue[] bonusInfo = QxfApplication.getCurrentUser().bonus_info;
            KeyValue assetBalance = KeyValueUtil.findById(bonusInfo, "assets_tip");
            if (assetBalance != null) {
                View cv = withdrawInflater.createView(baseActivity, categoriesContainer);
                ImageView iconView = (ImageView) cv.findViewById(R.id.iv_icon);
                iconView.setImageResource(R.drawable.icon_asset_balance_logo);
                cv.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        TrackingUtil.onEvent(baseActivity, "Click", assetBalance.key);
                        ContextUtil.showRedPacketFromValues(baseActivity, bonusInfo);
                    }
                });
                withdrawInflater.bindView(cv, assetBalance, showAmount);
                categoriesContainer.addView(cv);
            }
        }
        for (AssetsRecord.CategoryItems category : assetsRecord.asset_categories) {
            KeyValue keyValue = KeyValueUtil.findById(category.category_items, "category");
            if (keyValue == null) continue;
            View cv = categoryInflater.createView(baseActivity, categoriesContainer);
            bindCategoryItem(category, cv);
            categoryInflater.bindView(cv, category, showAmount);
            categoriesContainer.addView(cv);
        }
    }

    /**
     * Marks the category's red point as read while binding, then sets the icon and tap action by
     * the category key. The row view's tag, read as a String, is the tracking label and the title
     * passed on. Keys that match no branch get neither an icon nor a click listener here.
     */
    private void bindCategoryItem(AssetsRecord.CategoryItems categoryItemsDetail, View iv) {
        if (categoryItemsDetail == null || iv == null) return;
        KeyValue category = KeyValueUtil.findById(categoryItemsDetail.category_items, "category");
        if (category == null) return;
        AssetRedPointUtil.markRedPointRead(category.key);
        if ("normal".equalsIgnoreCase(category.key)) {
            ImageView iconView = (ImageView) iv.findViewById(R.id.iv_icon);
            iconView.setImageResource(R.drawable.icon_asset_normal_logo);
            iv.setOnClickListener(v -> {
                TrackingUtil.trackClick(baseActivity, (String) v.getTag());
                // "normal" rows switch to tab one when the category value is "product_list"; other
                // values open the normal category screen.
                if (category.value.equalsIgnoreCase("product_list")) {
                    ContextUtil.goToTabOne(baseActivity);
                } else {
                    ContextUtil.openAssetCategory(baseActivity, "normal", (String) v.getTag());
                }
            });
        } else if ("fund".equalsIgnoreCase(category.key)) {
            ImageView iconView = (ImageView) iv.findViewById(R.id.iv_icon);
            iconView.setImageResource(R.drawable.icon_asset_fund_logo);
            iv.setOnClickListener(v -> {
                TrackingUtil.trackClick(baseActivity, (String) v.getTag());
                if (category.value.equalsIgnoreCase("product_list")) {
                    ContextUtil.goToTabThree(baseActivity);
                } else {
                    ContextUtil.openAssetCategory(baseActivity, "fund", (String) v.getTag());
                }
            });
        } else if ("portfolio_pension".equalsIgnoreCase(category.key) || "portfolio_education".equalsIgnoreCase(category.key)) {
            if ("portfolio_pension".equalsIgnoreCase(category.key)) {
                ImageView iconView = (ImageView) iv.findViewById(R.id.iv_icon);
                iconView.setImageResource(R.drawable.icon_asset_pension_logo);
            } else {
                ImageView iconView = (ImageView) iv.findViewById(R.id.iv_icon);
                iconView.setImageResource(R.drawable.icon_asset_child_edu_logo);
            }
            iv.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void onSingleClick(View v) {
                    // Opens the asset detail when a non-empty "asset_id" entry exists; otherwise
                    // opens the category value if it is an http URL; otherwise restarts the tab
                    // container on tab 2.
                    TrackingUtil.trackClick(baseActivity, (String) v.getTag());
                    KeyValue assetIdKeyValue = KeyValueUtil.findById
                            (categoryItemsDetail.category_items, "asset_id");
                    if (assetIdKeyValue != null && !TextUtils.isEmpty(assetIdKeyValue.value)) {
                        ContextUtil.openAssetDetail(baseActivity, assetIdKeyValue.value);
                    } else {
                        KeyValue categoryValue = KeyValueUtil.findById
                                (categoryItemsDetail.category_items, "category");
                        if (categoryValue != null && StringUtil.isHttpUrl(categoryValue.value)) {
                            ContextUtil.openUrl(baseActivity, categoryValue.value);
                        } else { // ugly codes
                            Intent intent = new Intent(baseActivity, TabContainerActivity.class);
                            intent.putExtra("tab", 2);
                            startActivity(intent);
                        }
                    }
                }
            });
        } else if ("suixinbao".equalsIgnoreCase(category.key)) {
            ImageView iconView = (ImageView) iv.findViewById(R.id.iv_icon);
            iconView.setImageResource(R.drawable.icon_asset_sxb_logo);
            iv.setOnClickListener(v -> {
                TrackingUtil.trackClick(baseActivity, (String) v.getTag());
                // "product_detail" opens the product whose id is parsed from extra; an unparseable
                // id becomes 0.
                if (category.value.equalsIgnoreCase("product_detail")) {
                    baseActivity.openProductDetailById(StringUtil.parseLongOrZero(category.extra));
                } else {
                    ContextUtil.startSuiXBAsset(baseActivity, "suixinbao", (String) v.getTag());
                }
            });
        }
        // This chain is separate from the first, but neither of its keys appears there, so each
        // row still gets at most one handler.
        if ("balance_account".equalsIgnoreCase(category.key)) {//余额账户
            ImageView iconView = (ImageView) iv.findViewById(R.id.iv_icon);
            iconView.setImageResource(R.drawable.icon_asset_balance_logo);
            iv.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    TrackingUtil.trackClick(baseActivity, (String) v.getTag());
                    ContextUtil.goToBalanceAccount(baseActivity);
                }
            });
        } else if ("portfolio_house".equalsIgnoreCase(category.key)) {//安居
            ImageView iconView = (ImageView) iv.findViewById(R.id.iv_icon);
            iconView.setImageResource(R.drawable.icon_asset_housing_logo);
            iv.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void onSingleClick(View v) {
                    TrackingUtil.trackClick(baseActivity, (String) v.getTag());
                    KeyValue assetIdKeyValue = KeyValueUtil.findById
                            (categoryItemsDetail.category_items, "asset_id");
                    if (assetIdKeyValue != null && !TextUtils.isEmpty(assetIdKeyValue.value)) {
                        ContextUtil.openAssetDetail(baseActivity, assetIdKeyValue.value);
                    } else {
                        KeyValue categoryValue = KeyValueUtil.findById
                                (categoryItemsDetail.category_items, "category");
                        if (categoryValue != null && StringUtil.isHttpUrl(categoryValue.value)) {
                            ContextUtil.openUrl(baseActivity, categoryValue.value);
                        } else { // ugly codes
                            Intent intent = new Intent(baseActivity, TabContainerActivity.class);
                            intent.putExtra("tab", 2);
                            startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows the news strip unless its id equals the id saved after the last tap. A tap opens the
     * URL, saves the id so this news stays hidden later, and hides the strip. newsIcon is cast to
     * NetworkImageView, so the layout must supply that class.
     */
    private void updateNews(UrlTipIcon news) {
        if (news == null || news.id == SharedPrefsUtil.getLong(Util.md5WithUserId("asset_news_id"))) {
            newsLayout.setVisibility(View.GONE);
        } else {
            newsLayout.setVisibility(View.VISIBLE);
            newsTip.setText(TextUtils.isEmpty(news.tip) ? "" : news.tip);
            ((NetworkImageView) newsIcon).setImageUrl(news.icon, RequestManager.getImageLoader());
            newsLayout.setOnClickListener(v -> {
                ContextUtil.openUrl(baseActivity, news.url);
                SharedPrefsUtil.putLong(Util.md5WithUserId("asset_news_id"), news.id);
                newsLayout.setVisibility(View.GONE);
            });
        }
    }

    /**
     * Counts a TextView from 0 up to amount over animDuration. The evaluator interpolates linearly
     * in the animator's fraction; for amount 1000, a fraction of 0.25 gives 250, formatted by
     * DecimalUtil. If amounts are hidden mid-run the animator cancels, and both the end and cancel
     * handlers write the final value or "****".
     */
    private void animateAmount(TextView tv, double amount) {
        ValueAnimator va = ValueAnimator.ofObject(new TypeEvaluator<Double>() {
            @Override
            public Double evaluate(float fraction, Double startValue, Double endValue) {
                return startValue + (endValue - startValue) * fraction;
            }
        }, 0d, amount);
        va.setDuration(animDuration);
        va.addUpdateListener(animation -> {
            if (!showAmount) {
                va.cancel();
            } else {
                double value = (double) animation.getAnimatedValue();
                tv.setText(DecimalUtil.formatAmount(value));
            }
        });
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                if (showAmount) {
                    tv.setText(DecimalUtil.formatAmount(amount));
                } else {
                    tv.setText("****");
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

                if (showAmount) {
                    tv.setText(DecimalUtil.formatAmount(amount));
                } else {
                    tv.setText("****");
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        va.start();
    }

    /**
     * txLoad true suppresses the failure toast, needLoadingDlg shows a progress dialog for the
     * request, and forceRefresh picks the refresh endpoint over the normal one. Without a login
     * the record is cleared and the failure path runs without any request.
     */
    public void loadAssets(boolean txLoad, boolean needLoadingDlg, boolean forceRefresh) {
        if (!QxfApplication.isLogin()) {
            assetsRecord = null;
            onLoadFailed(!txLoad);
            return;
        }
        if (ptrManager != null) {
            ptrManager.requestSecondFloor();
        }
        ResponseListener responseListener = new ResponseListener(baseActivity,
                needLoadingDlg ? DialogUtil.showProgressDialog(baseActivity) : null) {
            @Override
            protected void onSuccess(JSONObject jsonObject) {
                // A missing return_code reads as -1 and is handled like any non-zero code, as a
                // failure.
                int code = jsonObject.optInt("return_code", -1);
                if (baseActivity == null) return;
                if (code != 0) {
                    onLoadFailed(!txLoad);
                    return;
                }
                SharedPrefsUtil.putLong("asset_ts", jsonObject.optLong("ts"));
                // This time stamp drives the isToday check in onResume, so a second resume on the
                // same day loads without forcing a refresh.
                SharedPrefsUtil.putLong("asset_refresh_time",
                        System.currentTimeMillis());
                final AssetsRecord assetsRecord =
                        GsonUtil.fromJson(jsonObject.toString(), AssetsRecord.class);
                ptrRefreshLayout.refreshComplete();
                // The refresh header is closed first, and the new data is applied 400 ms later on
                // the header's view queue.
                headerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onAssetsLoaded(assetsRecord, txLoad);
                    }
                }, 400);
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                // Network errors take the same failure path as a non-zero return_code.
                onLoadFailed(!txLoad);
                return false;
            }
        };
        if (forceRefresh) {
            AssetHttper.refreshAssetList(responseListener);
        } else {
            AssetHttper.requestAssetList(responseListener);
        }
    }

    /**
     * Closes the refresh header, shows a toast only when asked, and redraws from whatever record
     * is present, which is the cached one or null.
     */
    private void onLoadFailed(boolean notifyUser) {
        ptrRefreshLayout.refreshComplete();
        if (notifyUser) {
            baseActivity.showToastResource(R.string.fail_load_asset_message, Toast.LENGTH_SHORT);
        }
        updateView(false);
    }

    /**
     * Keeps the previous total for comparison. If the new record has no "total" entry, totalStatus
     * keeps its old value. The amount animates on the first load, when any of the three total
     * values changed, or when the load was not a transaction load. Example: a resume with
     * unchanged amounts after the first load draws without animation. The record is then saved as
     * the new cache for this user.
     */
    private void onAssetsLoaded(AssetsRecord assetsRecord, boolean trxLoad) {
        AssetStatus oldTotalStat = totalStatus;
        this.assetsRecord = assetsRecord;
        if (this.assetsRecord.status != null) {
            for (AssetStatus assetStatus : this.assetsRecord.status) {
                if ("total".equalsIgnoreCase(assetStatus.id)) {
                    totalStatus = assetStatus;
                    break;
                }
            }
        }
        updateView(firstLoad || isStatusChanged(oldTotalStat, totalStatus) || !trxLoad);
        firstLoad = false;
        SharedPrefsUtil.putObject(Util.md5WithUserId("asserts_record"), assetsRecord);
    }

    /**
     * A missing status on either side counts as changed. Otherwise the total amount, the previous
     * day's interest and the total interest values are compared as case-insensitive strings, and
     * any difference counts as changed.
     */
    private boolean isStatusChanged(AssetStatus statusOld, AssetStatus statusNew) {
        if (statusNew == null || statusOld == null) return true;
        String oldAmount = KeyValueUtil.getValueByType(statusNew.total_stat, "total_amount",
                KeyValueUtil.TypeEnum.VALUE);
        String latAmount = KeyValueUtil.getValueByType(statusOld.total_stat, "total_amount",
                KeyValueUtil.TypeEnum.VALUE);
        if (!oldAmount.equalsIgnoreCase(latAmount)) return true;
        String oldRewards = KeyValueUtil.getValueByType(statusNew.total_stat, "last_day_interest",
                KeyValueUtil.TypeEnum.VALUE);
        String latRewards = KeyValueUtil.getValueByType(statusOld.total_stat, "last_day_interest",
                KeyValueUtil.TypeEnum.VALUE);
        if (!oldRewards.equalsIgnoreCase(latRewards)) return true;
        String oldTotalRewards = KeyValueUtil.getValueByType(statusNew.total_stat, "total_interest",
                KeyValueUtil.TypeEnum.VALUE);
        String latTotalRewards = KeyValueUtil.getValueByType(statusOld.total_stat, "total_interest",
                KeyValueUtil.TypeEnum.VALUE);
        if (!oldTotalRewards.equalsIgnoreCase(latTotalRewards)) return true;
        return false;
    }

    /**
     * Without data the user is not treated as new. New means no ongoing asset groups with assets,
     * total interest of 0 or less, and total amount of 0 or less. Example: amount "0.00", interest
     * "0" and no groups give true; unparseable values count as 0.
     */
    private boolean isNewUser() {
        if (assetsRecord == null || totalStatus == null) return false;
        if (hasOngoingAssets()) return false;
        if (StringUtil.parseDoubleOrZero(KeyValueUtil.getValueByType(
                totalStatus.total_stat, "total_interest", KeyValueUtil.TypeEnum.VALUE)) > 0)
            return false;
        return StringUtil.parseDoubleOrZero(KeyValueUtil.getValueByType(
                totalStatus.total_stat, "total_amount", KeyValueUtil.TypeEnum.VALUE)) <= 0;
    }

    /**
     * True as soon as any ongoing group holds at least one asset; null groups or empty arrays
     * count as none.
     */
    private boolean hasOngoingAssets() {
        if (assetsRecord == null) return false;
        if (assetsRecord.ongoing_assets_groups == null) return false;
        for (AssetGroup group : assetsRecord.ongoing_assets_groups) {
            if (group.assets != null && group.assets.length > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The login check comes first, so a stale record never turns a signed-out user into NewUser or
     * HasAsset.
     */
    private AssetState getAssetState() {
        if (QxfApplication.isLogin()) {
            if (isNewUser()) {
                return AssetState.NewUser;
            } else {
                return AssetState.HasAsset;
            }
        } else {
            return AssetState.NoLogin;
        }
    }

    @Override
    public void refreshTab() {
        checkLoginState();
        handlePendingRoute();
    }

    /**
     * Pairs with the register call in onCreate.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * This can be called before initView binds the refresh layout, hence the null check.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (ptrRefreshLayout != null) {
            ptrRefreshLayout.setUserVisible(isVisibleToUser);
        }
    }

    /**
     * Signed out: a placeholder avatar and the More label. Signed in: the user's avatar and the
     * trade-records label, which onClick relies on to choose its target.
     */
    private void updateTopBar() {
        if (!QxfApplication.isLogin()) {
            toolbarMenu.setText(R.string.more);
            toolbarLeftIcon.setImageResource(R.drawable.icon_avatar_placeholder);
        } else {
            toolbarMenu.setText(R.string.trade_records);
            Util.loadUserAvatar(baseActivity, toolbarLeftIcon);
        }
    }

    /**
     * Reads the sysNote field at tap time. An H5 note opens its context URL, an order-history note
     * opens trade records, and any other note does nothing.
     */
    View.OnClickListener onNotificationClick = v -> {
        if (sysNote == null) return;
        if (sysNote.isH5()) {
            ContextUtil.openUrl(baseActivity, sysNote.context);
        } else if (sysNote.isGotoOrderHistory()) {
            startActivity(new Intent(baseActivity, TradeRecordActivity.class));
        }
    };

    /**
     * Stores the note first so a deferred call can replay it. Before the view exists, the call
     * only sets pendingNotification. The strip shows for a non-null note unless the state is
     * NoLogin, so the Init state still shows it. The forward arrow appears only for notes that
     * onNotificationClick can act on.
     */
    @Override
    public void handleSysNote(SysNote sysNote) {
        this.sysNote = sysNote;
        if (!isViewCreated()) {
            pendingNotification = true;
            return;
        }
        if (sysNote != null && assetState != AssetState.NoLogin) {
            notificationLayout.setVisibility(View.VISIBLE);
            ImageView icon = (ImageView) notificationLayout.findViewById(R.id.img_notification_icon);
            TextView content = (TextView) notificationLayout.findViewById(R.id.tv_notification_text);
            content.setText(sysNote.message);
            ImageView forwardIcon = (ImageView) notificationLayout.findViewById(R.id.img_notification_forward);
            if (sysNote.isH5() || sysNote.isGotoOrderHistory()) {
                forwardIcon.setVisibility(View.VISIBLE);
            } else {
                forwardIcon.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(sysNote.icon)) {
                icon.setVisibility(View.VISIBLE);
                Util.loadImage(icon, sysNote.icon);
            } else {
                icon.setVisibility(View.GONE);
            }
        } else {
            notificationLayout.setVisibility(View.GONE);
        }
        pendingNotification = false;
    }

    /**
     * Init is only the starting value; getAssetState never returns it.
     */
    private enum AssetState {
        NoLogin,
        NewUser,
        HasAsset,
        Init
    }

}
