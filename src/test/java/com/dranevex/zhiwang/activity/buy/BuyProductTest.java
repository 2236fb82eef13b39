package com.dranevex.zhiwang.activity.buy;

import static com.dranevex.zhiwang.AppDriver.textOf;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.activity.product.ProductDetailActivity;
import com.dranevex.zhiwang.activity.result.BuySuccessActivity;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.ui.buy.ProductAmountElementView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * B1: a logged-in user opens a product from the product tab and buys it with the bound card and an
 * SMS code; an amount below the product's minimum is refused first. The next buy is paid from the balance.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class BuyProductTest {

    private static final String TRADE_PASSWORD = "135790";

    @Before
    public void startStandIns() {
        AppDriver.freshStart();
    }

    @Test
    public void loggedInUserBuysProductWithCardAndSmsCode() throws Exception {
        AppDriver.logInDemoUser();
        AppDriver.setDemoTradePassword(TRADE_PASSWORD);

        // the product tab lists the products; 102 sells from 1000 yuan
        TabContainerActivity home = Robolectric.buildActivity(TabContainerActivity.class,
                new Intent().putExtra("tab", 1)).setup().get();
        ListView list = waitFor(() -> {
            ListView lv = (ListView) home.findViewById(R.id.pinned_list_view);
            return lv != null && positionOf(lv.getAdapter(), 102) >= 0 ? lv : null;
        });
        int position = positionOf(list.getAdapter(), 102);
        list.performItemClick(list, position, list.getAdapter().getItemId(position));

        ProductDetailActivity detail = start(home, ProductDetailActivity.class);
        detail.findViewById(R.id.bt_buy).performClick();
        BuyActivity buy = start(detail, BuyActivity.class);
        EditText amount = ((ProductAmountElementView) buy.findViewById(R.id.view_input_amount)).getAmountInputView();

        // below the minimum: refused with a message, no password is asked for
        amount.setText("500");
        buy.findViewById(R.id.bt_buy).performClick();
        idle();
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(refused instanceof android.support.v7.app.AlertDialog || refused instanceof android.app.AlertDialog);
        assertTrue(textOf(refused.getWindow().getDecorView()).contains("1000"));
        refused.dismiss();

        // 2000 yuan with the card: trade password, then the SMS code sent to the card's phone (the
        // buy button takes one click per 2 s)
        amount.setText("2000");
        Thread.sleep(2100);
        buy.findViewById(R.id.bt_buy).performClick();
        idle();
        InputTradePasswordDialog password = (InputTradePasswordDialog) ShadowDialog.getLatestDialog();
        password.passwordInput.setText(TRADE_PASSWORD);
        AppDriver.enterSmsCode();

        // the result page shows the amount, and so does the new asset
        BuySuccessActivity result = start(buy, BuySuccessActivity.class);
        assertTrue(textOf(result.getWindow().getDecorView()).contains("2000.00"));
        assertTrue(AppDriver.request(AssetHttper::requestAssetList).toString().contains("2000.00"));

        // the next buy is paid from the balance, which the pay-mode list offers first
        AppDriver.tapBuyOnDetail(102);
        BuyActivity again = (BuyActivity) AppDriver.start(AppDriver.nextStarted());
        AppDriver.click(again, R.id.view_select_pay_mode);
        ListView modes = ShadowDialog.getLatestDialog().findViewById(R.id.list_bank_cards);
        assertTrue(textOf(modes.getAdapter().getView(0, null, modes)).contains("1000.00"));
        modes.performItemClick(modes.getAdapter().getView(0, null, modes), 0, 0);
        ((ProductAmountElementView) again.findViewById(R.id.view_input_amount)).getAmountInputView().setText("1000");
        // its reference return: the interest of 1000 yuan over the 90 days, as the detail estimates it
        assertTrue(textOf(again.getWindow().getDecorView()).contains("参考回报 ¥ 12.82"));
        AppDriver.click(again, R.id.bt_buy);
        ((InputTradePasswordDialog) ShadowDialog.getLatestDialog()).passwordInput.setText(TRADE_PASSWORD);
        AppDriver.enterSmsCode();
        assertTrue(textOf(start(again, BuySuccessActivity.class).getWindow().getDecorView()).contains("1000.00"));
        assertTrue(AppDriver.request(l -> CommonHttper.requestWithParams(URLConfig.accountUrl, new HashMap<>(), l))
                .toString().contains("可用余额 0.00"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T start(Activity from, Class<T> target) throws Exception {
        Intent intent = waitFor(() -> {
            Intent next = shadowOf(from).getNextStartedActivity();
            return next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(target.getName()) ? next : null;
        });
        return Robolectric.buildActivity(target, intent).setup().get();
    }

    private static int positionOf(ListAdapter adapter, long productId) {
        if (adapter == null) {
            return -1;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Product && ((Product) item).product_id == productId) {
                return i;
            }
        }
        return -1;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition yields a value; replies arrive from the stand-in. */
    private static <T> T waitFor(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (true) {
            idle();
            T value = condition.call();
            if (value != null) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }
}
