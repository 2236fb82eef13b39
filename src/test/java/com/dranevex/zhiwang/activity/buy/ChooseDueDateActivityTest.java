package com.dranevex.zhiwang.activity.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.FangDaiBaoDetail;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.dialog.ChooseDueDateDialog;
import com.dranevex.zhiwang.http.ProductHttper;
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
 * that date are shown, and "next step" carries them to the buy screen.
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
        Product product = GsonUtil.fromJson2(AppDriver.request(l -> ProductHttper.fetchProductById(301, l))
                .optString("product"), Product.class);

        ChooseDueDateActivity screen = (ChooseDueDateActivity) AppDriver.start(new Intent(
                RuntimeEnvironment.getApplication(), ChooseDueDateActivity.class).putExtra("product", product));
        assertFalse(screen.findViewById(R.id.bt_confirm).isEnabled());

        // the picker opens on the first date, a day from today: the first layer's 4.5%
        AppDriver.click(screen, R.id.rl_choose_due_date);
        ChooseDueDateDialog dialog = (ChooseDueDateDialog) ShadowDialog.getLatestDialog();
        String date = dialog.getSelectedDate();
        dialog.findViewById(R.id.tv_positive).performClick();
        assertTrue(AppDriver.runUntil(() -> screen.findViewById(R.id.bt_confirm).isEnabled()));
        AppDriver.print(screen);
        assertEquals(date, ((TextView) screen.findViewById(R.id.tv_due_date)).getText().toString());
        String hint = ((TextView) screen.findViewById(R.id.tv_confirm_hint_2)).getText().toString();
        assertTrue(hint, hint.contains("1天") && hint.contains("4.5%"));

        AppDriver.click(screen, R.id.bt_confirm);
        Intent next = AppDriver.nextStarted();
        assertEquals(QxfApplication.getCurrentUser().need_trade_password
                ? BuyActivity.class.getName() : FirstBuyActivity.class.getName(), next.getComponent().getClassName());
        FangDaiBaoDetail detail = (FangDaiBaoDetail) next.getSerializableExtra("fang_dai_bao_detail");
        assertEquals(date, detail.selected_due_date);
        assertEquals(450, detail.real_annual_rate);
    }
}
