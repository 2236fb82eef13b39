package com.dranevex.zhiwang.activity.pension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.bean.PensionProgram;
import com.dranevex.zhiwang.util.KeyValueUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * P10: the home tab's entrance, an in-app link "pension_calculate", asks the server for the pension programs of the
 * user's inputs and opens the calculator; its next button opens the invest plan of the chosen program, and a new income
 * shows the new reply's program. The pension tab shows the calculators of the portfolio products, the courses and, to
 * a logged-in user, the consultation.
 */
@RunWith(RobolectricTestRunner.class)
public class PensionCalculateActivityTest {


    @Test
    public void calculatesAndOpensTheInvestPlan() throws Exception {
        AppDriver.freshStart();
        Intent next = AppDriver.openFromHome("测一测养老金缺口");
        assertEquals(PensionCalculateActivity.class.getName(), next.getComponent().getClassName());

        PensionCalculateActivity calculate = Robolectric.buildActivity(PensionCalculateActivity.class, next).setup().get();
        Button nextButton = calculate.findViewById(R.id.btn_next_step);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("下一步", nextButton.getText().toString());
        assertTrue(nextButton.isEnabled());
        nextButton.performClick();
        Intent plan = shadowOf(calculate).getNextStartedActivity();
        assertEquals(PensionInvestPlanActivity.class.getName(), plan.getComponent().getClassName());
        PensionProgram program = (PensionProgram) plan.getSerializableExtra("pension_program");
        // default inputs: 15000 yuan a month × 60% after retiring, × 12 × 20 years, less 40% social security, saved
        // over the 35 years from 30 to 65
        assertEquals("9000", KeyValueUtil.findById(program.monthly_return, "amount").key);
        assertEquals("9000", AppDriver.textOf(calculate.findViewById(R.id.monthly_amount)).trim());
        assertEquals("3085", program.portion[0].per_month_value);
        assertEquals("216", AppDriver.textOf(calculate.findViewById(R.id.total_need_amount)).trim());

        PensionInvestPlanActivity planActivity = Robolectric.buildActivity(PensionInvestPlanActivity.class, plan).setup().get();
        TextView start = planActivity.findViewById(R.id.start_invest);
        assertEquals("开始投资", start.getText().toString());
        assertTrue(start.isEnabled());

        // a new income: the pager shows the programs of the new reply
        calculate.findViewById(R.id.g_income).performClick();
        Dialog income = ShadowDialog.getLatestDialog();
        ((EditText) income.findViewById(R.id.message)).setText("20000");
        income.findViewById(R.id.btn_confirm).performClick();
        assertTrue(AppDriver.runUntil(() -> AppDriver.textOf(calculate.findViewById(R.id.monthly_amount)).equals("12000\n")));
        assertEquals("288", AppDriver.textOf(calculate.findViewById(R.id.total_need_amount)).trim());
    }

    @Test
    public void pensionTabShowsTheCalculatorsCoursesAndConsultation() {
        AppDriver.freshStart();
        AppDriver.logInDemoUser();
        Activity home = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), TabContainerActivity.class)
                .putExtra("tab", 2));
        // the portfolio products' calculators (the pension one computing at once) and the server's courses
        assertTrue(AppDriver.runUntil(() -> AppDriver.textOf(home.getWindow().getDecorView()).contains("基金入门课")
                && AppDriver.textOf(home.getWindow().getDecorView()).contains("稳健型")));
        // a logged-in user asks for a consultation
        AppDriver.tapText(home, "联系顾问");
        assertEquals("已收到，顾问将致电138****0000", AppDriver.latestToast());
    }
}
