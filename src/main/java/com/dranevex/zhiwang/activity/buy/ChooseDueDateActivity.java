/*
 * Lets the user pick a due date for the inherited product when it is a FangDaiBao product, showing
 * its annual rate tiers and, once a date is chosen, the expected payback date, duration and rate.
 * onCreate finishes at once unless the product qualifies; otherwise initViews fills the tier list
 * and keeps confirm disabled. Tapping the due-date row opens ChooseDueDateDialog, and its positive
 * button requests the product detail for the selected date; a response with return_code 0 is
 * parsed into detail and showDetail updates the texts, enables confirm and highlights the matching
 * tier. Confirm forwards detail to BuyActivity or FirstBuyActivity and closes this screen.
 */
package com.dranevex.zhiwang.activity.buy;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.adapter.DurationInterestAdapter;
import com.dranevex.zhiwang.bean.FangDaiBaoDetail;
import com.dranevex.zhiwang.dialog.ChooseDueDateDialog;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.ui.Clickable;
import com.dranevex.zhiwang.ui.DueDataDurationView;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.Log;
import com.google.gson.Gson;

import java.util.Arrays;

import org.json.JSONObject;

@Layout(R.layout.activity_choose_due_date)
public class ChooseDueDateActivity extends BaseActivity implements View.OnClickListener, Clickable {
    @InjectView(R.id.rl_choose_due_date)
    ViewGroup chooseDueDateLayout;
    @InjectView(R.id.iv_more_info)
    ImageView moreInfoIcon;
    @InjectView(R.id.tv_due_date)
    TextView dueDateText;
    @InjectView(R.id.tv_due_date_hint)
    TextView dueDateHint;
    @InjectView(R.id.lv_rate_layers)
    ListView rateLayersList;
    @InjectView(R.id.dv_title)
    DueDataDurationView durationTitleView;
    @InjectView(R.id.bt_confirm)
    Button confirmButton;
    @InjectView(R.id.tv_confirm_hint_1)
    TextView confirmHint1;
    @InjectView(R.id.tv_confirm_hint_2)
    TextView confirmHint2;

    private DurationInterestAdapter adapter;

    /**
     * Null until the server returns a detail for a chosen date; a non-null value enables confirm
     * and is what the next screen receives.
     */
    private FangDaiBaoDetail detail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checks the product before initViews reads product.name and detail_config.
        finishIfNotFangDaiBao();
        // finish does not end onCreate, so the method has to return here before initViews uses the
        // product.
        if (isFinishing()) {
            return;
        }
        initViews();
    }

    private void initViews() {
        setTitle("支付" + product.name);
        moreInfoIcon.setOnClickListener(this);
        chooseDueDateLayout.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        // Confirm stays off until a detail for a chosen date arrives.
        setClickable(false);

        durationTitleView.setTextColor(getResources().getColor(R.color.c_light_grey));
        durationTitleView.setLeftText(getString(R.string.invest_duration));
        durationTitleView.setRightText(getString(R.string.annual_rate_hint));
        confirmButton.setText(getString(R.string.next_step));

        dueDateHint.setText(product.detail_config.selected_due_date_desc);
        adapter = new DurationInterestAdapter(this, Arrays.asList(product.detail_config.annual_rate_layers));
        rateLayersList.setAdapter(adapter);
        ViewGroup.LayoutParams layoutParams = rateLayersList.getLayoutParams();
        // Sets the list to the full height of all rows plus the dividers between them, e.g. 3
        // tiers of 48px rows with 1px dividers give 3·48 + 1·2 = 146px.
        layoutParams.height = rateLayersList.getCount() * getResources().getDimensionPixelOffset(R.dimen.duration_interest_height) + rateLayersList.getDividerHeight() * (adapter.getCount() - 1);
        rateLayersList.setLayoutParams(layoutParams);
    }

    /**
     * Checks the inherited product field; a missing product or one failing isFangDaiBao closes the
     * screen.
     */
    private void finishIfNotFangDaiBao() {
        if (product == null) {
            finish();
            return;
        }
        if (!product.isFangDaiBao()) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_choose_due_date:
                showDueDateDialog();
                break;
            case R.id.iv_more_info:
                showDueDateDescription();
                break;
            case R.id.bt_confirm:
                openBuyPage();
                break;

            default:
                break;
        }
    }

    private void openBuyPage() {
        Intent intent2BuyActivity;
        // Users for whom need_trade_password is set go to BuyActivity, all others to
        // FirstBuyActivity.
        if (QxfApplication.getCurrentUser().need_trade_password) {
            intent2BuyActivity = createIntentFor(BuyActivity.class);
        } else {
            intent2BuyActivity = createIntentFor(FirstBuyActivity.class);
        }
        intent2BuyActivity.putExtra("fang_dai_bao_detail", detail);
        startActivity(intent2BuyActivity);
        // Finishing here means going back from the buy screen skips this page; the transition
        // animation is set afterwards.
        finish();
        overridePendingTransition(R.anim.zoom_enter, 0);
    }

    private void showDueDateDialog() {
        // The dialog preselects the previously chosen date, or receives an empty string when none
        // is chosen.
        ChooseDueDateDialog chooseDueDateDialog = new ChooseDueDateDialog(this, this.product.detail_config.annual_rate_layers,detail == null ? "" : detail.selected_due_date);
        chooseDueDateDialog.setOnDialogClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        ChooseDueDateDialog dateDialog = (ChooseDueDateDialog) dialog;
                        Log.debug("request_info", dateDialog.getSelectedDate());
                        ProductHttper.fetchProductWithDueDate(ChooseDueDateActivity.this.product.product_id + "", dateDialog.getSelectedDate(), new BaseQxfResponseListener(ChooseDueDateActivity.this, DialogUtil.showProgressDialog(ChooseDueDateActivity.this)) {
                            @Override
                            public void onSuccessResponse(JSONObject response) {
                                super.onSuccessResponse(response);
                                // A missing return_code defaults to -1 and counts as failure,
                                // leaving detail and the views as they were.
                                if(response.optInt("return_code",-1) == 0){
                                    detail = new Gson().fromJson(response.optString("detail"), FangDaiBaoDetail.class);
                                    showDetail();
                                }
                            }
                        });
                        // The dialog closes right away; the response arrives later on the
                        // listener.
                        dialog.dismiss();
                        break;

                    default:
                        break;
                }
            }
        });
        chooseDueDateDialog.show();
    }

    private void showDetail() {
        Log.debug("choose date","reset view");
        if (detail != null) {
            Log.debug("choose date","reset view start");
            dueDateText.setText(detail.selected_due_date);
            dueDateHint.setText(detail.expect_payback_date_desc);
            confirmButton.setText(getString(R.string.next_step)+ getString(R.string.has_selected_due_date, detail.selected_due_date));

            SpannableStringBuilder tip1 = new SpannableStringBuilder("您的预计到账时间为");
            SpannableString time = new SpannableString(detail.expect_payback_date);
            time.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.g_red)), 0, time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tip1.append(time);
            confirmHint1.setText(tip1);

            SpannableStringBuilder tip2 = new SpannableStringBuilder(getString(R.string.invest_date));
            SpannableString duration = new SpannableString(detail.duration_days + "");
            duration.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.g_red)), 0, duration.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tip2.append(duration);
            tip2.append("天，");
            tip2.append(new SpannableString(getString(R.string.expected_annual_yield)));
            // The rate is stored in hundredths of a percent, e.g. 650 becomes 650 / 100.0f = 6.5
            // and is shown as "6.5%".
            SpannableString annualRate = new SpannableString(detail.real_annual_rate / 100.0f + "%");
            annualRate.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.g_red)), 0, annualRate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tip2.append(annualRate);
            tip2.append(")");
            confirmHint2.setText(tip2);

            setClickable(true);

            Log.debug("choose date","reset view end");

            // Selects the first tier whose max_days is at least duration_days, e.g. max_days 90,
            // 180, 365 with 120 days selects index 1; if none matches, the selection is left as it
            // was.
            for (int i = 0; i < product.detail_config.annual_rate_layers.length; i++) {
                if (detail.duration_days <= product.detail_config.annual_rate_layers[i].max_days) {
                    adapter.setSelectedPosition(i);
                    break;
                }
            }

        } else {
            // Gson returns null when the "detail" field is absent or empty, which resets the page
            // to its unchosen state and disables confirm.
            dueDateText.setText(R.string.please_choose_due_date);
            dueDateHint.setText(product.detail_config.selected_due_date_desc);
            confirmButton.setText(R.string.next_step);

            confirmHint1.setText("");
            confirmHint2.setText("");
            setClickable(false);
        }
    }


    private void showDueDateDescription() {
        showManagedDialog(DialogUtil.createAlertBuilder(this).setMessage(product.detail_config.due_date_desc).setPositiveButton(R.string.bt_confirm, null).create());
    }

    /**
     * The Clickable callback only toggles the confirm button.
     */
    @Override
    public void setClickable(boolean clickable) {
        setButtonEnabled(clickable, confirmButton);
    }
}
