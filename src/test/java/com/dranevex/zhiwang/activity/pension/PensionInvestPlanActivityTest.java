/*
 * Covers three paths around the pension plan screens. The first modifies a bought plan through the
 * calculator and the trade password dialog. The second opens a downloaded plan PDF from a web
 * page. The third follows a chat app link when nothing installed can open it. The first test goes
 * from the asset screen through plan detail, calculator and invest plan, then reopens the plan
 * detail from the same asset screen to read the new monthly amount. The other two load a page with
 * WebViewInflater into a bare WebView and call its WebViewClient's shouldOverrideUrlLoading
 * directly.
 */
package com.dranevex.zhiwang.activity.pension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.widget.EditText;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.house.ModifyPortfolioPlanSuccessActivity;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.ui.inflater.impl.WebViewInflater;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.StandIns;

/**
 * A pension plan saving 500 yuan a month is modified from its detail (修改计划): a new income, 下一步, the trade
 * password; the plan then saves the new program's amount. The plan screen's PDF links open the viewer on a content
 * address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class PensionInvestPlanActivityTest {

    /**
     * Used both to buy the plan and to confirm its modification, so the two uses must match.
     */
    private static final String TRADE_PASSWORD = "135790";

    @Test
    public void modifiedPlanSavesTheNewAmount() {
        AppDriver.freshStart();
        AppDriver.logInDemoUser();
        // Returns the asset screen of the plan just bought. The same screen is clicked again at
        // the end to reopen the plan detail.
        Activity asset = AppDriver.buyPensionPlanAndOpenAsset(TRADE_PASSWORD);
        AppDriver.click(asset, R.id.title_extra);   // 查看计划
        // The plan detail is started and its modify button is clicked at once. The calculator that
        // this button starts is the next intent.
        AppDriver.click(AppDriver.start(AppDriver.nextStarted()), R.id.btn_modify);

        Activity calculate = AppDriver.start(AppDriver.nextStarted());
        AppDriver.click(calculate, R.id.g_income);
        Dialog income = ShadowDialog.getLatestDialog();
        ((EditText) income.findViewById(R.id.message)).setText("20000");
        income.findViewById(R.id.btn_confirm).performClick();
        // An income of 20000 must change the total need to 288 before next step is clicked, so
        // that the invest plan carries the new program.
        assertTrue(AppDriver.runUntil(() -> AppDriver.textOf(calculate.findViewById(R.id.total_need_amount)).equals("288\n")));
        AppDriver.click(calculate, R.id.btn_next_step);
        Activity plan = AppDriver.start(AppDriver.nextStarted());
        AppDriver.click(plan, R.id.start_invest);
        // The trade password dialog appears asynchronously. Setting its input to the six digits
        // must be followed by the success screen starting.
        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof InputTradePasswordDialog));
        ((InputTradePasswordDialog) ShadowDialog.getLatestDialog()).passwordInput.setText(TRADE_PASSWORD);
        assertEquals(ModifyPortfolioPlanSuccessActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());

        // 12000 yuan a month for 20 years, less 40%, saved over the 35 years from 30 to 65
        AppDriver.click(asset, R.id.title_extra);
        Activity detail = AppDriver.start(AppDriver.nextStarted());
        // 12000 × 12 × 20 = 2,880,000. Less 40%, that leaves 1,728,000. Spread over 35 × 12 = 420
        // months, that is 4114.2857…, shown to two decimals as 4114.28.
        assertTrue(AppDriver.textOf(detail.getWindow().getDecorView()).contains("4114.28元"));
    }

    @Test
    public void pdfOpensOnAContentAddress() throws Exception {
        AppDriver.freshStart();
        // CoverActivity hosts the WebView and provides the package manager on which the PDF viewer
        // is registered.
        Activity host = AppDriver.start(CoverActivity.createIntent(RuntimeEnvironment.getApplication(), "t", "c"));
        // Registers a viewer activity with a filter for ACTION_VIEW, CATEGORY_DEFAULT and
        // application/pdf, so that a view intent for a PDF resolves to it.
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(host.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
        // the plan's PDF, downloaded before
        assertTrue(new File(host.getExternalCacheDir(), "plan.pdf").createNewFile());
        WebView web = new WebView(host);
        new WebViewInflater().loadPage(web, StandIns.baseUrl() + "/page/pension");
        // The plan.pdf created in the external cache dir must exist before the link is followed.
        // Following it must start an intent whose data has the content scheme.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, StandIns.baseUrl() + "/plan.pdf");
        Intent opened = AppDriver.nextStarted();
        assertEquals("content", opened.getData().getScheme());
        // The read grant is tested with a mask because other flags may be set on the intent too.
        assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void chatLinkWithoutTheChatAppKeepsThePage() {
        AppDriver.freshStart();
        Activity host = AppDriver.start(CoverActivity.createIntent(RuntimeEnvironment.getApplication(), "t", "c"));
        // no app on the phone opens the chat app's links
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebView web = new WebView(host);
        new WebViewInflater().loadPage(web, StandIns.baseUrl() + "/page/pension");
        // With checkActivities(true), an intent that no activity resolves cannot start. The client
        // must still return true, so the WebView does not load the weixin link itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://dl/business/?t=plan"));
    }
}
