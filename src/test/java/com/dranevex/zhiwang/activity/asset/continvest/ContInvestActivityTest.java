/*
 * Drives continue-invest on a 500-yuan asset in three ways, each after a fresh start, login, a buy
 * of product 101 for 50000 cents and a set trade password. The first goes from the asset detail
 * through the options, date and bank account pages. The second opens the depository account up
 * front and uses the asset's bottom button. The third creates the plan by direct request, finds it
 * from the asset list and switches it to principal only. Where a test re-reads the asset, it
 * checks that the plan was stored.
 */
package com.dranevex.zhiwang.activity.asset.continvest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.asset.AssetsNormalActivity;
import com.dranevex.zhiwang.activity.result.ReinvestSuccessActivity;
import com.dranevex.zhiwang.bean.AssetItemSimpleInfo;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.util.Md5Util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * T6: on a 500-yuan 30-day asset at 4.50% the user sets up continue-invest of principal and interest
 * (501.84 yuan) into the monthly-interest product at 7.00% (35.12 yuan a year expected), paid back on the 15th.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class ContInvestActivityTest {

    /**
     * Typed into each password dialog, and sent salted and hashed in the direct plan request.
     */
    private static final String TRADE_PASSWORD = "135790";

    @Before
    public void setUp() {
        // Every test begins from an empty app, so an account or plan made by one test never
        // reaches another.
        AppDriver.freshStart();
    }

    /**
     * Joins all text in the activity's window. The tests use it as both the assertion subject and
     * its failure message.
     */
    private static String shown(Activity activity) {
        return AppDriver.textOf(activity.getWindow().getDecorView());
    }

    @Test
    public void userSetsUpContinueInvest() throws Exception {
        AppDriver.logInDemoUser();
        // 50000 cents buys the 500.00 yuan principal. With the 1.84 yuan of interest it makes the
        // 501.84 yuan checked later.
        Activity detail = AppDriver.buyAndOpenAsset(101, 50000);
        AppDriver.setDemoTradePassword(TRADE_PASSWORD);
        assertTrue(shown(detail).contains("到期回款"));
        AppDriver.click(detail, R.id.rl_reinvest_entrance);

        Activity options = AppDriver.start(AppDriver.nextStarted());
        assertEquals(ContInvestActivity.class, options.getClass());
        // 501.84 yuan at 7.00% is 35.1288 yuan a year, displayed as 35.12.
        assertTrue(shown(options), shown(options).contains("月息通12个月") && shown(options).contains("35.12"));
        AppDriver.click(options, R.id.bt_next);
        Intent pickDate = AppDriver.nextStarted();
        Activity date = AppDriver.start(pickDate);
        assertEquals(ContInvestPickDateActivity.class, date.getClass());
        AppDriver.click(date, R.id.bt_confirm_reinvest);

        // no depository account yet: the bank's page opens; sending its form opens the account
        Intent bankPage = AppDriver.nextStarted();
        // The bank page intent carries the form's url. Posting to it opens the user's depository
        // account, and the 200 shows it was accepted.
        HttpURLConnection form = (HttpURLConnection) new URL(bankPage.getStringExtra("url")).openConnection();
        form.setRequestMethod("POST");
        assertEquals(200, form.getResponseCode());
        // Returning RESULT_OK for the bank page's intent lets the date screen go on to ask for the
        // trade password.
        shadowOf(date).receiveResult(bankPage, Activity.RESULT_OK, null);
        // The dialog appears asynchronously, so the looper is run until it is the latest dialog.
        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof InputTradePasswordDialog));
        ((InputTradePasswordDialog) ShadowDialog.getLatestDialog()).passwordInput.setText(TRADE_PASSWORD);

        // No confirm tap follows the typed password. The next started screen is expected to be the
        // success screen.
        Activity result = AppDriver.start(AppDriver.nextStarted());
        assertEquals(ReinvestSuccessActivity.class, result.getClass());
        // Payback on the 15th of each month is the plan's default payback day.
        assertTrue(shown(result), shown(result).contains("501.84") && shown(result).contains("每月15日"));
        assertTrue(productInfo(result), productInfo(result).endsWith("¥501.84元"));
        // The asset id comes from the financing_record JSON the detail screen was started with.
        long assetId = new JSONObject(detail.getIntent().getStringExtra("financing_record")).getLong("asset_id");
        // Re-reading the asset confirms the plan was stored, not just displayed.
        JSONObject asset = AppDriver.request(l -> AssetHttper.requestAssetNormal(String.valueOf(assetId), l)).getJSONObject("asset_detail");
        assertEquals("本息续投501.84元", asset.getJSONObject("cont_invest_entrance").getString("extra"));
    }

    /** From the asset's own bottom button: the password dialog names the principal and interest, 501.84 yuan. */
    @Test
    public void assetButtonContinuesPrincipalAndInterest() throws Exception {
        AppDriver.logInDemoUser();
        Activity detail = AppDriver.buyAndOpenAsset(101, 50000);
        AppDriver.setDemoTradePassword(TRADE_PASSWORD);
        // Opening the account before the tap means the bottom button skips the bank page and goes
        // straight to the password dialog.
        JSONObject account = AppDriver.request(l -> CommonHttper.requestWithParams(URLConfig.newTrusteeshipAccountQueryUrl, new HashMap<>(), l));
        HttpURLConnection form = (HttpURLConnection) new URL(account.getString("trusteeship_url")).openConnection();
        form.setRequestMethod("POST");
        assertEquals(200, form.getResponseCode());
        AppDriver.click(detail, R.id.bt_buy);
        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof InputTradePasswordDialog));
        InputTradePasswordDialog password = (InputTradePasswordDialog) ShadowDialog.getLatestDialog();
        // The dialog names the amount to continue, principal and interest together.
        assertTrue(AppDriver.textOf(password.getWindow().getDecorView()), AppDriver.textOf(password.getWindow().getDecorView()).contains("¥501.84元"));
        password.passwordInput.setText(TRADE_PASSWORD);
        long assetId = new JSONObject(detail.getIntent().getStringExtra("financing_record")).getLong("asset_id");
        // the dialog closes as the request leaves: wait for its answer
        assertTrue(AppDriver.runUntil(() -> "续投成功".equals(ShadowToast.getTextOfLatestToast())));
        // The toast is awaited first, so this reads the asset after the plan request has been
        // answered.
        JSONObject asset = AppDriver.request(l -> AssetHttper.requestAssetNormal(String.valueOf(assetId), l)).getJSONObject("asset_detail");
        assertEquals("本息续投501.84元", asset.getJSONObject("cont_invest_entrance").getString("extra"));
    }

    /**
     * Managing the plan: from the asset list's continue-invest button the user sees the plan and, through
     * "manage", switches it to the principal only (500.00 yuan, 35.00 yuan a year expected).
     */
    @Test
    public void userSwitchesPlanToPrincipal() throws Exception {
        AppDriver.logInDemoUser();
        long assetId = new JSONObject(AppDriver.buyAndOpenAsset(101, 50000).getIntent()
                .getStringExtra("financing_record")).getLong("asset_id");
        AppDriver.setDemoTradePassword(TRADE_PASSWORD);
        JSONObject account = AppDriver.request(l -> CommonHttper.requestWithParams(URLConfig.newTrusteeshipAccountQueryUrl, new HashMap<>(), l));
        HttpURLConnection form = (HttpURLConnection) new URL(account.getString("trusteeship_url")).openConnection();
        form.setRequestMethod("POST");
        assertEquals(200, form.getResponseCode());
        // 50184 cents is the 501.84 yuan of principal and interest, into product 1002 with payback
        // on the 15th.
        Map<String, String> plan = new HashMap<>();
        plan.put("asset_id", String.valueOf(assetId));
        plan.put("amount", "50184");
        plan.put("product_id", "1002");
        plan.put("payback_day", "15");
        plan.put("trade_password", Md5Util.md5WithSalt(TRADE_PASSWORD));
        // A return_code of 0 means the plan was created, so the asset list shows its
        // continue-invest button.
        assertEquals(0, AppDriver.request(l -> ProductHttper.requestWithParams(URLConfig.contInvestCreateUrl, plan, l)).getInt("return_code"));

        Application app = RuntimeEnvironment.getApplication();
        Activity assets = AppDriver.start(AssetsNormalActivity.createIntent(app, "normal", "定期理财", null));
        ListView list = assets.findViewById(R.id.lv_asset_list);
        // A one-element array lets the lambda store the row. -1 means not yet found, and a later
        // match overwrites an earlier one.
        int[] row = {-1};
        assertTrue(AppDriver.runUntil(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof AssetItemSimpleInfo && ((AssetItemSimpleInfo) item).asset_id == assetId) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        }));
        // Drains intents started before, so the next one taken is the one the continue-invest
        // button starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens started before
        }
        // The click goes to the continue-invest icon inside the row, not to the row itself. That
        // opens the plan's detail, not the asset's.
        assertTrue(list.getAdapter().getView(row[0], null, list).findViewById(R.id.iv_continue_invest_state).performClick());
        Activity detail = AppDriver.start(AppDriver.nextStarted());
        assertEquals(ContInvestDetailActivity.class, detail.getClass());
        assertTrue(shown(detail), shown(detail).contains("501.84元") && shown(detail).contains("每月15日"));

        AppDriver.click(detail, R.id.tv_toolbar_menu);   // manage
        Activity options = AppDriver.start(AppDriver.nextStarted());
        // Tapping the type name opens the list of plan types.
        AppDriver.click(options, R.id.tv_type_name);
        Intent typeList = AppDriver.nextStarted();
        Activity types = AppDriver.start(typeList);
        // The fragment's first child holds one view per type, and the second is principal-only.
        ViewGroup rows = (ViewGroup) ((ViewGroup) types.findViewById(R.id.fl_fragment_container)).getChildAt(0);
        assertEquals("500.00 元", ((TextView) rows.getChildAt(1).findViewById(R.id.tv_amount)).getText().toString());
        assertTrue(rows.getChildAt(1).performClick());   // 本金续投
        // The options screen only sees the chosen type once the type list's result is passed back
        // for that intent.
        shadowOf(options).receiveResult(typeList, Activity.RESULT_OK, shadowOf(types).getResultIntent());
        // 500.00 yuan at 7.00% is 35.00 yuan a year.
        assertTrue(shown(options), shown(options).contains("35.00"));
        AppDriver.click(options, R.id.bt_next);
        Activity date = AppDriver.start(AppDriver.nextStarted());
        // The account already exists, so no bank page comes between the date and the password.
        AppDriver.click(date, R.id.bt_confirm_reinvest);
        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof InputTradePasswordDialog));
        ((InputTradePasswordDialog) ShadowDialog.getLatestDialog()).passwordInput.setText(TRADE_PASSWORD);
        Activity result = AppDriver.start(AppDriver.nextStarted());
        assertEquals(ReinvestSuccessActivity.class, result.getClass());
        assertTrue(shown(result), shown(result).contains("500.00"));
        assertTrue(productInfo(result), productInfo(result).endsWith("¥500.00元"));
    }

    /**
     * Reads only the product line of the success screen, whose amount the tests check at its end.
     */
    private static String productInfo(Activity result) {
        return ((TextView) result.findViewById(R.id.tv_product_info)).getText().toString();
    }
}
