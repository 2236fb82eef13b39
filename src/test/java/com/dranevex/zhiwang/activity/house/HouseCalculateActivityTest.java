/*
 * Opens the house calculator from the home tab and waits for the server-supplied hints. It then
 * submits a plan that works and checks the gap the server computed and the plan screen it opens.
 * Last it resends the same form with a zero plan time and expects the server's refusal dialog and
 * no new screen.
 */
package com.dranevex.zhiwang.activity.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.HouseCalculateProgram;
import com.dranevex.zhiwang.util.KeyValueUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * P13: the house calculator, opened from the home tab's entrance, takes its labels from the server, sends the plan in cents, and opens the investment
 * program the server computed; an impossible plan is refused with the server's message.
 */
@RunWith(RobolectricTestRunner.class)
public class HouseCalculateActivityTest {


    @Test
    public void calculatesThePlanOrRefusesIt() throws Exception {
        AppDriver.freshStart();
        // The entrance is found by its label text; the returned intent is the one it started.
        Intent calculator = AppDriver.openFromHome("算一算买房还差多少");
        assertEquals(HouseCalculateActivity.class.getName(), calculator.getComponent().getClassName());
        // Building from that intent gives the calculator the same extras the home tab sent.
        HouseCalculateActivity activity = Robolectric.buildActivity(HouseCalculateActivity.class, calculator).setup().get();
        EditText need = activity.findViewById(R.id.all_need);
        // Hints arrive from the server after start, so an empty hint means the labels are not in
        // yet; the wait itself is not asserted, so a timeout shows up as the hint check failing.
        AppDriver.runUntil(() -> need.getHint() != null && need.getHint().length() > 0);
        assertEquals("100", need.getHint().toString());
        assertEquals("开始计算", ((Button) activity.findViewById(R.id.btn)).getText().toString());

        // House price and prepared money are in 万, plan time in years and monthly saving in yuan,
        // the units the gap check below assumes.
        need.setText("100");
        ((EditText) activity.findViewById(R.id.prepared)).setText("20");
        ((EditText) activity.findViewById(R.id.plan_time)).setText("5");
        ((EditText) activity.findViewById(R.id.month_save)).setText("5000");
        activity.findViewById(R.id.btn).performClick();
        Intent next = AppDriver.nextStarted();
        assertEquals(HouseInvestPlanActivity.class.getName(), next.getComponent().getClassName());
        // Worked out: 1,000,000 − 200,000 − 5,000 × 60 = 500,000 yuan, times 100 gives the
        // expected 50000000.
        HouseCalculateProgram program = (HouseCalculateProgram) next.getSerializableExtra("housing_program");
        // 100万 - 20万 - 5000元 × 60 months = 50万, in cents
        assertEquals("50000000", KeyValueUtil.findById(program.infos, "gap").value);

        // The plan screen is built from the same intent; for a plan the server could compute, its
        // button must be enabled.
        HouseInvestPlanActivity plan = Robolectric.buildActivity(HouseInvestPlanActivity.class, next).setup().get();
        Button submit = plan.findViewById(R.id.btn);
        assertEquals("制定计划", submit.getText().toString());
        assertTrue(submit.isEnabled());

        ((EditText) activity.findViewById(R.id.plan_time)).setText("0");
        // Only plan time changes, to 0, so the refusal comes from that field alone.
        activity.findViewById(R.id.btn).performClick();
        // The refusal comes after the request returns, so the test waits for a showing dialog with
        // a standard message view.
        AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("请输入正确的计划", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Null means the refused plan opened no plan screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
