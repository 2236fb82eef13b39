/*
 * Base for portfolio plan detail screens. Subclasses supply planDetail, the endpoints and the
 * request parameters, and these helpers render the plan into rows, a warning, the pay date and
 * bottom actions. The bottom area offers either restart, or stop and modify, depending on which
 * action ids the plan carries. Stopping and restarting both pass through a trade-password prompt
 * before posting, and a successful reply calls reloadData. A stop may first go through a confirm
 * dialog and a web page whose OK result, request code 9010, resumes the stop.
 */
package com.dranevex.zhiwang.activity.asset;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PortfolioAssetPlanDetailBean;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TopSnackbarUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.Map;

import org.json.JSONObject;

/**
 * 资产组合计划详情基础Activity
 */
public abstract class BasePortfolioPlanDetailActivity extends BaseActivity {

    /**
     * Filled by subclasses; every helper here returns early while it is null.
     */
    protected PortfolioAssetPlanDetailBean planDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The plan is read first, so the views are bound with its data.
        initToolbar();
        loadDetail();
        bindViews();
    }

    protected abstract void bindViews();

    protected abstract void initToolbar();

    protected abstract String getStopUrl();

    protected abstract String getRestartUrl();

    protected abstract Map<String, String> buildStopParams(String actionId);

    protected abstract Map<String, String> buildRestartParams(String actionId);

    protected abstract void loadDetail();

    protected abstract void reloadData();

    protected abstract void onModifyClicked();

    /**
     * A missing or empty array returns before removeAllViews, so rows from an earlier bind remain.
     * Otherwise the rows are rebuilt, each with a divider except the last: three targets give
     * dividers under the first two.
     */
    protected void addTargets(ViewGroup targetsGroup) {
        if (planDetail == null || planDetail.targets == null || planDetail.targets.length == 0) {
            return;
        }

        targetsGroup.removeAllViews();
        for (int i = 0; i < planDetail.targets.length; i++) {
            if (i != planDetail.targets.length - 1) {
                targetsGroup.addView(createItemView(planDetail.targets[i], targetsGroup, true));
            } else {
                targetsGroup.addView(createItemView(planDetail.targets[i], targetsGroup, false));
            }
        }
    }

    protected void showWarn(TextView warnTxt) {
        if (planDetail == null) {
            return;
        }

        if (!TextUtils.isEmpty(planDetail.warn)) {
            warnTxt.setVisibility(View.VISIBLE);
            warnTxt.setText(planDetail.warn);
        } else {
            warnTxt.setVisibility(View.GONE);
        }
    }

    /**
     * Same rules as addTargets, applied to plans.
     */
    protected void addPlans(ViewGroup plansGroup) {
        if (planDetail == null || planDetail.plans == null || planDetail.plans.length == 0) {
            return;
        }

        plansGroup.removeAllViews();
        for (int i = 0; i < planDetail.plans.length; i++) {
            if (i != planDetail.plans.length - 1) {
                plansGroup.addView(createItemView(planDetail.plans[i], plansGroup, true));
            } else {
                plansGroup.addView(createItemView(planDetail.plans[i], plansGroup, false));
            }
        }
    }

    /**
     * Shows the display key of the selected pay date, with its colour tags rendered using
     * color_e81532.
     */
    protected void showPayDates(TextView payDateTxt) {
        if (planDetail == null || planDetail.pay_dates == null) {
            return;
        }

        if (planDetail.pay_dates.dates == null || planDetail.pay_dates.dates.length == 0) {
            return;
        }

        // Index 1 is the display key; it is null when several dates exist and none has extra "1".
        String payDate = parsePayDate(planDetail.pay_dates.dates)[1];
        payDateTxt.setText(StringFormatUtil.applyColorTags(payDate, Util.getColorSafe(this, R.color.color_e81532)));
    }

    protected void setupBottomActions(ViewGroup actionsGroup) {
        if (planDetail == null) {
            return;
        }

        // 先清空所有旧的action View
        actionsGroup.removeAllViews();

        // When there is no restart action, the stop and modify buttons each appear only if the
        // "end" or "modify" action exists, so both can be hidden.
        KeyValue reStartAction = KeyValueUtil.findById(planDetail.actions, "restart");
        View selectedView;

        if (reStartAction != null) {// 已经停止, 显示继续投资计划;
            selectedView = LayoutInflater.from(this).inflate(R.layout.view_portfolio_detail_bottom_restart, actionsGroup, false);

            final TextView restartTip = (TextView) selectedView.findViewById(R.id.restart_tip);
            // The action's extra is the tip text and its value is the button label.
            restartTip.setText(reStartAction.extra);

            final Button restartBtn = (Button) selectedView.findViewById(R.id.restart_btn);
            restartBtn.setText(reStartAction.value);
            restartBtn.setOnClickListener(v -> {
                TrackingUtil.trackClick(BasePortfolioPlanDetailActivity.this, restartBtn.getText().toString());
                // The click is tracked with the button label, then restartPlan is handed to the
                // password prompt as its String callback.
                showTradePasswordInput(getString(R.string.restart_invest_plan), this::restartPlan);
            });

            actionsGroup.addView(selectedView);
        } else {
            selectedView = LayoutInflater.from(this).inflate(R.layout.view_portfolio_detail_bottom_stop_and_modify, actionsGroup, false);
            KeyValue endAction = KeyValueUtil.findById(planDetail.actions, "end");
            Button btnStop = (Button) selectedView.findViewById(R.id.btn_stop);
            if (endAction != null) {
                btnStop.setText(endAction.value);
                btnStop.setOnClickListener(v -> {
                    TrackingUtil.trackClick(BasePortfolioPlanDetailActivity.this, btnStop.getText().toString());
                    // Stopping goes through showStopAlert, which may add a confirm dialog and a
                    // web step before the password prompt.
                    showStopAlert();
                });
            } else {
                btnStop.setVisibility(View.GONE);
            }

            KeyValue modifyAction = KeyValueUtil.findById(planDetail.actions, "modify");
            Button btnModify = (Button) selectedView.findViewById(R.id.btn_modify);
            if (modifyAction != null) {
                btnModify.setText(modifyAction.value);
                btnModify.setOnClickListener(v -> {
                    TrackingUtil.trackClick(BasePortfolioPlanDetailActivity.this, btnModify.getText().toString());
                    onModifyClicked();
                });
            } else {
                btnModify.setVisibility(View.GONE);
            }
            actionsGroup.addView(selectedView);
        }
    }

    private void showStopAlert() {
        // With no end_alert, the password prompt opens directly.
        if (planDetail.end_alert != null) {
            TrackingUtil.onEvent(BasePortfolioPlanDetailActivity.this, "Show", planDetail.end_alert.message);
            // The first listener only records a click labelled with the message and
            // more_action_tip; the second one continues the stop flow.
            DialogUtil.showConfirmDialog(this,
                    planDetail.end_alert.title,
                    planDetail.end_alert.message,
                    planDetail.end_alert.more_action_tip,
                    planDetail.end_alert.close_tip,
                    (dialog, which) -> TrackingUtil.trackClick(BasePortfolioPlanDetailActivity.this, StringUtil.concatNonEmpty(new CharSequence[]{planDetail.end_alert.message, planDetail.end_alert.more_action_tip})),
                    (dialogInterface, i) -> {
                        // With a non-empty more_action_context, this opens that page for result
                        // with code 9010 and returns, and onActivityResult resumes the stop on
                        // RESULT_OK; otherwise it goes straight to the password prompt.
                        TrackingUtil.trackClick(BasePortfolioPlanDetailActivity.this, StringUtil.concatNonEmpty(new CharSequence[]{planDetail.end_alert.message, planDetail.end_alert.close_tip}));
                        if (!TextUtils.isEmpty(planDetail.end_alert.more_action_context)) {
                            ContextUtil.openWebForResult(BasePortfolioPlanDetailActivity.this, planDetail.end_alert.more_action_context, 9010);
                            return;
                        }

                        showTradePasswordInput(getString(R.string.stop_invest_plan), this::stopPlan);
                    });
        } else {
            showTradePasswordInput(getString(R.string.stop_invest_plan), this::stopPlan);
        }
    }

    protected abstract void onDatePicked(String timestamp, String investDate);

    /**
     * Returns {id, key}. A single entry is taken as is, whatever its extra. With several entries,
     * the first whose extra is "1" wins, and with none marked both slots stay null. For example,
     * [{id "a", key "k1", extra "0"}, {id "b", key "k2", extra "1"}] gives {"b", "k2"}. An empty
     * array also leaves both slots null.
     */
    protected String[] parsePayDate(KeyValue[] payDates) {
        String[] result = new String[2];
        if (payDates.length != 1) {
            for (KeyValue date : payDates) {
                if (TextUtils.equals("1", date.extra)) {
                    result[0] = date.id;
                    result[1] = date.key;
                    break;
                }
            }
        } else {
            result[0] = payDates[0].id;
            result[1] = payDates[0].key;
        }

        return result;
    }

    /**
     * needDivider false hides the row's divider; the callers pass false only for the last row.
     */
    protected View createItemView(KeyValue kv, ViewGroup planGroup, boolean needDivider) {
        View itemView = LayoutInflater.from(this).inflate(R.layout.item_portfolio_plan_detail, planGroup, false);
        TextView itemKey = (TextView) itemView.findViewById(R.id.item_key);
        TextView itemVal = (TextView) itemView.findViewById(R.id.item_value);

        View divider = itemView.findViewById(R.id.divider);

        itemKey.setText(kv.key);
        itemVal.setText(kv.value);

        if (!needDivider) {
            divider.setVisibility(View.GONE);
        }

        // 标注扣款日期
        if (TextUtils.equals(kv.extra, "1")) {
            // A row with extra "1" is the pay-date row and needs planDetail.pay_dates to be
            // non-null. The date is parsed once when the row is built, so a click passes the id
            // and key from that moment to onDatePicked.
            String[] datePicked = parsePayDate(planDetail.pay_dates.dates);

            itemVal.setTextColor(Util.getColorSafe(this, R.color.color_2798fd));
            itemVal.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.forward, 0);
            itemVal.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.margin_5));

            itemView.setOnClickListener(v -> {
                TrackingUtil.trackClick(BasePortfolioPlanDetailActivity.this, "每月投资日期");
                onDatePicked(datePicked[0], datePicked[1]);
            });
        }

        return itemView;
    }

    /**
     * A missing return_code counts as -1, a failure. Failures show return_message in a top
     * snackbar only when it is non-empty, and they do not reload.
     */
    protected void stopPlan(String actionId) {
        CommonHttper.requestWithParams(getStopUrl(), buildStopParams(actionId), new ResponseListener(this, DialogUtil.showPayProgressDialog(this)) {
            @Override
            protected void onSuccess(JSONObject json) {
                int retCode = json.optInt("return_code", -1);

                if (retCode == 0) {
                    reloadData();
                } else {
                    String retMessageStr = json.optString("return_message");
                    if (!TextUtils.isEmpty(retMessageStr)) {
                        TopSnackbarUtil.show(BasePortfolioPlanDetailActivity.this, retMessageStr);
                    }
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        });
    }

    /**
     * Same handling as stopPlan, using the restart URL and parameters.
     */
    protected void restartPlan(String actionId) {
        CommonHttper.requestWithParams(getRestartUrl(), buildRestartParams(actionId), new ResponseListener(this, DialogUtil.showPayProgressDialog(this)) {
            @Override
            protected void onSuccess(JSONObject json) {
                int retCode = json.optInt("return_code", -1);

                if (retCode == 0) {
                    reloadData();
                } else {
                    String retMessageStr = json.optString("return_message");
                    if (!TextUtils.isEmpty(retMessageStr)) {
                        TopSnackbarUtil.show(BasePortfolioPlanDetailActivity.this, retMessageStr);
                    }
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every non-OK result returns here without calling super, whatever the request code.
        if (resultCode != RESULT_OK) {
            return;
        }

        // 9010 is the request code used by showStopAlert's web page; an OK result resumes the stop
        // at the password prompt.
        if (requestCode == 9010) {
            showTradePasswordInput(getString(R.string.stop_invest_plan), this::stopPlan);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
