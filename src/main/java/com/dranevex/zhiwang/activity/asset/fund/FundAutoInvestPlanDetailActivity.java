/*
 * Shows one auto-invest plan and lets the user end, modify or restart it. The plan arrives as JSON
 * in the launch extras and is drawn by showPlanDetail. requestPlanDetail fetches a fresh copy
 * after a modify event or a successful stop, and the screen is redrawn with it. Info rows are
 * looked up by id in planDetail.infos, the records fill a list through an adapter over the shared
 * records list, and the action buttons are rebuilt from planDetail.action. A button click goes
 * through AmountUtil with its own request code, and onActivityResult resumes the action. Ending a
 * plan passes through an optional alert, a password dialog and submitStopPlan, which posts
 * OnStopAutoInvestEvent for the list screen.
 */
package com.dranevex.zhiwang.activity.asset.fund;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.adapter.CommonAdapter;
import com.dranevex.zhiwang.bean.AssetPlanDetailBean;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.event.OnModifyAutoInvestEvent;
import com.dranevex.zhiwang.event.OnStopAutoInvestEvent;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.Toast;
import com.dranevex.zhiwang.util.AmountUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

@Layout(value = R.layout.activity_fund_auto_invest_plan_detail)
public class FundAutoInvestPlanDetailActivity extends BaseActivity {

    @InjectView(value = R.id.linear_top_container)
    private LinearLayout topContainer;
    @InjectView(value = R.id.tv_plan_title)
    private TextView planTitleView;
    @InjectView(value = R.id.tv_state)
    private TextView stateView;
    @InjectView(value = R.id.tv_amount)
    private TextView amountView;
    @InjectView(value = R.id.img_forward)
    private ImageView forwardImage;
    @InjectView(value = R.id.tv_bank_card)
    private TextView bankCardView;
    @InjectView(value = R.id.linear_total_amount)
    private LinearLayout totalAmountContainer;
    @InjectView(value = R.id.linear_periods)
    private LinearLayout periodsContainer;
    @InjectView(value = R.id.tv_periods_key)
    private TextView periodsKeyView;
    @InjectView(value = R.id.tv_periods_value)
    private TextView periodsValueView;
    /**
     * Parsed from the "data" extra and replaced as a whole by each requestPlanDetail.
     * showPlanDetail returns early when it is null. The end, stop and password paths read it
     * directly, and they are reached only from buttons that exist once a plan has been drawn.
     */
    private AssetPlanDetailBean planDetail;
    @InjectView(value = R.id.ll_buttons)
    private LinearLayout buttonsContainer;
    @InjectView(value = R.id.lv_records)
    private ListView recordsListView;
    @InjectView(value = R.id.tv_total_amount_key)
    private TextView totalAmountKeyView;
    @InjectView(value = R.id.tv_total_amount_value)
    private TextView totalAmountValueView;
    /**
     * Shared with the records adapter and refilled in place on each redraw.
     */
    private List<KeyValue> records = new ArrayList<>();
    private BaseAdapter recordsAdapter;
    /**
     * Starts from the "plan_id" extra, is replaced by the modify event, and is sent with the
     * detail and stop requests.
     */
    private long planId;
    private long productId;
    /**
     * Kept in a field so the confirm lambda reads the encrypted password from the same dialog it
     * then dismisses.
     */
    InputTradePasswordDialog stopPasswordDialog;

    /**
     * These extra keys are read back in readPlanExtras and must stay in step with it.
     */
    public static Intent createIntent(Context context, String planDetailJsonString, long productId, long planId) {
        Intent intent = new Intent(context, FundAutoInvestPlanDetailActivity.class);
        intent.putExtra("data", planDetailJsonString);
        intent.putExtra("product_id", productId);
        intent.putExtra("plan_id", planId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // Must run before showPlanDetail, which draws from the planDetail and ids set here.
        readPlanExtras();
        setTitle(getString(R.string.fund_auto_invest_detail));
        showPlanDetail();
    }

    public void requestPlanDetail() {
        Map<String, String> params = new HashMap<>();
        params.put("plan_id", StringUtil.longToString(planId));
        params.put("product_id", StringUtil.longToString(productId));
        // The whole response body is parsed as the new planDetail; the redraw reuses the records
        // adapter and rebuilds the buttons.
        ProductHttper.requestWithParams(URLConfig.fundAutoInvestDetailUrl, params, new CommonQxfResponseListener(this, DialogUtil.showProgressDialog(FundAutoInvestPlanDetailActivity.this)) {
            @Override
            public void onDataReceived(JSONObject response) {
                planDetail = GsonUtil.fromJson(response.toString(), AssetPlanDetailBean.class);
                showPlanDetail();
            }
        });
    }

    private void readPlanExtras() {
        Intent intent = getIntent();
        planDetail = GsonUtil.fromJson(intent.getStringExtra("data"), AssetPlanDetailBean.class);
        productId = intent.getLongExtra("product_id", 0);
        planId = intent.getLongExtra("plan_id", 0);
    }

    private void showPlanDetail() {
        if (planDetail == null) {
            return;
        }

        // A missing name, amount or bank_card row leaves its view unchanged, while total_amount
        // and periods below hide their containers when absent. name.key is the title; name.value
        // is the state text, drawn with red color tags.
        KeyValue name = KeyValueUtil.findById(planDetail.infos, "name");
        if (name != null) {
            planTitleView.setText(name.key);
            stateView.setText(StringFormatUtil.applyColorTags(name.value, Util.getColorSafe(this, R.color.g_red)));
        }

        KeyValue amount = KeyValueUtil.findById(planDetail.infos, "amount");
        if (amount != null) {
            amountView.setText(StringUtil.concatNonEmpty(amount.key, amount.value));
        }

        KeyValue bankCard = KeyValueUtil.findById(planDetail.infos, "bank_card");
        if (bankCard != null) {
            bankCardView.setText(StringUtil.concatNonEmpty(bankCard.key, bankCard.value));
        }

        // A new listener replaces the old one on each redraw; it reads planDetail at click time,
        // so it sees the latest fetch.
        topContainer.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (planDetail == null || planDetail.details == null || planDetail.details.length == 0) {
                    return;
                }
                Intent intent = AutoInvestDetailListActivity.createIntent(FundAutoInvestPlanDetailActivity.this, planDetail);
                startActivity(intent);
                TrackingUtil.trackClick(FundAutoInvestPlanDetailActivity.this, "定投产品card");
            }
        });

        // The forward arrow follows the same condition as the click guard above: it is shown only
        // when there are details to open.
        if (planDetail.details == null || planDetail.details.length == 0) {
            forwardImage.setVisibility(View.GONE);
        } else {
            forwardImage.setVisibility(View.VISIBLE);
        }

        KeyValue totalAmount = KeyValueUtil.findById(planDetail.infos, "total_amount");
        if (totalAmount != null) {
            totalAmountContainer.setVisibility(View.VISIBLE);
            totalAmountKeyView.setText(totalAmount.key);
            totalAmountValueView.setText(StringFormatUtil.applyColorTags(totalAmount.value, Util.getColorSafe(this, R.color.g_red)));
        } else {
            totalAmountContainer.setVisibility(View.GONE);
        }

        KeyValue periods = KeyValueUtil.findById(planDetail.infos, "periods");
        if (periods != null) {
            periodsContainer.setVisibility(View.VISIBLE);
            periodsKeyView.setText(periods.key);
            periodsValueView.setText(periods.value);
        } else {
            periodsContainer.setVisibility(View.GONE);
        }

        // A null or empty records array leaves an empty list, and the notify below clears the
        // rows.
        records.clear();
        if (planDetail.records != null && planDetail.records.length > 0) {
            records.addAll(Arrays.asList(planDetail.records));
        }
        if (recordsAdapter == null) {
            // Created on the first draw only; later redraws take the else branch and notify the
            // existing adapter.
            recordsAdapter = new CommonAdapter<KeyValue>(this, records) {
                @Override
                public int getLayoutRes(int viewType) {
                    return R.layout.item_auto_invest_record;
                }

                @Override
                public void onBindItem(ViewHolder holder, int position, int viewType) {
                    ImageView img = holder.findImageView(R.id.img_item_state);
                    TextView time = holder.findTextView(R.id.tv_item_time);
                    TextView amount = holder.findTextView(R.id.tv_item_amount);
                    TextView state = holder.findTextView(R.id.tv_item_state);

                    KeyValue data = records.get(position);
                    // Record fields map as id to time, key to amount, value to state text and
                    // extra to a numeric state code.
                    time.setText(data.id);
                    amount.setText(data.key);
                    // Example: extra "1" gives the error icon with red state text, "0" gives
                    // success in green and "2" gives waiting in blue.
                    int stateValue = StringUtil.parseIntOrZero(data.extra);
                    switch (stateValue) {
                        case 0:
                            img.setImageResource(R.drawable.ic_success);
                            state.setTextColor(Util.getColorSafe(FundAutoInvestPlanDetailActivity.this, R.color.color_00a443));
                            break;
                        case 1:
                            img.setImageResource(R.drawable.ic_error);
                            state.setTextColor(Util.getColorSafe(FundAutoInvestPlanDetailActivity.this, R.color.g_red));
                            break;
                        case 2:
                            img.setImageResource(R.drawable.ic_waiting);
                            state.setTextColor(Util.getColorSafe(FundAutoInvestPlanDetailActivity.this, R.color.color_2798fd));
                            break;
                        default:
                            break;
                    }
                    state.setText(data.value);
                }
            }.getListAdapter();
            recordsListView.setAdapter(recordsAdapter);
        } else {
            recordsAdapter.notifyDataSetChanged();
        }
        showActionButtons();
    }

    private void showActionButtons() {
        // With no action array the whole button bar is hidden.
        if (planDetail.action == null) {
            buttonsContainer.setVisibility(View.GONE);
            return;
        }

        // Runs on every redraw, so old buttons are removed first or they would pile up after each
        // refetch.
        buttonsContainer.removeAllViews();

        buttonsContainer.setVisibility(View.VISIBLE);
        for (int i = 0; i < planDetail.action.length; i++) {
            KeyValue actionItem = planDetail.action[i];
            // A divider goes before every button except the first, so three actions give two 1px
            // dividers of margin_40 height between them.
            if (i > 0) {
                View divider = new View(this);
                divider.setLayoutParams(new LinearLayout.LayoutParams(1, getResources().getDimensionPixelOffset(R.dimen.margin_40)));
                divider.setBackgroundResource(R.color.v_divider);

                buttonsContainer.addView(divider);
            }

            TextView textView = new TextView(this);
            // Zero width with weight 1 splits the bar equally among the buttons.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1;
            textView.setLayoutParams(layoutParams);
            // The tag carries the action id that buttonClickListener switches on; value is the
            // visible label.
            textView.setTag(actionItem.id);
            // Set in raw pixels because getDimensionPixelSize already converts the dimension.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_19));
            textView.setTextColor(Util.getColorSafe(this, R.color.g_red));
            textView.setText(actionItem.value);
            textView.setGravity(Gravity.CENTER);
            textView.setOnClickListener(buttonClickListener);

            buttonsContainer.addView(textView);
        }
    }

    @Subscribe
    public void onEvent(OnModifyAutoInvestEvent event) {
        showToastResource(R.string.modify_successfully, android.widget.Toast.LENGTH_SHORT);
        // The event's autoInvestType becomes the plan id before the refetch, so both the detail
        // request and any later stop request target it.
        planId = event.autoInvestType;
        requestPlanDetail();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 7013, 7014 and 7015 are the ones passed to AmountUtil.runIfReadyWithRequest below.
        // On RESULT_OK the action that was held back is run; 7008 also leads into the end flow.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                case 7014:
                    modifyPlan();
                    return;

                case 7015:
                    restartPlan();
                    return;
                case 7008:
                case 7013:
                    confirmEndPlan();
                    return;
                default:
            }
        }
        // Results other than RESULT_OK, and unlisted request codes, go to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showStopPasswordDialog() {
        stopPasswordDialog = new InputTradePasswordDialog(this);
        stopPasswordDialog.setTitle(R.string.input_trade_password_title);
        // The message is the end action's value followed by the auto_invest_plan string, plus the
        // end action's extra on a new line when it is non-empty.
        KeyValue requestContent = KeyValueUtil.findById(planDetail.action, "end");
        StringBuilder content = new StringBuilder();
        content.append(requestContent.value).append(getString(R.string.auto_invest_plan));
        if (!TextUtils.isEmpty(requestContent.extra)) {
            content.append("\n").append(requestContent.extra);
        }
        stopPasswordDialog.setMessage(content.toString());
        stopPasswordDialog.setBankHintText(null);
        stopPasswordDialog.setBuyButton(R.string.bt_confirm, (dialog, which) -> {
            // The encrypted password is passed to the request before the dialog is dismissed; the
            // request then runs on its own.
            submitStopPlan(stopPasswordDialog.getEncryptedPassword());
            stopPasswordDialog.dismiss();
        });
        showManagedDialog(stopPasswordDialog);
    }

    private void restartPlan() {
        // Uses 0 as the second argument like the list screen's create button, whereas modifyPlan
        // passes the current planId.
        checkAndBuyProduct(productId, 0);
    }

    private void submitStopPlan(String password) {
        Map<String, String> params = new HashMap<>();
        params.put("product_id", String.valueOf(productId));
        params.put("plan_id", String.valueOf(planId));
        params.put("trade_password", password);
        CommonHttper.requestWithParams(URLConfig.fundAutoInvestStopUrl, params, new BaseQxfResponseListener(this, DialogUtil.showPayProgressDialog(this)) {
            @Override
            public void onSuccessResponse(JSONObject response) {
                super.onSuccessResponse(response);
                // The default of 0 counts a missing code as success. The event makes the list
                // screen reload on its next resume, the alert's more_action_context is opened when
                // an alert exists, and the refetch redraws the plan state and buttons.
                if (response.optInt("return_code", 0) == 0) {
                    EventBus.getDefault().post(new OnStopAutoInvestEvent());
                    if (planDetail.alert != null) {
                        ContextUtil.openUrl(FundAutoInvestPlanDetailActivity.this, planDetail.alert.more_action_context);
                    }
                    requestPlanDetail();
                } else {
                    // On failure return_message is shown as is, even when empty.
                    Toast.makeText(FundAutoInvestPlanDetailActivity.this, response.optString("return_message"), android.widget.Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Tags are the action ids set in showActionButtons. Ids other than end, modify and restart do
     * nothing. Each action goes through AmountUtil.runIfReadyWithRequest with its own request code, which
     * onActivityResult uses to resume the action.
     */
    private View.OnClickListener buttonClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            TextView tv = (TextView) view;
            // The visible label text, not the action id, is what gets tracked.
            TrackingUtil.trackClick(FundAutoInvestPlanDetailActivity.this, tv.getText().toString());
            String tag = (String) view.getTag();
            switch (tag) {
                case "end":
                    AmountUtil.runIfReadyWithRequest(FundAutoInvestPlanDetailActivity.this, 7013, () -> confirmEndPlan());
                    break;
                case "modify":
                    AmountUtil.runIfReadyWithRequest(FundAutoInvestPlanDetailActivity.this, 7014, () -> modifyPlan());
                    break;
                case "restart":
                    AmountUtil.runIfReadyWithRequest(FundAutoInvestPlanDetailActivity.this, 7015, () -> restartPlan());
                    break;
                default:
                    break;
            }
        }
    };

    private void modifyPlan() {
        checkAndBuyProduct(productId, planId);
    }

    /**
     * 点击“停止计划”时做的一些处理
     */
    private void confirmEndPlan() {
        // With an alert the user must pick the more_action button to reach the password dialog;
        // the close button only records the click. Without an alert the password dialog opens
        // directly.
        if (planDetail.alert != null) {
            Map<String, String> analyzeParams = new HashMap<>();
            // The page parameter joins the screen title, a dash and a fixed label, and it is
            // shared by both button callbacks.
            analyzeParams.put("page", StringUtil.concatNonEmpty(getString(R.string.fund_auto_invest_detail), "-", "弹窗"));
            //弹窗提示
            DialogUtil.showConfirmDialog(
                    this,
                    planDetail.alert.title,
                    planDetail.alert.message,
                    planDetail.alert.more_action_tip,
                    planDetail.alert.close_tip,
                    (dialog, which) -> {
                        TrackingUtil.onEvent(this, "Click", planDetail.alert.more_action_tip, analyzeParams);
                        showStopPasswordDialog();
                    },
                    (dialog, which) -> {
                        TrackingUtil.onEvent(this, "Click", planDetail.alert.close_tip, analyzeParams);
                    });
        } else {
            showStopPasswordDialog();
        }
    }


    @Override
    public CharSequence getToolbarTitleText() {
        // Once a plan name has been drawn, the title joins it, a dash and the screen title; before
        // that, the base title is used.
        if (!TextUtils.isEmpty(planTitleView.getText().toString())) {
            return StringUtil.concatNonEmpty(planTitleView.getText().toString(), "-", getString(R.string.fund_auto_invest_detail));
        } else {
            return super.getToolbarTitleText();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters after super.onDestroy, matching the register call in onCreate.
        EventBus.getDefault().unregister(this);
    }
}
