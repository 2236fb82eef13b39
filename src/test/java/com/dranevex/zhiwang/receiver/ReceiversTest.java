/*
 * Sends the system broadcasts that the app's receivers listen for and checks what each receiver
 * does: which activity it starts, which form field it fills in, or what it writes to
 * Config.networkType. The AppDriver helpers start the app and log in, then run and runUntil give
 * the app's queued work time to go ahead before each check. The SMS test builds its own PDU bytes
 * with pdu(). The screen-on test first has to get the receiver registered by pausing a screen
 * while the device reports it is not interactive.
 */
package com.dranevex.zhiwang.receiver;

import static com.dranevex.zhiwang.AppDriver.click;
import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.logInDemoUser;
import static com.dranevex.zhiwang.AppDriver.nextStarted;
import static com.dranevex.zhiwang.AppDriver.run;
import static com.dranevex.zhiwang.AppDriver.runUntil;
import static com.dranevex.zhiwang.AppDriver.start;
import static com.dranevex.zhiwang.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.dranevex.zhiwang.Config;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.activity.lock.InputGestureActivity;
import com.dranevex.zhiwang.activity.more.MoreActivity;
import com.dranevex.zhiwang.util.SharedPrefsUtil;

import cn.jpush.android.api.JPushInterface;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.api.ApiStandIn;

/** Job M10: a push opens its target, an SMS fills in its code, the network type, and the screen-on lock. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    @Test
    public void anOpenedPushOpensItsTarget() {
        freshStart();
        Application app = RuntimeEnvironment.getApplication();
        // The push carries the app's package as its category and a JSON extra whose target is
        // "productlist" with an empty context; the checks below expect that target to open the tab
        // container on tab 1.
        Intent opened = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
                .addCategory(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"target\":\"productlist\",\"context\":\"\"}")
                .putExtra(JPushInterface.EXTRA_ALERT, "new product");
        app.sendBroadcast(opened);
        // nextStarted gives the intent the receiver started.
        Intent next = nextStarted();
        assertEquals(TabContainerActivity.class.getName(), next.getComponent().getClassName());
        // The default of -1 means a missing extra fails the check instead of matching by chance.
        assertEquals(1, next.getIntExtra("tab", -1));
        assertTrue(next.getBooleanExtra("from_outer", false));
    }

    @Test
    public void anSmsWithTheCodeFillsTheRegisterForm() {
        freshStart();
        Application app = RuntimeEnvironment.getApplication();
        Activity register = start(BaseActivity.createRegisterIntent(app));
        String phone = "13912345678";
        type(register, R.id.edit_phone, phone);
        click(register, R.id.tv_get_sms_code);
        // ApiStandIn keeps the code it issued for this phone, and the wait must see it, so a null
        // code is never used below.
        assertTrue(runUntil(() -> ApiStandIn.smsCode(phone) != null));
        String code = ApiStandIn.smsCode(phone);
        // The "pdus" extra is an array of raw PDU byte arrays, the form the platform's SMS
        // broadcast carries; the code sits inside a longer text, so the receiver has to pick it
        // out.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu("您的验证码为" + code + "，10分钟内有效")}));
        run(100);
        assertEquals(code, ((EditText) register.findViewById(R.id.edit_sms_code)).getText().toString());
    }

    @Test
    public void theNetworkTypeFollowsTheConnection() {
        // Unlike the other tests, this one makes no freshStart and only changes the connectivity
        // state.
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The newInstance arguments are the detailed state, type, subtype, availability and state;
        // Wi-Fi needs no subtype, so it is 0.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        run(2200);
        assertEquals("Wifi", Config.networkType);

        // Mobile with LTE as its subtype.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        // The TelephonyManager network type is set to LTE too, so the app reads LTE whichever of
        // the two sources it checks, and "4g" is expected.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        run(2200);
        assertEquals("4g", Config.networkType);
    }

    @Test
    public void screenOnOpensTheGestureLockOfALockedAccount() {
        freshStart();
        logInDemoUser();
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedActivity removes each intent it returns, so the empty loop empties the
        // queue; the lookup after the screen-on broadcast then sees only what that broadcast
        // started.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop the screens the log-in started
        }
        // This turns on the gesture lock for the logged-in user; the key ends in that user's id,
        // and the last line turns it off again.
        SharedPrefsUtil.putBoolean("open_gesture" + QxfApplication.getCurrentUser().user_id, true);
        // a screen left as the screen goes off registers the screen-on receiver (BaseActivity.onPause)
        PowerManager power = app.getSystemService(PowerManager.class);
        // The device is set to not interactive before pause(), so onPause sees the screen as off.
        shadowOf(power).setIsInteractive(false);
        // setup() takes the screen through create, start and resume before it is paused.
        org.robolectric.Robolectric.buildActivity(MoreActivity.class).setup().pause();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens its start opened
        }
        shadowOf(power).setIsInteractive(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Intent next = null;
        // Polls up to 500 times with run(20) between checks, 500 × 20 = 10000 in run's units at
        // most, and stops at the first started intent.
        for (int i = 0; i < 500 && next == null; i++) {
            run(20);
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(InputGestureActivity.class.getName(), next.getComponent().getClassName());
        SharedPrefsUtil.putBoolean("open_gesture" + QxfApplication.getCurrentUser().user_id, false);
    }

    /** A GSM SMS-DELIVER PDU from 10086 with the text in UCS-2. */
    private static byte[] pdu(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);                                  // no SMSC
        out.write(0x04);                                  // SMS-DELIVER
        // The length counts address digits, not bytes: 5 digits packed two to a byte need three
        // bytes, and the last byte is padded.
        out.write(5);                                     // originator: 5 digits
        out.write(0x81);
        out.writeBytes(new byte[]{0x01, (byte) 0x80, (byte) 0xF6});
        out.write(0x00);                                  // PID
        out.write(0x08);                                  // DCS: UCS-2
        // Seven bytes fill the service-centre timestamp field that follows the DCS.
        out.writeBytes(new byte[]{0x62, 0x21, 0x51, 0x21, 0x00, 0x00, 0x00});
        // UTF-16BE gives the two-byte big-endian units that the UCS-2 DCS (0x08) declares, so
        // every character takes two bytes.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // For UCS-2 the user-data length is a byte count written in one byte. With a 6-digit code
        // the text is 6 + 6 + 8 = 20 characters, so 40 bytes; ByteArrayOutputStream.write keeps
        // only the low 8 bits of the count.
        out.write(body.length);
        out.writeBytes(body);
        return out.toByteArray();
    }
}
