package com.dranevex.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.dranevex.paysdk.bean.OrderInfo;
import com.dranevex.paysdk.bean.PayResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;

/**
 * L6, start a payment: the host app's part (the README example) run against the cashier stand-in, and the
 * order checks PaySdk.pay makes before it asks the cashier.
 */
@RunWith(RobolectricTestRunner.class)
public class PaySdkTest {
	private static final String NETWORK_ERROR = "网络或服务器错误,请稍后重试!";

	@BeforeClass
	public static void startStandIns() {
		StandIns.start();
	}

	private static OrderInfo order() {
		OrderInfo order = new OrderInfo();
		order.channelId = "01";
		order.merchId = "M1001";
		order.userId = "u42";
		order.paymentTp = "01";
		order.bizId = "B" + System.nanoTime();
		order.bizTp = "01";
		order.amount = "100.00";
		order.notifyUrl = "http://127.0.0.1/notify";
		order.acqId = "A01";
		order.productInfo = "定期理财";
		order.sign = "S1";
		return order;
	}

	/** Runs the main looper until a toast shows (the cashier answers on the main thread) or 10 s pass. */
	private static String awaitToast() throws InterruptedException {
		ShadowToast.reset();
		for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void payAsksTheCashierWhichCannotReadTheBlankKeyedRequest() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		final List<PayResult> results = new ArrayList<PayResult>();

		// README example: init, register a callback, pay an order
		PaySdk.init(host);
		PaySdk.registerCallback(new PayCallback() {
			@Override
			public void onPayResult(PayResult result) {
				results.add(result);
			}
		});
		PaySdk.pay(host, order(), false, 0);

		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// The request's data can't be encrypted (the AES key is a blanked literal), so the stand-in answers 400:
		// the SDK reports a network error and opens no cashier page.
		assertEquals(NETWORK_ERROR, awaitToast());
		assertFalse(loading.isShowing());
		assertNull(shadowOf(host).getNextStartedActivity());
		assertTrue(results.isEmpty());
	}

	@Test
	public void payChecksTheOrderBeforeAskingTheCashier() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		PaySdk.init(host);

		OrderInfo order = order();
		order.sign = null;
		PaySdk.pay(host, order, false, 0);
		assertEquals("缺少必要参数", awaitToast());

		// mode 1 (card given by the host): the bank must be a known one
		order = order();
		order.cardBankId = "XYZ";
		order.cardBankName = "某银行";
		PaySdk.pay(host, order, false, 1);
		assertEquals("卡前置版必须传入bankId 或 bankId不合法 或 没有银行名称", awaitToast());

		order.cardBankId = "ICBC";
		order.cardNo = "6222020200112233440"; // fails the Luhn check
		PaySdk.pay(host, order, false, 1);
		assertEquals("卡前置版传入银行卡号不合法", awaitToast());

		order.cardNo = "6222020200112233446";
		order.identNo = "110105194912310021"; // wrong check digit
		PaySdk.pay(host, order, false, 1);
		assertEquals("卡前置版传入身份证号不合法", awaitToast());

		order.identNo = "11010519491231002X";
		order.authCode = "AC1"; // a second payment needs the phone number too
		PaySdk.pay(host, order, false, 1);
		assertEquals("卡前置版二次支付需要传入银行卡号,手机号,授权码", awaitToast());
		assertNull(ShadowDialog.getLatestDialog());

		order.phoneNo = "13900000000";
		PaySdk.pay(host, order, false, 1);
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // passed the checks: the cashier is asked
		assertEquals(NETWORK_ERROR, awaitToast());
	}
}
