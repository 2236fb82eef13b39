/*
 * Edits one field of a house investment plan input and recalculates the plan from it. createIntent
 * packs the input bean and a type code, and onCreate reads them back before bindViews labels the
 * screen for the field the type selects: 1000 plan time, 2000 monthly saving, 3000 first
 * investment. On confirm, an empty box just closes the screen. Otherwise submitModify sends every
 * field to the calculate-programs URL, with the edited one replaced. It hands the parsed
 * HouseCalculateProgram back as the activity result under "housing_program".
 */
package com.dranevex.zhiwang.activity.house;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.HouseCalculateProgram;
import com.dranevex.zhiwang.bean.HouseInputBean;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TextViewUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

import java.util.Map;

import org.json.JSONObject;

@Layout(R.layout.activity_pension_modify)
public class HouseInvestModifyActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Carries the current values of all plan fields; each is shown as a hint and resent unchanged
     * unless it is the field being edited.
     */
    private HouseInputBean inputBean;
    /**
     * Selects the edited field; the default 1 from loadIntentValues matches no branch, so the
     * screen keeps the layout's own labels and the typed value is never put into the request.
     */
    private int type;

    @InjectView(R.id.tip)
    TextView tipView;
    @InjectView(R.id.header)
    TextView headerView;
    @InjectView(R.id.content)
    EditText contentInput;
    @InjectView(R.id.unit)
    TextView unitView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras must be loaded first because bindViews reads type and dereferences inputBean for
        // the hint.
        loadIntentValues();
        bindViews();
    }

    public static Intent createIntent(Context context, HouseInputBean inputBean, int type) {
        Intent i = new Intent(context, HouseInvestModifyActivity.class);
        i.putExtra("input", inputBean);
        i.putExtra("type", type);
        return i;
    }

    private void loadIntentValues() {
        type = getIntent().getIntExtra("type", 1);
        inputBean = (HouseInputBean) getIntent().getSerializableExtra("input");
    }

    private void bindViews() {
        // The hint shows the field's current value, so leaving the box empty means keep it, and
        // confirming an empty box closes the screen without recalculating.
        if (type == 1000) {
            setTitle("修改计划投资时间");
            tipView.setText("计划投资时间");
            contentInput.setHint(inputBean.plan_time);
            unitView.setText("年");
        } else if (type == 2000) {
            setTitle("修改计划每月存钱金额");
            tipView.setText("计划每月存钱金额");
            contentInput.setHint(inputBean.monthly_invest_amount);
            unitView.setText("元");
        } else if (type == 3000) {
            setTitle("修改计划首笔投资金额");
            tipView.setText("计划首笔投资金额");
            contentInput.setHint(inputBean.planned_first_invest_amount);
            unitView.setText("万");
        }

        headerView.setText("请输入信息，我们将重新计算");
        TextViewUtil.bindTextColorByEmptiness(this, contentInput, unitView, R.color.color_999999, R.color.color_363636);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        contentInput.setOnClickListener(this);

        TextViewUtil.limitNumberInput(contentInput);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ok:
                TrackingUtil.trackClick(this, "确认");
                if (TextUtils.isEmpty(contentInput.getText().toString())) {
                    // Finishing without setResult reports RESULT_CANCELED, which the plan screen
                    // ignores, so nothing changes there.
                    finish();
                } else {
                    submitModify();
                }
                break;
            case R.id.content:
                // The tracking label is the field name shown in tipView, so each event records
                // which field was tapped.
                TrackingUtil.onEvent(this, "input", tipView.getText().toString());
                break;
        }
    }

    private void submitModify() {
        Map<String, String> params = RequestManager.getCommonParams();
        // total_need, current_total and the first investment amount get "0000" joined before
        // conversion, so "50" reads "500000", ten thousand times the value, matching the 万 unit
        // shown at type 3000; monthly_invest_amount, shown in 元, is converted as typed.
        params.put("total_need", DecimalUtil.toCentsString(StringUtil.concatNonEmpty(inputBean.total_need, "0000")));
        params.put("current_total", DecimalUtil.toCentsString(StringUtil.concatNonEmpty(inputBean.current_total, "0000")));
        params.put("plan_time", inputBean.plan_time);
        params.put("monthly_invest_amount", DecimalUtil.toCentsString(inputBean.monthly_invest_amount));
        params.put("planned_first_invest_amount", DecimalUtil.toCentsString(StringUtil.concatNonEmpty(inputBean.planned_first_invest_amount, "0000")));
        // All fields were filled from inputBean above, so overwriting only the edited key leaves
        // every other field as it was.
        if (type == 1000) {
            params.put("plan_time", contentInput.getText().toString());
        } else if (type == 2000) {
            params.put("monthly_invest_amount", DecimalUtil.toCentsString(contentInput.getText().toString()));
        } else if (type == 3000) {
            params.put("planned_first_invest_amount", DecimalUtil.toCentsString(StringUtil.concatNonEmpty(contentInput.getText().toString(), "0000")));
        }

        RequestManager.request(Request.Method.GET, URLConfig.houseCalculateProgramsUrl, params, new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            protected void onSuccess(JSONObject jsonObject) {
                // A missing return_code reads as -1 and is treated as a failure.
                int returnCode = jsonObject.optInt("return_code", -1);
                if (returnCode != 0) {
                    // On failure the server's message is shown and the screen stays open so the
                    // value can be corrected and confirmed again.
                    DialogUtil.buildConfirmDialog(HouseInvestModifyActivity.this,
                            jsonObject.optString("return_message"), getString(R.string.bt_cancel),
                            getString(R.string.bt_confirm), null, null);
                } else {
                    HouseCalculateProgram program = GsonUtil.fromJson(jsonObject.toString(), HouseCalculateProgram.class);
                    Intent intent = new Intent();
                    intent.putExtra("housing_program", program);
                    // The plan screen receives this under request code 8090 and rebuilds its
                    // sections from the new program.
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        });
    }

}
