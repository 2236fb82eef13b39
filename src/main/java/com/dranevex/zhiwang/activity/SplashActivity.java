/*
 * Decides where the app goes after launch, showing a cached splash ad on the way. onCreate reads
 * deep-link data into targetTab or a persisted outer target and loads the privacy flag.
 * onPostCreate makes sure a device guid exists, asking for READ_PHONE_STATE first when needed,
 * before showSplashContent runs. That method either shows the ad with a three-second countdown or
 * schedules navigation three seconds later. Each navigation ends in splashHandler, which opens the
 * welcome or tab screen, or first the privacy policy screen when the policy is not yet accepted.
 */
package com.dranevex.zhiwang.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.tracking.TrackingAgent;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.ImageConfig;
import com.dranevex.zhiwang.bean.ImageInfoBean;
import com.dranevex.zhiwang.bean.OuterTarget;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.DefaultImageListener;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.util.BitmapResizeUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.UniqueIDFactory;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@Layout(value = R.layout.activity_splash)
public class SplashActivity extends BaseActivity {
    @InjectView(value = R.id.iv_ad_splash)
    ImageView adImage;
    @InjectView(value = R.id.iv_icon_splash)
    ImageView iconImage;
    @InjectView(value = R.id.ad_count_down_parent)
    LinearLayout adParentLayout;
    @InjectView(value = R.id.ad_count_down_reminder)
    TextView countDownText;

    private String adUrl;
    private Bitmap adBitmap;
    /**
     * Set by parseIntent for deep links that name a target, and also saved under "outer_target" in
     * shared preferences. While it is non-null, navigateNext never takes the welcome route.
     */
    private OuterTarget outerTarget;
    /**
     * Set only by the about-us config callback. Message 0 reads it when handled to choose
     * WelcomeActivity over TabContainerActivity.
     */
    private boolean showStartScreen = false;
    /**
     * -1 means no tab was requested; only values 0 to 4 are put into the "tab" extra.
     */
    private int targetTab = -1;
    /**
     * Read once in onCreate from the "privacy_policy" preference. While false, every navigation
     * goes through PrivacyPolicyActivity.
     */
    private boolean privacyAccepted = false;
    /**
     * Set when the ad is tapped, so that onRestart resumes navigation when the user comes back.
     */
    private boolean adOpened = false;

    /**
     * Tags the privacy-policy intent with next_activity. The handler passes 1 where the accepted
     * path would open TabContainerActivity, and 2 where it would open WelcomeActivity.
     */
    private void startWithNextActivity(Intent intent, int next_activity) {
        intent.putExtra("next_activity", next_activity);
        putCommonExtras(intent);
        startActivity(intent);
    }

    // what: 0、1 跳转下一页，3 为广告倒计时
    private Handler splashHandler = new Handler(new Handler.Callback() {
        // Message 1 leads to the tab screen, and message 0 to the welcome or tab screen. Message 3
        // is a countdown tick carrying the remaining milliseconds in arg1. Navigation cases fall
        // through to cancelPendingMessages and finish, while ticks return early so the activity
        // stays open.
        @Override
        public boolean handleMessage(Message message) {
            if (privacyAccepted) {
                switch (message.what) {
                    case 1:
                        Intent intent = new Intent(SplashActivity.this, TabContainerActivity.class);
                        // The range check covers the tab indices parseIntent can set, 0 to 4.
                        if (targetTab > -1 && targetTab < 5) {
                            intent.putExtra("tab", targetTab);
                        }
                        startActivity(intent);
                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        break;
                    case 0:
                        if (showStartScreen) {
                            startActivityWithExtras(WelcomeActivity.class);
                        } else {
                            startActivityWithExtras(TabContainerActivity.class);
                            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        }
                        break;
                    case 3: {
                        // Trace from showSplashContent: arg1 3000 shows "3s" and reposts 2000 a
                        // second later, then "2s", then "1s". At 0 it shows "0s" and navigates at
                        // once, about three seconds after the first tick. Integer division means
                        // 1500 would show "1s".
                        int value = message.arg1;
                        countDownText.setText(value / 1000 + "s");
                        if (value / 1000 > 0) {
                            Message msg = splashHandler.obtainMessage();
                            msg.what = 3;
                            msg.arg1 = value - 1000;
                            splashHandler.sendMessageDelayed(msg, 1000);
                        } else {
                            // Clears other pending messages before the immediate jump, so a queued
                            // navigation cannot start a second screen.
                            cancelPendingMessages();
                            navigate(false);
                        }
                    }
                    // Returns before the finish() below, because a tick is not a navigation.
                    return true;
                    default:
                        startActivityWithExtras(TabContainerActivity.class);
                        break;
                }
            } else {
                // Without accepted privacy, the same message codes open PrivacyPolicyActivity
                // carrying a next_activity code instead of the real destination.
                Intent intent = new Intent(SplashActivity.this, PrivacyPolicyActivity.class);
                switch (message.what) {
                    case 1: {
                        if (targetTab > -1 && targetTab < 5) {
                            intent.putExtra("tab", targetTab);
                        }
                        startWithNextActivity(intent, 1);
                    }
                    break;
                    case 0: {
                        if (showStartScreen) {
                            startWithNextActivity(intent, 2);
                        } else {
                            startWithNextActivity(intent, 1);
                        }
                    }
                    break;
                    case 3: {
                        // The same countdown as the accepted branch. The navigate call at zero
                        // posts a message that this branch handles again.
                        int value = message.arg1;
                        countDownText.setText(value / 1000 + "s");
                        if (value / 1000 > 0) {
                            Message msg = splashHandler.obtainMessage();
                            msg.what = 3;
                            msg.arg1 = value - 1000;
                            splashHandler.sendMessageDelayed(msg, 1000);
                        } else {
                            cancelPendingMessages();
                            navigate(false);
                        }
                    }
                    return true;
                    default:
                        startWithNextActivity(intent, 1);
                        break;
                }
            }
            // Reached after every navigation case in both branches: drops queued messages and
            // closes the splash so Back does not return to it.
            cancelPendingMessages();
            finish();
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Deep-link parsing happens first because targetTab and outerTarget steer later
        // navigation.
        parseIntent();
        privacyAccepted = SharedPrefsUtil.getBooleanOrDefault("privacy_policy", false);
        // The icon is scaled through BitmapResizeUtil, using its own width as the source width.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_splash);
        int srcWidth = bitmap.getWidth();
        Bitmap resizedBitmap = BitmapResizeUtil.scaleByScreenWidth(this, bitmap, srcWidth);
        iconImage.setImageBitmap(resizedBitmap);
        syncAlarmReminders();
    }

    /**
     * Checks in a fixed order: a "target" query parameter, then the last path segment, then a
     * "callback" parameter. The first two return as soon as they match. Unknown values leave
     * targetTab at -1 and outerTarget null.
     */
    private void parseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                TrackingUtil.onEvent(this, "UniversalLinkOpen", uri.toString());
                String targetHost = uri.getQueryParameter("target");
                if (!TextUtils.isEmpty(targetHost)) {
                    outerTarget = new OuterTarget();
                    outerTarget.target = targetHost;
                    outerTarget.context = uri.getQueryParameter("context");
                    SharedPrefsUtil.putObject("outer_target", outerTarget);
                    return;
                }
                String lastPathSegment = uri.getLastPathSegment();
                if (!TextUtils.isEmpty(lastPathSegment)) {
                    switch (lastPathSegment) {
                        // Path segments map to tab indices, but p4 maps to 4 and p5 to 3.
                        case "p1":
                            targetTab = 0;
                            return;
                        case "p2":
                            targetTab = 1;
                            return;
                        case "p3":
                            targetTab = 2;
                            return;
                        case "p4":
                            targetTab = 4;
                            return;
                        case "p5":
                            targetTab = 3;
                            return;
                        case "pl":
                            String path = uri.getPath();
                            // Example: for a URI with a scheme and host, then path "/x/pl" and
                            // query u=abc, index points at "/x/pl". The context becomes the
                            // scheme-and-host prefix plus "/s/abc".
                            int index = uri.toString().indexOf(path);
                            outerTarget = new OuterTarget();
                            outerTarget.target = "h5";
                            outerTarget.context = uri.toString().substring(0, index) + "/s/" + uri.getQueryParameter("u");
                            SharedPrefsUtil.putObject("outer_target", outerTarget);
                            return;
                    }
                }

                // Reached only when there was no target parameter and the last segment was absent
                // or not a known value.
                String callback = uri.getQueryParameter("callback");
                if (!TextUtils.isEmpty(callback)) {
                    switch (callback) {
                        case "home":
                            targetTab = 0;
                            break;
                        case "productlist":
                            targetTab = 1;
                            break;
                        case "more":
                            outerTarget = new OuterTarget();
                            outerTarget.target = "more";
                            SharedPrefsUtil.putObject("outer_target", outerTarget);
                            break;
                        case "login":
                            outerTarget = new OuterTarget();
                            outerTarget.target = "login";
                            SharedPrefsUtil.putObject("outer_target", outerTarget);
                            break;
                        case "assets":
                            targetTab = 4;
                            break;
                        case "productdetail":
                            outerTarget = new OuterTarget();
                            outerTarget.target = "productdetail";
                            outerTarget.context = uri.getQueryParameter("product_id");
                            SharedPrefsUtil.putObject("outer_target", outerTarget);
                            break;
                        case "h5":
                            outerTarget = new OuterTarget();
                            outerTarget.target = "h5";
                            outerTarget.context = uri.getQueryParameter("url");
                            SharedPrefsUtil.putObject("outer_target", outerTarget);
                            break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;//屏蔽menu按键
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A guid already set in this process skips the permission step entirely.
        if (!TextUtils.isEmpty(QxfApplication.deviceGuid)) {
            showSplashContent();
        } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for an explanation first, the request waits for a tap on the
            // snackbar action. Request code 2 is matched in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                Snackbar.make(findViewById(android.R.id.content), R.string.phone_permission_grant_hint, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.bt_confirm, view -> ActivityCompat.requestPermissions(SplashActivity.this,
                                new String[]{Manifest.permission.READ_PHONE_STATE}, 2))
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 2);
            }
        } else {
            // The permission is already granted, so the id is generated now and the splash goes
            // straight on.
            String uuid = UniqueIDFactory.generateUniqueId(this);
            saveGuidToTracking(uuid);
            QxfApplication.deviceGuid = uuid;
            showSplashContent();
        }
    }

    private void saveGuidToTracking(String guid) {
        // Read-modify-write of the tracking agent's app parameters that adds or replaces only
        // "guid".
        Map<String, String> otherParams = TrackingAgent.getAppParams();
        otherParams.put("guid", guid);
        TrackingAgent.setAppParams(otherParams);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Runs whether the permission was granted or refused, so the splash always continues with
        // a generated id.
        if (requestCode == 2) {
            QxfApplication.deviceGuid = UniqueIDFactory.generateUniqueId(this);
            saveGuidToTracking(QxfApplication.deviceGuid);
            Map<String, String> params = new HashMap<>();
            params.put("guid", QxfApplication.deviceGuid);
            // An empty grantResults array adds no "result" entry to the event.
            if (grantResults.length > 0) {
                params.put("result", grantResults[0] == PackageManager.PERMISSION_GRANTED ? "同意" : "拒绝");
            }
            TrackingUtil.trackEventWithCategory(this, "osprivilege", "READ_PHONE_STATE", params);
            showSplashContent();
        }
    }

    private void showSplashContent() {
        loadStartConfig();
        if (loadSplashAd()) {
            adImage.setImageBitmap(adBitmap);
            adParentLayout.setVisibility(View.VISIBLE);
            // The skip button stops the countdown and navigates immediately.
            adParentLayout.setOnClickListener(v -> {
                cancelPendingMessages();
                navigate(false);
                TrackingUtil.onEvent(SplashActivity.this, "Button", "Click", "跳过", getPageTitle(), null);
            });
            Message message = splashHandler.obtainMessage();
            message.what = 3;
            // The countdown starts at 3000 ms and is sent without delay, so "3s" shows at once.
            message.arg1 = 3000;
            splashHandler.sendMessage(message);
            // A tap does nothing when the ad has no action URL. Otherwise it stops the countdown
            // and sets adOpened, so onRestart continues navigation after the user returns.
            adImage.setOnClickListener(view -> {
                if (!TextUtils.isEmpty(adUrl)) {
                    final Map<String, String> otherParams = new HashMap<>();
                    otherParams.put("urltype", "活动图片");
                    TrackingUtil.onEvent(SplashActivity.this, "Button", "Click", "url", getPageTitle(), otherParams);
                    ContextUtil.openWebUrl(SplashActivity.this, adUrl, 0);
                    cancelPendingMessages();
                    adOpened = true;
                }
            });
        } else {
            adParentLayout.setVisibility(View.GONE);
            // With no ad, navigation is posted 3000 ms later so the icon stays on screen
            // meanwhile.
            navigate(true);
        }
    }

    /**
     * Removes every message code the handler uses. It runs before each immediate navigate and
     * before finish.
     */
    private void cancelPendingMessages() {
        splashHandler.removeMessages(1);
        splashHandler.removeMessages(0);
        splashHandler.removeMessages(3);
    }

    private void navigate(boolean delay) {
        navigateNext(delay);
    }

    private void navigateNext(boolean delay) {
        // A deep-link target always skips the welcome route. Message 0 itself still falls back to
        // the tab screen when showStartScreen is false.
        if (WelcomeActivity.shouldShowWelcome() && outerTarget == null) {
            sendWelcomeDelayed(delay);
        } else {
            sendMainDelayed(delay);
        }
    }

    /**
     * Message 1 opens the tab screen, or the privacy screen when the policy is not accepted.
     */
    private void sendMainDelayed(boolean delay) {
        if (delay) {
            splashHandler.sendEmptyMessageDelayed(1, 3000);
        } else {
            splashHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Message 0 picks between the welcome and tab screens only when handled, using showStartScreen
     * at that moment.
     */
    private void sendWelcomeDelayed(boolean delay) {
        if (delay) {
            splashHandler.sendEmptyMessageDelayed(0, 3000);
        } else {
            splashHandler.sendEmptyMessage(0);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The flag is reset first so a later restart does not navigate again.
        if (adOpened) {
            adOpened = false;
            cancelPendingMessages();
            navigate(false);
        }
    }

    @Override
    protected boolean isLockExempt() {
        return true;
    }

    /**
     * Returns true only when a cached image config holds a valid splash whose bitmap is already
     * available. On success adBitmap and adUrl are set and a show event is recorded.
     */
    private boolean loadSplashAd() {
        ImageConfig imageConfig = SharedPrefsUtil.getObject("image_config", ImageConfig.class);
        if (imageConfig == null) {
            return false;
        } else {
            ImageInfoBean[] splashes = imageConfig.splashes;
            if (splashes == null) {
                return false;
            } else if (splashes.length == 0) {
                return false;
            } else {
                String imageUrl = null;
                // Scans from the last entry backwards, so the last valid splash in the array wins.
                for (int i = splashes.length - 1; i >= 0; i--) {
                    ImageInfoBean bean = splashes[i];
                    if (bean.isValid(false)) {
                        imageUrl = bean.img_url;
                        adUrl = bean.more_action_url;
                        break;
                    }
                }
                if (TextUtils.isEmpty(imageUrl)) {
                    return false;
                }
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // Volley's ImageLoader puts a bitmap in the returned container right away only on
                // a cache hit. Otherwise the bitmap is null here, and this launch shows no ad.
                ImageLoader.ImageContainer container = RequestManager.getImageLoader().get(imageUrl, new DefaultImageListener(),
                        metrics.widthPixels, metrics.heightPixels);
                if (container != null && container.getBitmap() != null) {
                    Bitmap originalBitmap = container.getBitmap();
                    this.adBitmap = BitmapResizeUtil.resizeToBitmapWidth(this, originalBitmap);
                }
                boolean successful = (adBitmap != null);
                if (successful) {
                    Map<String, String> params = new HashMap<>();
                    params.put("page", "开屏页");
                    TrackingUtil.onEvent(SplashActivity.this, "Show", imageUrl, params);
                }
                return successful;
            }
        }
    }

    private void loadStartConfig() {
        ContextUtil.loadImageConfig(this, true);
        loadAboutUsConfig(aboutUsUrls -> {
            // The flag is set only if the activity is not already finishing. A missing config, or
            // one with show_start_screen false, leaves showStartScreen false.
            if (aboutUsUrls != null && aboutUsUrls.show_start_screen) {
                if (!isFinishing()) {
                    showStartScreen = true;
                }
            }
        });
        // Refreshes the stored current user for logged-in sessions; navigation does not wait for
        // this request.
        if (QxfApplication.isLogin()) {
            fetchCurrentUser();
        }
    }

    private void fetchCurrentUser() {
        UserHttper.requestUserInfo(new CommonQxfResponseListener(this, null) {

            @Override
            public void onDataReceived(JSONObject response) {
                // The "user" object is parsed with the shared Gson instance and replaces the
                // application's current user.
                JSONObject userObject = response.optJSONObject("user");

                Gson gson = GsonUtil.getGson();
                User user = gson.fromJson(userObject.toString(), User.class);
                QxfApplication.setCurrentUser(user);
            }

        });
    }

    @Override
    public String getPageTitle() {
        // The same title is passed as the page name in this screen's button tracking events.
        return "开屏页";
    }
}
