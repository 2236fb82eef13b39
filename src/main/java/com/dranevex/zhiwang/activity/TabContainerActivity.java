/*
 * Runs the main tabbed screen. onCreate builds the tabs through TabManager, picks the start tab,
 * fetches server alerts and routes any launch target, and onNewIntent repeats the routing for a
 * reused instance. onResume refreshes the tab icons and system notes, checks for upgrades and
 * shows a deferred or pending alert. Which alert or system note appears, and the toolbar colors,
 * are all decided from tabIndex, which the TabManager callback updates just before onTabSelected
 * runs. The activity is registered with EventBus from onCreate until onDestroy, and alert
 * refreshes and product data refetches arrive as events.
 */
package com.dranevex.zhiwang.activity;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.dranevex.upgrade.UpgradeChecker;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.asset.AssetsFragment;
import com.dranevex.zhiwang.activity.asset.AssetsNormalActivity;
import com.dranevex.zhiwang.activity.pension.InvestPlanFragment;
import com.dranevex.zhiwang.activity.recommend.RecommendFragment;
import com.dranevex.zhiwang.activity.register.LoginRegisterActivity;
import com.dranevex.zhiwang.bean.AlertOnCreate;
import com.dranevex.zhiwang.bean.ImageConfig;
import com.dranevex.zhiwang.bean.ImageInfoBean;
import com.dranevex.zhiwang.bean.OuterTarget;
import com.dranevex.zhiwang.bean.SysNote;
import com.dranevex.zhiwang.dialog.ShareDialog;
import com.dranevex.zhiwang.dialog.SpecialTabAlertDialog;
import com.dranevex.zhiwang.event.OnFundReassessFinishedEvent;
import com.dranevex.zhiwang.event.OnPensionUpdateEvent;
import com.dranevex.zhiwang.event.OnRiskTestEndEvent;
import com.dranevex.zhiwang.event.OnSaveMoneyEvent;
import com.dranevex.zhiwang.event.RefreshAlertEvent;
import com.dranevex.zhiwang.http.AlertHttper;
import com.dranevex.zhiwang.http.BaseImageListener;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.DefaultImageListener;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.http.SysNoteHttper;
import com.dranevex.zhiwang.receiver.AlarmSettingReceiver;
import com.dranevex.zhiwang.receiver.JPushReceiver;
import com.dranevex.zhiwang.ui.TabManager;
import com.dranevex.zhiwang.ui.audio.AudioPlayerManager;
import com.dranevex.zhiwang.util.AlertOnCreateHandle;
import com.dranevex.zhiwang.util.AssetRedPointUtil;
import com.dranevex.zhiwang.util.ChannelUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.Log;
import com.dranevex.zhiwang.util.NotifySharedUtil;
import com.dranevex.zhiwang.util.OuterTargetUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TodayStepUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.UpgradeCallbackImpl;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * Hosts the five bottom tabs (0 recommend, 1 normal products, 2 invest plan, 3 fund products, 4
 * mine), routes launch and push intents, and shows server-sent alerts. getCurrentTab returns the
 * selected tab index, and alert and note routing depend on it.
 */
public class TabContainerActivity extends BaseShareActivity {
    /**
     * Kept so showVoiceLockDialog does not stack a second dialog while one is already showing.
     */
    private AlertDialog voiceLockDialog;

    private TabManager tabManager;
    /**
     * The selected tab; getToolbarTitleText returns an empty title while it is negative.
     */
    private int tabIndex;
    protected UpgradeChecker upgradeHelper;

    /**
     * Stops loadSysNotes from starting a second request while one is in flight; cleared after any
     * success response and after a Volley error.
     */
    private boolean isLoadingSysNote = false;
    private SysNote loanSysNote; // 散标模块指定资讯
    private SysNote fundSysNote; //定期模块指定资讯
    private SysNote assetSysNote; //我的模块指定资讯
    /**
     * A bit stays set until applyTabSysNote hands that note to its tab's fragment, so each tab
     * receives a freshly loaded note once, even if the tab is opened later.
     */
    private int pendingNoteFlags; //待应用的资讯模块:1散标 2定期 4我的

    /**
     * Title of the tab selected before the current one, used to end its page tracking before the
     * new page starts.
     */
    private String lastTabTitle;
    /**
     * Pixel size passed to Volley's ImageLoader as both the maximum width and the maximum height
     * of each remote tab icon.
     */
    private int bottomIconHeight;

    /**
     * The alert dialog on screen, or null. Dismiss listeners reset it, and showPendingAlert
     * dismisses it before showing another.
     */
    private DialogInterface currentAlertDialog;
    /**
     * Reward alert queued by shareAlert; onResume shows it ahead of the alert list and then clears
     * it.
     */
    private AlertOnCreate pendingAlert = null;
    /**
     * Alerts from the last successful fetch, in server order. Priority 0 and 1 alerts are removed
     * once shown; others stay and are throttled through alertShownTimes.
     */
    private List<AlertOnCreate> alertList = new ArrayList<>();
    /**
     * Last show time in milliseconds for each alert_type. A type with no entry counts as 0, which
     * is never inside the four-hour or five-minute windows, so it is not throttled.
     */
    private Map<String, Long> alertShownTimes = new HashMap<>();
    /**
     * Created on the first general alert and reused for later ones.
     */
    private AlertOnCreateHandle alertHandle;

    /**
     * Starts at 0, so the first back press always falls outside the two-second window and shows
     * the exit toast.
     */
    private long lastBackPressTime;
    private LinearLayout tabLayout;

    /**
     * Order matters here: the layout must be set before initTabs finds tab_layout, and initTabs
     * stores tabIndex, which alert selection reads once the fetchAlerts response comes in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bottomIconHeight = getResources().getDimensionPixelSize(R.dimen.bottom_icon_height);
        setContentView(R.layout.activity_tab_container);

        // Paired with unregister in onDestroy; the @Subscribe methods receive events only between
        // the two calls.
        EventBus.getDefault().register(this);

        setupToolbarWithBack(false);
        initTabs();
        initAudio();

        upgradeHelper = new UpgradeChecker(this, "YOUR_APP_ID", "5.8.2", 60L);
        upgradeHelper.setListener(new UpgradeCallbackImpl(this));
        upgradeHelper.setChannel(ChannelUtil.getChannelName(this, "default_channel"));

        fetchAlerts();
        checkLoginRedirect();

        // The shortcut is added only while the installed_short_cut key is absent, and the key is
        // written straight after, so later launches skip it.
        if (!SharedPrefsUtil.hasKey("installed_short_cut")) {
        	Util.addDesktopShortcut(this);
            SharedPrefsUtil.putBoolean("installed_short_cut", true);
        }

        // A launch or new intent refreshes the asset red points at once; onPostResume refreshes
        // them at most every 30 minutes.
        AssetRedPointUtil.refreshRedPoints(true);
        trackPushOpen();

        handleLaunchTarget();
    }

    /**
     * Only intents with a need_tracking extra are reported. The target extra is passed to
     * JPushReceiver.translateTarget with an empty string and sent as pushtarget in a pushopen
     * event.
     */
    private void trackPushOpen() {
        Intent intent = getIntent();
        if (intent.hasExtra("need_tracking")) {
            Map<String, String> props = new HashMap<>();
            props.put("pushtarget", JPushReceiver.translateTarget(intent.getStringExtra("target"), ""));
            TrackingUtil.trackEvent(this, "pushopen", props);
        }
    }

    /**
     * Consumes a go_login target once. nextTarget is cleared before the login screen opens, so a
     * later call from onNewIntent does not open it again. nextTarget must not be null here, since
     * equalsIgnoreCase is called on it. restartForLogin sends next_target with this same value.
     */
    private void checkLoginRedirect() {
        if (nextTarget.equalsIgnoreCase("go_login")) {
            nextTarget = "";
            startActivityWithExtras(LoginRegisterActivity.class);
        }
    }

    /**
     * Falls back to an empty title while tabIndex is negative; otherwise uses the same title table
     * as the tab bar.
     */
    @Override
    public CharSequence getToolbarTitleText() {
        if (tabIndex < 0) return "";
        return getTabTitle(tabIndex);
    }

    /**
     * Handles a new intent delivered to the running instance by repeating the launch routing with
     * that intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AssetRedPointUtil.refreshRedPoints(true);
        // handleLaunchTarget reads getIntent(), so the new intent must be stored first or it would
        // route the old one.
        setIntent(intent);
        readIntentExtras();
        checkLoginRedirect();

        // With no tab extra, the current tab is selected again; for example, tabIndex 3 and no
        // extra reselects 3. The local variable shadows the field.
        int tabIndex = intent.getIntExtra("tab", this.tabIndex);
        selectTab(tabIndex);

        handleLaunchTarget();
    }

    /**
     * Routes at most one target, in this priority: a stored outer_target, then a guide register
     * type, then pushtarget, and then the two boolean extras.
     */
    private void handleLaunchTarget() {
        // The stored target is removed even when isValidTarget rejects it, so it is acted on at
        // most once. Returning here skips every intent-based route.
        if (SharedPrefsUtil.hasKey("outer_target")) {
            OuterTarget target = (OuterTarget) SharedPrefsUtil.getObjectValue("outer_target", OuterTarget.class);
            if (OuterTargetUtil.isValidTarget(target)) {
               OuterTargetUtil.handleOuterTarget(this, target, null);
            }
            SharedPrefsUtil.removeKeys("outer_target");
            return;
        }

        Intent intent = getIntent();
        String registerType = intent.getStringExtra("register_type");
        if ("guide".equalsIgnoreCase(registerType)) {
            Intent loginIntent = createLoginIntent(this);
            loginIntent.putExtra("register_type", registerType);
            startActivity(loginIntent);
            return;
        }

        String pushtarget = intent.getStringExtra("pushtarget");
        // cont_invest needs a non-empty context. With an empty context the chain falls through to
        // the go_to_normal_assets and go_to_balance_account checks.
        if ("cont_invest".equalsIgnoreCase(pushtarget) && !TextUtils.isEmpty(intent.getStringExtra("context"))) {
            //直接打开产品详情页
            long productId = StringUtil.parseLongOrZero(intent.getStringExtra("context"));
            // A parsed id of 0 opens nothing.
            if (0 != productId) {
                ContextUtil.openAssetDetailByType(this, productId, null);
            }
        } else if ("assets".equalsIgnoreCase(pushtarget)) {
            //去账户详情页
            if (!TextUtils.isEmpty(intent.getStringExtra("context"))) {
                ContextUtil.openAssetCategory(this, intent.getStringExtra("context"), null);
            }
        } else if (intent.getBooleanExtra("go_to_normal_assets", false)) {
            startActivity(AssetsNormalActivity.createIntent(this,
                            intent.getStringExtra("category"),
                            intent.getStringExtra("category_title"),
                            null,
                            intent.getStringExtra("fund_tab_type")
            ));
        } else if (intent.getBooleanExtra("go_to_balance_account", false)) {
            ContextUtil.goToBalanceAccount(this);
        }
    }

    /**
     * Tracking data is flushed only when ContextUtil.isAppForeground reports false, not on every
     * stop of this activity.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!ContextUtil.isAppForeground(this)) {
            Log.debug("app enter background");
            TrackingUtil.flush();
        }
    }

    /**
     * The register reminder is armed here and also on the second back press in onKeyDown.
     */
    @Override
    protected void onDestroy() {
        AudioPlayerManager.getInstance().detach();
        scheduleRegisterReminder();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Sets a one-shot alarm that sends a guide_register broadcast to AlarmSettingReceiver.
     */
    private void scheduleRegisterReminder() {
        // Returns early only when the user is logged in and isFirstLaunch() is false. In
        // every other case the reminder is armed.
        if (QxfApplication.isLogin() && !WelcomeActivity.isFirstLaunch()) return;
        AlarmManager alarmManager;
        // getSystemService(Class) exists only from API 23 (M), so older devices use the string
        // service name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager = getSystemService(AlarmManager.class);
        } else {
            alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        }
        if (alarmManager == null) return;
        Intent intent = new Intent(this, AlarmSettingReceiver.class);
        intent.putExtra("AlarmSettingReceiver", "guide_register");
        // The fixed request code 1616 and FLAG_UPDATE_CURRENT make every call reuse one
        // PendingIntent. AlarmManager.set then replaces the earlier alarm, so a back-press exit
        // followed by onDestroy leaves one alarm, five minutes after the last call.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1616, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5 * 60 * 1000, pendingIntent); //5分钟后
    }

    /**
     * Clears the list and every show time, which lifts all throttling. alertCount 2 only closes
     * the alert on screen; any other value refetches alerts.
     */
    @Subscribe
    public void onEvent(RefreshAlertEvent event) {
        alertList.clear();
        alertShownTimes.clear();

        // With alertCount 2 and no dialog showing, nothing else happens and the list stays empty
        // until the next fetch.
        if (event.alertCount != 2) {
            fetchAlerts();
        } else if (currentAlertDialog != null) {
            currentAlertDialog.dismiss();
            currentAlertDialog = null;
        }
    }

    /**
     * This handler and the next three refetch the default product data.
     */
    @Subscribe
    public void onEvent(OnRiskTestEndEvent event) {
        ProductHttper.prefetchDefaultData();
    }

    @Subscribe
    public void onEvent(OnFundReassessFinishedEvent event) {
        ProductHttper.prefetchDefaultData();
    }

    @Subscribe
    public void onEvent(OnSaveMoneyEvent event) {
        ProductHttper.prefetchDefaultData();
    }

    @Subscribe
    public void onEvent(OnPensionUpdateEvent event) {
        ProductHttper.prefetchDefaultData();
    }

    /**
     * Runs these steps on every return to this screen, including after a share, login or detail
     * screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        showVoiceLockDialog();

        updateTabIcons();

        //加载系统资讯
        loadSysNotes();

        // Called on every resume; the upgrade check itself is up to UpgradeChecker.
        upgradeHelper.checkUpgrade();

        // A queued reward alert takes precedence. Otherwise the list is consulted only when no
        // alert dialog is showing, so coming back to the screen does not replace an open alert.
        if (pendingAlert != null) {
            showAlert(pendingAlert);
            pendingAlert = null;
        } else {
            if (currentAlertDialog == null) {
                showPendingAlert();
            }
        }

        trackStepRecord();
        resumeAudio();
    }

    /**
     * Starts this activity with next_target set to go_login, the value checkLoginRedirect tests.
     */
    private void restartForLogin() {
        Intent intent = new Intent(this, TabContainerActivity.class);
        intent.putExtra("next_target", "go_login");
        startActivity(intent);
    }

    /**
     * Shown when the logged-in user's open_voice flag is set and no voice-lock dialog is already
     * showing. The dialog cannot be cancelled, so re-login is the only way out. Re-login first
     * requests user info with a progress dialog and continues only when data comes back.
     */
    private void showVoiceLockDialog() {
        if (QxfApplication.isLogin() && SharedPrefsUtil.getBoolean("open_voice" + QxfApplication.getCurrentUser().user_id) &&
                (voiceLockDialog == null || !voiceLockDialog.isShowing())) {
            voiceLockDialog = DialogUtil.createAlertBuilder(this)
                    .setMessage(R.string.voice_lock_service_close_tips)
                    .setPositiveButton("重新登录", (dialog, which) -> {
                        CommonQxfResponseListener listener = new CommonQxfResponseListener(
                                this, DialogUtil.showProgressDialog(this)) {
                            @Override
                            public void onDataReceived(JSONObject data) {
                                // The key is built from the current user's id and is removed
                                // before stopPushAndClearSession runs. Removing the flag also
                                // stops the dialog from coming back on the next resume.
                                SharedPrefsUtil.removeKeys("open_voice" + QxfApplication.getCurrentUser().user_id);
                                stopPushAndClearSession();
                                restartForLogin();
                            }
                        };
                        requestUserInfo(listener);
                    })
                    .setCancelable(false)
                    .create();
            showManagedDialog(voiceLockDialog);
        }
    }

    /**
     * Runs after every resume: lazy red-point refresh, pending share notifications, the image
     * config reload and push setup.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        AssetRedPointUtil.refreshRedPoints(false);
        NotifySharedUtil.getInstance().sendPending();
        ContextUtil.loadImageConfig(this, false);

        handlePushSettings();
    }

    /**
     * Each success with return_code 0 replaces all three notes, even with null ones.
     */
    private void loadSysNotes() {
        if (isLoadingSysNote) return;
        isLoadingSysNote = true;
        BaseQxfResponseListener l = new BaseQxfResponseListener(this, null) {
            @Override
            public void onSuccessResponse(JSONObject response) {
                super.onSuccessResponse(response);
                // All three bits are set, but only the current tab's note is applied now. Tabs 1,
                // 3 and 4 get theirs when onTabSelected calls applyTabSysNote.
                if (response.optInt("return_code", -1) == 0) {
                    loanSysNote = GsonUtil.fromJson(response.optString("loan_sys_note", ""), SysNote.class);
                    fundSysNote = GsonUtil.fromJson(response.optString("fund_sys_note", ""), SysNote.class);
                    assetSysNote = GsonUtil.fromJson(response.optString("asset_sys_note", ""), SysNote.class);
                    pendingNoteFlags |= 1;
                    pendingNoteFlags |= 2;
                    pendingNoteFlags |= 4;
                    applyTabSysNote();
                }
                // Cleared whatever the return code is, so a failed code still allows the next
                // resume to retry.
                isLoadingSysNote = false;
            }

            @Override
            public void onVolleyError(VolleyError error) {
                super.onVolleyError(error);
                isLoadingSysNote = false;
            }
        };
        SysNoteHttper.loadSysNotes(l);
    }

    /**
     * Only tabs 1, 3 and 4 carry notes, on bits 1, 2 and 4. Other tabs leave flag 0 and isPending
     * false, so nothing happens. For example, pendingNoteFlags 7 on tab 3 gives fundSysNote to the
     * tag_fund fragment and leaves 5.
     */
    private void applyTabSysNote() {
        SysNote note = null;
        int buyOrigin = getCurrentTab();
        int flag = 0;
        boolean isPending = false;
        switch(buyOrigin) {
            case 1:
                note = loanSysNote;
                flag = 1;
                isPending = (pendingNoteFlags & 1) == 1;
                break;
            case 3:
                note = fundSysNote;
                flag = 2;
                isPending = (pendingNoteFlags & 2) == 2;
                break;
            case 4:
                note = assetSysNote;
                flag = 4;
                isPending = (pendingNoteFlags & 4) == 4;
                break;
            default:
                break;
        }
        // If the fragment is not found by its tag, the bit stays set and the note is retried the
        // next time the tab is selected. A null note is passed on as is.
        TabFragment fragment = getTabFragment(buyOrigin);
        if (null != fragment && isPending) {
            fragment.handleSysNote(note);
            pendingNoteFlags = pendingNoteFlags & ~flag;
        }
    }

    /**
     * The response replaces alertList rather than merging with it. alertShownTimes is kept, so the
     * throttle windows carry over across fetches.
     */
    public void fetchAlerts() {
        // True until the first response with return_code 0 writes new_installer_alert.
        boolean fetchHome = !SharedPrefsUtil.hasKey("new_installer_alert");
        ResponseListener l = new ResponseListener(this, null) {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.optInt("return_code", -1) == 0) {
                    SharedPrefsUtil.putBoolean("new_installer_alert", true);
                    List<AlertOnCreate> list = GsonUtil.fromJsonType(response.optString("alerts"), new TypeToken<ArrayList<AlertOnCreate>>(){}.getType());
                    alertList.clear();
                    if (list != null && list.size() > 0) {
                        alertList.addAll(list);
                    }
                    showPendingAlert();
                }
            }

            // Returns true for every Volley error; on error the current list is left unchanged.
            @Override
            public boolean interceptError(VolleyError error) {
                return true;
            }
        };
        AlertHttper.requestAlerts(fetchHome, l);
    }

    /**
     * On tab 0 or 4, the first alert of type home or asset is preferred. Any tab falls back to the
     * first alert that is neither home nor asset, so home and asset alerts never show on tabs 1 to
     * 3.
     */
    private void showPendingAlert() {
        if (alertList.isEmpty()) return;
        AlertOnCreate alert = null;
        if (getCurrentTab() == 0) {
            alert = findAlertByType("home");
        } else if (getCurrentTab() == 4) {
            alert = findAlertByType("asset");
        }

        if (null == alert) {
            alert = findGeneralAlert();
            if (null == alert) return;
        }

        // Priority 0 waits four hours (14,400,000 ms) per alert_type, priority 1 always shows, and
        // priorities 2 and 3 wait five minutes (300,000 ms). For example, a priority 2 alert last
        // shown 3 minutes ago is skipped, and one shown 6 minutes ago is shown. Any other priority
        // shows without a wait.
        if (alert.isPriority0()) {
            if (isWithinFourHours(alertShownTimes.containsKey(alert.alert_type) ? alertShownTimes.get(alert.alert_type) : 0)) {
                return;
            }
        } else if (alert.isPriority1()) {
           // 每次都可弹出
        } else if (alert.isPriority2() || alert.isPriority3()) {
            if (isWithinFiveMinutes(alertShownTimes.containsKey(alert.alert_type) ? alertShownTimes.get(alert.alert_type) : 0)) {
                return;
            }
        }
        // The open alert is dismissed first so only one alert dialog is tracked at a time.
        if (currentAlertDialog != null) {
            currentAlertDialog.dismiss();
            currentAlertDialog = null;
        }
        showAlert(alert);
    }

    private AlertOnCreate findAlertByType(String type){
        for (AlertOnCreate alert : alertList) {
            if (TextUtils.equals(type, alert.alert_type)) {
                return alert;
            }
        }
        return null;
    }

    private AlertOnCreate findGeneralAlert() {
        for (AlertOnCreate alert : alertList) {
            if (!alert.isHomeAlert() && !alert.isAssetAlert()) {
                return alert;
            }
        }
        return null;
    }

    /**
     * The int product 14,400,000 fits easily, so no overflow before it widens to long.
     */
    private boolean isWithinFourHours(long millis) {
        return System.currentTimeMillis() - millis < 4 * 60 * 60 * 1000;
    }

    private boolean isWithinFiveMinutes(long millis) {
        return System.currentTimeMillis() - millis < 5 * 60 * 1000;
    }

    /**
     * Checks the tab again after the asynchronous image load. If the user has left tab 0 or 4 by
     * then, nothing is shown and the alert is not recorded in alertShownTimes.
     */
    private void showImageAlert(final AlertOnCreate alert, Bitmap bitmap) {
        if (alert == null || bitmap == null) return;
        int tabIndex = -1;
        boolean canShow = false;
        // A home alert needs tab 0 and an asset alert needs tab 4; any other combination leaves
        // canShow false.
        if (alert.isHomeAlert() && getCurrentTab() == 0) {
            //首页弹窗
            tabIndex = 0;
            canShow = true;
        } else if (alert.isAssetAlert() && getCurrentTab() == 4) {
            //我的中心弹窗
            tabIndex = 4;
            canShow = true;
        }
        if (canShow) {
            Map<String, String> props = new HashMap<>();
            props.put("page", tabIndex == 0 ? "首页" : "我的");
            final String label = (tabIndex == 0) ? "首页弹窗-" + alert.image_url : "我的弹窗-" + alert.image_url;
            SpecialTabAlertDialog d = new SpecialTabAlertDialog(this);
            d.show(bitmap, v -> {
                TrackingUtil.onEvent(this, "Click", label, props);
                handleAlertAction(alert);
            }, v -> TrackingUtil.trackClick(this, getResources().getString(R.string.string_close)));
            d.show();

            // The dismiss listener clears currentAlertDialog, so onResume and showPendingAlert can show
            // the next alert.
            currentAlertDialog = d; //针对首页及我的Alert进行管理
            ((Dialog)currentAlertDialog).setOnDismissListener(dialog -> currentAlertDialog = null);
            // Records the show time for throttling and reports the alert_id to the server.
            recordAlertShown(alert);
            TrackingUtil.onEvent(this, "Show", label, props);
        }
    }

    /**
     * Records the show time for throttling and posts the alert_id to alertRecordUrl.
     */
    private void recordAlertShown(AlertOnCreate alert) {
        alertShownTimes.put(alert.alert_type, System.currentTimeMillis());
        Map<String, String> params = new HashMap<>();
        params.put("alert_id", String.valueOf(alert.alert_id));
        // A null listener is passed, so the request's outcome is not handled here.
        ProductHttper.requestWithParams(URLConfig.alertRecordUrl, params, null);
    }

    /**
     * Image load failures are ignored, so no dialog appears and the alert is not recorded.
     */
    private void loadAlertImage(final AlertOnCreate alert) {
        if (alert == null) return;
        Util.fetchImage(StringUtil.objectToString(alert.image_url), new BaseImageListener() {
            @Override
            protected void onImageFailed() {
            }

            @Override
            protected void onImageLoaded(Bitmap bitmap) {
                // The load is asynchronous, so the activity may be finishing or destroyed when it
                // completes; in that case no dialog is shown.
                if (!isFinishing() && !Util.isActivityDestroyed(TabContainerActivity.this)) {
                    showImageAlert(alert, bitmap);
                }
            }
        });
    }

    /**
     * Maps the alert's action_type to a navigation. Unknown types do nothing. action_type must not
     * be null, since a Java switch on a null String throws NullPointerException.
     */
    private void handleAlertAction(AlertOnCreate alert) {
        if (alert == null) return;
        switch (alert.action_type) {
            case "h5":
                ContextUtil.openUrl(this, alert.action_context);
                break;
            case "product_detail":
                openProductDetailById(StringUtil.parseLongOrZero(alert.action_context));
                break;
            case "buy_product":
                buyProductById(StringUtil.parseLongOrZero(alert.action_context), true);
                break;
            case "login":
                startActivity(createLoginIntent(this));
                break;
            case "product_list":
                // Only normal and fund are handled; any other context does nothing.
                if (TextUtils.equals(alert.action_context, "normal")) {
                    ContextUtil.goToTabOne(this);
                } else if (TextUtils.equals(alert.action_context, "fund")) {
                    ContextUtil.goToTabThree(this);
                }
                break;
            case "new_user_guide":
                if (!QxfApplication.isLogin()) {
                    Intent intent = createLoginIntent(this);
                    intent.putExtra("register_type", "guide");
                    startActivity(intent);
                }
                break;
            case "cont_invest":
                // Needs a non-empty context that parses to a non-zero id; for example, an empty
                // context or "0" opens nothing.
                long productId = StringUtil.parseLongOrZero(alert.action_context);
                if (!TextUtils.isEmpty(alert.action_context) && 0 != productId) {
                    ContextUtil.openAssetDetailByType(this, productId, null);
                }
                break;
            case "assets":
                //去账户详情页
                if (!TextUtils.isEmpty(alert.action_context)) {
                    ContextUtil.openAssetCategory(this, alert.action_context, null);
                }
                break;
        }
    }

    /**
     * Home and asset alerts are shown as images after a download; all other alerts go through
     * AlertOnCreateHandle.
     */
    private void showAlert(final AlertOnCreate alert) {
        if (alert == null) return;
        // Priority 0 and 1 alerts leave the list as soon as they are chosen, so each shows at most
        // once per fetch. Priorities 2 and 3 stay and rely on the five-minute window.
        if (alert.isPriority0() || alert.isPriority1()) {
            alertList.remove(alert);
        }

        // For image alerts, recording happens in showImageAlert and only when the image is
        // actually shown.
        if (alert.isHomeAlert() || alert.isAssetAlert()) { //首页或我的
            loadAlertImage(alert);
        } else { //普通弹框
            // One handle is reused across alerts, and setAlertCreate swaps the alert it shows.
            if (alertHandle == null) {
                alertHandle = new AlertOnCreateHandle(alert, this);
            } else {
                alertHandle.setAlertCreate(alert);
            }
            // The callbacks are registered again for each alert. h5 and product_detail ignore an
            // empty position, and review opens sharing for this alert.
            this.currentAlertDialog = alertHandle.putCallback("h5", (position)->{
                if (TextUtils.isEmpty(position)) return;
                ContextUtil.openUrl(this, position);
            }).putCallback("product_detail", (position)->{
                if (TextUtils.isEmpty(position)) return;
                openProductDetailWithFlag(StringUtil.parseLongOrZero(position), true);
            }).putCallback("review", (position)->{
                shareAlert(alert);
            }).showDialog();
            // showDialog may return null. The dismiss listener is attached only to a real dialog,
            // and resets the field so later resumes can show the next alert.
            if (this.currentAlertDialog != null) {
                ((Dialog)this.currentAlertDialog).setOnDismissListener(dialog -> this.currentAlertDialog = null);
            }
            // Recorded whether or not showDialog returned a dialog.
            recordAlertShown(alert);
        }
    }

    /**
     * Opens nothing when the alert has no share_context.
     */
    private void shareAlert(AlertOnCreate alert) {
        if (alert.share_context == null) return;
        ShareDialog dialog = new ShareDialog(this);
        dialog.setOnShareListener( (d, type) -> {
            d.dismiss();
            // After a share type is chosen, the alert's token is copied into share_context and its
            // reward is queued in pendingAlert, which the next onResume shows.
            alert.share_context.token = alert.token;
            shareContent(type, alert.share_context);
            pendingAlert = alert.reward;
        });
        dialog.show();
    }

    /**
     * Builds the five tabs and selects the start tab.
     */
    private void initTabs() {
        tabLayout = (LinearLayout) findViewById(R.id.tab_layout);
        // The callback stores the index before onTabSelected runs, so that method's switch and
        // getCurrentTab() see the new tab.
        tabManager = new TabManager(this, tabLayout, R.id.fragment_container, i -> {
            tabIndex = i;
            onTabSelected(getTabTitle(i));
        });
        // Each helper is called with the same index and tag, and getTabFragment later finds the
        // fragments by these tags.
        tabManager.addTab(0, getTabTitle(0), getTabIcon(0),createTabFragment(0), getTabTag(0))
                .addTab(1, getTabTitle(1), getTabIcon(1), createTabFragment(1), getTabTag(1))
                .addTab(2, getTabTitle(2), getTabIcon(2), createTabFragment(2), getTabTag(2))
                .addTab(3, getTabTitle(3), getTabIcon(3), createTabFragment(3), getTabTag(3))
                .addTab(4, getTabTitle(4), getTabIcon(4), createTabFragment(4), getTabTag(4));

        // -1 means there is no tab extra, so the stored recommendation is used. A value that is
        // still -1 selects tab 4 in selectTab.
        int initPosition = getIntent().getIntExtra("tab", -1);
        if (-1 == initPosition) {
            //使用推荐
            initPosition = SharedPrefsUtil.getInt("recommend_tab");
        }
        // Stored before selectTab, which maps -1 to tab 4 without touching this field.
        this.tabIndex = initPosition;
        selectTab(initPosition);
    }

    /**
     * Returns null when no fragment with that tag has been added yet.
     */
    private TabFragment getTabFragment(int position) {
        String tag = getTabTag(position);
        return (TabFragment) getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Tabs 1 and 3 share ProductListFragment with category ids normal and fund. Unknown positions
     * fall back to RecommendFragment, as in the icon, title and tag helpers.
     */
    private TabFragment createTabFragment(int position) {
        TabFragment tabFragment;
        switch (position) {
            case 0:
                tabFragment = new RecommendFragment();
                break;
            case 1:
                tabFragment = new ProductListFragment();
                ((ProductListFragment)tabFragment).setCategoryId("normal");
                break;
            case 2:
                tabFragment = new InvestPlanFragment();
                break;
            case 3:
                tabFragment = new ProductListFragment();
                ((ProductListFragment)tabFragment).setCategoryId("fund");
                break;
            case 4:
                tabFragment = new AssetsFragment();
                break;
            default:
                tabFragment = new RecommendFragment();
                break;
        }
        return tabFragment;
    }

    private int getTabIcon(int position) {
        switch (position) {
            case 0:
                return R.drawable.selector_tab_recommend;
            case 1:
                return R.drawable.selector_tab_product_list;
            case 2:
                return R.drawable.selector_tab_invest;
            case 3:
                return R.drawable.selector_tab_fund_list;
            case 4:
                return R.drawable.selector_tab_more;
        }
        return R.drawable.selector_tab_recommend;
    }

    private String getTabTitle(int position) {
        switch (position) {
            case 0:
                return getString(R.string.recommend);
            case 1:
                return getString(R.string.normal_product_list);
            case 2:
                return getString(R.string.invest_scheme);
            case 3:
                return getString(R.string.fund_product_list);
            case 4:
                return getString(R.string.mine);
        }
        return getString(R.string.recommend);
    }

    /**
     * The tags must stay unique per tab, since getTabFragment finds fragments by tag.
     */
    private String getTabTag(int position) {
        String tag;
        switch (position) {
            case 0:
                tag = "tag_recommend";
                break;
            case 1:
                tag = "tag_product";
                break;
            case 2:
                tag = "tag_invest_plan";
                break;
            case 3:
                tag = "tag_fund";
                break;
            case 4:
                tag = "tag_mine";
                break;
            default:
                tag = "tag_recommend";
                break;
        }
        return tag;
    }

    /**
     * Runs on every resume, so server icons replace the bundled ones once all five are ready, and
     * the bundled ones return if the config stops qualifying.
     */
    private void updateTabIcons() {
        ArrayList<StateListDrawable> drawables = loadTabIcons();
        // With no usable server icons, the bundled selectors and local titles are restored.
        if (drawables == null) {
            for (int i = 0; i < 5; i++) {
                View tabView = tabManager.getTabView(i);
                ((ImageView)tabView.findViewById(R.id.icon)).setImageResource(getTabIcon(i));
                ((TextView)tabView.findViewById(R.id.title)).setText(getTabTitle(i));
            }
        } else {
            ImageConfig config = SharedPrefsUtil.getObject("image_config", ImageConfig.class);
            for (int i = 0; i < 5; i++) {
                View tabView = tabManager.getTabView(i);
                ((ImageView)tabView.findViewById(R.id.icon)).setImageDrawable(drawables.get(i));
                ((TextView)tabView.findViewById(R.id.title)).setText(config.tabbar_icons[i].desc);
            }
        }
    }

    /**
     * Returns five server icons only if the config has exactly five entries, the first passes
     * isValid(true), and every normal and highlight bitmap is already available. Otherwise it
     * returns null.
     */
    private ArrayList<StateListDrawable> loadTabIcons() {
        ImageConfig config = SharedPrefsUtil.getObject("image_config", ImageConfig.class);
        // Only the first entry is checked with isValid.
        if (config == null || config.tabbar_icons == null || config.tabbar_icons.length != 5) return null;
        if (!config.tabbar_icons[0].isValid(true)) return null;

        ArrayList<StateListDrawable> drawables = new ArrayList<>();
        for (ImageInfoBean ii : config.tabbar_icons) {
            // Volley's ImageLoader.get returns at once, with a bitmap only when it is cached;
            // otherwise the download continues in the background, so a later resume can find it.
            ImageLoader.ImageContainer normal = RequestManager.getImageLoader().get(ii.img_url,
                    new DefaultImageListener(), bottomIconHeight, bottomIconHeight);
            Bitmap normalBitmap = normal == null ? null : normal.getBitmap();
            if (normalBitmap == null) return null;

            ImageLoader.ImageContainer highlight = RequestManager.getImageLoader().get(ii.img_highlight_url,
                    new DefaultImageListener(), bottomIconHeight, bottomIconHeight);
            Bitmap highlightBitmap = highlight == null ? null : highlight.getBitmap();
            if (highlightBitmap == null) return null;
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{ android.R.attr.state_selected }, new BitmapDrawable(getResources(), highlightBitmap));
            // The first matching state wins, and an empty state set matches every state. The
            // selected highlight must therefore be added first or it would never show.
            drawable.addState(new int[]{}, new BitmapDrawable(getResources(), normalBitmap));
            drawables.add(drawable);
        }
        return drawables.size() == 5? drawables : null;
    }

    /**
     * Runs each time a tab is selected. It swaps page tracking from the previous title to the new
     * one, refreshes the tab's fragment, and sets the toolbar and status bar colors.
     */
    public void onTabSelected(String title) {
        setTitle(title);

        // fragment切换时页面追踪
        if (!TextUtils.isEmpty(lastTabTitle)) {
            // Nothing is ended on the first selection, when lastTabTitle is still empty.
            TrackingUtil.trackPageEnd(this, lastTabTitle);
        }
        TrackingUtil.trackPageStart(this, title);
        lastTabTitle = title;

        int toolbarColor = R.color.app_color_primary;
        int toolbarTitleColor = R.color.w_navigation_title;
        int statusBarColor = R.color.app_color_primary_dark;
        boolean iconDark = true;

        // By default the toolbar is primary with dark icons. Tab 0 uses a darker toolbar. Tab 4
        // uses a red toolbar, a white title and light icons when logged in. Tabs 0 and 4 call
        // showPendingAlert again so their own alerts appear on switching, and tabs 1, 3 and 4
        // apply a pending system note.
        switch (tabIndex) {
            case 0: //推荐
                toolbarColor = R.color.app_color_primary_dark;
                refreshFragment(getTabFragment(0));
                showPendingAlert();
                break;
            case 1: //散标
                refreshFragment(getTabFragment(1));
                applyTabSysNote();
                break;
            case 2: //养老
                refreshFragment(getTabFragment(2));
                break;
            case 3: //定期
                refreshFragment(getTabFragment(3));
                applyTabSysNote();
                break;
            case 4: //我的
                if (QxfApplication.isLogin()) {
                    toolbarColor = R.color.app_color_primary_red;
                    toolbarTitleColor = R.color.white;
                    statusBarColor = R.color.app_color_primary_dark_red;
                    iconDark = false;
                } else {
                    statusBarColor = R.color.app_color_primary_dark;
                }
                refreshFragment(getTabFragment(4));
                applyTabSysNote();

                showPendingAlert();
                break;
            default:
                // An index outside 0 to 4 passes 0 for all three colors.
                toolbarColor = 0;
                toolbarTitleColor = 0;
                statusBarColor = 0;
                break;
        }

        applyToolbarColors(statusBarColor, toolbarColor, toolbarTitleColor, iconDark);
    }

    private void refreshFragment(TabFragment fragment) {
        if (fragment == null) return;
        fragment.refreshTab();
    }

    /**
     * Handles the back key: two presses within two seconds leave to the home screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 ignores auto-repeats while the key is held.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // For example, presses 1.5 s apart arm the reminder and go to the home screen, while
            // presses 2.5 s apart only show the toast again. The back key is always consumed, so
            // the activity is not finished here.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                showToast(getString(R.string.exit_app_str), 0);
                lastBackPressTime = System.currentTimeMillis();
            } else {
                scheduleRegisterReminder();
                ContextUtil.startHome(this);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * -1 selects tab 4; any other value is passed to TabManager unchanged.
     */
    public void selectTab(int tabIndex) {
        if (tabIndex == -1) {
            tabIndex = 4;
        }
        tabManager.selectTab(tabIndex);
    }

    /**
     * Resumes JPush if it is stopped, then uploads the push id.
     */
    private void handlePushSettings() {
        if (JPushInterface.isPushStopped(this)) {
            Util.resumePush(this);
        }
        // Once an id has been uploaded, it is sent again at most once per
        // AlarmManager.INTERVAL_DAY (86,400,000 ms), under a key tied to the user. For example, 20
        // hours after the last upload nothing happens, and after 25 hours it uploads again. Until
        // then, every post-resume uploads.
        if (Util.isPushIdUploaded(this)) {
            String key = Util.md5WithUserId("last_refresh_push_info_time");
            long curTime = System.currentTimeMillis();
            // The stored time is updated only when an upload is started here.
            if (curTime - SharedPrefsUtil.getLong(key) > AlarmManager.INTERVAL_DAY) { //一天更新一次
                Util.uploadPushId(this);
                SharedPrefsUtil.putLong(key, curTime);
            }
        } else {
            Util.uploadPushId(this);
        }
    }

    /**
     * Returns the index of the selected tab; alert and note routing depend on it.
     */
    public int getCurrentTab() {
        return tabIndex;
    }

    /**
     * Reports today's step count on every resume.
     */
    private void trackStepRecord() {
    	// 上报计步器数据
        int step = TodayStepUtil.getTodayStepCount();
        Map<String, String> props = new HashMap<>();
        props.put("step", StringUtil.intToString(step));
    	TrackingUtil.onEvent(this, "steprecord", null, props);
    }

	/**
	 * Attached in onCreate and detached in onDestroy.
	 */
	private void initAudio() {
		AudioPlayerManager.getInstance().attach(this);
	}

	/**
	 * Releases the player on resume when it reports active; otherwise does nothing.
	 */
	private void resumeAudio() {
		if (AudioPlayerManager.getInstance().isActive()) { //正在播放
			AudioPlayerManager.getInstance().release();
		}
	}
}
