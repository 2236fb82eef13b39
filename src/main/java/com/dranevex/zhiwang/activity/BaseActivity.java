/*
 * Base screen that every activity in the app extends, carrying shared page tracking, toolbar
 * styling, one managed dialog slot, and a relock check that starts the gesture or fingerprint
 * screens after the app has been paused longer than a timeout. It also drives the shared money
 * flows (buying products, pension and house plans, recharge, withdraw, appointments) as chains of
 * HTTP callbacks that may open other screens. When a flow must leave for a login, real-name,
 * password or trusteeship page, it first stores what it needs in resultBundle (and, for login,
 * pendingAction). It then starts that page for a request code, and onActivityResult reads the
 * stored values by that code and resumes the same flow. The static currentActivity is reassigned
 * in onCreate, onStart and onResume, so it names the screen most recently brought forward.
 */
package com.dranevex.zhiwang.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.ActivityInjector;
import com.dranevex.tracking.TrackingAgent;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.asset.AppointmentActivity;
import com.dranevex.zhiwang.activity.balance.BalanceAccountActivity;
import com.dranevex.zhiwang.activity.balance.BalanceChargeActivity;
import com.dranevex.zhiwang.activity.balance.BalanceWithdrawActivity;
import com.dranevex.zhiwang.activity.buy.BuyActivity;
import com.dranevex.zhiwang.activity.buy.BuyHJSActivity;
import com.dranevex.zhiwang.activity.buy.BuyPortfolioPlanActivity;
import com.dranevex.zhiwang.activity.buy.ChooseDueDateActivity;
import com.dranevex.zhiwang.activity.buy.CrowdfundingBuyActivity;
import com.dranevex.zhiwang.activity.buy.FirstBuyGuideActivity;
import com.dranevex.zhiwang.activity.buy.LiquidateBuyActivity;
import com.dranevex.zhiwang.activity.buy.RealNameActivity;
import com.dranevex.zhiwang.activity.buy.SetHousePlanActivity;
import com.dranevex.zhiwang.activity.buy.SetPensionPlanActivity;
import com.dranevex.zhiwang.activity.buy.ZanQianBaoBuyActivity;
import com.dranevex.zhiwang.activity.buy.fund.ConfirmBuyFundCombination;
import com.dranevex.zhiwang.activity.buy.fund.FundAutoInvestBuyActivity;
import com.dranevex.zhiwang.activity.buy.fund.FundBuyActivity;
import com.dranevex.zhiwang.activity.buy.legal.LegalLiquidateBuyActivity;
import com.dranevex.zhiwang.activity.buy.legal.LegalRealNameActivity;
import com.dranevex.zhiwang.activity.house.HousePortfolioPlanActivity;
import com.dranevex.zhiwang.activity.lock.InputGestureActivity;
import com.dranevex.zhiwang.activity.lock.VerifyFingerprintActivity;
import com.dranevex.zhiwang.activity.more.AlarmSettingActivity;
import com.dranevex.zhiwang.activity.product.ProductDetailActivity;
import com.dranevex.zhiwang.activity.productlist.DiscountProductListActivity;
import com.dranevex.zhiwang.activity.register.LoginRegisterActivity;
import com.dranevex.zhiwang.activity.tradepwd.ModifyTradePasswordAuthActivity;
import com.dranevex.zhiwang.activity.tradepwd.SetTradePasswordAuthActivity;
import com.dranevex.zhiwang.bean.AboutUsUrls;
import com.dranevex.zhiwang.bean.AssetParams;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.Bonus;
import com.dranevex.zhiwang.bean.BuyParams;
import com.dranevex.zhiwang.bean.Contract;
import com.dranevex.zhiwang.bean.Coupons;
import com.dranevex.zhiwang.bean.DeliveryAddressInfoBean;
import com.dranevex.zhiwang.bean.HousePlan;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.MsgAlert;
import com.dranevex.zhiwang.bean.PensionPlan;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.bean.RechargeBean;
import com.dranevex.zhiwang.bean.Reminders;
import com.dranevex.zhiwang.bean.Trusteeship;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.AccountUpgradeDialog;
import com.dranevex.zhiwang.dialog.CreditDialog;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.event.LoginOrOutEvent;
import com.dranevex.zhiwang.event.RefreshAlertEvent;
import com.dranevex.zhiwang.event.RefreshProductEvent;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.ConfigHttper;
import com.dranevex.zhiwang.http.ContractHttper;
import com.dranevex.zhiwang.http.DefaultImageListener;
import com.dranevex.zhiwang.http.MoreHttper;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.http.QxfResponseListener;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.provider.ScreenShotManager;
import com.dranevex.zhiwang.receiver.AlarmSettingReceiver;
import com.dranevex.zhiwang.receiver.UnlockReceiver;
import com.dranevex.zhiwang.ui.Toast;
import com.dranevex.zhiwang.util.AmountUtil;
import com.dranevex.zhiwang.util.CTTrackCallbackImpl;
import com.dranevex.zhiwang.util.ConfigCallback;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.CookieUtil;
import com.dranevex.zhiwang.util.DetectEmulatorUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.Log;
import com.dranevex.zhiwang.util.MsgAlertHandle;
import com.dranevex.zhiwang.util.NotificationUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TopSnackbarUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.reflect.TypeToken;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * app基础Activity
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Request codes published as mutable statics; no method of this class reads any of the three.
     */
    public static int requestCodeVerify = 7101;
    public static int requestCodeCoupon = 1101;
    public static int requestCodeSecond = 7102;
    /**
     * Coupons for the buy flow, filled from intent extras, from a buy response (the whole response
     * JSON parsed as Coupons) or from a plan-status response; putCommonExtras forwards it as a
     * Serializable extra.
     */
    public Coupons coupons;
    /**
     * Shared pointer to the screen that most recently ran onCreate, onStart or onResume; the last
     * of those calls wins, and nothing in this class clears it.
     */
    public static BaseActivity currentActivity;
    /**
     * One receiver instance shared by all screens; registerScreenOnReceiver registers it for
     * screen-on broadcasts when a lock switch is on and the screen is already off at pause time.
     */
    public static final UnlockReceiver unlockReceiver = new UnlockReceiver();
    /**
     * Created in onCreate before readIntentExtras and removed in onDestroy; trackPageView posts
     * its delayed retry here, so it must exist by onResume.
     */
    protected Handler handler;
    protected Toolbar toolbar;
    protected TextView titleView, subTitleView;
    /**
     * Bonuses are held as an array but cross screens as one JSON string; readIntentExtras and
     * putCommonExtras do the two conversions.
     */
    protected Bonus[] bonuses;
    protected String trackingSource = "qxf";
    /**
     * Created on first use by showTradePasswordInputFull and then reused, with the previous entry
     * cleared before each showing.
     */
    protected InputTradePasswordDialog tradePasswordDialog;
    protected Product product;

    protected Toast toast;
    /**
     * Title given to setTitle before the toolbar views were found; setupToolbarFull applies it,
     * and getToolbarTitleText falls back to it while titleView is still null.
     */
    private String pendingTitle;
    /**
     * The single dialog this screen tracks; showManagedDialog dismisses it before showing another,
     * and onDestroy dismisses it so no window outlives the screen.
     */
    private Dialog currentDialog;
    /**
     * Kick-out dialog kept apart from currentDialog so that a second code-3 error arriving while
     * it is showing does not stack another dialog.
     */
    private AlertDialog alertDialog;
    /**
     * Work waiting on the login screen started for request code 5005; the 5005 branch of
     * onActivityResult runs it once and sets this back to null.
     */
    private Runnable pendingAction;
    /**
     * Scratch store that carries flow state across startActivityForResult round trips. For
     * example, fetchHousePlan puts portfolio_house_id here before handing off with code 7017, and
     * the 7017 branch of onActivityResult reads that id, calls fetchHousePlan again and clears the
     * bundle. Most resume branches clear it after reading, so values from one flow do not leak
     * into the next.
     */
    private Bundle resultBundle = new Bundle();
    /**
     * Mirror of the ids in the most recent BuyParams, rewritten by every buy entry point before
     * requestBuyProduct; verifyBuyParams builds its own local AssetParams of the same name instead
     * of reading this field.
     */
    protected AssetParams assetParams = new AssetParams();
    /**
     * Empty by default; putCommonExtras forwards it only when non-empty, so an empty target never
     * overwrites one already set on the outgoing intent.
     */
    protected String nextTarget = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Handler creation must come before readIntentExtras and before onResume, because
        // trackPageView may post a delayed retry to it.
        super.onCreate(savedInstanceState);
        currentActivity = this;
        ActivityInjector.inject(this);
        handler = new Handler();
        readIntentExtras();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Calling getResources here makes the font-scale reset below run before the framework
        // applies the new configuration.
        if (newConfig.fontScale != 1) {
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources() {
        // Each access checks the font scale, and when the system setting is anything other than 1
        // it overwrites the resource configuration with defaults. setToDefaults sets fontScale
        // back to 1, so text keeps the same size whatever the user chose in system settings, and
        // later calls find 1 and skip the update. For example, a scale of 1.3 is reset to 1 on the
        // first call.
        Resources res = super.getResources();
        if (res.getConfiguration().fontScale != 1) {//非默认值
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();//设置默认
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    /**
     * Every key is optional: a missing intent, missing extras or an absent key leaves the field at
     * its default. Subclasses can override this to read more keys; it runs from onCreate.
     */
    protected void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) return;
        Bundle extras = intent.getExtras();
        if (extras == null) return;
        if (extras.containsKey("product")) {
            // Read with get() and cast because putCommonExtras writes the product as a
            // Serializable object.
            product = (Product) extras.get("product");
        }

        if (extras.containsKey("next_target")) {
            nextTarget = extras.getString("next_target");
        }

        if (extras.containsKey("bonuses")) {
            // Bonuses travel as a JSON string because putCommonExtras writes them with toJson.
            // Product and coupons travel as serialized objects.
            bonuses = GsonUtil.fromJson(extras.getString("bonuses"), Bonus[].class);
        }
        if (extras.containsKey("coupons")) {
            coupons = (Coupons) extras.getSerializable("coupons");
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The back-arrow toolbar is set up here only if a subclass did not build one during
        // onCreate; by post-create the content view exists, so the tb_toolbar lookup can succeed.
        super.onPostCreate(savedInstanceState);
        if (null == toolbar) {
            setupToolbarWithBack(true);
        }
        // Click tracking is attached after the toolbar setup so that the toolbar views are present
        // when TrackingAgent wires up clicks.
        TrackingAgent.setClickListener(new CTTrackCallbackImpl(this));
        TrackingAgent.trackClicks(this);
    }

    @Override
    protected void onDestroy() {
        if (null != handler) {
            // Removing every pending callback cancels the delayed page-title retry from
            // trackPageView; the handler is then nulled so nothing else posts to it after
            // destruction.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        dismissCurrentDialog();
        // Screenshot observers are released here; onPause already unregisters them, and onResume
        // registers them again.
        ScreenShotManager.getInstance().releaseActivity(this);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reassigned on every resume so that currentActivity follows the screen the user is
        // actually looking at.
        currentActivity = this;

        trackPageView();
        // The Launch tracking event fires whenever the pause-to-resume gap exceeds the timeout,
        // even on lock-exempt screens. It carries the emulator-detection map plus an "allowpush"
        // value of "on" or "off".
        if (isScreenLockTimeout()) {
            Map<String, String> emulatorInfo = DetectEmulatorUtil.collectEmulatorInfo(this);
            emulatorInfo.put("allowpush", (NotificationUtil.isNotificationEnabled()) ? "on" : "off");
            TrackingUtil.onEvent(this, "Launch", "Launch", emulatorInfo);
        }

        // Lock-exempt screens skip both the reminder sync and the unlock screens; other screens
        // resync alarms before starting the unlock screens, each time the gap exceeds the timeout.
        if (!isLockExempt() && isScreenLockTimeout()) {
            syncAlarmReminders();
            startUnlockActivities();
        }

        // Registered on each resume and removed in onPause, so screenshot observation is active
        // only while this screen is in front.
        ScreenShotManager.getInstance().registerObservers(this);
    }

    /**
     * Page-view tracking needs a title. When the title is still empty at resume (for example, set
     * later by a subclass), it retries once after 1000 ms and gives up if the title is still empty
     * then. The product parameters are captured before the delay, so the retry reports the product
     * as it was at resume.
     */
    protected void trackPageView() {
        String pageTitle = getPageTitle();
        Map params = TrackingUtil.productParams(product);
        if (!TextUtils.isEmpty(pageTitle)) {
            TrackingUtil.trackPageStartWithParams(this, pageTitle, params);
        } else {
            handler.postDelayed(() -> {
                String pgTitle = getPageTitle();
                if (!TextUtils.isEmpty(pgTitle)) {
                    TrackingUtil.trackPageStartWithParams(this, pgTitle, params);
                }
            }, 1000);
        }
    }

    /**
     * The tracked page title is the toolbar title text as resolved by getToolbarTitleText.
     */
    public String getPageTitle() {
        return getToolbarTitleText().toString();
    }

    /**
     * True when more time has passed since the last stamp than GESTURE_SHOW_DURATION, both in
     * milliseconds. onPause of every non-exempt screen writes the stamp, so moving between screens
     * resets it. For example, a pause followed by a resume two seconds later gives a 2000 ms gap,
     * which counts as a timeout only if the duration is below 2000.
     */
    private boolean isScreenLockTimeout() {
        return System.currentTimeMillis() - QxfApplication.TIME_WHEN_SCREEN_CLOSE > QxfApplication.GESTURE_SHOW_DURATION;
    }

    /**
     * Per-user switches are stored under "open_gesture" or "open_fingerprint" followed by the user
     * id. When both are on, both screens are started, gesture first and fingerprint second; when
     * the user is not logged in, neither starts.
     */
    private void startUnlockActivities() {
        if (QxfApplication.isLogin()) {
            boolean isGestureOpen = SharedPrefsUtil.getBoolean("open_gesture" + QxfApplication.getCurrentUser().user_id);
            boolean isFingerprintOpen = SharedPrefsUtil.getBoolean("open_fingerprint"
                    + QxfApplication.getCurrentUser().user_id);
            if (isGestureOpen) {
                startActivity(new Intent(this, InputGestureActivity.class));
            }
            if (isFingerprintOpen) {
                startActivity(new Intent(this, VerifyFingerprintActivity.class));
            }
        }
    }

    /**
     * One flag controls both the back icon and the divider: true shows the back arrow and the
     * divider, false hides both.
     */
    protected void setupToolbarWithBack(boolean showBack) {
        setupToolbarIconOptions(R.drawable.icon_action_back, showBack, showBack);
    }

    protected void setupToolbarWithIcon(int iconResId) {
        setupToolbarIconOptions(iconResId, true, true);
    }

    /**
     * In red style the divider is hidden and toolbar_left carries the icon; otherwise the divider
     * is shown and the icon becomes the navigation icon.
     */
    protected void setupToolbarIconVisible(int iconResId, boolean redStyle) {
        setupToolbarFull(iconResId, redStyle, true, !redStyle);
    }

    protected void setupToolbarIconOptions(int iconResId, boolean showIcon, boolean showDivider) {
        setupToolbarFull(iconResId, false, showIcon, showDivider);
    }

    // redStyle 为 true 时使用 toolbar_left 图标和红色配色
    protected void setupToolbarFull(int iconResId, boolean redStyle, boolean showIcon, boolean showDivider) {
        // Returns quietly when the layout has no tb_toolbar, leaving toolbar null and the colors
        // and title views untouched.
        toolbar = (Toolbar) findViewById(R.id.tb_toolbar);
        if (toolbar == null) return;

        titleView = (TextView) toolbar.findViewById(R.id.tv_toolbar_title);
        subTitleView = (TextView) toolbar.findViewById(R.id.tv_toolbar_sub_title);
        // The subtitle starts hidden, so the title begins at the larger text size until
        // setSubTitle shows text.
        hideSubTitle();
        // A title set before the views existed (pendingTitle) wins over the activity label from
        // getTitle.
        setTitle(pendingTitle == null ? getTitle() : pendingTitle);
        View divider = toolbar.findViewById(R.id.v_divider);
        // The action bar's own title is turned off because the custom titleView shows the title
        // instead.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        if (!redStyle && showIcon) {
            toolbar.setNavigationIcon(iconResId);
        }
        // The toolbar layout must contain v_divider, since it is used here without a null check.
        divider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
        // Red style uses the separate toolbar_left image, whose click calls onNavigateBack. When
        // there is no icon to show, the image is made INVISIBLE, so it keeps its space and the
        // title stays in place.
        if (redStyle) {
            View view = findViewById(R.id.toolbar_left);
            if (view != null && view instanceof ImageView && showIcon) {
                view.setVisibility(View.VISIBLE);
                ((ImageView) view).setImageResource(iconResId);
                view.setOnClickListener(v -> onNavigateBack());
            } else if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
            applyToolbarColors(R.color.app_color_primary_dark_red, R.color.app_color_primary_red, R.color.white, false);
        } else {
            applyToolbarColors(R.color.app_color_primary_dark, R.color.app_color_primary, R.color.w_navigation_title, true);
        }
    }

    /**
     * Shared back action for the red-style left icon: it tracks the back click and then finishes.
     * Subclasses can override it to change where back goes.
     */
    protected void onNavigateBack() {
        TrackingUtil.trackClick(this, "返回");
        finish();
    }

    /**
     * Bar, divider and text colors change only when a toolbar exists, but the status bar color is
     * set in every case. With normalDivider false, the divider is painted in the bar color so it
     * blends into the bar.
     */
    protected void applyToolbarColors(int statusColor, int barColor, int textColor, boolean normalDivider) {
        if (toolbar != null) {
            toolbar.setBackgroundColor(Util.getColorSafe(getApplicationContext(), barColor));
            View divider = findViewById(R.id.toolbar_bottom_divider);
            if (divider != null) {
                if (normalDivider) {
                    divider.setBackgroundColor(Util.getColorSafe(this, R.color.v_divider));
                } else {
                    divider.setBackgroundColor(Util.getColorSafe(this, barColor));
                }
            }
            int itemColor = Util.getColorSafe(getApplicationContext(), textColor);
            if (titleView != null) {
                titleView.setTextColor(itemColor);
            }

            if (subTitleView != null) {
                subTitleView.setTextColor(itemColor);
            }
        }
        Util.setStatusBarColor(this, Util.getColorSafe(getApplicationContext(), statusColor));
    }

    /**
     * Same as red style except for the color_fa394d bar color; the status bar keeps the dark red.
     */
    protected void applyRedToolbarColors() {
        applyToolbarColors(R.color.app_color_primary_dark_red, R.color.color_fa394d, R.color.white, false);
    }

    @Override
    public void setTitle(int titleId) {
        // Goes through the CharSequence overload so that a resource title also becomes pending
        // before the toolbar exists.
        setTitle(getString(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {
        // The activity's own title is never updated here, because super.setTitle is not called;
        // the title lives only in titleView or pendingTitle. A null title before setup keeps
        // whatever title was pending.
        if (titleView == null) {
            if (title != null) {
                this.pendingTitle = title.toString();
            }
            return;
        }

        titleView.setText(title);
        updateTitleTextSize();
    }

    /**
     * Needs both title views; the title uses the smaller toolbar_title_with_sub_size only while
     * the subtitle is VISIBLE.
     */
    private void updateTitleTextSize() {
        if (titleView == null || subTitleView == null) return;
        if (subTitleView.getVisibility() == View.VISIBLE) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.toolbar_title_with_sub_size));
        } else {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.toolbar_title_size));
        }
    }

    public void setSubTitle(CharSequence subTitle) {
        if (subTitleView == null) return;
        // Null or empty text hides the subtitle; any other text shows it. Either way the title
        // size is recomputed to match.
        if (TextUtils.isEmpty(subTitle)) {
            subTitleView.setVisibility(View.GONE);
        } else {
            subTitleView.setVisibility(View.VISIBLE);
            subTitleView.setText(subTitle);
        }

        updateTitleTextSize();
    }

    public void hideSubTitle() {
        if (subTitleView == null) return;
        subTitleView.setVisibility(View.GONE);
        updateTitleTextSize();
    }

    /**
     * Resolves the title in order: the text in titleView, then a non-empty pendingTitle, then the
     * activity title. Because setTitle does not update the activity title, the last fallback is
     * normally the manifest label.
     */
    public CharSequence getToolbarTitleText() {
        String title = getTitle().toString();
        if (titleView != null) {
            title = titleView.getText().toString();
        } else if (!TextUtils.isEmpty(pendingTitle)) {
            title = pendingTitle;
        }
        return title;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toolbar home always tracks a back click and finishes. When the screen was opened from
        // outside with from_outer true, it first brings TabContainerActivity forward with
        // CLEAR_TOP, so leaving does not drop the user out of the app.
        if (item.getItemId() == android.R.id.home) {
            TrackingUtil.trackClick(this, "返回");
            // 判断是否由外部页面跳转进来
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.getBoolean("from_outer", false)) {
                Intent intent = new Intent(this, TabContainerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back key-down from an outside launch behaves like toolbar home and consumes the event.
        // Other back presses are tracked and then passed to super, which performs the normal back
        // behavior.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            TrackingUtil.trackClick(this, "返回");
            // 判断是否由外部页面跳转进来
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.getBoolean("from_outer", false)) {
                Intent intent = new Intent(this, TabContainerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }

        // Returns true for the menu key, which stops it from reaching the framework; every other
        // key goes to super.
        return keyCode == KeyEvent.KEYCODE_MENU || super.onKeyDown(keyCode, event);
    }

    /**
     * Starts the target with the shared flow extras attached; createIntentFor below does the same
     * but hands back the intent instead of starting it.
     */
    protected void startActivityWithExtras(Class<? extends Activity> cls) {
        Intent intent = new Intent(this, cls);
        putCommonExtras(intent);
        startActivity(intent);
    }

    public Intent createIntentFor(Class<? extends Activity> cls) {
        Intent intent = new Intent(this, cls);
        putCommonExtras(intent);
        return intent;
    }

    /**
     * Copies the flow state (product, next target, bonuses as JSON, coupons) onto an outgoing
     * intent, skipping null or empty values. It also passes along product_id when this screen's
     * own intent carried one, so the id survives a chain of screens; a present key with no long
     * value is forwarded as 0.
     */
    protected void putCommonExtras(Intent intent) {
        if (null != product) {
            intent.putExtra("product", product);
        }
        if (!TextUtils.isEmpty(nextTarget)) {
            intent.putExtra("next_target", nextTarget);
        }
        if (null != bonuses) {
            intent.putExtra("bonuses", GsonUtil.toJson(bonuses));
        }
        if (null != coupons) {
            intent.putExtra("coupons", coupons);
        }

        if (getIntent().hasExtra("product_id")) {
            intent.putExtra("product_id", getIntent().getLongExtra("product_id", 0L));
        }
    }

    /**
     * Pending strings share resultBundle with the flow state, so any branch that clears the bundle
     * also drops them.
     */
    public void putPendingString(String key, String value) {
        resultBundle.putString(key, value);
    }

    public String getPendingString(String key) {
        return resultBundle.getString(key);
    }

    public void clearPendingBundle() {
        resultBundle.clear();
    }

    public void showNetworkError() {
        showToastResource(R.string.network_error, 0);
    }

    public void showToast(String message, int length) {
        // The toast is kept in a field and always centered; the length value is passed straight to
        // Toast.makeText.
        toast = Toast.makeText(this, message, length);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void showToastResource(int testResId, int length) {
        showToast(getString(testResId), length);
    }

    public void setButtonEnabled(boolean enabled, Button button) {
        ContextUtil.setButtonEnabled(this, button, enabled);
    }

    /**
     * Null errors show the generic network message. When the server sent a body, it is read as
     * UTF-8 JSON: return_code 3 opens the kick-out dialog, and other codes toast return_message
     * when one is present, then return without the generic message. A body that is not JSON, such
     * as an HTML error page, throws, is caught, and falls through to the generic network message.
     */
    public void handleRequestError(VolleyError e) {
        if (null == e) {
            showNetworkError();
            return;
        }
        if (e.networkResponse != null) {
            try {
                String body = new String(e.networkResponse.data, "UTF-8");
                Log.debug("请求错误，返回的数据 " + body);
                JSONObject json = new JSONObject(body);
                int returnCode = json.optInt("return_code", -1);
                String returnMessage = json.optString("return_message", "");
                if (3 == returnCode) {
                    showKickOutDialog(returnMessage);
                } else {
                    if (!TextUtils.isEmpty(returnMessage)) {
                        showToast(returnMessage, 0);
                    }
                }
                return;
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        showNetworkError();
    }

    // 强退处理
    public void showKickOutDialog(String returnMessage) {
        // The splash and privacy-policy screens never show this dialog, and an empty message shows
        // nothing.
        if (this instanceof SplashActivity || this instanceof PrivacyPolicyActivity) {
            return;
        }

        if (!TextUtils.isEmpty(returnMessage)) {
            // A second kick-out while the first dialog is still showing is ignored; once it is
            // dismissed, a new one can be built.
            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = DialogUtil.createAlertBuilder(this).setMessage(returnMessage).setPositiveButton(R.string.bt_confirm, (dialog, which) -> {
                    dialog.dismiss();
                    // 清空之前的登录信息
                    logoutLocally();
                    // After the local logout, TabContainerActivity is reopened: on the tab being
                    // viewed when this screen is TabContainerActivity, otherwise on tab 0.
                    Intent intent = new Intent(this, TabContainerActivity.class);
                    if (this instanceof TabContainerActivity) {
                        intent.putExtra("tab", ((TabContainerActivity) this).getCurrentTab());
                    } else {
                        intent.putExtra("tab", 0);
                    }
                    startActivity(intent);
                }).create();
                // Touching outside does not close it, so the user has to confirm before the
                // session is cleared.
                alertDialog.setCanceledOnTouchOutside(false);
                showManagedDialog(alertDialog);
            }
        }
    }

    private void logoutLocally() {
        // Alarms are cancelled first, while the session fields are still set, because
        // cancelAllAlarms returns at once when QxfApplication.isLogin() reports false.
        cancelAllAlarms();
        SharedPrefsUtil.clearUser();
        QxfApplication.setCurrentUser(null);
        QxfApplication.setAvatar(null);
        QxfApplication.setSessionId(null);
        CookieUtil.resetCookies();

        // 发送刷新提醒与登录状态事件
        RefreshAlertEvent rae = new RefreshAlertEvent();
        // Other screens are told through the default EventBus to refresh, first with a
        // RefreshAlertEvent whose alertCount is 2 and then with a LoginOrOutEvent.
        rae.alertCount = 2;
        EventBus.getDefault().post(rae);
        EventBus.getDefault().post(new LoginOrOutEvent());
    }

    /**
     * Sends a cancel broadcast for each stored reminder, then asks SharedPrefsUtil.removeOne to
     * drop the "_alarm_" entry. It does nothing when the user is not logged in, and an absent
     * reminder list skips the broadcasts but still drops the entry.
     */
    protected void cancelAllAlarms() {
        if (!QxfApplication.isLogin()) return;
        List<Reminders> reminders = SharedPrefsUtil.getReminders();
        if (null != reminders) {
            for (KeyValue pair : reminders) {
                sendAlarmBroadcast("alarm_action_cancel", pair, true);
            }
        }
        SharedPrefsUtil.removeOne("_alarm_");
    }

    /**
     * Explicit broadcast to AlarmSettingReceiver; the action travels under the extra key
     * "AlarmSettingReceiver", and the update flag goes under alarm_param_repeated.
     */
    public void sendAlarmBroadcast(String action, KeyValue pair, boolean update) {
        Intent intent = new Intent(getApplicationContext(), AlarmSettingReceiver.class);
        intent.putExtra("AlarmSettingReceiver", action);
        intent.putExtra("alarm_param_pair", pair);
        intent.putExtra("alarm_param_repeated", update);
        sendBroadcast(intent);
    }

    /**
     * Reconciles the server's reminder list with the local on/off switches. Every local alarm is
     * cancelled first. Then each reminder is re-added or cancelled according to its local switch,
     * and the server copy is corrected where it differs. Only a logged-in user is synced.
     */
    public void syncAlarmReminders() {
        if (!QxfApplication.isLogin()) return;
        // With no current user object, the id stays 0 and the request and switch keys use 0; uid
        // is the final copy the callback needs.
        long userId = 0;
        if (null != QxfApplication.getCurrentUser()) {
            userId = QxfApplication.getCurrentUser().user_id;
        }

        final long uid = userId;
        MoreHttper.requestUserProfile(userId, new CommonQxfResponseListener(this, null) {
            @Override
            public void onDataReceived(JSONObject json) {
                cancelAllAlarms();

                String reminders = json.optString("reminders", "");
                // The reminders field arrives as a JSON string and is parsed into a list; an
                // absent field gives an empty string.
                List<Reminders> reminderList = (List<Reminders>) GsonUtil.fromJsonType(reminders,
                        new TypeToken<List<Reminders>>() {
                        }.getType());

                // When the parse gives null, local alarm state is dropped and a toast is shown; on
                // the alarm settings screen itself the screen also closes, since it has nothing to
                // list.
                if (reminderList == null) {
                    // 如果个人信息提醒条目为空, 清空本地存储的闹钟信息
                    SharedPrefsUtil.removeOne("_alarm_");
                    showToast("暂时没有通知项目", 0);
                    if (BaseActivity.this instanceof AlarmSettingActivity) {
                        finish();
                    }
                    return;
                }
                boolean save = false;
                for (KeyValue pair : reminderList) {
                    // The "checkin" reminder is also stored on its own under "checkin", in
                    // addition to going into the saved list.
                    if ("checkin".equals(pair.id)) {
                        // 更新打卡信息
                        SharedPrefsUtil.putObject("checkin", pair);
                    }
                    // The local switch key is "_alarm_" followed by the user id and the reminder
                    // id, for example "_alarm_" + 42 + "checkin"; a switch never set counts as
                    // off.
                    boolean needOpen = SharedPrefsUtil.getBooleanOrDefault(
                            "_alarm_" + uid + pair.id, false); // 本地存储信息
                    String action = needOpen ? "alarm_action_add"
                            : "alarm_action_cancel";
                    sendAlarmBroadcast(action, pair, true);
                    // 本地状态与服务器不一致时需要上传
                    if (pair.status == 1 != needOpen) {
                        save = true;
                        pair.status = needOpen ? 1 : 0;
                    }
                }

                // The list sent up is reminderList with each status set from the local switch,
                // built by encodeReminders from each item's status.
                if (save) {
                    // The upload happens only if at least one status was rewritten, but the list
                    // is saved locally in every case.
                    uploadReminders(uid, reminderList);
                }
                SharedPrefsUtil.saveReminders(reminderList);
            }
        });
    }

    protected String encodeReminders(List<Reminders> reminders) {
        // Each reminder is reduced to its id and status; other fields are not sent.
        List<Map<String, Object>> codeReminders = new ArrayList<>();
        for (KeyValue info : reminders) {
            Map<String, Object> item = new HashMap<>();
            item.put("reminder_id", info.id);
            item.put("status", info.status);
            codeReminders.add(item);
        }
        // NO_WRAP: the list travels in one request header, where a line break is refused.
        // For example, [{"reminder_id":"checkin","status":1}] is sent Base64-encoded.
        return Base64.encodeToString(GsonUtil.getGson().toJson(codeReminders).getBytes(), Base64.NO_WRAP);
    }

    protected void uploadReminders(long userId, List<Reminders> reminders) {
        // The response body is ignored; any error reporting is left to CommonQxfResponseListener.
        MoreHttper.updateReminders(userId, encodeReminders(reminders), new CommonQxfResponseListener(this, null) {
            @Override
            public void onDataReceived(JSONObject json) {
                // Nothing to do.
            }
        });
    }

    @Override
    protected void onStart() {
        // Set before super.onStart, so currentActivity already points here during the rest of
        // start-up.
        currentActivity = this;
        super.onStart();
    }

    public Handler getHandler() {
        return handler;
    }

    public void buyProduct(Product product) {
        // Entry point with no plan, asset or preferred amount: the ids are 0 and zqbPlanId is -1.
        buyProductFull(product, 0L, 0L, 0L, -1, null, 0L);
    }

    public void buyProductWithPlan(Product product, int zqbPlanId, String type, long id) {
        buyProductFull(product, 0L, 0L, 0L, zqbPlanId, type, id);
    }

    /**
     * The isPortfolio flag travels through requestBuyProduct and handleBuyResponse into
     * goToBuyPage's isFirstBuy parameter. There, true sends a user who still needs real-name
     * verification to FirstBuyGuideActivity.
     */
    public void buyProductById(long productId, boolean isPortfolio) {
        buyProductWithZqbPlan(productId, 0L, -1, isPortfolio);
    }

    public void buyProductByAsset(long productId, long assetId) {
        buyProductWithZqbPlan(productId, assetId, -1, false);
    }

    public void buyProductFull(Product product, long preferAmount, long assetId, long crowdFundPlanId, int zqbPlanId, String purchaseType, long portfolioId) {
        // When logged out, the product is kept both in the field and in shared prefs under
        // "temp_buy_check_product" before the login screen opens for 5001. The 5001 branch of
        // onActivityResult then resumes through buyProduct(product), which uses the default
        // arguments.
        if (!QxfApplication.isLogin()) {
            startActivityForResult(createLoginIntent(this), 5001);
            this.product = product;
            SharedPrefsUtil.putObject("temp_buy_check_product", product);
            return;
        }
        // A null product falls back to the copy saved before login; the product id is read from it
        // on the next line, so some product must exist by then.
        if (product == null) {
            product = SharedPrefsUtil.getObject("temp_buy_check_product", Product.class);
        }

        BuyParams params = new BuyParams();
        params.productId = product.product_id;
        params.preferAmount = preferAmount;
        params.assetId = assetId;
        params.crowdFundPlanId = crowdFundPlanId;
        params.zqbPlanId = zqbPlanId;
        params.portfolioPensionId = 0L;
        params.deliverAddressId = 0L;
        params.freeGoodsId = 0L;
        params.purchaseType = purchaseType;
        // 养老组合id
        if (product.isPortfolioPension()) {
            params.portfolioPensionId = portfolioId;
        }
        else if (product.isPortfolioHouse()) {
            params.portfolioHouseId = portfolioId;
        }

        // The same ids are mirrored into the assetParams field so that later steps on this screen
        // see the purchase being made.
        assetParams.productId = params.productId;
        assetParams.assetId = params.assetId;
        assetParams.portfolioPensionId = params.portfolioPensionId;
        assetParams.portfolioHouseId = params.portfolioHouseId;
        assetParams.purchaseType = params.purchaseType;

        requestBuyProduct(params, false);
    }

    /**
     * Crowd-fund style purchase that carries a delivery address and free-goods id. There is no
     * login check here, and the request is submitted straight away.
     */
    public void buyProductWithDelivery(long productId, long preferAmount, long crowdFundPlanId, long deliverAddressId, long freeGoodsId) {
        BuyParams params = new BuyParams();
        params.productId = productId;
        params.preferAmount = preferAmount;
        params.assetId = 0L;
        params.crowdFundPlanId = crowdFundPlanId;
        params.zqbPlanId = -1;
        params.portfolioPensionId = 0L;
        params.purchaseType = null;
        params.deliverAddressId = deliverAddressId;
        params.freeGoodsId = freeGoodsId;

        assetParams.productId = params.productId;
        assetParams.assetId = params.assetId;
        assetParams.portfolioPensionId = params.portfolioPensionId;
        assetParams.portfolioHouseId = params.portfolioHouseId;
        assetParams.purchaseType = params.purchaseType;

        requestBuyProduct(params, false);
    }

    /**
     * House-plan purchase: the plan id goes into portfolioHouseId and no preferred amount or
     * crowd-fund plan is set.
     */
    public void buyPortfolioHouse(long productId, long planId, long assetId, String purchaseType) {
        BuyParams params = new BuyParams();
        params.productId = productId;
        params.portfolioHouseId = planId;
        params.purchaseType = purchaseType;
        params.preferAmount = 0L;
        params.assetId = assetId;
        params.crowdFundPlanId = 0L;
        params.zqbPlanId = -1;
        params.portfolioPensionId = 0L;
        params.deliverAddressId = 0L;
        params.freeGoodsId = 0L;

        assetParams.productId = params.productId;
        assetParams.assetId = params.assetId;
        assetParams.portfolioPensionId = params.portfolioPensionId;
        assetParams.portfolioHouseId = params.portfolioHouseId;
        assetParams.purchaseType = params.purchaseType;

        requestBuyProduct(params, false);
    }

    /**
     * deliverAddressId and freeGoodsId are not assigned here, so they keep whatever values
     * BuyParams starts with.
     */
    public void buyPortfolioPension(long productId, long planId, long assetId, String purchaseType) {
        BuyParams params = new BuyParams();
        params.productId = productId;
        params.preferAmount = 0L;
        params.assetId = assetId;
        params.crowdFundPlanId = 0L;
        params.zqbPlanId = -1;
        params.portfolioPensionId = planId;
        params.purchaseType = purchaseType;

        assetParams.productId = params.productId;
        assetParams.assetId = params.assetId;
        assetParams.portfolioPensionId = params.portfolioPensionId;
        assetParams.portfolioHouseId = params.portfolioHouseId;
        assetParams.purchaseType = params.purchaseType;

        requestBuyProduct(params, false);
    }

    public void queryPensionPlanAndBuy() {
        // Starts a pension-plan trial. On return_code 0, the two ids are put into resultBundle
        // first, so that the 7019 branch of onActivityResult can rebuild the same
        // startSaveMoneyPlan call if the flow comes back through an activity result. Other codes
        // show return_message in a top snackbar.
        CommonHttper.requestWithParams(URLConfig.pensionProgramTrialVersionStartUrl, null, new ResponseListener(this,
                DialogUtil.showProgressDialog(this)) {
            @Override
            protected void onSuccess(JSONObject json) {
                int returnCode = json.optInt("return_code", -1);
                if (returnCode == 0) {
                    long planId = json.optLong("portfolio_pension_id");
                    long productId = json.optLong("product_id", 0);
                    resultBundle.putLong("product_id", productId);
                    resultBundle.putLong("portfolio_pension_id", planId);
                    Runnable next = () -> {
                        startSaveMoneyPlan(productId, planId, 0L, getString(R.string.save_money_plan));
                    };
                    AmountUtil.runIfReadyWithRequest(BaseActivity.this, 7019, next);
                } else {
                    TopSnackbarUtil.show(BaseActivity.this, json.optString("return_message"));
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        });
    }

    // 开始养老计划
    public void startSaveMoneyPlan(long productId, long planId, long assetId, String productName) {
        // The progress dialog is created here and not given to this listener (null), so this
        // method controls its life. On success it is handed on to showPensionPlanPage, whose
        // listener receives it; on a non-zero code or an error it is dismissed here.
        final Dialog progressDialog = DialogUtil.showProgressDialog(this);
        AssetParams params = new AssetParams();
        params.productId = productId;
        params.portfolioPensionId = planId;
        params.assetId = assetId;
        requestAssetParams(params, new ResponseListener(this, null) {
            @Override
            protected void onSuccess(JSONObject json) {
                int returnCode = json.optInt("return_code", -1);
                if (returnCode == 0) {
                    User current = QxfApplication.getCurrentUser();
                    String aliPayBanks = json.optString("user_bank_accounts");
                    // The user's bank cards are refreshed from user_bank_accounts before the plan
                    // page opens, so the plan screens read the current list.
                    current.success_pay_bank_cards = GsonUtil.fromJson(aliPayBanks, BankCard[].class);
                    showPensionPlanPage(productId, planId, assetId, productName, progressDialog);
                } else {
                    progressDialog.dismiss();
                    String returnMessage = json.optString("return_message");
                    if (!TextUtils.isEmpty(returnMessage)) {
                        showMessageDialog(returnMessage);
                    }
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                progressDialog.dismiss();
                return false;
            }
        });
    }

    public void fetchHousePlan(long planId) {
        // The plan id is stored before the readiness check so that the 7017 result branch can call
        // this method again with the same id.
        resultBundle.putLong("portfolio_house_id", planId);
        Runnable next = () -> {
            // Stale bundle values are cleared as the fetch begins, so values left by an earlier
            // flow cannot leak into this one.
            resultBundle.clear();
            Dialog progressDialog = DialogUtil.showProgressDialog(BaseActivity.this);
            Map<String, String> params = new HashMap<>();
            params.put("portfolio_house_id", StringUtil.longToString(planId));
            CommonHttper.requestWithParams(URLConfig.housePlanShowUrl, params, new ResponseListener(BaseActivity.this,
                    null) {
                @Override
                protected void onSuccess(JSONObject json) {
                    int returnCode = json.optInt("return_code", -1);
                    if (returnCode == 0) {
                        HousePlan plan = GsonUtil.fromJson(json.toString(), HousePlan.class);
                        if (null != plan) {
                            showHousePlanPage(planId, plan, progressDialog);
                        }
                    } else {
                        progressDialog.dismiss();
                        // A response carrying an alert goes through showAlertFromResponse with
                        // code 7313; its callback stores the plan id again just before the web
                        // page opens, so the 7313 result branch can refetch this plan.
                        if (json.has("alert")) {
                            showAlertFromResponse(json, 7313, ()
                                    -> resultBundle.putLong("portfolio_house_id", planId));
                        } else {
                            String returnMessage = json.optString("return_message");
                            if (!TextUtils.isEmpty(returnMessage)) {
                                showMessageDialog(returnMessage);
                            }
                        }
                    }
                }

                @Override
                protected boolean interceptError(VolleyError error) {
                    progressDialog.dismiss();
                    return false;
                }
            });
        };
        AmountUtil.runIfReadyWithRequest(BaseActivity.this, 7017, next);
    }

    /**
     * Both the purchase type and the product id come from plan.first_set_info.fund_saving entries
     * found by id, with the value in the entry's key. For example, an entry with id "product_id"
     * and key "12345" gives product 12345; a missing entry or non-numeric text leaves 0. The
     * bank-card refresh then decides which screen opens.
     */
    private void showHousePlanPage(long planId, HousePlan plan, Dialog progressDialog) {
        if (null == plan) {
            return;
        }
        // 购买方式
        String purchaseType = null;
        if (null != plan.first_set_info) {
            KeyValue pair = KeyValueUtil.findById(plan.first_set_info.fund_saving, "purchase_type");
            if (pair != null) {
                purchaseType = pair.key;
            }
        }
        long productId = 0;
        if (null != plan.first_set_info) {
            KeyValue pair = KeyValueUtil.findById(plan.first_set_info.fund_saving, "product_id");
            if (pair != null) {
                productId = StringUtil.parseLongOrZero(pair.key);
            }
        }
        AssetParams params = new AssetParams();
        params.productId = productId;
        params.portfolioHouseId = planId;
        params.assetId = 0;
        params.purchaseType = purchaseType;
        requestAssetParams(params, new ResponseListener(this, progressDialog) {
            @Override
            protected void onSuccess(JSONObject json) {
                int returnCode = json.optInt("return_code", -1);
                if (returnCode == 0) {
                    User current = QxfApplication.getCurrentUser();
                    current.success_pay_bank_cards = GsonUtil.fromJson(json.optString(
                            "user_bank_accounts"), BankCard[].class);
                    // Plans that come with an intro open HousePortfolioPlanActivity; plans without
                    // one go straight to SetHousePlanActivity.
                    if (plan.intro != null) {
                        Intent intent = HousePortfolioPlanActivity.createIntent(BaseActivity.this, planId, plan, params.productId);
                        startActivity(intent);
                    } else {
                        Intent intent = SetHousePlanActivity.createIntent(BaseActivity.this, planId, plan, params.productId);
                        startActivity(intent);
                    }
                } else {
                    String returnMessage = json.optString("return_message");
                    if (!TextUtils.isEmpty(returnMessage)) {
                        showMessageDialog(returnMessage);
                    }
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        });
    }

    /**
     * Ids are sent as strings. A response with return_code 0 opens SetPensionPlanActivity with the
     * parsed plan; the progress dialog handed in is given to this listener.
     */
    private void showPensionPlanPage(long productId, long portfolioPensionId, long assetId, String activityTitle, Dialog progressDialog) {
        Map<String, String> pensionPlanParams = new HashMap<>();
        pensionPlanParams.put("portfolio_pension_id", StringUtil.longToString(portfolioPensionId));
        pensionPlanParams.put("asset_id", StringUtil.longToString(assetId));
        CommonHttper.requestWithParams(URLConfig.pensionPlanShowUrl, pensionPlanParams, new ResponseListener(this, progressDialog) {
            @Override
            protected void onSuccess(JSONObject json) {
                int returnCode = json.optInt("return_code", -1);
                String returnMessage = json.optString("return_message");
                if (returnCode == 0) {
                    PensionPlan plan = GsonUtil.fromJson(json.toString(), PensionPlan.class);
                    Intent intent = SetPensionPlanActivity.createIntent(BaseActivity.this, plan,
                            productId, portfolioPensionId, assetId, activityTitle);
                    startActivity(intent);
                } else {
                    if (json.has("alert")) {
                        // The four values stored here are exactly the ones the 7306 branch of
                        // onActivityResult reads to call this method again after the alert's web
                        // page returns.
                        showAlertFromResponse(json, 7306, () -> {
                            resultBundle.putLong("product_id", productId);
                            resultBundle.putLong("portfolio_pension_id", portfolioPensionId);
                            resultBundle.putLong("asset_id", assetId);
                            resultBundle.putString("activity_title", activityTitle);
                        });
                    } else {
                        if (!TextUtils.isEmpty(returnMessage)) {
                            showMessageDialog(returnMessage);
                        }
                    }
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        });
    }

    /**
     * Both callers in this class pass -1 for zqbPlanId, so this always submits without a plan;
     * isPortfolio is carried unchanged through to the buy page.
     */
    private void buyProductWithZqbPlan(long productId, long assetId, int zqbPlanId, boolean isPortfolio) {
        BuyParams params = new BuyParams();
        params.productId = productId;
        params.preferAmount = 0L;
        params.assetId = assetId;
        params.crowdFundPlanId = 0L;
        params.zqbPlanId = zqbPlanId;
        params.portfolioPensionId = 0L;
        params.purchaseType = null;
        params.deliverAddressId = 0L;
        params.freeGoodsId = 0L;

        assetParams.productId = params.productId;
        assetParams.assetId = params.assetId;
        assetParams.portfolioPensionId = params.portfolioPensionId;
        assetParams.portfolioHouseId = params.portfolioHouseId;
        assetParams.purchaseType = params.purchaseType;

        requestBuyProduct(params, isPortfolio);
    }

    /**
     * Makes sure the user is logged in and their bank accounts are current before running next.
     * When logged out, the params and the runnable are stored, and login opens for 5005; on
     * RESULT_OK the 5005 branch runs the stored runnable directly, without repeating this check. A
     * null params does nothing.
     */
    private void verifyBuyParams(BuyParams parms, Runnable next) {
        if (null == parms) {
            return;
        }

        if (!QxfApplication.isLogin()) {
            resultBundle.putSerializable("buy_params", parms);
            pendingAction = next;
            startActivityForResult(createLoginIntent(this), 5005);
            return;
        }

        // A local AssetParams is built from the given BuyParams; the field of the same name is not
        // read or changed here.
        AssetParams assetParams = new AssetParams();
        assetParams.productId = parms.productId;
        assetParams.assetId = parms.assetId;
        assetParams.portfolioPensionId = parms.portfolioPensionId;
        assetParams.portfolioHouseId = parms.portfolioHouseId;
        assetParams.purchaseType = parms.purchaseType;
        requestAssetParams(assetParams, new ResponseListener(BaseActivity.this, DialogUtil.showProgressDialog(this)) {

            @Override
            protected void onSuccess(JSONObject json) {
                // No default is given, so a response without return_code reads as 0 and is treated
                // as success.
                int returnCode = json.optInt("return_code");
                if (returnCode == 0) {
                    User current = QxfApplication.getCurrentUser();
                    String aliPayBanks = json.optString("user_bank_accounts");
                    BankCard[] bankCards = GsonUtil.fromJson(aliPayBanks, BankCard[].class);
                    current.success_pay_bank_cards = bankCards;

                    // The bank-card alert is stored on the user next to the refreshed cards, for
                    // the buy screens to read.
                    MsgAlert alert = GsonUtil.fromJson(json.optString("alert"), MsgAlert.class);
                    current.ubaAlert = alert;

                    if (null != next) {
                        next.run();
                    }
                } else {
                    String returnMessage = json.optString("return_message");
                    if (!TextUtils.isEmpty(returnMessage)) {
                        DialogUtil.buildMessageDialogRes(BaseActivity.this, returnMessage, R.string.get_it, null);
                    }
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        });
    }

    /**
     * Hook for fetching bank accounts for the given product and plan ids; every plan and buy path
     * here goes through it, so a subclass can redirect all of them.
     */
    protected void requestAssetParams(AssetParams assetParms, QxfResponseListener<JSONObject> responseListener) {
        UserHttper.requestUserBankAccounts(assetParms, responseListener);
    }

    /**
     * Submits the purchase. Code 0 updates the user and continues in handleBuyResponse. Codes 400,
     * 407 and 408 show the removed-product dialog. An alert response is routed through code 7300,
     * whose result branch submits the same params again. Any other code shows return_message,
     * except code 3, which shows no dialog here.
     */
    private void requestBuyProduct(BuyParams params, boolean isPortfolio) {
        // http请求
        ProductHttper.submitBuy(params, new BaseQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            public void onSuccessResponse(JSONObject json) {
                super.onSuccessResponse(json);

                int returnCode = json.optInt("return_code", -1);
                String returnMessage = json.optString("return_message");
                if (returnCode == 0) {
                    User current = GsonUtil.fromJson(json.optString("user"), User.class);
                    // 更新用户信息
                    if (null != current && current.user_id != 0) {
                        QxfApplication.setCurrentUser(GsonUtil.fromJson(json.optString("user"), User.class));
                    }
                    handleBuyResponse(json, returnMessage, params, isPortfolio);
                } else if (returnCode == 400 || returnCode == 407 || returnCode == 408) {
                    showProductRemovedDialog(returnMessage);
                } else {
                    if (json.has("alert")) {
                        showAlertFromResponse(json, 7300, () -> resultBundle.putSerializable("buy_params", params));
                    } else {
                        if (!TextUtils.isEmpty(returnMessage) && returnCode != 3) { // 3：账号异常
                            showMessageDialog(returnMessage);
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows a server alert described by the response. A missing or unparsable alert shows nothing
     * and fires no tracking. For the "h5" action, an empty URL stops before anything runs.
     * Otherwise next runs before the web page opens for requestCode, so resultBundle already holds
     * what the result branch needs; "none" only tracks the close.
     */
    public void showAlertFromResponse(JSONObject json, int requestCode, Runnable next) {
        String alertMessage = json.optString("return_message");
        MsgAlert alert = GsonUtil.fromJson(json.optString("alert"), MsgAlert.class);
        KeyValue trusteeshipUrlCloseIcon = GsonUtil.fromJson(json.optString("trusteeship_url_close_icon"), KeyValue.class);
        KeyValue customerService = GsonUtil.fromJson(json.optString("customer_service"), KeyValue.class);
        if (null == alert) return;
        TrackingUtil.onEvent(this, "Show", alertMessage);
        MsgAlertHandle alertHandle = new MsgAlertHandle(this, alert, alertMessage).addCallback("h5", url -> {
            TrackingUtil.trackClick(this, StringUtil.concatNonEmpty(alertMessage, "-", alert.more_action_tip));
            if (TextUtils.isEmpty(url)) return;
            if (null != next) {
                next.run();
            }
            ContextUtil.openWebFull(this, null, url, null, requestCode, customerService, trusteeshipUrlCloseIcon);
        }).addCallback("none", url -> {
            TrackingUtil.trackClick(this, StringUtil
                    .concatNonEmpty(alertMessage, "-", alert.close_tip));
        });
        alertHandle.show();
    }

    private void handleBuyResponse(JSONObject json, String returnMessage, BuyParams params, boolean isPortfolio) {
        // The three cancel texts are saved to prefs, each falling back to a string resource when
        // the response lacks it, for later screens to read.
        String cancelTip = json.optString("cancel_action_tip", getString(R.string.pursuit_wealth_hint1));
        String cancelMessage = json.optString("cancel_action_cancel", getString(R.string.give_up));
        String cancelConfirm = json.optString("cancel_action_confirm", getString(R.string.pursuit_wealth));
        String channel = json.optString("channel", "");

        SharedPrefsUtil.putString("cancel_action_tip", cancelTip);
        SharedPrefsUtil.putString("cancel_action_cancel", cancelMessage);
        SharedPrefsUtil.putString("cancel_action_confirm", cancelConfirm);
        SharedPrefsUtil.putString("customer_service", json.optString("customer_service"));

        Product targetProduct = GsonUtil.fromJson(json.optString("product"), Product.class);

        KeyValue trusteeshipPopupInfo = GsonUtil.fromJson(json.optString("trusteeship_popup_info"), KeyValue.class);
        // The trusteeship popup data is saved under a key tied to the user, and only while the
        // per-user "bank_safety_showed" flag is unset.
        if (trusteeshipPopupInfo != null && !SharedPrefsUtil.getBoolean(Util.md5WithUserId("bank_safety_showed"))) {
            SharedPrefsUtil.putObject(Util.md5WithUserId("trusteeship_popup_info"), trusteeshipPopupInfo);
            // Preloads the popup image that RealNameActivity shows.
            RequestManager.getImageLoader().get(trusteeshipPopupInfo.key, new DefaultImageListener());
        }

        if (null != targetProduct) {
            // A reserve_phone entry is appended as the last intro item. For example, a product
            // with 2 intro items gets a 3-item array whose index 2 is the parsed reserve_phone; a
            // product with none gets a single item.
            String kv = json.optString("reserve_phone");
            if (!TextUtils.isEmpty(kv)) {
                KeyValue[] originPairs = targetProduct.product_intro_items == null ? new KeyValue[0] : targetProduct.product_intro_items.clone();
                targetProduct.product_intro_items = new KeyValue[originPairs.length + 1];
                System.arraycopy(originPairs, 0, targetProduct.product_intro_items, 0, originPairs.length);
                targetProduct.product_intro_items[originPairs.length] = GsonUtil.fromJson(kv, KeyValue.class);
            }
            // The delivery address and free-goods ids from the request are copied onto the
            // product, so the buy screen receives them with it.
            targetProduct.deliver_address_id = params.deliverAddressId;
            targetProduct.free_goods_id = params.freeGoodsId;
        }

        // Bonuses and coupons are replaced from this response every time, including with null when
        // the response has none.
        bonuses = GsonUtil.fromJson(json.optString("bonuses"), Bonus[].class);
        coupons = GsonUtil.fromJson(json.toString(), Coupons.class);

        DeliveryAddressInfoBean infoBean = GsonUtil.fromJson(json.optString("deliver_address_info"), DeliveryAddressInfoBean.class);

        // One of three paths runs: an alert from the response first, then the credit-information
        // dialog for products with a credit_info intro item, and otherwise the buy page directly.
        // Without a product, none of them runs.
        if (null != targetProduct) {
            params.product = targetProduct;
            params.addressInfoBean = infoBean;
            // 1先展示提示信息
            if (json.has("alert")) {
                JSONObject alertJson = json.optJSONObject("alert");
                MsgAlert alert = GsonUtil.fromJson(alertJson.toString(), MsgAlert.class);
                showBuyAlert(returnMessage, alert, params);
            }
            // 2再展示征信信息流程
            else if (hasCreditInfo(targetProduct)) {
                boolean isYiRenDai = "yirendai".equalsIgnoreCase(channel);
                // The dialog mode is 1 when the response channel equals the literal checked above,
                // ignoring case, and 0 otherwise; confirming continues to the buy page with the
                // same flag.
                CreditDialog creditDialog = new CreditDialog(this, isYiRenDai ? 1 : 0, () -> goToBuyPage(params, isPortfolio));
                creditDialog.show();
            }
            // 走正常购买流程
            else {
                goToBuyPage(params, isPortfolio);
            }
        }

        // The origin is recorded on every successful buy response, even when no product came back.
        saveBuyOrigin();
    }

    /**
     * True only when the product has an intro item whose id is "credit_info".
     */
    private boolean hasCreditInfo(Product product) {
        if (product == null || product.product_intro_items == null) {
            return false;
        }
        KeyValue kv = KeyValueUtil.findById(product.product_intro_items, "credit_info");
        if (null != kv) {
            return true;
        }
        return false;
    }

    /**
     * Only an alert whose more_action_target is "purchase" (ignoring case) asks for confirmation
     * before the buy page. Any other target goes straight to the buy page without showing the
     * alert. Both paths pass false for isFirstBuy, whatever flag the caller started with.
     */
    protected void showBuyAlert(String alertMessage, MsgAlert alert, BuyParams params) {
        TrackingUtil.onEvent(this, "Show", alertMessage);
        if ("purchase".equalsIgnoreCase(alert.more_action_target)) {
            DialogUtil.buildConfirmDialog(BaseActivity.this, alertMessage, alert.more_action_tip, alert.close_tip,
                    (dialog, which) -> {
                        goToBuyPage(params, false);
                        TrackingUtil.trackClick(this, StringUtil.concatNonEmpty(alertMessage,
                                "-", alert.more_action_tip));
                    }, (dialog, which) -> {
                        TrackingUtil.trackClick(this, StringUtil.concatNonEmpty(alertMessage,
                                "-", alert.close_tip));
                    });
        } else {
            goToBuyPage(params, false);
        }
    }

    /**
     * Plain message with a confirm button, shown through the managed slot so it replaces any other
     * tracked dialog.
     */
    private void showMessageDialog(String message) {
        showManagedDialog(DialogUtil.createAlertBuilder(this).setMessage(message).setPositiveButton(R.string.bt_confirm, null).create());
    }

    /**
     * Safe to call repeatedly: a dialog that is not showing is just forgotten, and the slot ends
     * up null in every case.
     */
    public void dismissCurrentDialog() {
        if (null != currentDialog && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        currentDialog = null;
    }

    public void showManagedDialog(Dialog dialog) {
        // The previous dialog is dismissed even when the new one is null, so passing null simply
        // clears the slot.
        dismissCurrentDialog();
        if (dialog == null) {
            return;
        }
        currentDialog = dialog;
        currentDialog.show();
    }

    // 产品下架 需要刷新列表
    private void showProductRemovedDialog(String returnMessage) {
        // Confirming posts a RefreshProductEvent so that product lists reload; on the product
        // detail screen it also closes the screen, since that product is gone.
        showManagedDialog(DialogUtil.createAlertBuilder(this).setMessage(returnMessage).setPositiveButton(R.string.bt_confirm, (dialog, which) -> {
            RefreshProductEvent refreshEvent = new RefreshProductEvent();
            EventBus.getDefault().post(refreshEvent);
            if (this instanceof ProductDetailActivity) {
                finish();
            }
        }).create());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 9100, 9105, 9106 and 9107 are the trusteeship pages opened by
        // checkTrusteeshipStatus. They resume their flow whatever the result code, so any return
        // from those pages rechecks the account. Every later branch requires RESULT_OK.
        if (requestCode == 9100) {
            // buy_params was stored by goToBuyPage before its trusteeship check; resuming calls
            // goToBuyPage again, which repeats that check.
            BuyParams buyParams = (BuyParams) resultBundle.getSerializable("buy_params");
            this.goToBuyPage(buyParams, false);
            return;
        }

        if (requestCode == 9105) {
            // These three values were stored by requestRechargeAndOpen before its trusteeship
            // check; the bundle is cleared before the rerun because the rerun stores them again.
            String amount = resultBundle.getString("amount", "0");
            int rc = resultBundle.getInt("request_code", -1);
            String bank = resultBundle.getString("name");
            resultBundle.clear();
            requestRechargeAndOpen(amount, rc, bank);
            return;
        } else if (requestCode == 9106) {
            // Withdraw restarts from scratch, since startWithdraw keeps no state in the bundle.
            startWithdraw();
            return;
        } else if (requestCode == 9107) {
            // The flag stored by openAppointmentList is read back so the reopened list keeps the
            // same flags.
            boolean fromResult = resultBundle.getBoolean("from_appointment_result", false);
            openAppointmentList(fromResult);
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == 5001) {
            // Resumes the purchase started while logged out, with the product saved in the field
            // before login.
            buyProduct(product);
        } else if (requestCode == 5005) {
            // Only the stored runnable is used; the buy_params read here is not used further.
            BuyParams buyParams = (BuyParams) resultBundle.getSerializable("buy_params");
            Runnable next = this.pendingAction;
            resultBundle.clear();
            pendingAction = null;
            if (next != null) {
                next.run();
            }
        } else if (requestCode == 7003) {
            // Return from setting a trade password. The product comes from the result data and
            // falls back to the one stored before launch; on RESULT_OK, data must be non-null
            // because it is read without a check.
            Product product = (Product) data.getSerializableExtra("product");
            if (product == null) {
                product = (Product) resultBundle.getSerializable("product");
            }

            boolean isAutoInvest = resultBundle.getBoolean("is_auto_invest", false);
            // The auto-invest path, marked by fetchProductAndBuyAutoInvest, restarts from
            // checkAndBuyProduct. The normal path restores the bank cards from the user snapshot
            // taken before leaving, fills in a missing product, and resumes the buy page with the
            // stored first-buy flag.
            if (isAutoInvest) {
                if (product != null) {
                    checkAndBuyProduct(product.product_id, 0);
                }
            } else {
                BuyParams buyParams = (BuyParams) resultBundle.getSerializable("buy_params");
                User old = (User) resultBundle.getSerializable("user");
                if (null != old && old.success_pay_bank_cards != null) {
                    User current = QxfApplication.getCurrentUser();
                    current.success_pay_bank_cards = old.success_pay_bank_cards;
                }

                // 补充产品信息
                if (null != buyParams && null == buyParams.product) {
                    buyParams.product = product;
                }
                goToBuyPage(buyParams, resultBundle.getBoolean("is_first_buy", false));
            }
            resultBundle.clear();
        } else if (requestCode == 7017) {
            // Both plan flows re-enter the method that stored the id, as described for
            // resultBundle.
            long planId = resultBundle.getLong("portfolio_house_id", 0);
            fetchHousePlan(planId);
            resultBundle.clear();
        } else if (requestCode == 7019) {
            long planId = resultBundle.getLong("portfolio_pension_id", 0);
            startSaveMoneyPlan(resultBundle.getLong("product_id", 0), planId, 0L, getString(R.string.save_money_plan));
            resultBundle.clear();
        } else if (requestCode == 7300) {
            // The stored params are submitted again after the alert's web page returns; a key
            // present with a null value just clears the bundle.
            if (resultBundle.containsKey("buy_params")) {
                BuyParams buyParams = (BuyParams) resultBundle.getSerializable("buy_params");
                if (null == buyParams) {
                    resultBundle.clear();
                    return;
                }
                requestBuyProduct(buyParams, false);
            }
            resultBundle.clear();
        } else if (requestCode == 7301) {
            // Set by the alert's web link in fetchProductAndBuyAutoInvest; the auto-invest check
            // restarts with asset id 0.
            long productId = resultBundle.getLong("product_id", 0);
            resultBundle.clear();
            checkAndBuyProduct(productId, 0);
        } else if (requestCode == 7306) {
            // The four values stored by showPensionPlanPage's alert callback rebuild the same
            // plan-page request, with a new progress dialog.
            long productId = resultBundle.getLong("product_id");
            long assetId = resultBundle.getLong("asset_id");
            long planId = resultBundle.getLong("portfolio_pension_id");
            String activityTitle = resultBundle.getString("activity_title");
            Dialog progressDialog = DialogUtil.showProgressDialog(this);
            showPensionPlanPage(productId, planId, assetId, activityTitle, progressDialog);
            resultBundle.clear();
        } else if (requestCode == 7313) {
            long planId = resultBundle.getLong("portfolio_house_id", 0);
            fetchHousePlan(planId);
            resultBundle.clear();
        } else if (requestCode == 5010 && data != null) {
            String target = resultBundle.getString("next_target", "");
            Product product = (Product) resultBundle.get("product");
            resultBundle.clear();
            // 认证后跳转定投页面
            if (TextUtils.equals(target, "go_first_fund_auto_invest_buy") && product != null && !TextUtils.isEmpty(product.auto_invest_url)) {
                ContextUtil.openUrl(this, product.auto_invest_url);
            }
            // webview交易
            else if (product != null && !TextUtils.isEmpty(product.prod_sell_url)) {
                ContextUtil.openUrl(this, product.prod_sell_url);
            } else {
                startActivity(data);
            }
        } else if (requestCode == 7007) {
            // The recharge or withdraw intent stashed before the set-password dialog is launched
            // again; launchRechargeIntent gets the original request code back.
            Intent rechargeIntent = resultBundle.getParcelable("key_recharge_intent");
            int rc = resultBundle.getInt("request_code", -1);
            resultBundle.clear();
            launchRechargeIntent(rechargeIntent, rc);
        } else if (requestCode == 7006) {
            Intent withdrawIntent = resultBundle.getParcelable("key_withdraw_intent");
            resultBundle.clear();
            launchWithdrawIntent(withdrawIntent);
        } else if (requestCode == 5011) {
            // The recharge restarts with no amount and no request code, only the name returned by
            // the real-name screen.
            String name = data.getStringExtra("name");
            startRechargeWithName(null, -1, name);
        }
    }

    /**
     * Confirming runs next, typically to ask for the password again; cancelling does nothing.
     */
    public void showPasswordErrorDialog(Runnable next) {
        DialogUtil.buildConfirmDialog(this, getString(R.string.verify_guangfa_password_error),
                getString(R.string.reinput), getString(R.string.bt_cancel),
                (dialog, which) -> {
                    if (next != null) {
                        next.run();
                    }
                }, null);
    }

    /**
     * Trusteeship check with no extra request parameters.
     */
    public void verifyTradeAuth(int requestCode, Runnable next) {
        Map<String, String> params = new HashMap<>();
        checkTrusteeshipStatus(params, requestCode, next);
    }

    /**
     * 检查存管账户状态
     * @param onDone 业务流程成功跳转
     */
    public void checkTrusteeshipStatus(Map<String, String> params, int requestCode,
                                       Runnable onDone) {
        // Asks the server whether the trusteeship account is ready, and runs onDone only when
        // nothing is missing. Otherwise it shows the step needed (upgrade dialog, contract, web
        // page or alert) and opens the trusteeship page for requestCode, so onActivityResult
        // resumes the caller's flow when that page returns. A non-zero code shows return_message
        // and stops.
        Dialog progressDialog = DialogUtil.showProgressDialog(this);
        CommonHttper.requestWithParams(URLConfig.newTrusteeshipAccountQueryUrl, params, new ResponseListener(this,
                progressDialog) {
            @Override
            protected void onSuccess(JSONObject json) {
                int returnCode = json.optInt("return_code");

                if (0 != returnCode) {
                    DialogUtil.buildMessageDialogRes(BaseActivity.this, json.optString("return_message"), R.string.bt_confirm, null);
                    return;
                }

                // Integrated accounts describe their state in a trusteeship object: the needs are
                // read from it and tracked as 1 or 0 under account and auth. onDone runs only when
                // neither need_contract nor need_trusteeship is set.
                if (json.optBoolean("is_integrated")) {
                    Trusteeship trusteeship = GsonUtil.fromJson(json.optString("trusteeship"), Trusteeship.class);
                    Contract contract = GsonUtil.fromJson(json.optString("contracts"), Contract.class);
                    if (trusteeship != null) {
                        Map<String, String> trackingParams = new HashMap<>();
                        trackingParams.put("process", "非首购");
                        boolean needAccount = trusteeship.needOpenTrusteeship();
                        boolean needAuth = trusteeship.has_trusteeship_biz_auth;
                        trackingParams.put("account", StringUtil.intToString(needAccount ? 1 : 0));
                        trackingParams.put("auth", StringUtil.intToString(needAuth ? 1 : 0));
                        TrackingUtil.trackEvent(BaseActivity.this, "gfaccount", trackingParams);

                        String url = trusteeship.trusteeship_url;
                        String title = trusteeship.trusteeship_url_title;
                        String caption = trusteeship.button_title;

                        boolean needContract = json.optBoolean("need_contract");
                        boolean needTrusteeship = json.optBoolean("need_trusteeship");
                        String sourceUrl = json.optString("detail_url");
                        KeyValue closeIcon = GsonUtil.fromJson(json.optString(
                                "trusteeship_url_close_icon"), KeyValue.class);
                        // 携带客服信息
                        KeyValue customerService = GsonUtil.fromJson(json.optString("customer_service"), KeyValue.class);
                        if (!needContract && !needTrusteeship) {
                            onDone.run();
                        } else {
                            // 升级窗口
                            AccountUpgradeDialog dialog = new AccountUpgradeDialog(BaseActivity.this);
                            // The upgrade dialog's action signs a needed contract first and opens
                            // the trusteeship page afterwards only if that is also needed. When no
                            // contract is needed, it opens the page directly; the dialog is
                            // dismissed after the page opens.
                            Callable action = () -> {
                                if (needContract) {
                                    if (contract != null) {
                                        // 签署合同后，按需打开存管页面
                                        Callable afterContract = needTrusteeship ? (() -> {
                                            ContextUtil.openWebFull(BaseActivity.this,
                                                    title, url, json.optString("trusteeship_url_warn_tip"), requestCode,
                                                    customerService, closeIcon);
                                            dialog.dismiss();
                                            return null;
                                        }) : () -> {
                                            dialog.dismiss();
                                            return null;
                                        };
                                        ContractHttper.requestContract(BaseActivity.this, contract.type_name, afterContract);
                                    } else {
                                        // A required contract that did not arrive leaves the
                                        // dialog open and only logs.
                                        Log.debug("trusteeship", "Illegal state." +
                                                " check server return message. need " +
                                                "contract， but contract is null！");
                                    }
                                } else {
                                    ContextUtil.openWebFull(BaseActivity.this,
                                            title, url, json.optString("trusteeship_url_warn_tip"), requestCode,
                                            customerService, closeIcon);
                                    dialog.dismiss();
                                }
                                return null;
                            };
                            dialog.bindContract(contract, sourceUrl, trusteeship.image, caption, action);
                            dialog.show();
                        }
                    } else {
                        Log.debug("trusteeship", "Illegal state." +
                                " check server return message. is integrated is" +
                                " true, but trusteeship is null.");
                    }
                } else {
                    // 埋点
                    Map<String, String> trackingParams = new HashMap<>();
                    trackingParams.put("process", "非首购");
                    boolean needAccount = json.optBoolean("has_open_trusteeship");
                    boolean needAuth = json.optBoolean("has_trusteeship_biz_auth");
                    trackingParams.put("account", StringUtil.intToString(needAccount ? 1 : 0));
                    trackingParams.put("auth", StringUtil.intToString(needAuth ? 1 : 0));
                    TrackingUtil.trackEvent(BaseActivity.this, "gfaccount", trackingParams);

                    String url = json.optString("trusteeship_url");
                    KeyValue closeIcon = GsonUtil.fromJson(json.optString(
                            "trusteeship_url_close_icon"), KeyValue.class);
                    KeyValue customerService = GsonUtil.fromJson(json.optString("customer_service"), KeyValue.class);
                    if (!TextUtils.isEmpty(url)) {
                        MsgAlert alert = GsonUtil.fromJson(json.optString("alert"), MsgAlert.class);
                        String title = json.optString("trusteeship_url_title");
                        if (null == alert) {
                            ContextUtil.openWebFull(BaseActivity.this,
                                    title, url, json.optString("trusteeship_url_warn_tip"), requestCode,
                                    customerService, closeIcon);
                        } else {
                            // 图片弹框
                            if (alert.isImageAlert()) {
                                Util.showAlertImageDialog(BaseActivity.this, alert.image, title, url,
                                        json.optString("trusteeship_url_warn_tip"), requestCode, customerService, closeIcon);
                            } else {
                                // 正常弹框
                                TrackingUtil.onEvent(BaseActivity.this, "Show", alert.message);
                                DialogUtil.buildConfirmDialog(BaseActivity.this, alert.message, alert.more_action_tip, alert.close_tip, (dialog, which) -> {
                                    ContextUtil.openWebFull(BaseActivity.this,
                                            title, url, json.optString("trusteeship_url_warn_tip"), requestCode,
                                            customerService, closeIcon);
                                    TrackingUtil.trackClick(BaseActivity.this, alert.message + "-" + alert.close_tip);
                                }, (dialog, which) -> {
                                    TrackingUtil.trackClick(BaseActivity.this, alert.message + "-" + alert.close_tip);
                                });
                            }
                        }
                    } else {
                        onDone.run();
                    }
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        });
    }

    public void goToBuyPage(BuyParams buyParams, boolean isFirstBuy) {
        // buyParams must be non-null, while a null product ends quietly. The target screen is
        // chosen from the product type and the user's state. A logged-out user gets the login
        // screen with no result code, so the purchase is not resumed afterwards.
        final Product product;
        if ((product = buyParams.product) == null) {
            return;
        }
        Intent intent = new Intent();

        if (!QxfApplication.isLogin()) {
            intent.setClass(this, LoginRegisterActivity.class);
            startActivity(intent);
            return;
        }
        User user = QxfApplication.getCurrentUser();
        putCommonExtras(intent);
        intent.putExtra("product", product);

        // 专享购买需要走专享的逻辑
        if (product.need_trusteeship) {
            if (user.need_realname_verify) {
                intent.setClass(this, LegalRealNameActivity.class);
                resultBundle.putSerializable("product", product);
                if (product.isLiquidate()) {
                    intent.putExtra("next_target", "go_liquidate_buy");
                }
                startActivityForResult(intent, 5010);
            } else {
                resultBundle.putSerializable("buy_params", buyParams);
                Map<String, String> params = new HashMap<>();
                params.put("product_id", StringUtil.longToString(buyParams.productId));
                params.put("purchase_type", buyParams.purchaseType);
                checkTrusteeshipStatus(params, 9100, () -> {
                    verifyBuyParams(buyParams, () -> {
                        if (product.isLiquidate()) {
                            intent.setClass(this, LegalLiquidateBuyActivity.class);
                        } else if (product.isPortfolioPension()) {
                            if (buyParams.portfolioPensionId != 0) {
                                intent.putExtra("portfolio_pension_id", buyParams.portfolioPensionId);
                            }
                            if (!TextUtils.isEmpty(buyParams.purchaseType)) {
                                intent.putExtra("purchase_type", buyParams.purchaseType);
                            }
                            intent.setClass(this, BuyPortfolioPlanActivity.class);
                        } else if (product.isPortfolioHouse()) {
                            if (buyParams.portfolioHouseId != 0) {
                                intent.putExtra("portfolio_house_id", buyParams.portfolioHouseId);
                            }
                            if (!TextUtils.isEmpty(buyParams.purchaseType)) {
                                intent.putExtra("purchase_type", buyParams.purchaseType);
                            }
                            intent.setClass(this, BuyPortfolioPlanActivity.class);
                        } else {
                            intent.setClass(this, BuyActivity.class);
                        }
                        startActivity(intent);
                    });
                });
            }
            return;
        }

        // Users without real-name verification are tracked as a first purchase. The next_target
        // chosen by product type tells the verification screen where to go afterwards; fund and
        // fund-combination products share "go_first_fund_buy".
        if (user.need_realname_verify) {
            Map<String, String> trackParams = new HashMap<>();
            trackParams.put("process", "首次购买");
            trackParams.put("page", "购买" + product.name);
            trackParams.put("productname", product.name);
            trackParams.put("productid", product.product_id + "");

            TrackingUtil.trackEvent(this, "view", trackParams);
            if (product.isCrowdFund()) {
                intent.putExtra("next_target", "go_crowdfunding");
                intent.putExtra("deliver_address_info", buyParams.addressInfoBean);
            } else if (product.isFangDaiBao()) {
                intent.putExtra("next_target", "go_choose_due_date");
            } else if (product.isFund() || product.isFundCombination()) {
                // 基金组合复用基金流程
                intent.putExtra("next_target", "go_first_fund_buy");
            } else if (product.isLiquidate()) {
                intent.putExtra("next_target", "go_first_liquidate_buy");
            } else {
                if (product.hjs_info != null) {
                    intent.putExtra("next_target", "go_hjs_first_buy");
                } else {
                    intent.putExtra("next_target", "go_first_buy");
                }
            }

            // Without the first-buy flag, the real-name screen opens directly for 5010; with it,
            // the same intent, targets included, opens the first-buy guide instead.
            if (!isFirstBuy) {
                launchRealName(intent);
                return;
            }
            intent.setClass(this, FirstBuyGuideActivity.class);
        } else {
            // A verified user without a trade password is asked to set one. The product, flag,
            // params and a snapshot of the user are stored, so the 7003 branch can restore the
            // bank cards and resume the purchase.
            if (!user.has_trade_password) {
                DialogUtil.buildResDialog(this, R.string.important_hint,
                        R.string.set_password_hint,
                        R.string.set_password, (dialog, which) -> {
                            Intent tradePasswordIntent = new Intent(this, SetTradePasswordAuthActivity.class);
                            putCommonExtras(tradePasswordIntent);
                            tradePasswordIntent.putExtra("product", product);
                            tradePasswordIntent.putExtra("deliver_address_info", buyParams
                                    .addressInfoBean);
                            resultBundle.putSerializable("product", product);
                            resultBundle.putBoolean("is_first_buy", isFirstBuy);
                            resultBundle.putSerializable("buy_params", buyParams);
                            resultBundle.putSerializable("user", QxfApplication.getCurrentUser());
                            startActivityForResult(tradePasswordIntent, 7003);
                        }).setCancelable(true);
                return;
            }

            // A product that sells through a web page opens that URL and skips the native buy
            // screens.
            if (!TextUtils.isEmpty(product.prod_sell_url)) {
                ContextUtil.openUrl(this, product.prod_sell_url);
                return;
            }

            // The first matching type check wins, so the order of this chain decides the screen
            // for a product that matches more than one check.
            if (product.isFangDaiBao()) {
                intent.setClass(this, ChooseDueDateActivity.class);
            } else if (product.isZanqianbao()) {
                intent.putExtra("plan_id", buyParams.zqbPlanId);
                intent.putExtra("asset_id", buyParams.assetId);
                intent.setClass(this, ZanQianBaoBuyActivity.class);
            } else if (product.isLiquidate()) {
                intent.setClass(this, LiquidateBuyActivity.class);
            } else if (product.isCrowdFund()) {
                intent.putExtra("deliver_address_info", buyParams.addressInfoBean);
                intent.setClass(this, CrowdfundingBuyActivity.class);
            } else if (product.isFund()) {
                intent.setClass(this, FundBuyActivity.class);
            } else if (product.isPortfolioPension()) {
                if (buyParams.portfolioPensionId != 0) {
                    intent.putExtra("portfolio_pension_id", buyParams.portfolioPensionId);
                }
                if (!TextUtils.isEmpty(buyParams.purchaseType)) {
                    intent.putExtra("purchase_type", buyParams.purchaseType);
                }
                intent.setClass(this, BuyPortfolioPlanActivity.class);
            } else if (product.isPortfolioHouse()) {
                if (buyParams.portfolioHouseId != 0) {
                    intent.putExtra("portfolio_house_id", buyParams.portfolioHouseId);
                }
                if (!TextUtils.isEmpty(buyParams.purchaseType)) {
                    intent.putExtra("purchase_type", buyParams.purchaseType);
                }
                intent.setClass(this, BuyPortfolioPlanActivity.class);
            } else if (product.isInsurance()) {
                intent.setClass(this, PolicyHolderInfoActivity.class);
            } else {
                if (product.hjs_info != null) {
                    intent.setClass(this, BuyHJSActivity.class);
                } else if (product.isFundCombination()) {
                    // A fund combination with intro items goes through the confirmation screen
                    // first. From the confirmation screen itself, or without intro items, it goes
                    // to FundBuyActivity, so the confirm screen never reopens itself.
                    if (product.product_intro_items != null && !(this instanceof ConfirmBuyFundCombination)) {
                        intent.setClass(this, ConfirmBuyFundCombination.class);
                    } else {
                        intent.setClass(this, FundBuyActivity.class);
                    }
                } else {
                    intent.setClass(this, BuyActivity.class);
                }
            }
        }
        startActivity(intent);
    }

    /**
     * Records where the purchase started, for later screens to read from "buy_origin". Tabs 0 and
     * 1 have fixed labels, while any other tab leaves an empty origin. Screens not listed use
     * their toolbar title.
     */
    private void saveBuyOrigin() {
        String origin = "";
        if (this instanceof TabContainerActivity) {
            switch (((TabContainerActivity) this).getCurrentTab()) {
                case 0:
                    origin = "首页推荐";
                    break;
                case 1:
                    origin = "网贷列表";
                    break;
            }
        } else if (this instanceof ProductDetailActivity) {
            origin = "产品介绍";
        } else if (this instanceof DiscountProductListActivity) {
            origin = "可用产品列表";
        } else if (this instanceof LiquidateListActivity) {
            origin = "变现产品列表";
        } else if (this instanceof BalanceAccountActivity) {
            origin = "我的余额";
        } else {
            origin = getToolbarTitleText().toString();
        }
        SharedPrefsUtil.putString("buy_origin", origin);
    }

    protected void stopPushAndClearSession() {
        // Besides the local logout, it clears the stored real-name info and reports a push-stop
        // event to TCAgent with the device guid and model.
        logoutLocally();

        // 清理cookie
        CookieUtil.resetCookies();
        SharedPrefsUtil.clearRealNameInfo();

        Map pushParams = new HashMap<>();
        pushParams.put("device_guid", QxfApplication.deviceGuid);
        pushParams.put("ro.product.model", Build.MODEL);
        TCAgent.onEvent(this, "极光推送", "push_stop_work", pushParams);
    }

    /**
     * Server-side log-out: every caller follows it with stopPushAndClearSession.
     */
    public void requestUserInfo(QxfResponseListener<JSONObject> responseListener) {
        UserHttper.logout(responseListener);
    }

    protected void goToHomeTab() {
        Intent intent = new Intent(this, TabContainerActivity.class);
        intent.putExtra("tab", 0);
        startActivity(intent);
    }

    protected void goToAssetTab() {
        Intent intent = new Intent(this, TabContainerActivity.class);
        // Tab 4 is the asset tab here; the refresh_asset flag is set before the tab opens so that
        // it reloads.
        intent.putExtra("tab", 4);
        SharedPrefsUtil.putBoolean("refresh_asset", true);
        startActivity(intent);
    }

    /**
     * Verifies the code on the server and, on success, shows the server message. It then opens the
     * target with the user and the shared flow extras attached. Only
     * ModifyTradePasswordAuthActivity closes itself afterwards, and a null target just shows the
     * message.
     */
    public void requestAndOpenActivity(String verifycode, int isDuo, Class<? extends BaseActivity> targetActivity, User user) {
        ProgressDialog progressDialog = DialogUtil.showProgressDialog(this);
        UserHttper.verifyCode(verifycode, isDuo, new CommonQxfResponseListener(this, progressDialog) {
            @Override
            public void onDataReceived(JSONObject json) {
                TopSnackbarUtil.show(BaseActivity.this, json.optString("return_message"));
                if (targetActivity != null) {
                    Intent intent = new Intent(BaseActivity.this, targetActivity);
                    if (user != null) {
                        intent.putExtra("user", user);
                    }
                    putCommonExtras(intent);
                    startActivity(intent);
                    if (BaseActivity.this instanceof ModifyTradePasswordAuthActivity) {
                        BaseActivity.this.finish();
                    }
                }
            }
        });
    }

    // 加载APP系统配置
    protected void loadAboutUsConfig(ConfigCallback callback) {
        // callback must be non-null: it is called once on every outcome, with the config on
        // success and null on a non-zero code or a network error. The try only covers building and
        // sending the request, not the callbacks.
        try {
            ConfigHttper.requestConfig(new ResponseListener(this, null) {
                @Override
                public void onSuccess(JSONObject json) {
                    int code = json.optInt("return_code");
                    if (code == 0) {
                        // The parsed config is saved even when it is null; icon preloading and the
                        // recommended tab are applied only for a real config, and a null config
                        // resets the tab to 0.
                        AboutUsUrls config = GsonUtil.fromJson(json.toString(), AboutUsUrls.class);
                        SharedPrefsUtil.saveAboutUsUrls(config);
                        if (config != null) {
                            preloadIcons(config.more_icons);
                            saveRecommendTab(config.recommend_tab);
                        } else {
                            saveRecommendTab(null);
                        }
                        callback.onUrlsLoaded(config);
                    } else {
                        callback.onUrlsLoaded(null);
                    }
                }

                @Override
                public boolean interceptError(VolleyError error) {
                    callback.onUrlsLoaded(null);
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lock-exempt screens do not restart the timer, so pausing one keeps the previous stamp
        // and the timeout keeps counting from the last normal screen.
        if (!isLockExempt()) {
            QxfApplication.TIME_WHEN_SCREEN_CLOSE = System.currentTimeMillis();
        }

        String pageTitle = getPageTitle();
        if (!TextUtils.isEmpty(pageTitle)) {
            TrackingUtil.trackPageEnd(this, pageTitle);
        }

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm == null) {
            return;
        }
        // PowerManager.isInteractive exists from API 20 (KITKAT_WATCH); older devices report the
        // screen through isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            registerScreenOnReceiver(pm.isInteractive());
        } else {
            registerScreenOnReceiver(pm.isScreenOn());
        }

        ScreenShotManager.getInstance().unregisterObservers();
    }

    /**
     * Registers the shared unlock receiver for screen-on only when a logged-in user has the
     * gesture or voice switch on and the screen is already off at pause time. Pausing with the
     * screen on registers nothing.
     */
    private void registerScreenOnReceiver(boolean isScreenOn) {
        // 没登录，直接return
        if (!QxfApplication.isLogin() || (QxfApplication.getCurrentUser() == null)) {
            return;
        }
        // 有语音和手势就注册亮屏广播
        boolean shouldShowGestureInputPage = SharedPrefsUtil.getBoolean("open_gesture" +
                QxfApplication.getCurrentUser().user_id);
        boolean shouldShowVoiceInputPage = SharedPrefsUtil.getBoolean("open_voice" +
                QxfApplication.getCurrentUser().user_id);
        if (shouldShowGestureInputPage || shouldShowVoiceInputPage) {
            if (!isScreenOn) {
                registerReceiver(unlockReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
            }
        }
    }

    /**
     * Merges a card into the current user's list by user_bank_account_id. A match is replaced in
     * place, the last match winning; a new card is put first. For example, cards [A(1), B(2)] plus
     * C(3) give [C, A, B], and B'(2) gives [A, B']. A null or empty list becomes a one-card array,
     * and a current user must exist.
     */
    protected void updateBankCard(BankCard bankCard) {
        User current = QxfApplication.getCurrentUser();
        if (current.success_pay_bank_cards != null && current.success_pay_bank_cards.length != 0) {
            int pos = -1;
            for (int i = 0; i < current.success_pay_bank_cards.length; i++) {
                if (current.success_pay_bank_cards[i].user_bank_account_id == bankCard.user_bank_account_id) {
                    pos = i;
                }
            }
            // 优先用更新的银行卡信息
            if (pos >= 0) {
                current.success_pay_bank_cards[pos] = bankCard;
            } else {
                // 如果银行卡没有，加入到最前
                BankCard[] cards = new BankCard[current.success_pay_bank_cards.length + 1];
                cards[0] = bankCard;
                System.arraycopy(current.success_pay_bank_cards, 0, cards, 1, current.success_pay_bank_cards.length);
                current.success_pay_bank_cards = cards;
            }
            QxfApplication.setCurrentUser(current);
        } else {
            current.success_pay_bank_cards = new BankCard[]{bankCard};
            QxfApplication.setCurrentUser(current);
        }
    }

    /**
     * Warms the image cache by fetching each non-empty icon URL; entries without an icon are
     * skipped.
     */
    protected void preloadIcons(KeyValue[] moreIcons) {
        if (moreIcons == null) {
            return;
        }

        for (KeyValue icon : moreIcons) {
            if (!TextUtils.isEmpty(icon.icon)) {
                RequestManager.getImageLoader().get(icon.icon, new DefaultImageListener());
            }
        }
    }

    /**
     * Maps the server's recommended tab name to a tab index in prefs: "productlist" gives 1,
     * "more" and "assets" give 4, and null or any other name gives 0.
     */
    protected void saveRecommendTab(String tabName) {
        if ("more".equals(tabName)) {
            SharedPrefsUtil.putInt("recommend_tab", 4);
        } else if ("assets".equals(tabName)) {
            SharedPrefsUtil.putInt("recommend_tab", 4);
        } else if ("productlist".equals(tabName)) {
            SharedPrefsUtil.putInt("recommend_tab", 1);
        } else {
            SharedPrefsUtil.putInt("recommend_tab", 0);
        }
    }

    public void openProductDetailById(long productId) {
        openProductDetailWithFlag(productId, false);
    }

    /**
     * The plan id is sent as a string and the sample product id as a long, under different keys
     * from the product id itself.
     */
    public void openPortfolioProductDetail(long productId, long sampleId, String purchaseType, long productGroup) {
        Intent intent = new Intent(this, ProductDetailActivity.class);
        intent.putExtra("purchase_type", purchaseType);
        intent.putExtra("portfolio_plan_id", StringUtil.longToString(productGroup));
        intent.putExtra("portfolio_product_id", sampleId);
        openProductWithIntent(productId, intent, false);
    }

    protected void openProductDetailWithFlag(long productId, boolean fromBuy) {
        openProductWithIntent(productId, new Intent(this, ProductDetailActivity.class), fromBuy);
    }

    public void openProductWithoutBuyButton(long productId) {
        Intent intent = new Intent(this, ProductDetailActivity.class);
        intent.putExtra("go_product_without_buy_button", true);
        openProductWithIntent(productId, intent, false);
    }

    /**
     * Every product-detail opener here ends in this call, so a subclass can override it to change
     * how details open.
     */
    protected void openProductWithIntent(long productId, Intent intent, boolean fromBuy) {
        ContextUtil.openProductDetail(this, productId, intent, fromBuy);
    }

    /**
     * Refreshes the user's bank cards, then asks for the auto-invest plan status. The progress
     * dialog is not given to this listener, so it is dismissed on errors here, or handed on to the
     * status request on success. Without a user, it only shows a toast.
     */
    public void checkAndBuyProduct(long productId, long assetId) {
        final User user = QxfApplication.getCurrentUser();
        if (user == null) {
            showToast("Sorry, 您尚未登录~", 0);
            return;
        }
        final Dialog progressDialog = DialogUtil.showProgressDialog(this);
        AssetParams assetParams = new AssetParams();
        assetParams.productId = productId;
        UserHttper.requestUserBankAccounts(assetParams, new CommonQxfResponseListener(BaseActivity.this, null) {
            @Override
            public void onDataReceived(JSONObject json) {
                String aliPayBanks = json.optString("user_bank_accounts");
                user.success_pay_bank_cards = GsonUtil.fromJson(aliPayBanks, BankCard[].class);
                fetchProductAndBuyAutoInvest(user, productId, assetId, progressDialog);
            }

            @Override
            public void onVolleyError(VolleyError error) {
                super.onVolleyError(error);
                progressDialog.dismiss();
            }

            @Override
            public void onBusinessError(JSONObject json) {
                super.onBusinessError(json);
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Auto-invest entry after the plan-status check. Users who need no trade password go through
     * real-name with the auto-invest target (the 5010 branch opens auto_invest_url). Users without
     * a trade password are asked to set one (7003 with is_auto_invest). All others open
     * auto_invest_url, or FundAutoInvestBuyActivity when there is none.
     */
    private void fetchProductAndBuyAutoInvest(User user, long productId, long assetId, Dialog progressDialog) {
        if (null == user) return;
        ProductHttper.fetchPlanStatus(user.user_id, productId, assetId, new BaseQxfResponseListener(this, progressDialog) {
            @Override
            public void onSuccessResponse(JSONObject json) {
                super.onSuccessResponse(json);
                int returnCode = json.optInt("return_code", -1);
                String returnMessage = json.optString("return_message");

                if (returnCode == 0) {
                    Product product = GsonUtil.fromJson(json.optString("product", ""), Product.class);
                    // Coupons and bonuses are replaced only when the response carries coupon
                    // fields, so earlier values survive a response without them.
                    if (json.has("default_coupon") || json.has("suitable_coupons")) {
                        coupons = GsonUtil.fromJson(json.toString(), Coupons.class);
                        bonuses = GsonUtil.fromJson(json.optString("bonuses"), Bonus[].class);
                    }

                    if (null != product) {
                        if (!user.need_trade_password) {
                            Intent intent = new Intent();
                            putCommonExtras(intent);
                            intent.putExtra("next_target", "go_first_fund_auto_invest_buy");
                            intent.putExtra("product", product);
                            resultBundle.putString("next_target", "go_first_fund_auto_invest_buy");
                            resultBundle.putSerializable("product", product);
                            launchRealName(intent);
                        }
                        // 未设置交易密码
                        else if (!user.has_trade_password) {
                            DialogUtil.buildResDialog(BaseActivity.this, R.string.important_hint,
                                    R.string.set_password_hint,
                                    R.string.set_password, (dialog, which) -> {
                                        resultBundle.putBoolean("is_auto_invest", true);
                                        Intent tradePasswordIntent = new Intent(BaseActivity.this, SetTradePasswordAuthActivity.class);
                                        putCommonExtras(tradePasswordIntent);
                                        tradePasswordIntent.putExtra("product", product);
                                        resultBundle.putSerializable("product", product);
                                        startActivityForResult(tradePasswordIntent, 7003);
                                    }).setCancelable(true);
                        } else {
                            // webview
                            if (!TextUtils.isEmpty(product.auto_invest_url)) {
                                ContextUtil.openUrl(BaseActivity.this, product.auto_invest_url);
                                return;
                            }
                            Intent intent = new Intent(BaseActivity.this, FundAutoInvestBuyActivity.class);
                            putCommonExtras(intent);
                            intent.putExtra("product", product);

                            if (null != coupons) {
                                intent.putExtra("coupons", coupons);
                            }
                            startActivity(intent);
                        }
                        return;
                    }
                }

                // 请求失败或没有产品信息时
                if (json.has("alert")) {
                    MsgAlert alert = GsonUtil.fromJson(json.optString("alert", ""), MsgAlert.class);
                    if (null == alert) {
                        return;
                    }
                    TrackingUtil.onEvent(BaseActivity.this, "Show", returnMessage);
                    MsgAlertHandle alertHandle = new MsgAlertHandle(BaseActivity.this,
                            alert, returnMessage)
                            .addCallback("h5", url -> {
                                TrackingUtil.trackClick(BaseActivity.this, StringUtil.concatNonEmpty
                                        (returnMessage, "-", alert.more_action_tip));
                                if (TextUtils.isEmpty(url)) return;
                                resultBundle.putLong("product_id", productId);
                                ContextUtil.openWebForResult(BaseActivity.this, url, 7301);
                            }).addCallback("none", url -> {
                                TrackingUtil.trackClick(BaseActivity.this, StringUtil
                                        .concatNonEmpty(returnMessage, "-", alert.close_tip));
                            });
                    alertHandle.show();
                } else {
                    if (!TextUtils.isEmpty(returnMessage) && returnCode != 3) {
                        showMessageDialog(returnMessage);
                    }
                }
            }
        });
    }

    public void openAppointmentPage() {
        this.openAppointmentList(false);
    }

    /**
     * The "liquidate" entry of the asset services: the liquidation (sell) appointments.
     */
    public void startLiquidate() {
        // Liquidation reuses the appointment list flow without the from-result flags.
        openAppointmentPage();
    }

    public void openAppointmentList(boolean fromResult) {
        // The from flag is stored before the trusteeship check, so the 9107 branch can reopen the
        // list the same way. When coming from a result, CLEAR_TOP with SINGLE_TOP brings back an
        // existing AppointmentActivity instead of stacking a new one.
        Map<String, String> params = new HashMap<>();
        params.put("from", "liquidate_reserve");
        resultBundle.clear();
        resultBundle.putBoolean("from_appointment_result", fromResult);
        checkTrusteeshipStatus(params, 9107, () -> {
            Intent intent = new Intent(this, AppointmentActivity.class);
            if (fromResult) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            startActivity(intent);
            resultBundle.clear();
        });
    }

    /**
     * Every recharge entry point ends in requestRechargeAndOpen; a null amount and a request code
     * of -1 mean "none".
     */
    public void startRecharge() {
        startRechargeWithAmount(null, -1);
    }

    public void startRechargeWithAmount(String amount, int requestCode) {
        startRechargeWithName(amount, requestCode, null);
    }

    public void startRechargeWithName(String amount, int requestCode, String name) {
        requestRechargeAndOpen(amount, requestCode, name);
    }

    /**
     * Refreshes the bank cards and the card alert for the balance account, then launches the
     * recharge screen. A non-zero code launches nothing and shows nothing from here.
     */
    private void checkBalanceAndOpen(Intent intent, int requestCode) {
        Map<String, String> params = new HashMap<>();
        params.put("from", "balance_account");
        ProductHttper.requestWithParams(URLConfig.userBankCardsUrl, params, new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            protected void onSuccess(JSONObject json) {
                int code = json.optInt("return_code", -1);
                if (code == 0) {
                    User current = QxfApplication.getCurrentUser();
                    if (null != current) {
                        String aliPayBanks = json.optString("user_bank_accounts");
                        current.success_pay_bank_cards = GsonUtil.fromJson(aliPayBanks, BankCard[].class);
                        MsgAlert alert = GsonUtil.fromJson(json.optString("alert"), MsgAlert.class);
                        current.ubaAlert = alert;
                    }
                    launchRechargeIntent(intent, requestCode);
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        });
    }

    /**
     * Checks whether recharge is allowed for the user (id 0 when there is no user). Unverified
     * users go to real-name first, for 5011. Others get a BalanceChargeActivity intent carrying
     * the recharge data, optional amount and name, and the trusteeship flag. When trusteeship is
     * needed, amount, code and name are stored for the 9105 branch before the check.
     */
    private void requestRechargeAndOpen(String amount, int requestCode, String name) {
        long uid = QxfApplication.getCurrentUser() != null ? QxfApplication.getCurrentUser
                ().user_id : 0;
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("user_id", String.valueOf(uid));
        ProgressDialog dialog = DialogUtil.showProgressDialog(this);
        ProductHttper.requestWithParams(URLConfig.validRechargeUrl, params, new ResponseListener(this,
                dialog) {
            @Override
            protected void onSuccess(JSONObject json) {
                int returnCode = json.optInt("return_code", -1);
                if (returnCode == 0) {
                    boolean needTrusteeship = json.optBoolean("need_trusteeship", false);
                    // 未实名
                    User current = QxfApplication.getCurrentUser();
                    if (null != current && !current.has_realname_verify) {
                        Intent intent = new Intent();
                        intent.putExtra("next_target", "go_first_balance_charge");
                        if (needTrusteeship) {
                            intent.setClass(BaseActivity.this, LegalRealNameActivity.class);
                        } else {
                            intent.setClass(BaseActivity.this, RealNameActivity.class);
                        }
                        startActivityForResult(intent, 5011);
                        return;
                    }

                    RechargeBean bean = GsonUtil.fromJson(json.toString(), RechargeBean.class);
                    if (bean == null) {
                        return;
                    }
                    Intent intent = new Intent(BaseActivity.this, BalanceChargeActivity.class);
                    intent.putExtra("charge", bean);
                    if (!TextUtils.isEmpty(amount)) {
                        intent.putExtra("amount", amount);
                    }
                    if (!TextUtils.isEmpty(name)) {
                        intent.putExtra("name", name);
                    }

                    intent.putExtra("need_trusteeship", needTrusteeship);
                    // -1 adds no "recharge" extra, and launchRechargeIntent then starts the screen
                    // without waiting for a result.
                    if (requestCode != -1) {
                        intent.putExtra("recharge", requestCode); // 发起充值
                    }
                    if (needTrusteeship) {
                        Map<String, String> trusteeshipParams = new HashMap<String, String>();
                        trusteeshipParams.put("from", "balance_account");
                        resultBundle.clear();
                        resultBundle.putString("amount", amount);
                        resultBundle.putInt("request_code", requestCode);
                        resultBundle.putString("name", name);
                        checkTrusteeshipStatus(trusteeshipParams, 9105, () -> {
                            checkBalanceAndOpen(intent, requestCode);
                        });
                    } else {
                        checkBalanceAndOpen(intent, requestCode);
                    }
                } else {
                    String message = json.optString("return_message");
                    DialogUtil.buildMessageDialog(BaseActivity.this, message, getString(R.string.bt_confirm), null);
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        });
    }

    /**
     * Launches only when a trade password exists or the account uses trusteeship. If this screen
     * is RealNameActivity, it also closes. Otherwise the intent and code are stashed and the user
     * is asked to set a password; the 7007 branch relaunches the stashed intent.
     */
    private void launchRechargeIntent(Intent intent, int requestCode) {
        if (intent == null) return;
        if (AmountUtil.hasTradePassword() || intent.getBooleanExtra("need_trusteeship", false)) {
            if (requestCode == -1) {
                startActivity(intent);
            } else {
                startActivityForResult(intent, requestCode);
            }
            if (this instanceof RealNameActivity) {
                RealNameActivity r = (RealNameActivity) this;
                r.finish();
            }
        } else {
            resultBundle.clear();
            resultBundle.putParcelable("key_recharge_intent", intent);
            resultBundle.putInt("request_code", requestCode);
            AmountUtil.showSetPasswordDialog(this, 7007);
        }
    }

    /**
     * Mirrors the recharge check: the withdraw info is passed on as a raw JSON string, the intent
     * carries the shared flow extras, and trusteeship accounts are checked first with code 9106,
     * whose branch reruns this method.
     */
    public void startWithdraw() {
        long uid = QxfApplication.getCurrentUser() != null ? QxfApplication.getCurrentUser()
                .user_id : 0;
        Map<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(uid));
        CommonHttper.requestWithParams(URLConfig.validWithdrawUrl, params, new BaseQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            public void onSuccessResponse(JSONObject json) {
                super.onSuccessResponse(json);
                int code = json.optInt("return_code", -1);
                if (code == 0) {
                    boolean needTrusteeship = json.optBoolean("need_trusteeship", false);
                    Intent intent = createIntentFor(BalanceWithdrawActivity.class);
                    intent.putExtra("balance_withdraw_data", json.optString("withdraw_info", ""));
                    intent.putExtra("need_trusteeship", needTrusteeship);
                    if (needTrusteeship) {
                        Map<String, String> trusteeshipParams = new HashMap<String, String>();
                        trusteeshipParams.put("from", "balance_account");
                        checkTrusteeshipStatus(trusteeshipParams, 9106, () -> {
                            launchWithdrawIntent(intent);
                        });
                    } else {
                        launchWithdrawIntent(intent);
                    }
                } else {
                    String message = json.optString("return_message");
                    DialogUtil.buildMessageDialog(BaseActivity.this, message, getString(R.string.bt_confirm), null);
                }
            }

            @Override
            public void onVolleyError(VolleyError volleyError) {
                super.onVolleyError(volleyError);
            }
        });
    }

    /**
     * Same rule as recharge: no trade password and no trusteeship stashes the intent and asks for
     * a password, resuming through the 7006 branch.
     */
    private void launchWithdrawIntent(Intent intent) {
        if (intent == null) return;
        if (AmountUtil.hasTradePassword() || intent.getBooleanExtra("need_trusteeship", false)) {
            startActivity(intent);
        } else {
            resultBundle.clear();
            resultBundle.putParcelable("key_withdraw_intent", intent);
            AmountUtil.showSetPasswordDialog(this, 7006);
        }
    }

    /**
     * Whatever class the intent had is replaced by RealNameActivity; the product is also stored so
     * the 5010 branch can pick the web page to open afterwards.
     */
    protected void launchRealName(Intent intent) {
        if (intent == null) return;
        intent.setClass(this, RealNameActivity.class);
        if (intent.hasExtra("product")) {
            resultBundle.putSerializable("product", intent.getSerializableExtra("product"));
        }
        startActivityForResult(intent, 5010);
    }

    /**
     * Default title and no bank hint.
     */
    protected void showTradePasswordInput(
            CharSequence message,
            final InputTradePasswordDialog.Callback callback) {
        showTradePasswordInputFull(getString(R.string.input_trade_password_title),
                message, null, callback);
    }

    protected void showTradePasswordInputFull(
            CharSequence title, CharSequence message, String element, final InputTradePasswordDialog.Callback callback) {
        // The shared dialog is reused, so its earlier entry is cleared, and its texts and confirm
        // action are set again on every call. Confirming hands the encrypted password to the
        // callback before dismissing. Showing it through the managed slot replaces any other
        // tracked dialog.
        TrackingUtil.onEvent(this, "input", getString(R.string.input_trade_password_title));
        if (tradePasswordDialog == null) {
            tradePasswordDialog = new InputTradePasswordDialog(this);
        } else {
            tradePasswordDialog.clearPassword();
        }
        tradePasswordDialog.setTitle(title);
        tradePasswordDialog.setMessage(message);
        tradePasswordDialog.setBankHintText(element);
        tradePasswordDialog.setBuyButton(R.string.bt_confirm, (dialog, which) -> {
            if (callback != null) {
                callback.onInput(tradePasswordDialog.getEncryptedPassword());
            }
            tradePasswordDialog.dismiss();
        });
        showManagedDialog(tradePasswordDialog);
    }

    public static Intent createRegisterIntent(Context context) {
        Intent intent = new Intent(context, LoginRegisterActivity.class);
        // LoginRegisterActivity opens login for action_type 1 and registration for any other
        // value; createLoginIntent uses 1.
        intent.putExtra("action_type", 0);
        return intent;
    }

    public static Intent createLoginIntent(Context context) {
        Intent intent = new Intent(context, LoginRegisterActivity.class);
        intent.putExtra("action_type", 1);
        return intent;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request 3, the last screenshot is retried only when at least two results came back
        // and both of the first two are granted; a single result never retries.
        switch (requestCode) {
            case 3:
                if (grantResults.length > 0) {
                    boolean firstRes = (grantResults[0] == PackageManager.PERMISSION_GRANTED);

                    if (grantResults.length > 1) {
                        boolean secondRes = (grantResults[1] == PackageManager.PERMISSION_GRANTED);

                        boolean result = firstRes & secondRes;
                        if (result) {
                            ScreenShotManager.getInstance().retryLastShot();
                        }
                    }
                }
                break;
        }
    }

    // 是否跳过手势/指纹解锁检查
    protected boolean isLockExempt() {
        // Subclasses return true to skip the relock check in onResume and the pause-time stamp in
        // onPause.
        return false;
    }

    // 绑定广发银行卡
    protected void bindCgbCard(Map<String, String> params) {
        // 认证
        verifyTradeAuth(9123, ()-> {
            HashMap<String, String> p = new HashMap<>();
            p.put("type", "cgb_bind_card");
            if (product != null) {
                p.put("product_id", String.valueOf(product.product_id));
            }
            if (params != null) {
                p.putAll(params);
            }
            CommonHttper.requestWithParams(URLConfig.queryTrusteeshipUrl, p, new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
                @Override
                protected void onSuccess(JSONObject json) {
                    int code = json.optInt("return_code", -1);
                    String pageUrl = json.optString("page_url");
                    String warnTip = json.optString("trusteeship_url_warn_tip");
                    KeyValue kv = GsonUtil.fromJson(json.optString("trusteeship_url_close_icon"), KeyValue.class);
                    KeyValue customerService = GsonUtil.fromJson(json.optString("customer_service"), KeyValue.class);
                    // Success hands the page URL, warning tip, customer-service info and close
                    // icon to onCgbBindResult; other codes show return_message.
                    if (code == 0) {
                        BaseActivity.this.onCgbBindResult(pageUrl, warnTip, customerService, kv);
                    } else {
                        DialogUtil.buildMessageDialogRes(BaseActivity.this, json.optString("return_message"),
                                R.string.bt_confirm, null);
                    }
                }

                @Override
                protected boolean interceptError(VolleyError error) {
                    return false;
                }
            });
        });
    }

    /**
     * Empty by default; screens that bind a card override it to open the returned page.
     */
    protected void onCgbBindResult(String url, String warn, KeyValue customerService, KeyValue closeIcon) {

    }
}
