/*
 * Static helpers that move the user between screens and attach small behaviours to views: web
 * pages, TabContainerActivity tabs, asset, plan and product details, and a few dialogs. Most
 * openers first send a request through the app's HTTP helpers with a progress dialog. On
 * return_code 0 they build an Intent from the JSON response and start the screen; otherwise they
 * show return_message as a toast or dialog. The URL openers first let UrlUtil.handleUrl take the
 * link when the context is a BaseActivity, and only then fall back to WebActivity or
 * LessonWebActivity. State shared between calls lives in SharedPrefsUtil: the image config and its
 * load time, temporary asset-detail parameters and the cached avatar.
 */
package com.dranevex.zhiwang.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dranevex.zhiwang.GlideApp;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.activity.WebActivity;
import com.dranevex.zhiwang.activity.asset.AssetDetailActivity;
import com.dranevex.zhiwang.activity.asset.AssetsNormalActivity;
import com.dranevex.zhiwang.activity.asset.HousePlanDetailActivity;
import com.dranevex.zhiwang.activity.asset.PensionPlanDetailActivity;
import com.dranevex.zhiwang.activity.asset.PortfolioAssetDetailActivity;
import com.dranevex.zhiwang.activity.asset.continvest.ContInvestActivity;
import com.dranevex.zhiwang.activity.asset.continvest.ContInvestDetailActivity;
import com.dranevex.zhiwang.activity.asset.fund.FundAssetDetailActivity;
import com.dranevex.zhiwang.activity.asset.fund.FundAutoInvestPlanDetailActivity;
import com.dranevex.zhiwang.activity.asset.fund.FundAutoInvestStopListActivity;
import com.dranevex.zhiwang.activity.asset.fund.StockAndBondAssetDetailActivity;
import com.dranevex.zhiwang.activity.asset.suixinbao.SuiXBAssetActivity;
import com.dranevex.zhiwang.activity.balance.BalanceAccountActivity;
import com.dranevex.zhiwang.activity.lesson.FQLessonActivity;
import com.dranevex.zhiwang.activity.lesson.LessonWebActivity;
import com.dranevex.zhiwang.activity.pension.PensionCalculateActivity;
import com.dranevex.zhiwang.bean.AssetItemSimpleInfo;
import com.dranevex.zhiwang.bean.ContInvestDetailBean;
import com.dranevex.zhiwang.bean.ImageConfig;
import com.dranevex.zhiwang.bean.ImageInfoBean;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PensionInputBean;
import com.dranevex.zhiwang.bean.PortfolioAssetPlanDetailBean;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.dialog.RedPacketDialog;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.BaseImageListener;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.ConfigHttper;
import com.dranevex.zhiwang.http.DefaultImageListener;
import com.dranevex.zhiwang.http.HouseHttper;
import com.dranevex.zhiwang.http.PensionHttper;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.ui.ClearableEditText;
import com.dranevex.zhiwang.ui.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so each call depends on its arguments, SharedPrefsUtil
 * and the QxfApplication singletons.
 */
public class ContextUtil {

    /** Leaves the app: closes every screen of its task. */
    public static void exitApp(Activity activity) {
        // finishAffinity finishes this activity and the ones below it in the task that share its
        // affinity; it does not end the process.
        activity.finishAffinity();
    }

    /**
     * Sends the user to the launcher with an ACTION_MAIN/CATEGORY_HOME intent, so the app goes to
     * the background without finishing anything; a null context is ignored.
     */
    public static void startHome(Context context) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK lets the launch work from a non-Activity context such as the application
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Walks the running processes for one whose name equals this package name and whose importance
     * is exactly IMPORTANCE_FOREGROUND. A process that is only visible or running a service counts
     * as not foreground. The context must be non-null because getSystemService is called on it at
     * once.
     */
    public static boolean isAppForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context
                .ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        // getRunningAppProcesses can return null, and that case is reported as not foreground.
        if (appProcesses == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo
                    .IMPORTANCE_FOREGROUND) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tracks the event (category, label, params) each time the field loses focus holding text.
     */
    public static void trackInput(Context context, ClearableEditText editText, String category, String label,
                                  Map<String, String> params) {
        // setOnFocusChangeListener keeps a single listener, so this replaces any focus listener
        // already on the field. Tracking repeats on every blur: type "100", leave the field (one
        // event), come back and leave again (a second event). Leaving an empty field tracks
        // nothing.
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && editText.getText() != null && editText.getText().length() > 0) {
                TrackingUtil.trackEventWithCategory(context, category, label, params);
            }
        });
    }

    /**
     * The only guards are the null checks on context and intent; after that the intent is started
     * as is.
     */
    public static void startIntentSafely(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        context.startActivity(intent);
    }

    /**
     * Passes -1 as the request code, which reaches WebActivity as the where_url_come_from extra.
     */
    public static void openUrl(Context context, String url) {
        openWebUrl(context, url, -1);
    }

    /**
     * Tries UrlUtil.handleUrl first and falls back to WebActivity only if the URL was not taken; a
     * null context or an empty URL does nothing.
     */
    public static void openWebUrl(Context context, String url, int requestCode) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }

        // only a BaseActivity can handle the url itself
        boolean handled = false;
        if (context instanceof BaseActivity) {
            handled = UrlUtil.handleUrl((BaseActivity) context, url);
        }
        if (handled) {
            return;
        }

        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        // The request code travels only as an extra; the activity is started with startActivity,
        // so no result returns to the caller.
        intent.putExtra("where_url_come_from", requestCode);

        context.startActivity(intent);

    }

    /**
     * Chooses between the lesson web screen and the general web flow from the caller's flag; both
     * targets do their own null and empty checks.
     */
    public static void openUrlOrLesson(Context context, String url, boolean isLessonUrl) {
        if (isLessonUrl) {
            openLessonWeb(context, url);
        } else {
            openUrl(context, url);
        }
    }

    /**
     * Same flow as openWebUrl, but the fallback is LessonWebActivity and the source extra is
     * always -1.
     */
    public static void openLessonWeb(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }

        // only a BaseActivity can handle the url itself
        boolean handled = false;
        if (context instanceof BaseActivity) {
            handled = UrlUtil.handleUrl((BaseActivity) context, url);
        }
        if (handled) {
            return;
        }

        Intent intent = new Intent(context, LessonWebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("where_url_come_from", -1);

        context.startActivity(intent);
    }

    /**
     * Fills title, warn, service and close icon with null through openWebWithTitle and
     * openWebWithWarn down to openWebFull, so all four overloads share one code path.
     */
    public static void openWebForResult(BaseActivity context,
                                        String url, int requestCode) {
        openWebWithTitle(context, null, url, requestCode);
    }

    public static void openWebWithTitle(BaseActivity context,
                                           String title, String url, int requestCode) {
        openWebWithWarn(context, title, url, null, requestCode);
    }

    public static void openWebWithWarn(BaseActivity context,
                                       String title, String url, String warn, int requestCode) {
        openWebFull(context, title, url, warn, requestCode, null, null);
    }

    /**
     * Opens a web page whose result comes back to the caller. The optional extras are added only
     * when they are non-empty or non-null. Example: openWebForResult(a, url, 5) calls
     * startActivityForResult with code 5, while openWebForResult(a, url, -1) goes through openUrl
     * and drops title, warn, service and closeIcon.
     */
    public static void openWebFull(BaseActivity context,
                                   String title, String url, String warn, int requestCode,
                                   KeyValue service, KeyValue closeIcon) {
        // This check runs before the null and empty checks; openUrl repeats them, so a negative
        // code with a null context still does nothing.
        if (requestCode < 0) {
            openUrl(context, url);
            return;
        }

        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }

        // No instanceof test is needed here because the parameter is already typed as
        // BaseActivity.
        boolean handled = UrlUtil.handleUrl(context, url);
        if (handled) {
            return;
        }

        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        if (!TextUtils.isEmpty(warn)) {
            intent.putExtra("warn", warn);
        }
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra("activity_title", title);
        }
        if (service != null) {
            intent.putExtra("customer_service", service);
        }
        if (closeIcon != null) {
            intent.putExtra("trusteeship_url_close_icon", closeIcon);
        }
        // The source extra is fixed at -1 even though the real request code is used for
        // startActivityForResult below.
        intent.putExtra("where_url_come_from", -1);

        // The result reaches the caller's onActivityResult under requestCode.
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * The caller supplies the intent, which already names its target screen; only the url and a
     * source of -1 are added. Any null or empty argument returns without starting anything.
     */
    public static void startWebIntent(Context context, String url, Intent intent) {
        if (context == null || TextUtils.isEmpty(url) || intent == null) {
            return;
        }
        intent.putExtra("url", url);
        intent.putExtra("where_url_come_from", -1);

        context.startActivity(intent);
    }

    /**
     * Sets clickable and enabled together and changes the text colour with them: white when
     * enabled, b_grey when disabled. Util.getColorSafe resolves the colour against the given
     * context.
     */
    public static void setButtonEnabled(Context context, Button button, boolean enable) {
        button.setClickable(enable);
        button.setEnabled(enable);
        button.setTextColor(Util.getColorSafe(context, enable ? R.color.white : R.color.b_grey));
    }

    /**
     * Each call adds a new watcher with its own first flag. The event fires once per watcher, on
     * the first change that leaves text in the view. Calling this twice on one view therefore
     * tracks twice, and clearing the field then typing again does not track a second time.
     */
    public static void trackTextInput(final Context context, TextView textView, final String category, final String action, final Map<String, String> params) {
        textView.addTextChangedListener(new TextWatcher() {
            // tracks only the first non-empty input
            boolean first = true;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Example: typing "5" gives length 1 with first true, so first becomes false and
                // the event is tracked; the next keystroke finds first false and does nothing.
                if (editable.length() > 0 && first) {
                    first = false;
                    TrackingUtil.trackEventWithCategory(context, category, action, params);
                }
            }
        });
    }

    /**
     * Fetches the image config for the device's density bucket, caches it, and prefetches the
     * images it lists. Callers throttle through the saved load time unless force is set or Util
     * reports that a reload, refresh or update is needed.
     */
    public static void loadImageConfig(final Context context, boolean force) {
        long lastTime = SharedPrefsUtil.getLong("image_config_last_load_time");
        // reload at most every 12 hours unless forced or one of the checks asks for it
        if (!Util.needsReload(context) && !Util.needsRefresh(context) && !Util.needsUpdate(context) && (System.currentTimeMillis() - lastTime) < 43200000L && !force) {
            return;
        }
        // The timestamp is saved before the request is sent, so a failed request still counts as a
        // load and starts a new throttle window.
        SharedPrefsUtil.putLong("image_config_last_load_time", System.currentTimeMillis());
        // The context is cast to Activity for the listener, so callers must pass an Activity.
        ConfigHttper.requestConfigBySize(DisplayMetricsUtil.getDensityBucket(), new ResponseListener((Activity) context, null) {
            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }

            @Override
            protected void onSuccess(JSONObject j) {
                // A missing return_code reads as -1, so a response without it is ignored like any
                // other non-zero code.
                int returnCode = j.optInt("return_code", -1);
                if (returnCode != 0) {
                    return;
                }
                ImageConfig imageConfig = GsonUtil.fromJson(j.toString(), ImageConfig.class);
                if (imageConfig == null) {
                    return;
                }
                // The parsed config is cached before any image is requested, so the cache changes
                // even if every image load fails.
                SharedPrefsUtil.putObject("image_config", imageConfig);

                if (imageConfig.splashes != null && imageConfig.splashes.length > 0) {
                    long currentTimeMills = System.currentTimeMillis();
                    for (ImageInfoBean splash : imageConfig.splashes) {
                        // Only splashes whose end_time is still in the future and whose img_url is
                        // non-empty are fetched, each at the full screen width and height.
                        // Example: with end_time 1000 and a current time of 999 the splash is
                        // fetched; with a current time of 1000 it is skipped.
                        if (currentTimeMills < splash.end_time && !TextUtils.isEmpty(splash.img_url)) {
                            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                            int screenWidth = metrics.widthPixels;
                            int screenHeight = metrics.heightPixels;
                            RequestManager.getImageLoader().get(splash.img_url, new DefaultImageListener(), screenWidth, screenHeight);
                        }
                    }
                }

                if (imageConfig.home != null && !TextUtils.isEmpty(imageConfig.home.image_url)) {
                    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                    int screenWidth = metrics.widthPixels;
                    int screenHeight = metrics.heightPixels;
                    RequestManager.getImageLoader().get(imageConfig.home.image_url, new DefaultImageListener(), screenWidth, screenHeight);
                }

                if (imageConfig.tabbar_icons == null || imageConfig.tabbar_icons.length == 0) {
                    return;
                }

                // The first icon's end_time decides for the whole array: once it has passed, none
                // of the tab bar icons are fetched.
                if (System.currentTimeMillis() > imageConfig.tabbar_icons[0].end_time) {
                    return;
                }

                // Each icon is fetched twice, as the normal and the highlighted image, at a square
                // size of bottom_icon_height pixels.
                int iconSize = context.getResources().getDimensionPixelSize(R.dimen.bottom_icon_height);
                for (ImageInfoBean image : imageConfig.tabbar_icons) {
                    RequestManager.getImageLoader().get(image.img_url, new DefaultImageListener(), iconSize, iconSize);
                    RequestManager.getImageLoader().get(image.img_highlight_url, new DefaultImageListener(), iconSize, iconSize);
                }
            }
        });
    }



    public static void trackPurchaseInputs(Context context, EditText amount, EditText card,
                                           String page) {
        // Both watchers share this one params map, so the two events carry the same page and
        // process values.
        Map<String, String> params = new HashMap<>();
        params.put("page", page);
        params.put("process", "\u9996\u6b21\u8d2d\u4e70");
        // A null field is skipped, so a screen can track just the amount or just the card.
        if (amount != null) {
            trackTextInput(context, amount, "input", "\u8d2d\u4e70\u91d1\u989d", params);
        }
        if (card != null) {
            trackTextInput(context, card, "input", "\u5361\u53f7", params);
        }
    }

    /**
     * Records a cancel event with an empty label and the same page and process parameters as
     * trackPurchaseInputs.
     */
    public static void trackPurchaseCancel(Context context, String page) {
        Map<String, String> params = new HashMap<>();
        params.put("page", page);
        params.put("process", "\u9996\u6b21\u8d2d\u4e70");
        TrackingUtil.trackEventWithCategory(context, "cancel", "", params);
    }

    /**
     * Swaps the fragment into the container viewId. A null manager or fragment does nothing, and
     * commit() schedules the transaction instead of running it at once.
     */
    public static void replaceFragment(FragmentManager fragmentManager, Fragment fragment, int viewId) {
        if (fragmentManager == null || fragment == null) {
            return;
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(viewId, fragment);
        fragmentTransaction.commit();
    }

    /**
     * The dialog cannot be cancelled and has only a positive button, so the runnable runs only
     * when that button is pressed.
     */
    public static void showPasswordDialog(Context context, final Runnable runnable) {
        DialogUtil.createAlertBuilder(context).setTitle(R.string.important_hint).setMessage(R.string.set_password_hint)
                .setPositiveButton(R.string.set_password, (dialog, which) -> runnable.run())
                .setCancelable(false)
                .create().show();
    }

    /**
     * From inside TabContainerActivity, BalanceAccountActivity is opened directly on top of it.
     * From any other screen, TabContainerActivity is started with tab 4 and go_to_balance_account
     * set, for it to act on.
     */
    public static void goToBalanceAccount(final Context context) {
        if (context == null) {
            return;
        }

        if (context instanceof TabContainerActivity) {
            Intent intent = new Intent(context, BalanceAccountActivity.class);
            startIntentSafely(context, intent);
        } else {
            Intent intent = new Intent(context, TabContainerActivity.class);
            intent.putExtra("tab", 4);
            intent.putExtra("go_to_balance_account", true);
            startIntentSafely(context, intent);
        }
    }

    /**
     * Opens the SuiXB asset screen with the category and title as extras.
     */
    public static void startSuiXBAsset(Context context, String category, String title) {
        Intent intent = new Intent(context, SuiXBAssetActivity.class);
        intent.putExtra("category", category);
        intent.putExtra("activity_title", title);
        startIntentSafely(context, intent);
    }

    public static void openAssetCategory(Context context, String category, String title) {
        openAssetCategoryWithTab(context, category, title, null, false);
    }

    /**
     * When title is empty, the name comes from Util.getCategoryName(category). There are three
     * routes: if not from a notification, open AssetsNormalActivity at once; if from a
     * notification inside TabContainerActivity, select tab 4 first; otherwise start
     * TabContainerActivity and pass category, title and tab in extras.
     */
    public static void openAssetCategoryWithTab(Context context, String category, String title, String tab, boolean fromNotification) {
        if (TextUtils.isEmpty(title)) {
            title = Util.getCategoryName(category);
        }

        if (!fromNotification) {
            startIntentSafely(context, AssetsNormalActivity.createIntent(context, category, title, null,

                    tab));
        } else if (context instanceof TabContainerActivity) {
            ((TabContainerActivity) context).selectTab(4);
            // Selecting tab 4 before the launch means this screen sits above that tab once the
            // user goes back.
            startIntentSafely(context, AssetsNormalActivity.createIntent(context, category, title, null,
                    tab));
        } else {

            // The values are handed over under TabContainerActivity's own extra names
            // (category_title, fund_tab_type), together with go_to_normal_assets, rather than as
            // an AssetsNormalActivity intent.
            Intent intent = new Intent(context, TabContainerActivity.class);
            intent.putExtra("tab", 4);
            intent.putExtra("go_to_normal_assets", true);
            intent.putExtra("category", category);
            intent.putExtra("category_title", title);
            intent.putExtra("fund_tab_type", tab);

            context.startActivity(intent);
        }
    }

    public static void openAssetDetail(BaseActivity context, String assetId) {
        openAssetDetailFrom(context, assetId, null);
    }

    /**
     * Only TabContainerActivity and AssetsNormalActivity request the detail here. Any other screen
     * stores the id and source in prefs and opens the tab container instead. On success, the
     * channel field of asset_detail picks the detail activity.
     */
    public static void openAssetDetailFrom(BaseActivity context, String assetId, String from) {
        if (!(context instanceof TabContainerActivity) && !(context instanceof AssetsNormalActivity)) {
            // save the params and open the asset tab
            SharedPrefsUtil.putString("temp_asset_detail_param_asset_id", assetId);
            SharedPrefsUtil.putString("temp_asset_detail_param_from", from);
            // Only tab 4 goes in the intent; the asset id and source travel through the two
            // temp_asset_detail_param_* prefs.
            Intent intent = new Intent(context, TabContainerActivity.class);
            intent.putExtra("tab", 4);
            context.startActivity(intent);
            return;
        }
        // The progress dialog created here is handed to the listener along with the context.
        AssetHttper.requestAssetNormal(assetId, new ResponseListener(context, DialogUtil.showProgressDialog(context)) {
            @Override
            protected void onSuccess(JSONObject j) {
                int returnCode = j.optInt("return_code");
                String returnMessage = j.optString("return_message");
                if (returnCode == 0) {
                    // A response ts newer than the stored asset_ts sets the refresh_asset flag;
                    // this method never writes asset_ts itself. Example: ts 200 against a stored
                    // 150 sets the flag, while 150 against 150 does not.
                    long ts = j.optLong("ts");
                    long oldTs = SharedPrefsUtil.getLong("asset_ts");
                    if (ts > oldTs) {
                        SharedPrefsUtil.putBoolean("refresh_asset", true);
                    }

                    Intent intent;
                    JSONObject detail = j.optJSONObject("asset_detail");
                    String channel = detail.optString("channel");

                    // The three portfolio channels share PortfolioAssetDetailActivity and may add
                    // alert and auto-invest-confirm extras. fund_combination and fund have their
                    // own screens. Any other value, including an empty channel, opens
                    // AssetDetailActivity.
                    switch (channel) {
                        case "portfolio_pension":
                        case "portfolio_education":
                        case "portfolio_house":
                            intent = new Intent(context, PortfolioAssetDetailActivity.class);
                            if (j.has("alert")) {
                                intent.putExtra("alert", j.optString("alert"));
                            }
                            if (j.has("portfolio_plan_auto_cont_invest_confirm")) {
                                intent.putExtra("portfolio_plan_auto_cont_invest_confirm",

                                        j.optString("portfolio_plan_auto_cont_invest_confirm"));
                            }
                            break;
                        case "fund_combination":
                            intent = new Intent(context, StockAndBondAssetDetailActivity.class);
                            break;
                        case "fund":
                            intent = new Intent(context, FundAssetDetailActivity.class);
                            break;
                        default:
                            intent = new Intent(context, AssetDetailActivity.class);
                    }
                    // Every target gets the raw asset_detail JSON text as financing_record; from
                    // is added only when it is non-empty.
                    intent.putExtra("financing_record", j.optString("asset_detail",

                            ""));
                    if (!TextUtils.isEmpty(from)) {
                        intent.putExtra("from", from);
                    }
                    context.startActivity(intent);
                } else {
                    // On a non-zero code a toast appears only when return_message is non-empty;
                    // otherwise the failure is silent.
                    if (!TextUtils.isEmpty(returnMessage)) {
                        Toast.makeText(context, returnMessage, 0).show();
                    }
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        });
    }

    public static void openPensionPlanDetail(final Context context, final long portfolioPensionId) {
        openPensionPlanDetailForResult(context, -1, portfolioPensionId);
    }

    /**
     * Fetches the pension plan and parses the whole response into PortfolioAssetPlanDetailBean.
     * The context must be an Activity for the launch, and a BaseActivity for the failure toast.
     * With the default -1 from openPensionPlanDetail, startActivityForResult delivers no result.
     */
    public static void openPensionPlanDetailForResult(final Context context, final int requestCode,
                                                      final long portfolioPensionId) {
        PensionHttper.requestPensionDetail(portfolioPensionId, new ResponseListener((Activity) context, DialogUtil.showProgressDialog(context)) {
            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }

            @Override
            protected void onSuccess(JSONObject j) {
                int returnCode = j.optInt("return_code");
                if (returnCode == 0) {
                    Intent intent = PensionPlanDetailActivity.createIntent(context, portfolioPensionId, GsonUtil.fromJson(j.toString(), PortfolioAssetPlanDetailBean.class));
                    ((Activity) context).startActivityForResult(intent, requestCode);
                } else {
                    String message = j.optString("return_message");
                    if (!TextUtils.isEmpty(message)) {
                        ((BaseActivity) context).showToast(message, 0);
                    }
                }
            }
        });
    }

    /**
     * Works like the pension detail opener but for house plans, and always starts the screen with
     * plain startActivity.
     */
    public static void openHousePlanDetail(final Context context, final long portfolioHouseId) {
        HouseHttper.requestHouseDetail(portfolioHouseId, new ResponseListener((Activity) context, DialogUtil.showProgressDialog(context)) {
            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }

            @Override
            protected void onSuccess(JSONObject j) {
                int returnCode = j.optInt("return_code");
                if (returnCode == 0) {
                    Intent intent = HousePlanDetailActivity.createIntent(context, portfolioHouseId, GsonUtil.fromJson(j.toString(), PortfolioAssetPlanDetailBean.class));
                    context.startActivity(intent);
                } else {
                    String message = j.optString("return_message");
                    if (!TextUtils.isEmpty(message)) {
                        ((BaseActivity) context).showToast(message, 0);
                    }
                }
            }
        });
    }

    /**
     * Example: a null assetInfo, or one with neither isReinvested nor isModifyEnable, goes to
     * openContInvest; if either flag is true, the continued-investment detail opens instead.
     */
    public static void openAssetDetailByType(Context context, long assetId, AssetItemSimpleInfo assetInfo) {
        if (assetInfo == null || !assetInfo.isReinvested() && !assetInfo.isModifyEnable()) {
            openContInvest(context, assetId, assetInfo);
        } else {
            openContInvestDetail(context, assetId, assetInfo);
        }
    }

    /**
     * Non-positive ids and a null context return before any request. On success the whole response
     * becomes a ContInvestDetailBean for ContInvestDetailActivity; on failure a non-empty message
     * is shown in a confirm dialog.
     */
    private static void openContInvestDetail(Context context, long assetId, AssetItemSimpleInfo assetInfo) {
        if (context == null || assetId <= 0) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("asset_id", String.valueOf(assetId));

        CommonHttper.requestWithParams(URLConfig.contInvestDetailUrl, params, new ResponseListener((BaseActivity) context, DialogUtil.showProgressDialog(context)) {
            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }

            @Override
            protected void onSuccess(JSONObject j) {
                // A missing return_code reads as -1 and takes the failure branch.
                int returnCode = j.optInt("return_code", -1);
                if (returnCode == 0) {
                    String info = j.toString();
                    ContInvestDetailBean paramsBean = GsonUtil.fromJson(info, ContInvestDetailBean.class);
                    Intent intent = ContInvestDetailActivity.createIntent(context, assetId, assetInfo, paramsBean);
                    context.startActivity(intent);
                } else {
                    String msg = j.optString("return_message");
                    if (!TextUtils.isEmpty(msg)) {
                        DialogUtil.buildMessageDialogRes(context, msg, R.string.bt_confirm, null);
                    }
                }
            }
        });
    }

    /**
     * Loads the products available for continued investment on this asset and opens
     * ContInvestActivity with them. A null context or an id of 0 or less does nothing.
     */
    public static void openContInvest(Context context, long assetId, AssetItemSimpleInfo assetInfo) {
        if (context == null || assetId <= 0) {
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("asset_id", StringUtil.longToString(assetId));
        // When reached through openAssetDetailByType, assetInfo is null or has both flags false,
        // so type is left out; only direct callers passing a flagged assetInfo send TYPE_UPDATE.
        if (assetInfo != null && (assetInfo.isReinvested() || assetInfo.isModifyEnable())) {
            params.put("type", AssetItemSimpleInfo.TYPE_UPDATE);
        }

        // The callback checks no return_code itself; onDataReceived receives the response as is.
        ProductHttper.requestWithParams(URLConfig.productListForContInvestUrl, params, new CommonQxfResponseListener((BaseActivity) context, DialogUtil.showProgressDialog(context)) {
            @Override
            public void onDataReceived(JSONObject j) {
                Intent intent = new Intent(context, ContInvestActivity.class);
                if (assetInfo != null) {
                    intent.putExtra("financing_record", assetInfo);
                }
                intent.putExtra("asset_id", assetId);
                // The whole response goes in as reinvest_options, and its coupons field
                // separately, which reads as "" when absent.
                intent.putExtra("reinvest_options", j.toString());
                intent.putExtra("suitable_coupons", j.optString("coupons"));

                startIntentSafely(context, intent);
            }
        });
    }

    /**
     * The caller's intent already names the product screen; this fetches the product and adds it
     * before launching. A null intent returns before any request is sent.
     */
    public static void openProductDetail(final BaseActivity context, long productId, Intent intent, boolean fromOut) {
        if (intent == null) {
            return;
        }
        ProductHttper.fetchProductById(productId, new CommonQxfResponseListener(context, DialogUtil.showProgressDialog(context)) {
            @Override
            public void onDataReceived(JSONObject j) {
                // The product arrives as a string field of the response and is parsed by GsonUtil
                // into Product.
                Product product = GsonUtil.fromJson(j.optString("product", ""), Product.class);
                intent.putExtra("product", product);
                // from_outer is added only when fromOut is true, so a missing extra means false.
                if (fromOut) {
                    intent.putExtra("from_outer", fromOut);
                }
                context.startActivity(intent);

                // A Click event is tracked after the launch, under the product's name and
                // TrackingUtil.productParams(product).
                TrackingUtil.onEvent(context, "Click", product.name, TrackingUtil.productParams(product));
            }
        });
    }

    /**
     * Inside TabContainerActivity this only selects tab 1 without starting a new activity;
     * elsewhere it starts the container with tab 1 after a null check.
     */
    public static void goToTabOne(Context context) {
        if (context instanceof TabContainerActivity) {
            ((TabContainerActivity) context).selectTab(1);
        } else {
            if (context == null) {
                return;
            }

            Intent intent = new Intent(context, TabContainerActivity.class);
            intent.putExtra("tab", 1);
            context.startActivity(intent);
        }
    }

    /**
     * Same pattern as goToTabOne for tab 2.
     */
    public static void goToTabTwo(Context context) {
        if (context instanceof TabContainerActivity) {
            ((TabContainerActivity) context).selectTab(2);
        } else {
            if (context == null) {
                return;
            }

            Intent intent = new Intent(context, TabContainerActivity.class);
            intent.putExtra("tab", 2);
            context.startActivity(intent);
        }
    }

    /**
     * Same pattern as goToTabOne for tab 3.
     */
    public static void goToTabThree(Context context) {
        if (context instanceof TabContainerActivity) {
            ((TabContainerActivity) context).selectTab(3);
        } else {
            if (context == null) {
                return;
            }

            Intent intent = new Intent(context, TabContainerActivity.class);
            intent.putExtra("tab", 3);
            context.startActivity(intent);
        }
    }

    /**
     * 定投详情
     */
    public static void openFundAutoInvestPlan(final Context context, final long productId, final long planId) {
        // Both ids are sent as strings, and on success the whole response text and both ids go to
        // FundAutoInvestPlanDetailActivity.createIntent. The context must be a BaseActivity
        // because of the listener cast.
        Map<String, String> map = new HashMap<>();
        map.put("plan_id", StringUtil.longToString(planId));
        map.put("product_id", StringUtil.longToString(productId));
        ProductHttper.requestWithParams(URLConfig.fundAutoInvestDetailUrl, map, new CommonQxfResponseListener((BaseActivity) context, DialogUtil.showProgressDialog(context)) {
            @Override
            public void onDataReceived(JSONObject j) {
                Intent intent = FundAutoInvestPlanDetailActivity.createIntent(context, j.toString(), productId, planId);
                context.startActivity(intent);
            }
        });
    }

    /**
     * 打开定投终止列表
     */
    public static void openAutoInvestStopList(final Context context) {
        // Unlike the other openers, this sends a GET through RequestManager directly, with only
        // the common parameters.
        Map<String, String> params = RequestManager.getCommonParams();
        RequestManager.request(Request.Method.GET, URLConfig.fundAutoInvestTerminationUrl, params, new ResponseListener((BaseActivity) context, DialogUtil.showProgressDialog(context)) {
            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }

            @Override
            protected void onSuccess(JSONObject j) {
                int returnCode = j.optInt("return_code", -1);
                String message = j.optString("return_message", null);
                if (returnCode == 0) {
                    // The null fallback means a response without plans passes null, not "", to
                    // FundAutoInvestStopListActivity.newIntent.
                    String plans = j.optString("plans", null);
                    Intent intent = FundAutoInvestStopListActivity.newIntent(context, plans);
                    context.startActivity(intent);
                } else {
                    if (!TextUtils.isEmpty(message)) {
                        ((BaseActivity) context).showToast(message, 0);
                    }
                }
            }
        });
    }

    /**
     * Fetches the avatar as a URL-safe Base64 string and caches it per user id together with an
     * update time. It then shows it circle-cropped in imageView and stores the bitmap on
     * QxfApplication. Return code 1505 is ignored; any other non-zero code shows return_message as
     * a toast when present.
     */
    public static void loadAvatar(final BaseActivity context, final ImageView imageView) {
        UserHttper.fetchAvatar(new BaseQxfResponseListener(context, null) {
            @Override
            public void onSuccessResponse(JSONObject j) {
                // The base class's handling runs before this code reads return_code.
                super.onSuccessResponse(j);
                int returnCode = j.optInt("return_code", -1);
                switch (returnCode) {
                    case 0:
                        String base64 = j.optString("image", "");
                        if (!TextUtils.isEmpty(base64)) {
                            long updateAt;
                            // The saved update time is the larger of the server's updated_at and
                            // the current user's. Example: server 100 and user 120 save 120;
                            // server 130 and user 120 save 130.
                            if (j.optLong("updated_at") < QxfApplication.getCurrentUser().updated_at) {
                                updateAt = QxfApplication.getCurrentUser().updated_at;
                            } else {
                                updateAt = j.optLong("updated_at");
                            }
                            // Both prefs writes happen before decoding, so an exception in
                            // decoding or loading still leaves the string and time saved; the
                            // exception is only printed.
                            try {
                                SharedPrefsUtil.putString("avatar_in_string" + QxfApplication.getCurrentUser().user_id, base64);
                                SharedPrefsUtil.putLong("updated_at" + QxfApplication.getCurrentUser().user_id, updateAt);
                                // URL_SAFE decodes the alphabet that uses '-' and '_' in place of
                                // '+' and '/'.
                                byte[] bytes = Base64.decode(base64, Base64.URL_SAFE);
                                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                GlideApp.with(context)
                                        .load(bitmap)
                                        .circleCrop()
                                        .into(imageView);
                                QxfApplication.setAvatar(bitmap);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 1505:
                        break;
                    default:
                        if (!j.isNull("return_message")) {
                            Toast.makeText(context, j.optString("return_message"), 0).show();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Looks up the "product" item among the values and loads its image. The red packet dialog
     * appears only once the image has loaded as a non-null bitmap and the product id parses. A
     * missing item or a failed load shows nothing.
     */
    public static void showRedPacketFromValues(BaseActivity context, KeyValue[] items) {
        final KeyValue productKv = KeyValueUtil.findById(items, "product");
        if (productKv == null) {
            return;
        }

        // key holds the image url, value the product id
        Util.fetchImage(productKv.key, new BaseImageListener() {
            @Override
            protected void onImageLoaded(Bitmap bitmap) {
                if (bitmap == null) {
                    return;
                }
                try {
                    // Example: a value of "123" opens the dialog for product 123, while a
                    // non-numeric value prints a stack trace and shows no dialog.
                    long productId = Long.parseLong(productKv.value);
                    showRedPacketDialog(context, bitmap, productId);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onImageFailed() {
            }
        });
    }

    /**
     * Builds and shows the red packet dialog with the loaded image. A packet click opens the
     * product through the activity and tracks a Click; the close button does nothing extra.
     */
    private static void showRedPacketDialog(final BaseActivity context, Bitmap bitmap, final long productId) {
        RedPacketDialog dialog = new RedPacketDialog(context);
        dialog.setPacketImage(bitmap).setOnActionListener(new RedPacketDialog.OnActionListener() {
            @Override
            public void onPacketClick() {
                context.openProductDetailById(productId);

                TrackingUtil.onEvent(context, "Click", context.getString(R.string.pop_buy));
            }

            @Override
            public void onCloseClick() { //关闭弹窗
            }
        }).show();

        // A Show event is tracked each time the dialog is displayed, right after show().
        TrackingUtil.onEvent(context, "Show", context.getString(R.string.pop_10_yuan_cash));
    }

    /**
     * Uses the default input from PensionUtil.createInputBean and otherwise behaves like
     * openPensionCalculateWithInput.
     */
    public static void openPensionCalculate(final BaseActivity context, final long id, final boolean isEdit, final boolean clearTop) {
        final PensionInputBean input = PensionUtil.createInputBean();
        openPensionCalculateWithInput(context, input, id, isEdit, clearTop);
    }

    /**
     * Sends the input fields to the pension calculation endpoint, then opens
     * PensionCalculateActivity with the whole response, the input, the id and the edit flag.
     */
    public static void openPensionCalculateWithInput(final BaseActivity context, final PensionInputBean input, final long id, final boolean isEdit, final boolean clearTop) {
        Map<String, String> params = new HashMap<>();
        params.put("age", input.age);
        params.put("seniority", input.seniority);
        params.put("income", input.income);
        params.put("location", input.location);
        params.put("retire_age", input.retireAge);
        // The id goes into the request only when editing an existing plan, although it is passed
        // to the next screen in both cases.
        if (isEdit) {
            params.put("portfolio_pension_id", StringUtil.longToString(id));
        }
        CommonHttper.requestWithParams(URLConfig.pensionCalculateProgramsUrl, params, new ResponseListener(context, DialogUtil.showProgressDialog(context)) {
            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }

            @Override
            protected void onSuccess(JSONObject j) {
                int returnCode = j.optInt("return_code", -1);

                if (returnCode == 0) {
                    Intent intent = PensionCalculateActivity.newIntent(context, j.toString(), input, id, isEdit);

                    // CLEAR_TOP with SINGLE_TOP makes an existing PensionCalculateActivity in the
                    // task take the intent in place of a new instance, and closes the screens
                    // above it.
                    if (clearTop) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }
                    context.startActivity(intent);
                } else {
                    DialogUtil.buildMessageDialogRes(context, j.optString("return_message"), R.string.bt_confirm, null);
                }
            }
        });
    }

    /**
     * Posts asset_id to the caller's url. On success the callback gets the whole response. On
     * failure a response with an alert goes to showAlertFromResponse with 7304; otherwise
     * return_message is shown in a managed confirm dialog.
     */
    public static void checkRedeemValid(final Context context, String url, long assetId, final RedeemValidCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("asset_id", StringUtil.longToString(assetId));
        CommonHttper.requestWithParams(url, params, new ResponseListener((BaseActivity) context, DialogUtil.showProgressDialog(context)) {
            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }

            @Override
            protected void onSuccess(JSONObject j) {
                int returnCode = j.optInt("return_code", -1);
                String message = j.optString("return_message");
                if (returnCode == 0) {
                    // With a null callback a valid result is simply dropped.
                    if (callback != null) {
                        callback.onRedeemValid(j);
                    }
                } else {
                    // The alert path returns early, so the plain message dialog below is shown
                    // only when there is no alert key.
                    if (j.has("alert")) {
                        ((BaseActivity) context).showAlertFromResponse(j, 7304, null);
                        return;
                    }
                    ((BaseActivity) context).showManagedDialog(DialogUtil.createAlertBuilder(context)
                            .setMessage(message)
                            .setPositiveButton(R.string.bt_confirm, null)
                            .create());
                }
            }
        });
    }

    /**
     * Requests the course list without extra parameters and opens FQLessonActivity on success; a
     * non-empty failure message goes to a confirm dialog.
     */
    public static void openFQLesson(final BaseActivity context) {
        CommonHttper.requestWithParams(URLConfig.financialCoursesUrl, null, new ResponseListener(context, DialogUtil.showProgressDialog(context)) {
            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }

            @Override
            protected void onSuccess(JSONObject j) {
                int returnCode = j.optInt("return_code");
                if (returnCode == 0) {
                    Intent intent = new Intent(context, FQLessonActivity.class);
                    // The whole response text is passed on, leaving FQLessonActivity to parse it.
                    intent.putExtra("financial_course", j.toString());
                    context.startActivity(intent);
                } else {
                    String message = j.optString("return_message");
                    if (!TextUtils.isEmpty(message)) {
                        DialogUtil.buildMessageDialogRes(context, message, R.string.bt_confirm, null);
                    }
                }
            }
        });
    }
}
