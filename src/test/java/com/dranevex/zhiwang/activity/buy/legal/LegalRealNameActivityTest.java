/*
 * Drives the real-name and depository flow for a newly registered user. It starts the verification
 * screen as the charge would, fills in a name and ID number, then waits for the bank page to be
 * started, submits it and feeds its OK result back. Next it answers the risk dialog. Last it
 * checks the screen's result, the cached user and the server's user record.
 */
package com.dranevex.zhiwang.activity.buy.legal;

import static com.dranevex.zhiwang.AppDriver.click;
import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.latestToast;
import static com.dranevex.zhiwang.AppDriver.nextStarted;
import static com.dranevex.zhiwang.AppDriver.request;
import static com.dranevex.zhiwang.AppDriver.runUntil;
import static com.dranevex.zhiwang.AppDriver.start;
import static com.dranevex.zhiwang.AppDriver.submitPage;
import static com.dranevex.zhiwang.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.WebActivity;
import com.dranevex.zhiwang.dialog.P2pRiskTestDialog;
import com.dranevex.zhiwang.http.UserHttper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.StandIns;

/**
 * A16, depository half: a new user charging where a depository account is required gives name and ID number,
 * opens the account on the bank's page, takes the risk assessment, and gets back to the charge with the name.
 */
@RunWith(RobolectricTestRunner.class)
public class LegalRealNameActivityTest {

    @Test
    public void aNewUserIsVerifiedAndOpensTheDepositoryAccount() {
        // The class has no setup method, so the test resets the app itself before registering.
        freshStart();
        String phone = "13912340001";
        AppDriver.registerNewUser(phone);

        // as BaseActivity opens it when the charge needs a depository account
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LegalRealNameActivity.class);
        // The extra mirrors the charge case, and the result checks at the end are what that caller
        // gets back.
        intent.putExtra("next_target", "go_first_balance_charge");
        Activity legal = start(intent);
        type(legal, R.id.cet_name, "李四");
        type(legal, R.id.cet_identity, "11010119900307451X");
        click(legal, R.id.bt_next);

        Intent web;
        // Verification may start other screens first, so started intents are drained until the
        // WebActivity one comes up; an intent with no component is skipped rather than
        // dereferenced.
        do {
            web = nextStarted();
        } while (web.getComponent() == null || !WebActivity.class.getName().equals(web.getComponent().getClassName()));
        String url = web.getStringExtra("url");
        // The address must sit on the test server's base URL and carry a token query; the page
        // title must be the open-depository string.
        assertTrue(url, url.startsWith(StandIns.baseUrl() + "/depository/open?token="));
        assertEquals(legal.getString(R.string.open_bank_depository), web.getStringExtra("activity_title"));
        assertEquals(200, submitPage(url));
        // The web page's return does not happen on its own here, so the OK result is handed to the
        // verification screen by hand; without it the flow never reaches the risk step.
        shadowOf(legal).receiveResult(web, Activity.RESULT_OK, null);

        // the risk assessment, answered with the first option of each question
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() instanceof P2pRiskTestDialog));
        // Submitting at once sends each question's first option; the toast below names the level
        // the server gave.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit).performClick();
        assertTrue(runUntil(legal::isFinishing));
        assertEquals("风险测评完成，您的风险等级为：保守型", latestToast());
        // The screen must finish with OK and hand back the entered name, and both the cached user
        // and a fresh user-info request must show the account as verified and open, so a stale
        // local flag alone would not pass.
        assertEquals(Activity.RESULT_OK, shadowOf(legal).getResultCode());
        assertEquals("李四", shadowOf(legal).getResultIntent().getStringExtra("name"));
        assertTrue(QxfApplication.getCurrentUser().has_realname_verify);
        assertTrue(request(UserHttper::requestUserInfo).optJSONObject("user").optBoolean("has_open_trusteeship"));
    }
}
