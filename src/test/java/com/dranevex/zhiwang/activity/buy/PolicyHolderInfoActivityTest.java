/*
 * Tests the insurance purchase. openFormAndPickRegion logs in, starts the buy of product 980 and
 * picks a service region in the bottom picker dialog, leaving the policy-holder form open. The
 * first test fills the e-mail and a matching 6-digit code, then lets the declaration page's agree
 * link finish that page and feeds its result back. It then buys three units with the trade
 * password and an SMS code. The second test shows that next waits for both codes to match and that
 * a bad e-mail, then a non-numeric code, are refused with no screen started.
 */
package com.dranevex.zhiwang.activity.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.PolicyHolderInfoActivity;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.activity.WebActivity;
import com.dranevex.zhiwang.activity.result.InsuranceBuyResultActivity;
import com.dranevex.zhiwang.dialog.BottomInsuranceAddressDialog;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.ui.CustomNumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.StandIns;

/**
 * B15: a user buys insurance: the policy-holder form (service region, e-mail, a 6-digit code sent
 * encrypted with the server's key), the declaration page agreed, then three units paid by card.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class PolicyHolderInfoActivityTest {

    private static final String TRADE_PASSWORD = "135790";

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    @Test
    public void userFillsPolicyHolderInfoAndBuysInsurance() {
        // Region index 1 is picked here, and the company field must then show the chosen region
        // while the name field holds the demo user's name.
        PolicyHolderInfoActivity form = openFormAndPickRegion(1);
        assertEquals("张三", ((TextView) form.findViewById(R.id.insurance_applicant_name)).getText().toString());
        assertEquals("浙江杭州", ((TextView) form.findViewById(R.id.insurance_applicant_company)).getText().toString());
        AppDriver.type(form, R.id.insurance_applicant_email, "zhang@example.com");
        // Both code fields get the same six digits, which enables next.
        AppDriver.type(form, R.id.insurance_applicant_password_set, "246810");
        AppDriver.type(form, R.id.insurance_applicant_password_reset, "246810");
        // The entries pass the form's checks, so next sends them to the server, which leads on to
        // the declaration page.
        AppDriver.click(form, R.id.insurance_applicant_next);

        // the server took the details: the declaration page opens; its "agree" link returns to the form
        Intent declaration = AppDriver.nextStarted();
        assertEquals(WebActivity.class.getName(), declaration.getComponent().getClassName());
        Activity web = AppDriver.start(declaration);
        WebView page = web.findViewById(R.id.web);
        // The web_agree_protocol callback URL acts as the agree tap, and the page must finish in
        // response.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                StandIns.baseUrl() + "/back_to_app?callback=web_agree_protocol");
        assertTrue(web.isFinishing());
        // The form starts the insurance buy screen only once the declaration page's result is
        // handed to it.
        shadowOf(form).receiveResult(declaration, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());

        // three units of 100 yuan, paid with the card, the trade password and an SMS code
        InsuranceBuyActivity buy = (InsuranceBuyActivity) AppDriver.start(AppDriver.nextStarted());
        // Two taps on plus must bring the count to 3, and three 100-yuan units give the 300.00
        // checked on the result page.
        AppDriver.click(buy, R.id.hjs_buy_amount_plus);
        AppDriver.click(buy, R.id.hjs_buy_amount_plus);
        assertEquals("3", ((TextView) buy.findViewById(R.id.hjs_buy_unit_count)).getText().toString());
        AppDriver.click(buy, R.id.btn_buy);
        ((InputTradePasswordDialog) ShadowDialog.getLatestDialog()).passwordInput.setText(TRADE_PASSWORD);
        AppDriver.enterSmsCode();

        Activity result = AppDriver.start(AppDriver.nextStarted());
        assertEquals(InsuranceBuyResultActivity.class, result.getClass());
        String shown = AppDriver.textOf(result.getWindow().getDecorView());
        // The result page must show both the paid amount and the e-mail typed on the form.
        assertTrue(shown, shown.contains("300.00") && shown.contains("zhang@example.com"));
    }

    @Test
    public void formRefusesBadEntriesBeforeAskingTheServer() {
        // Region index 0 is picked first, so only the e-mail and codes are left to be judged.
        PolicyHolderInfoActivity form = openFormAndPickRegion(0);

        // "next" waits for both codes to match
        AppDriver.type(form, R.id.insurance_applicant_email, "zhang@example");
        // 12345a and 12345 differ, so next stays disabled. Once both read 12345a, next enables
        // even though the code is not all digits, because enabling only compares the two fields.
        AppDriver.type(form, R.id.insurance_applicant_password_set, "12345a");
        AppDriver.type(form, R.id.insurance_applicant_password_reset, "12345");
        assertFalse(form.findViewById(R.id.insurance_applicant_next).isEnabled());
        AppDriver.type(form, R.id.insurance_applicant_password_reset, "12345a");
        assertTrue(form.findViewById(R.id.insurance_applicant_next).isEnabled());

        // the e-mail is checked first, then the 6-digit code; neither reaches the server
        AppDriver.click(form, R.id.insurance_applicant_next);
        // zhang@example is refused at this point, and the error is set on the e-mail field before
        // the code is looked at.
        assertEquals("邮箱地址不合法", String.valueOf(((EditText) form.findViewById(R.id.insurance_applicant_email)).getError()));
        AppDriver.type(form, R.id.insurance_applicant_email, "zhang@example.com");
        AppDriver.click(form, R.id.insurance_applicant_next);
        // With a valid e-mail, 12345a now fails the 6-digit rule, and the error is shown on the
        // first code field.
        assertEquals("请输入6位数字密码", String.valueOf(((EditText) form.findViewById(R.id.insurance_applicant_password_set)).getError()));
        // Queued work is allowed to run and no screen is started afterwards, so neither refused
        // tap got as far as the declaration step.
        AppDriver.run(500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Logged in with a trade password, starts the buy of the insurance and picks a service region of the server's list. */
    private static PolicyHolderInfoActivity openFormAndPickRegion(int province) {
        AppDriver.logInDemoUser();
        AppDriver.setDemoTradePassword(TRADE_PASSWORD);
        // buyProductById is called directly on a freshly set-up tab container, with no detail page
        // involved.
        Robolectric.buildActivity(TabContainerActivity.class).setup().get().buyProductById(980, false);
        Intent next = AppDriver.nextStarted();
        assertEquals(PolicyHolderInfoActivity.class.getName(), next.getComponent().getClassName());
        PolicyHolderInfoActivity form = (PolicyHolderInfoActivity) AppDriver.start(next);
        AppDriver.click(form, R.id.insurance_applicant_company);
        // The region list arrives asynchronously, so runUntil waits for the bottom address dialog
        // before picking from it.
        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof BottomInsuranceAddressDialog));
        Dialog regions = ShadowDialog.getLatestDialog();
        ((CustomNumberPicker) regions.findViewById(R.id.insurance_address_province_picker)).setValue(province);
        regions.findViewById(R.id.insurance_address_action_confirm).performClick();
        return form;
    }
}
