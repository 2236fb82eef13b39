/*
 * Robolectric tests drive the in-app web screen in three ways: opening an own-site link through
 * ContextUtil.openUrl, handing a back_to_app link straight to the WebView's client, and calling
 * the page bridge's updateUser through reflection. Each test first resets the app with freshStart.
 * Two of them log in the demo user so that a session id and a current user exist. The checks read
 * static app state (QxfApplication's session and user, the CookieManager) and the Robolectric
 * shadows of the WebView and of the started intents.
 */
package com.dranevex.zhiwang.activity;

import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.logInDemoUser;
import static com.dranevex.zhiwang.AppDriver.nextStarted;
import static com.dranevex.zhiwang.AppDriver.run;
import static com.dranevex.zhiwang.AppDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.support.v4.app.Fragment;

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.product.ProductDetailActivity;
import com.dranevex.zhiwang.fragment.WebFragment;
import com.dranevex.zhiwang.util.ContextUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandIns;

/** Job M7: a link of the app's own site opens in the web screen, which loads it with the session cookie and tells it the app's state; a product page's 产品详情 link opens the product without its buy button. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Test
    public void ownPageOpensInTheWebScreenWithTheSession() throws Exception {
        freshStart();
        logInDemoUser();
        String url = StandIns.baseUrl() + "/page/about";
        // openUrl needs a context to start from, so a bare Activity built and set up by
        // Robolectric serves as the caller.
        ContextUtil.openUrl(Robolectric.buildActivity(Activity.class).setup().get(), url);
        Intent web;
        // The log-in and openUrl may start other screens. The loop takes started intents one by
        // one and skips any with no component or with another class, until it reaches the
        // WebActivity one.
        do {
            web = nextStarted();
        } while (web.getComponent() == null || !WebActivity.class.getName().equals(web.getComponent().getClassName()));

        Activity screen = start(web);
        // The screen hosts the page as a fragment in web_container. The checks below show that the
        // url the screen was given reaches that fragment as its "url" argument.
        Fragment page = ((WebActivity) screen).getSupportFragmentManager().findFragmentById(R.id.web_container);
        assertTrue(page instanceof WebFragment);
        assertEquals(url, page.getArguments().getString("url"));
        String cookies = CookieManager.getInstance().getCookie(url);
        // The cookie string is the assertion message, so a failure shows what was set. The null
        // check keeps contains from throwing when no cookie exists for the url.
        assertTrue(cookies, cookies != null && cookies.contains(QxfApplication.getSessionId()));

        // on resume the page is told the app's state and push permission, in JSON
        String script = shadowOf((WebView) screen.findViewById(R.id.web)).getLastLoadedUrl();
        // "zhiwangAppStateChange(" is 22 characters long, so the substring starts just past the
        // parenthesis. Dropping the last two characters leaves only the JSON object. lastIndexOf
        // picks the last call if the loaded script holds several.
        String argument = script.substring(script.lastIndexOf("zhiwangAppStateChange(") + 22, script.length() - 2);
        assertEquals("in", new JSONObject(argument).getString("state"));
    }

    @Test
    public void productPagesDetailLinkOpensTheProductWithoutBuyButton() {
        freshStart();
        Activity screen = start(new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("url", StandIns.baseUrl() + "/page/product_102"));
        WebView web = screen.findViewById(R.id.web);
        // Calling the client's shouldOverrideUrlLoading directly acts as the page following the
        // link. In the query, callback=productdetail, no_action=1 and product_id=102 lead to the
        // detail screen of product 102 with no buy action.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                StandIns.baseUrl() + "/back_to_app?callback=productdetail&no_action=1&product_id=102");
        Activity detail = start(nextStarted());
        assertTrue(detail instanceof ProductDetailActivity);
        // "Without buy button" is checked as bt_buy being GONE, not merely hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.bt_buy).getVisibility());
    }

    /** The page's updateUser call sets the app's user only from a page of the app's own site, not from a page of another site. */
    @Test
    public void onlyTheAppsOwnPagesSetTheCurrentUser() throws Exception {
        freshStart();
        logInDemoUser();
        Activity screen = start(new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("url", "https://news.example/article"));
        WebView web = screen.findViewById(R.id.web);
        // The bridge is registered under the name "callback". Its class is reached by reflection,
        // and setAccessible lets invoke call updateUser even when that class is not public.
        Object bridge = shadowOf(web).getJavascriptInterface("callback");
        java.lang.reflect.Method updateUser = bridge.getClass().getMethod("updateUser", String.class);
        updateUser.setAccessible(true);
        // The phone is recorded before any call, so the first check can show that a foreign page's
        // call left the user unchanged.
        String phone = QxfApplication.getCurrentUser().mobile_phone;

        // pushEntryToHistory sets the WebView's current page. The bridge's call is then judged by
        // this foreign site's URL.
        shadowOf(web).pushEntryToHistory("https://news.example/article");
        updateUser.invoke(bridge, "{\"user_id\":7,\"mobile_phone\":\"13911112222\"}");
        // run(100) lets any work the call posted finish before the user is checked.
        run(100);
        assertEquals(phone, QxfApplication.getCurrentUser().mobile_phone);

        // The same call, now with an own-site page current, must take effect.
        shadowOf(web).pushEntryToHistory(StandIns.baseUrl() + "/page/about");
        updateUser.invoke(bridge, "{\"user_id\":7,\"mobile_phone\":\"13911112222\"}");
        run(100);
        assertEquals("13911112222", QxfApplication.getCurrentUser().mobile_phone);
    }
}
