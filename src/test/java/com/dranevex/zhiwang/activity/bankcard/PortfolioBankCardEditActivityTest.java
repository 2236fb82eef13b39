/*
 * Builds the situation through server requests: starts a house plan, buys into it from the balance
 * on the demo user's first card, binds a second card and unbinds the first. The app is then driven
 * from the asset tile: its alert leads to the card list, the second card is picked, and the edit
 * screen opens its fund account with an SMS code. A final redemption check shows the plan now pays
 * to the second card. The current user is replaced after binding, so the app sees the new card.
 */
package com.dranevex.zhiwang.activity.bankcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.http.BankCardHttper;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.ui.ProtocolView;
import com.dranevex.zhiwang.util.GsonUtil;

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

import stubs.api.ApiStandIn;

/**
 * T25: a house plan asset whose card was unbound asks to change it and moves to the user's second card: picked on
 * the card list, its fund account is opened with an SMS code on the edit screen, and the plan's money then pays back
 * to that card.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class PortfolioBankCardEditActivityTest {

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    @Test
    public void houseAssetMovesToTheSecondCard() {
        Application app = RuntimeEnvironment.getApplication();
        AppDriver.logInDemoUser();
        Map<String, String> params = new HashMap<>();
        params.put("monthly_invest_amount", "50000");
        params.put("plan_time", "5");
        // The plan's id ties the purchase below to this plan.
        long planId = AppDriver.request(l -> CommonHttper.requestWithParams(URLConfig.houseProgramStartUrl, params, l))
                .optLong("portfolio_house_id");
        // The first card with a successful payment is the one the purchase uses and the one
        // unbound next.
        String firstCard = String.valueOf(QxfApplication.getCurrentUser().success_pay_bank_cards[0].user_bank_account_id);
        long assetId = AppDriver.buyFromBalance(961, 50000, "portfolio_house_id", String.valueOf(planId),
                "user_bank_account_id", firstCard);
        JSONObject bound = AppDriver.request(l -> BankCardHttper.bindBankCard("", "6222020000004321", 2,
                ApiStandIn.DEMO_PHONE, "", "", l));
        // The bind response carries the updated user, and setting it makes the app's current user
        // include the second card.
        QxfApplication.setCurrentUser(GsonUtil.fromJson(bound.optString("user"), User.class));
        // the card the plan pays back to is unbound
        params.clear();
        params.put("user_bank_account_id", firstCard);
        params.put("name", "张三");
        params.put("id_card_number", "110101199001011234");
        params.put("phone", ApiStandIn.DEMO_PHONE);
        // optInt falls back to -1, so a missing return_code fails the check just as a nonzero one
        // does.
        assertEquals(0, AppDriver.request(l -> CommonHttper.requestWithParams(URLConfig.unbindingUbaConfirmUrl, params, l))
                .optInt("return_code", -1));

        // the plan's asset, opened from its tile, asks to change the card; the card list opens
        AppDriver.tapAssetTile("购房计划组合");
        // Opening the asset whose card was unbound brings up an AlertDialog, and its positive
        // button starts the card list.
        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity cards = AppDriver.start(AppDriver.nextStarted());
        assertEquals(UserBankCardsActivity.class, cards.getClass());
        ListView list = cards.findViewById(R.id.lv_bank_cards);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The wanted row is the card with bank_id 2, the one bound above; if several match,
            // the last one wins.
            if (list.getAdapter().getItem(i) instanceof BankCard && ((BankCard) list.getAdapter().getItem(i)).bank_id == 2) {
                row = i;
            }
        }
        // Fails if the bound card is missing from the list.
        assertTrue(row >= 0);
        // Draining the application's started-activity queue leaves only what the row tap starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens started before
        }
        // getView builds the row's view from the adapter for the click, and the row index is also
        // passed as the item id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Activity edit = AppDriver.start(AppDriver.nextStarted());
        assertEquals(PortfolioBankCardEditActivity.class, edit.getClass());

        AppDriver.click(edit, R.id.tv_get_sms_code);
        // the code is sent once the countdown runs
        assertTrue(AppDriver.runUntil(() -> !edit.findViewById(R.id.tv_get_sms_code).isEnabled()
                && ApiStandIn.smsCode(ApiStandIn.DEMO_PHONE) != null));
        ((EditText) edit.findViewById(R.id.edit_sms_code)).setText(ApiStandIn.smsCode(ApiStandIn.DEMO_PHONE));
        ((ProtocolView) edit.findViewById(R.id.protocol_view)).getCheckBox().setChecked(true);
        // The code and the checked protocol box are both in place before bt_add is pressed.
        AppDriver.click(edit, R.id.bt_add);
        assertTrue(AppDriver.runUntil(edit::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The toast must be the app's change_card_success string.
        assertEquals(edit.getString(R.string.change_card_success), AppDriver.latestToast());

        // the plan's redemption now pays to the new card
        params.clear();
        params.put("asset_id", String.valueOf(assetId));
        String redeem = AppDriver.request(l -> CommonHttper.requestWithParams(URLConfig.houseRedeemValidUrl, params, l)).toString();
        // 工商银行 is the name the supported-bank list gives bank id 2, the second card's bank, so the
        // redemption now names it.
        assertTrue(redeem, redeem.contains("工商银行"));
    }
}
