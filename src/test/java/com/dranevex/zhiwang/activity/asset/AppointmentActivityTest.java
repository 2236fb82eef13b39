package com.dranevex.zhiwang.activity.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.result.AppointmentHandleResultActivity;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.api.ApiStandIn;

/**
 * T4 (appointment): the user books the form's default appointment (100 yuan from the balance, at most 90 days,
 * at least 5.00% a year) with the trade password; the appointment then shows with the transfer product on
 * sale that meets it (60 days at 5.20%).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class AppointmentActivityTest {

    private static final String TRADE_PASSWORD = "135790";

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    @Test
    public void userBooksAnAppointment() throws Exception {
        AppDriver.logInDemoUser();
        AppDriver.setDemoTradePassword(TRADE_PASSWORD);
        Application app = RuntimeEnvironment.getApplication();
        BaseActivity host = (BaseActivity) AppDriver.start(AssetsNormalActivity.createIntent(app, "normal", "定期理财", null));
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens the log-in started
        }
        host.openAppointmentPage();   // the appointment entry of the home tab, the messages and the asset services

        // no depository account yet: the bank's page opens; sending its form opens the account
        Intent bankPage = AppDriver.nextStarted();
        HttpURLConnection form = (HttpURLConnection) new URL(bankPage.getStringExtra("url")).openConnection();
        form.setRequestMethod("POST");
        assertEquals(200, form.getResponseCode());
        shadowOf(host).receiveResult(bankPage, Activity.RESULT_OK, null);

        Activity appointment = AppDriver.start(AppDriver.nextStarted());
        assertEquals(AppointmentActivity.class, appointment.getClass());
        AppDriver.click(appointment, R.id.bt_confirm_appointment);
        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof InputTradePasswordDialog));
        ((InputTradePasswordDialog) ShadowDialog.getLatestDialog()).passwordInput.setText(TRADE_PASSWORD);

        Activity result = AppDriver.start(AppDriver.nextStarted());
        assertEquals(AppointmentHandleResultActivity.class, result.getClass());
        AppDriver.click(result, R.id.bt_look_appointment);
        Activity mine = AppDriver.start(AppDriver.nextStarted());
        String shown = AppDriver.textOf(mine.getWindow().getDecorView());
        assertTrue(shown, shown.contains("已预约100.00元") && shown.contains("期限不超过90天，年化不低于5.00%")
                && shown.contains("转让专区001"));
    }

    @Test
    public void theFormLoadedAfterTheUserLeftShowsOnReturn() {
        AppDriver.logInDemoUser();
        ActivityController<AppointmentActivity> controller;
        // the user leaves the screen before the server has answered
        synchronized (ApiStandIn.class) {
            controller = Robolectric.buildActivity(AppointmentActivity.class).setup();
            controller.pause().stop().saveInstanceState(new Bundle());
        }
        AppDriver.run(1000);
        controller.restart().start().resume();
        Activity appointment = controller.get();
        assertTrue(AppDriver.runUntil(() -> appointment.findViewById(R.id.bt_confirm_appointment) != null));
    }
}
