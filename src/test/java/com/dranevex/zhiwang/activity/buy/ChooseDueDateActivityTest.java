/*
 * Drives the due-date screen of a FangDaiBao product through Robolectric, with product 301 fetched
 * through ProductHttper and passed in as the "product" extra. The first test picks dates in
 * ChooseDueDateDialog and reads the term and rate the screen's hint shows. It then follows "next
 * step" into the buy screen, buys there, and checks the resulting row in the asset list. The other
 * two tests cover edge cases: a screen started without a product finishes at once, and a first due
 * date that is not a date still lets the picker open. Each test starts from AppDriver.freshStart
 * in setUp.
 */
package com.dranevex.zhiwang.activity.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.component.ResourceIds;
import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.asset.AssetsNormalActivity;
import com.dranevex.zhiwang.bean.AssetItemSimpleInfo;
import com.dranevex.zhiwang.bean.FangDaiBaoDetail;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.dialog.ChooseDueDateDialog;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.ui.buy.ProductAmountElementView;
import com.dranevex.zhiwang.util.GsonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * B4: a logged-in user picks the due date of a FangDaiBao product; the server's term and rate for
 * that date are shown, and "next step" carries them to the buy screen. Bought to a date 60 days ahead, the asset's
 * row in 定期理财 runs to that date at the rate of its layer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class ChooseDueDateActivityTest {

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    @Test
    public void userChoosesDueDateAndGoesOnToBuy() {
        AppDriver.logInDemoUser();
        AppDriver.setDemoTradePassword("135790");
        // The product JSON sits under the "product" key of the reply and is parsed into the same
        // Product bean the screen receives, so the screen works from the server's rate layers.
        Product product = GsonUtil.fromJson(AppDriver.request(l -> ProductHttper.fetchProductById(301, l))
                .optString("product"), Product.class);

        ChooseDueDateActivity screen = (ChooseDueDateActivity) AppDriver.start(new Intent(
                RuntimeEnvironment.getApplication(), ChooseDueDateActivity.class).putExtra("product", product));
        // Confirm stays disabled until a date has been chosen; runUntil below waits for it to turn
        // on after the dialog's positive button.
        assertFalse(screen.findViewById(R.id.bt_confirm).isEnabled());

        // the picker opens on the first date, a day from today: the first layer's 4.5%
        AppDriver.click(screen, R.id.rl_choose_due_date);
        ChooseDueDateDialog dialog = (ChooseDueDateDialog) ShadowDialog.getLatestDialog();
        // The date the dialog preselects is read before confirming, so the screen's due-date text
        // can be compared with it.
        String date = dialog.getSelectedDate();
        dialog.findViewById(R.id.tv_positive).performClick();
        assertTrue(AppDriver.runUntil(() -> screen.findViewById(R.id.bt_confirm).isEnabled()));
        AppDriver.print(screen);
        assertEquals(date, ((TextView) screen.findViewById(R.id.tv_due_date)).getText().toString());
        String hint = ((TextView) screen.findViewById(R.id.tv_confirm_hint_2)).getText().toString();
        assertTrue(hint, hint.contains("1天") && hint.contains("4.5%"));

        // a date 60 days ahead, picked month first, then the day: still the first layer's 4.5%
        String due = java.time.LocalDate.now().plusDays(60).toString();
        AppDriver.click(screen, R.id.rl_choose_due_date);
        ChooseDueDateDialog later = (ChooseDueDateDialog) ShadowDialog.getLatestDialog();
        // due is ISO yyyy-MM-dd, so its first eight characters are the year, the month and a
        // trailing dash; the first picker steps one month per click until the selection falls in
        // that month, and only then does the second picker step the day.
        while (!later.getSelectedDate().startsWith(due.substring(0, 8))) {
            later.findViewById(R.id.np_pick1).findViewById(ResourceIds.ViewIds.np__increment).performClick();
        }
        while (!later.getSelectedDate().equals(due)) {
            later.findViewById(R.id.np_pick2).findViewById(ResourceIds.ViewIds.np__increment).performClick();
        }
        later.findViewById(R.id.tv_positive).performClick();
        assertTrue(AppDriver.runUntil(() -> ((TextView) screen.findViewById(R.id.tv_due_date)).getText().toString().equals(due)));
        hint = ((TextView) screen.findViewById(R.id.tv_confirm_hint_2)).getText().toString();
        assertTrue(hint, hint.contains("60天") && hint.contains("4.5%"));

        AppDriver.click(screen, R.id.bt_confirm);
        Intent next = AppDriver.nextStarted();
        // Either buy screen is accepted: BuyActivity when the current user needs a trade password,
        // FirstBuyActivity otherwise; the cast below to BuyActivity takes the first case.
        assertEquals(QxfApplication.getCurrentUser().need_trade_password
                ? BuyActivity.class.getName() : FirstBuyActivity.class.getName(), next.getComponent().getClassName());
        FangDaiBaoDetail detail = (FangDaiBaoDetail) next.getSerializableExtra("fang_dai_bao_detail");
        assertEquals(due, detail.selected_due_date);
        // 450 matches the 4.5% shown in the hint, so the rate is carried in hundredths of a
        // percent.
        assertEquals(450, detail.real_annual_rate);

        // 1000 from the balance: the row in 定期理财 shows the amount, 1000 at 4.5% over 60 days and the chosen date
        BuyActivity buy = (BuyActivity) AppDriver.start(next);
        AppDriver.click(buy, R.id.view_select_pay_mode);
        ListView modes = ShadowDialog.getLatestDialog().findViewById(R.id.list_bank_cards);
        modes.performItemClick(modes.getAdapter().getView(0, null, modes), 0, 0);
        ((ProductAmountElementView) buy.findViewById(R.id.view_input_amount)).getAmountInputView().setText("1000");
        AppDriver.click(buy, R.id.bt_buy);
        ((InputTradePasswordDialog) ShadowDialog.getLatestDialog()).passwordInput.setText("135790");
        AppDriver.enterSmsCode();
        // Takes the result screen's intent off the queue without starting it; after this only the
        // asset list is checked.
        AppDriver.nextStarted();
        ListView rows = AppDriver.start(AssetsNormalActivity.createIntent(RuntimeEnvironment.getApplication(),
                "normal", "定期理财", null)).findViewById(R.id.lv_asset_list);
        // A one-element array lets the lambda write the index; it ends at the last
        // AssetItemSimpleInfo row, and -1 means none has loaded yet, so runUntil keeps polling.
        int[] row = {-1};
        assertTrue(AppDriver.runUntil(() -> {
            for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
                if (rows.getAdapter().getItem(i) instanceof AssetItemSimpleInfo) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        }));
        String shown = AppDriver.textOf(rows.getAdapter().getView(row[0], null, rows));
        // 7.40 is the expected return: 1000 × 4.5% × 60 / 365 = 7.397, rounded to two places.
        assertTrue(shown, shown.contains("1000.00") && shown.contains("7.40") && shown.contains(due));
    }

    @Test
    public void screenOpenedWithoutAProductCloses() {
        ChooseDueDateActivity screen = (ChooseDueDateActivity) AppDriver.start(new Intent(
                RuntimeEnvironment.getApplication(), ChooseDueDateActivity.class));
        // Without the "product" extra the activity is already finishing right after start.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pickerOpensWhenAFirstDueDateIsNoDate() {
        AppDriver.logInDemoUser();
        Product product = GsonUtil.fromJson(AppDriver.request(l -> ProductHttper.fetchProductById(301, l))
                .optString("product"), Product.class);
        // "明天" cannot be parsed as a date; the test only asks that clicking the due-date row still
        // shows the dialog.
        product.detail_config.annual_rate_layers[0].first_due_date = "明天";

        ChooseDueDateActivity screen = (ChooseDueDateActivity) AppDriver.start(new Intent(
                RuntimeEnvironment.getApplication(), ChooseDueDateActivity.class).putExtra("product", product));
        AppDriver.click(screen, R.id.rl_choose_due_date);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ChooseDueDateDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
