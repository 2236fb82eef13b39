package com.dranevex.zhiwang;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.asset.AssetsNormalActivity;
import com.dranevex.zhiwang.activity.product.ProductDetailActivity;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.InputSmsCodeDialog;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.http.QxfResponseListener;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.provider.ScreenShotManager;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.Md5Util;

import com.android.volley.VolleyError;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import stubs.StandIns;
import stubs.api.ApiStandIn;

/**
 * Drives the app as a phone does in the tests: sets up the activity an intent names, runs the main
 * looper with the clock advancing at the pace of real time (so the stand-in servers' answers arrive
 * while the app's timers run), follows the screens the app starts, and prints each screen.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /** Sets up the activity the intent names, lets its start-up run, and prints it. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            run(500);
            print(activity);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the app until it starts a screen, and returns that intent. */
    public static Intent nextStarted() {
        Application app = RuntimeEnvironment.getApplication();
        for (int ms = 0; ms < 30000; ms += 20) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            run(20);
        }
        throw new AssertionError("no screen started within 30 s");
    }

    /**
     * Starts the stand-in servers at their first state, and each test logged out: the tests share
     * one process, so the servers' data and the application's static user and session would
     * otherwise carry over from the test before.
     */
    public static void freshStart() {
        StandIns.start();
        try {
            ApiStandIn.reset();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        QxfApplication.setCurrentUser(null);
        // The screenshot listener is a process-wide singleton: bound to the application of the test that
        // made it, and still registered there when that test left a screen resumed. Bind it to this one.
        // Likewise the event bus: the screens of the tests before stay subscribed (a log-in would make each
        // old home screen fetch and show its alerts); a new bus cuts them off. The file provider keeps the
        // folders of the test that first used it; a new test's files lie elsewhere.
        try {
            java.lang.reflect.Field instance = ScreenShotManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            java.lang.reflect.Field paths = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((java.util.Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ScreenShotManager.getInstance().startListen(RuntimeEnvironment.getApplication());
    }

    /** Logs the stand-in's demo user in on the app's login screen. */
    public static void logInDemoUser() {
        Activity login = start(BaseActivity.createLoginIntent(RuntimeEnvironment.getApplication()));
        type(login, R.id.edit_phone, ApiStandIn.DEMO_PHONE);
        type(login, R.id.edit_password, ApiStandIn.DEMO_PASSWORD);
        click(login, R.id.btn_login);
        assertTrue(runUntil(QxfApplication::isLogin));
        run(200);
    }

    /** Registers a new user with the phone on the app's register screen (SMS code from the stand-in); the user is logged in. */
    public static void registerNewUser(String phone) {
        Activity register = start(BaseActivity.createRegisterIntent(RuntimeEnvironment.getApplication()));
        type(register, R.id.edit_phone, phone);
        click(register, R.id.tv_get_sms_code);
        assertTrue(runUntil(() -> ApiStandIn.smsCode(phone) != null));
        type(register, R.id.edit_sms_code, ApiStandIn.smsCode(phone));
        type(register, R.id.edit_password, "pass1234");
        click(register, R.id.btn_register);
        assertTrue(runUntil(QxfApplication::isLogin));
    }

    /** Opens the server's product on its detail screen, as the product lists do, and taps buy there; gives the detail screen. */
    public static Activity tapBuyOnDetail(long productId) {
        Product product = GsonUtil.fromJson(request(l -> ProductHttper.fetchProductById(productId, l))
                .optString("product"), Product.class);
        Activity detail = start(new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class)
                .putExtra("product", product));
        click(detail, R.id.bt_buy);
        return detail;
    }

    /** Sets the logged-in demo user's trade password through the app's own calls (login password check, then set). */
    public static void setDemoTradePassword(String tradePassword) {
        JSONObject auth = request(l -> UserHttper.verifyLoginPassword(
                Md5Util.md5WithSalt(ApiStandIn.DEMO_PASSWORD), l));
        JSONObject set = request(l -> UserHttper.setTradePassword(
                Md5Util.md5WithSalt(tradePassword), auth.optString("realname_session_id"),
                ApiStandIn.DEMO_PHONE, l));
        assertTrue(set.toString(), set.optInt("return_code", -1) == 0);
        QxfApplication.setCurrentUser(GsonUtil.fromJson(set.optString("user"),
                User.class));
    }

    /**
     * Buys the product (amount in cents) from the logged-in user's balance through the app's buy requests, then
     * opens the new asset from the asset list as the program does, and returns its detail screen.
     */
    public static Activity buyAndOpenAsset(long productId, long cents, String... orderParams) {
        long assetId = buyFromBalance(productId, cents, orderParams);
        Application app = RuntimeEnvironment.getApplication();
        BaseActivity list = (BaseActivity) start(AssetsNormalActivity.createIntent(app, "normal", "定期理财", null));
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens started before
        }
        ContextUtil.openAssetDetail(list, String.valueOf(assetId));
        return start(nextStarted());
    }

    /**
     * The logged-in user starts a pension plan of 500 yuan a month (30 to 60: 300000 yuan needed, 120000 from social
     * security, over 360 months), buys its first month from the balance and sets the trade password; gives the plan
     * asset's screen, opened from its tile.
     */
    public static Activity buyPensionPlanAndOpenAsset(String tradePassword) {
        Map<String, String> params = new HashMap<>();
        params.put("age", "30");
        params.put("retire_age", "60");
        params.put("total_need", "30000000");
        params.put("social_security", "12000000");
        long planId = request(l -> CommonHttper.requestWithParams(URLConfig.pensionProgramStartUrl, params, l))
                .optLong("portfolio_pension_id");
        buyFromBalance(960, 50000, "portfolio_pension_id", String.valueOf(planId));
        Activity asset = tapAssetTile("养老计划组合");
        setDemoTradePassword(tradePassword);
        return asset;
    }

    /** Opens the assets tab and taps the tile with this title (a plan asset has its own); gives the screen it opens. */
    public static Activity tapAssetTile(String title) {
        Application app = RuntimeEnvironment.getApplication();
        Activity home = Robolectric.buildActivity(com.dranevex.zhiwang.activity.TabContainerActivity.class,
                new Intent().putExtra("tab", 4)).setup().get();
        assertTrue(title, runUntil(() -> findText(home.getWindow().getDecorView(), title) != null));
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens started before
        }
        tapText(home, title);
        return start(nextStarted());
    }

    /**
     * Buys the product (amount in cents) from the logged-in user's balance through the app's buy requests, the order
     * taking the further name / value pairs given (a plan id); returns the asset id.
     */
    public static long buyFromBalance(long productId, long cents, String... orderParams) {
        Map<String, String> params = new HashMap<>();
        params.put("product_id", String.valueOf(productId));
        params.put("amount", String.valueOf(cents));
        params.put("pay_account", "virtual_account");
        for (int i = 0; i < orderParams.length; i += 2) {
            params.put(orderParams[i], orderParams[i + 1]);
        }
        JSONObject order = request(l -> CommonHttper.requestWithParams(URLConfig.paySmsUrl, params, l));
        JSONObject paid = request(l -> ProductHttper.confirmPayment(order.optLong("order_id"),
                order.optString("pay_code"), ApiStandIn.smsCode(ApiStandIn.DEMO_PHONE), "", String.valueOf(cents),
                String.valueOf(cents), null, l));
        assertTrue(paid.toString(), paid.optLong("asset_id") > 0);
        return paid.optLong("asset_id");
    }

    /** Waits for the SMS code dialog and types the code the stand-in sent to the demo phone into its six boxes; gives the dialog. */
    public static InputSmsCodeDialog enterSmsCode() {
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() instanceof InputSmsCodeDialog));
        InputSmsCodeDialog sms = (InputSmsCodeDialog) ShadowDialog.getLatestDialog();
        String code = ApiStandIn.smsCode(ApiStandIn.DEMO_PHONE);
        int[] boxes = {R.id.et_sms_code_1, R.id.et_sms_code_2, R.id.et_sms_code_3,
                R.id.et_sms_code_4, R.id.et_sms_code_5, R.id.et_sms_code_6};
        for (int i = 0; i < boxes.length; i++) {
            ((EditText) sms.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        }
        return sms;
    }

    /** Runs the main looper for ms, the clock advancing with real time. */
    public static void run(long ms) {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs the main looper until the condition holds (at most 30 s). */
    public static boolean runUntil(java.util.function.BooleanSupplier condition) {
        for (int ms = 0; ms < 30000 && !condition.getAsBoolean(); ms += 20) {
            run(20);
        }
        return condition.getAsBoolean();
    }

    /** The text of the last toast shown, or null. */
    public static String latestToast() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            return ShadowToast.getTextOfLatestToast();
        }
        View view = toast.getView();
        while (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    public static void type(Activity activity, int id, String text) {
        EditText edit = activity.findViewById(id);
        assertNotNull(edit);
        edit.requestFocus();
        edit.setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(activity.getClass().getSimpleName() + " has no view " + activity.getResources().getResourceEntryName(id), view);
        System.out.println("  -> click " + activity.getResources().getResourceEntryName(id));
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints the activity and the texts and buttons it shows. */
    public static void print(Activity activity) {
        CharSequence title = activity instanceof BaseActivity ? ((BaseActivity) activity).getToolbarTitleText() : activity.getTitle();
        System.out.println("== " + activity.getClass().getSimpleName() + " \"" + title + "\"");
        print(activity.getWindow().getDecorView(), activity);
    }

    private static void print(View view, Activity activity) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString().replace('\n', ' ');
            System.out.println(view instanceof Button || view.isClickable() ? "  [" + text + "]" : "  " + text);
        } else if (view.isClickable() && view.getId() > 0 && !(view instanceof ViewGroup)) {
            System.out.println("  [" + activity.getResources().getResourceEntryName(view.getId()) + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), activity);
            }
        }
    }

    /** A request of the app's own Httper classes, handed the listener to answer. */
    public interface Call {
        void send(QxfResponseListener<JSONObject> listener);
    }

    /** Sends the request and runs the main looper until its reply comes; fails on an error. */
    public static JSONObject request(Call call) {
        JSONObject[] reply = new JSONObject[1];
        call.send(new QxfResponseListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                reply[0] = response;
            }

            @Override
            public void onError(VolleyError error) {
                fail(String.valueOf(error));
            }
        });
        assertTrue(runUntil(() -> reply[0] != null));
        return reply[0];
    }

    /** Sends the form of a web page the app opened, as the user does on it in the web view; returns the HTTP status. */
    public static int submitPage(String url) {
        try {
            java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            page.setRequestMethod("POST");
            page.setDoOutput(true);
            page.getOutputStream().close();
            return page.getResponseCode();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The first shown text view under the view whose text holds the given text, or null. */
    public static TextView findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the screen shows the text, and taps the clickable view holding it. */
    public static void tapText(Activity activity, String text) {
        View[] found = new View[1];
        assertTrue(activity.getClass().getSimpleName() + " shows no \"" + text + "\"",
                runUntil(() -> (found[0] = findText(activity.getWindow().getDecorView(), text)) != null));
        View view = found[0];
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        System.out.println("  -> tap " + text);
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the home tab, taps what shows the text there (an entrance, the notification) and gives the screen the app opens for it. */
    public static Intent openFromHome(String text) {
        Application app = RuntimeEnvironment.getApplication();
        Activity home = start(new Intent(app, com.dranevex.zhiwang.activity.TabContainerActivity.class).putExtra("tab", 0));
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens started before
        }
        tapText(home, text);
        return nextStarted();
    }

    /**
     * Starts the product tab, waits until one of its lists holds a row the test accepts (a product, or a group's
     * header row), taps that row and gives the screen the app opens for it.
     */
    public static Intent openFromProductTab(int tab, java.util.function.Predicate<Product> row) {
        Application app = RuntimeEnvironment.getApplication();
        com.dranevex.zhiwang.activity.TabContainerActivity home = (com.dranevex.zhiwang.activity.TabContainerActivity)
                start(new Intent(app, com.dranevex.zhiwang.activity.TabContainerActivity.class).putExtra("tab", tab));
        android.widget.ListView[] list = new android.widget.ListView[1];
        int[] position = {-1};
        assertTrue("tab " + tab + " lists no such row", runUntil(() -> {
            for (android.support.v4.app.Fragment fragment : home.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof com.dranevex.zhiwang.activity.ProductListFragment && fragment.getView() != null) {
                    list[0] = fragment.getView().findViewById(R.id.pinned_list_view);
                    for (int i = 0; list[0] != null && list[0].getAdapter() != null && i < list[0].getAdapter().getCount(); i++) {
                        Object item = list[0].getAdapter().getItem(i);
                        if (item instanceof Product && row.test((Product) item)) {
                            position[0] = i;
                            return true;
                        }
                    }
                }
            }
            return false;
        }));
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens started before
        }
        list[0].performItemClick(list[0], position[0], list[0].getAdapter().getItemId(position[0]));
        return nextStarted();
    }

    /** All the texts that the view and its children show, a line each. */
    public static String textOf(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(textOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
