/*
 * Follows a newly registered user through the first-buy path. The tab container shows a newcomer
 * alert, and its image leads to the guide screen. The guide takes 1000 yuan, shows the expected
 * interest and sends the user to real-name verification. Once that result is fed back, the
 * first-buy screen opens with the amount carried over. There a new card number enables buy and the
 * SMS code dialog pays. The test then checks the success page, the bound card list and the asset
 * list.
 */
package com.dranevex.zhiwang.activity.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.bean.AssetParams;
import com.dranevex.zhiwang.dialog.InputSmsCodeDialog;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.UserHttper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.api.ApiStandIn;

/**
 * B2: a newly registered user takes the home's newcomer buy: the guide takes the amount and shows
 * the interest, real-name verification follows, and the first-buy screen pays with a new card,
 * which the order binds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class FirstBuyGuideActivityTest {

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    @Test
    public void newUserBuysThroughGuideRealNameAndNewCard() {
        // The SMS code is later read for this same phone number, so the number must match the one
        // registered here.
        String phone = "13912349420";
        AppDriver.registerNewUser(phone);

        // the home's newcomer alert buys product 942 as a first buy
        Robolectric.buildActivity(TabContainerActivity.class, new Intent()).setup();
        // The alert is shown asynchronously, so runUntil waits for a dialog that contains the
        // alert background image.
        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.img_alert_background) != null));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.img_alert_background).performClick());
        Intent next = AppDriver.nextStarted();
        // Clicking the alert can start other screens before the guide, so started intents are
        // taken in turn until the guide's appears.
        while (!FirstBuyGuideActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = AppDriver.nextStarted();
        }
        Activity guide = AppDriver.start(next);
        AppDriver.type(guide, R.id.et_amount, "1000");
        String interest = ((TextView) guide.findViewById(R.id.tv_expect_interest)).getText().toString();
        // 8% a year for 30 days: 0.6575 cents a yuan
        assertTrue(interest, interest.contains("6.57"));
        // The new user is not verified yet, so buy on the guide must lead to real-name
        // verification first.
        AppDriver.click(guide, R.id.bt_buy);

        Intent realNameIntent = AppDriver.nextStarted();
        assertEquals(RealNameActivity.class.getName(), realNameIntent.getComponent().getClassName());
        Activity realName = AppDriver.start(realNameIntent);
        AppDriver.type(realName, R.id.cet_name, "王五");
        AppDriver.type(realName, R.id.cet_identity, "11010119900307451X");
        AppDriver.click(realName, R.id.bt_next);
        assertTrue(AppDriver.runUntil(realName::isFinishing));
        // Feeding the verification result back to the guide is what brings up the first-buy
        // screen, where the 1000 typed on the guide reappears.
        shadowOf(guide).receiveResult(realNameIntent, shadowOf(realName).getResultCode(), shadowOf(realName).getResultIntent());

        Intent firstBuyIntent = AppDriver.nextStarted();
        assertEquals(FirstBuyActivity.class.getName(), firstBuyIntent.getComponent().getClassName());
        Activity firstBuy = AppDriver.start(firstBuyIntent);
        assertEquals("1000", ((TextView) firstBuy.findViewById(R.id.cet_amount)).getText().toString());
        // the bank is told from the card number
        AppDriver.type(firstBuy, R.id.cet_card, "6222020000009420");
        // Going by the comment above, the bank is worked out from the card number, and buy becomes
        // enabled only once that is done, so the test waits for it.
        assertTrue(AppDriver.runUntil(() -> firstBuy.findViewById(R.id.bt_buy).isEnabled()));
        AppDriver.click(firstBuy, R.id.bt_buy);

        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof InputSmsCodeDialog));
        InputSmsCodeDialog sms = (InputSmsCodeDialog) ShadowDialog.getLatestDialog();
        String code = ApiStandIn.smsCode(phone);
        // Each of the six single-digit boxes gets one character of the code, so the code must be
        // at least 6 characters long or substring throws.
        int[] boxes = {R.id.et_sms_code_1, R.id.et_sms_code_2, R.id.et_sms_code_3,
                R.id.et_sms_code_4, R.id.et_sms_code_5, R.id.et_sms_code_6};
        for (int i = 0; i < boxes.length; i++) {
            ((EditText) sms.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        }
        Activity result = AppDriver.start(AppDriver.nextStarted());
        assertEquals("com.dranevex.zhiwang.activity.result.BuySuccessActivity", result.getClass().getName());
        assertTrue(AppDriver.textOf(result.getWindow().getDecorView()).contains("1000.00"));
        // The order must have bound the new card: the account list must contain 9420, the card's
        // last four digits, and the bank name.
        String cards = AppDriver.request(l -> UserHttper.requestUserBankAccounts(new AssetParams(), l)).toString();
        assertTrue(cards, cards.contains("9420") && cards.contains("工商银行"));
        // The newcomer product must now be in the user's asset list.
        assertTrue(AppDriver.request(AssetHttper::requestAssetList).toString().contains("新手专享"));
    }
}
