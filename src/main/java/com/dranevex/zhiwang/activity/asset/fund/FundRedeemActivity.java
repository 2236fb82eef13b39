/*
 * Shows a screen for redeeming a fund holding in one of two modes, picked by the channel extra. A
 * fund combination is redeemed by a whole-number percentage; a single fund is redeemed by an
 * amount that is compared in cents. onCreate reads the intent extras and parses the redeem_tips
 * JSON into KeyValue entries, and populateViews sets the labels, hints and limits from entries
 * looked up by id. Confirm checks the input against those limits and sends a pre-check request,
 * which shows the trade password dialog either directly or after an alert. Submitting the password
 * posts the redeem request and, on success, opens a result screen and finishes.
 */
package com.dranevex.zhiwang.activity.asset.fund;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.result.FundHandleResultActivity;
import com.dranevex.zhiwang.activity.result.FundRedeemSuccessActivity;
import com.dranevex.zhiwang.bean.FundRedeemAlertBean;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PayResult;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.ui.Clickable;
import com.dranevex.zhiwang.ui.GroupClickableWatcher;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.SpanStringBuilder;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.TopSnackbarUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 基金赎回
 */
@Layout(R.layout.activity_fund_redeem)
public class FundRedeemActivity extends BaseActivity implements Clickable {

    @InjectView(R.id.tv_redeem_key)
    TextView redeemKeyView;

    /**
     * Holds a whole-number percentage for a combination, where populateViews switches it to
     * digit-only input, or an amount in yuan with up to two decimals for a single fund.
     */
    @InjectView(R.id.tv_redeem_amount)
    EditText redeemAmountEdit;

    @InjectView(R.id.tv_card_key)
    TextView cardKeyView;

    @InjectView(R.id.tv_card_value)
    TextView cardValueView;

    @InjectView(R.id.tv_warn)
    TextView warnView;

    @InjectView(R.id.tv_due_date)
    TextView dueDateView;

    @InjectView(R.id.bt_confirm)
    Button confirmButton;

    @InjectView(R.id.tv_redeem_fare)
    TextView redeemFareView;

    /**
     * Parsed from the redeem_tips extra; entries are looked up by id, such as redeem_amount,
     * redeem_card, redeem_date, redeem_fare and warn.
     */
    private KeyValue[] redeemTips;   // 赎回所需详细信息

    private String assetTitle;   // 产品标题
    private long assetId;   // 产品标识id

    private String fundType;   // 基金产品类型

    private String redeemTitle; // 统计事件使用的标题
    private String channel;     // 用户赎回基金的类型
    /**
     * Limit in cents. For a combination it is the whole holding from redeem_amount.value and is
     * used for the hint; for a single fund it comes from redeem_amount.extra. If parsing fails it
     * stays 0, and then every positive single-fund amount is rejected as too much.
     */
    private long maxRedeemAmount = 0;
    /**
     * Highest percentage a combination may redeem, taken from redeem_amount.extra; defaults to
     * 100.
     */
    private int maxPortion = 100;

    /**
     * Runs after every edit: it cuts decimals past two places, then, for a combination only, caps
     * the value at 100 and refreshes the hint.
     */
    private TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            final String text = s.toString();
            // 保留两位小数
            int dotIndex = text.indexOf('.');
            // For "12.345" the dot is at 2 and 2+2 < 6-1 holds, so index 5 onward is deleted,
            // leaving "12.34". The delete fires this watcher again, which is why it returns here.
            // A leading dot (index 0) is never trimmed.
            if (dotIndex > 0 && dotIndex + 2 < text.length() - 1) {
                s.delete(dotIndex + 3, text.length());
                return;
            }

            if (!isFundCombination()) {  // 不是组合,就返回
                return;
            }
            // Empty or non-integer text leaves p at 0, so the text goes on to updateAmountHint,
            // which turns it into a zero amount.
            int p = 0;
            try {
                p = Integer.valueOf(text);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (p > 100) {
                // This setText re-enters the watcher with "100", which then passes through to
                // updateAmountHint.
                redeemAmountEdit.setText("100");
                redeemAmountEdit.setSelection("100".length());
            } else {
                updateAmountHint(text);
            }
        }
    };

    @InjectView(value = R.id.tv_amount_hint)
    private TextView amountHintView;
    /**
     * Format taken from redeem_amount.key for combinations only; its %s receives the bracketed
     * yuan value. When it is empty or null, the hint is not updated.
     */
    private String amountHintFormat;


    @InjectView(R.id.tv_fund_inc_explain)
    TextView fundIncExplainView;
    private String disclaimer;

    /**
     * redeemTips must be a JSON array of KeyValue objects; if it is null, onCreate finishes the
     * activity at once.
     */
    public static Intent newIntent(Context context,
                                   long assetId,
                                   String assetTitle,
                                   String fundType,
                                   String channel,
                                   String disclaimer,
                                   String redeemTips) {
        Intent intent = new Intent(context, FundRedeemActivity.class);
        intent.putExtra("asset_id", assetId);
        intent.putExtra("asset_title", assetTitle);
        intent.putExtra("fund_type", fundType);
        intent.putExtra("channel", channel);
        intent.putExtra("disclaimer", disclaimer);
        intent.putExtra("redeem_tips", redeemTips);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        assetTitle = getIntent().getStringExtra("asset_title");
        assetId = getIntent().getLongExtra("asset_id", 0);
        fundType = getIntent().getStringExtra("fund_type");
        channel = getIntent().getStringExtra("channel");
        // Label passed with tracking events for this screen.
        redeemTitle = assetTitle + "+赎回";
        disclaimer = getIntent().getStringExtra("disclaimer");
        String tips = getIntent().getStringExtra("redeem_tips");
        if (tips != null) {
            redeemTips = new Gson().fromJson(tips, KeyValue[].class);
            populateViews();
        } else {
            finish();
        }
    }

    private void populateViews() {
        // 基金详情
        if (!TextUtils.isEmpty(disclaimer))
            fundIncExplainView.setText(disclaimer);

        // For a combination, redeem_portion supplies the label and input hint. redeem_amount
        // supplies the hint format (key), the holding in cents (value) and the maximum percentage
        // (extra).
        if (isFundCombination()) {
            KeyValue redeemPortion = KeyValueUtil.findById(redeemTips, "redeem_portion");
            if (redeemPortion != null) {
                redeemKeyView.setText(redeemPortion.key);
                redeemAmountEdit.setHint(redeemPortion.value);
            }
            KeyValue amount = KeyValueUtil.findById(redeemTips, "redeem_amount");
            if (amount != null) {
                amountHintFormat = amount.key;
                try {
                    maxRedeemAmount = Long.parseLong(amount.value);
                    // If value parses but extra does not, maxRedeemAmount keeps the parsed number
                    // and maxPortion stays at 100; if value fails, neither changes.
                    maxPortion = Integer.valueOf(amount.extra);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                if (!TextUtils.isEmpty(amountHintFormat)) {
                    amountHintView.setVisibility(View.VISIBLE);
                    // Starts the hint at 0% of the holding.
                    updateAmountHint("0");
                } else {
                    amountHintView.setVisibility(View.GONE);
                }
            }
        } else {
            // 赎回金额
            KeyValue amount = KeyValueUtil.findById(redeemTips, "redeem_amount");
            // For a single fund, redeem_amount supplies the label (key), the input hint (value)
            // and the maximum in cents (extra).
            if (amount != null) {
                redeemKeyView.setText(amount.key);
                redeemAmountEdit.setHint(amount.value);
                //分
                try {
                    maxRedeemAmount = Long.parseLong(amount.extra);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        if (isFundCombination()) {
            // Digits only, so the percentage always parses as an integer in the watcher and in
            // onConfirmClick.
            redeemAmountEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        redeemAmountEdit.addTextChangedListener(amountWatcher);

        // 回款账号
        KeyValue card = KeyValueUtil.findById(redeemTips, "redeem_card");
        if (card != null) {
            cardKeyView.setText(card.key);
            cardValueView.setText(card.value);
        }

        // 到账时间
        KeyValue redeemDate = KeyValueUtil.findById(redeemTips, "redeem_date");
        if (redeemDate != null) {
            // Colour tags in the key are drawn in red; this entry's value is the link opened by
            // onDueDateExplainClick.
            dueDateView.setText(StringFormatUtil.applyColorTags(redeemDate.key,
                    Util.getColorSafe(this, R.color.g_red)));
        }

        KeyValue redeemFare = KeyValueUtil.findById(redeemTips, "redeem_fare");
        if (redeemFare != null) {
            // Hidden when the key is empty; the value is the link opened by onRedeemFareClick.
            redeemFareView.setVisibility(TextUtils.isEmpty(redeemFare.key) ? View.GONE : View.VISIBLE);
            redeemFareView.setText(redeemFare.key);
        }

        KeyValue warnKeyValue = KeyValueUtil.findById(redeemTips, "warn");
        // The warning is shown only when its key has text; otherwise the view keeps its visibility
        // from the layout.
        if (warnKeyValue != null && !TextUtils.isEmpty(warnKeyValue.key)) {
            warnView.setText(warnKeyValue.key);
            warnView.setVisibility(View.VISIBLE);
        }

        GroupClickableWatcher.attach(this, redeemAmountEdit, "string");
        // The confirm button starts disabled before any input.
        setClickable(false);
    }

    public void onDueDateExplainClick(View view) {
        // Opens the URL stored as the value of the redeem_date entry.
        ContextUtil.openUrl(this, KeyValueUtil.getValueByType(redeemTips, "redeem_date",
                KeyValueUtil.TypeEnum.VALUE));
    }

    public void onConfirmClick(View view) {
        TrackingUtil.onEvent(this, "Button", "Click", getString(R.string.bt_confirm), redeemTitle, null);
        if (isFundCombination()) { // 基金组合
            // Empty or non-numeric text leaves portion at 0, so it is rejected as too little.
            int portion = 0;
            try {
                portion = Integer.valueOf(redeemAmountEdit.getText().toString().trim());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // 赎回比例不能小于1%, 不能大于maxPortion
            if (portion > maxPortion) {
                showToastResource(R.string.redeem_too_more, Toast.LENGTH_SHORT);
                return;
            } else if (portion <= 0) {
                showToastResource(R.string.redeem_too_less, Toast.LENGTH_SHORT);
                return;
            }
            // -1 marks the amount as unused, so submitRedeem sends only asset_id and portion.
            submitRedeem(URLConfig.portfolioRedeemAlertUrl, -1, String.valueOf(assetId), portion);
        } else {
            // The text is converted with DecimalUtil.parseCents so that it compares with
            // maxRedeemAmount, which is also in cents.
            long amount = DecimalUtil.parseCents(redeemAmountEdit.getText().toString().trim());
            if (amount > maxRedeemAmount) {   // 数量限制
                showToastResource(R.string.redeem_too_more, Toast.LENGTH_SHORT);
                return;
            } else if (amount <= 0) {   // 数量限制
                showToastResource(R.string.redeem_too_less, Toast.LENGTH_SHORT);
                return;
            }
            // -1 marks the portion as unused, so only amount and asset_id are sent.
            submitRedeem(URLConfig.fundRedeemAlertUrl, amount, String.valueOf(assetId), -1);
        }
    }

    /**
     * Sends the pre-check request. A non-positive amount or portion is left out of the parameters,
     * and the progress dialog is handed to the listener.
     */
    private void submitRedeem(String url,
                              final long amount,
                              String asset_id,
                              final int portion) {

        Map<String, String> mapParams = new HashMap<>();
        if (amount > 0) {
            mapParams.put("amount", String.valueOf(amount));
        }
        mapParams.put("asset_id", asset_id);
        if (portion > 0) {
            mapParams.put("portion", String.valueOf(portion));
        }
        ProductHttper.requestWithParams(url, mapParams, new BaseQxfResponseListener(this,
                DialogUtil.showProgressDialog(this)) {

            @Override
            public void onSuccessResponse(JSONObject response) {
                super.onSuccessResponse(response);

                // A missing return_code counts as -1, which is treated as failure.
                int code = response.optInt("return_code", -1);
                String message = response.optString("return_message", "");
                if (code == 0) {
                    // A missing alert yields "", which Gson parses to null, so the password dialog
                    // opens directly.
                    FundRedeemAlertBean fundRedeemAlertBean = new Gson().fromJson(response.optString("alert", ""), FundRedeemAlertBean.class);
                    // 没有赎回提示框，直接弹出交易密码框
                    if (fundRedeemAlertBean == null) {
                        showTradePasswordDialog(amount, portion);
                    } else {
                        // The alert shows return_message with the bean's button labels. Only the
                        // positive button goes on to the password dialog; the negative button just
                        // closes the alert.
                        DialogUtil.createAlertBuilder(FundRedeemActivity.this)
                                .setMessage(message)
                                .setPositiveButton(fundRedeemAlertBean.more_action_tip, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showTradePasswordDialog(amount, portion);
                                    }
                                })
                                .setNegativeButton(fundRedeemAlertBean.close_tip, null)
                                .create().show();
                    }
                } else {
                    // Failures that carry no message end without any feedback.
                    if (TextUtils.isEmpty(message)) {
                        return;
                    }
                    DialogUtil.createAlertBuilder(FundRedeemActivity.this)
                            .setMessage(message)
                            .setPositiveButton(R.string.bt_confirm, null)
                            .create().show();
                }
            }
        });
    }

    /**
     * Created on first use and reused for later confirmations; its password is cleared each time
     * it is shown and after a failed submit.
     */
    InputTradePasswordDialog redeemPasswordDialog;

    private void showTradePasswordDialog(final long amount, final int portion) {
        if (redeemPasswordDialog == null) {
            redeemPasswordDialog = new InputTradePasswordDialog(this);
        }
        redeemPasswordDialog.clearPassword();
        redeemPasswordDialog.setTitle(R.string.input_trade_password_with_safe_alert);
        SpanStringBuilder spanStringBuilder = new SpanStringBuilder();
        int color = Util.getColorSafe(this, R.color.g_red);
        // Builds the payback label plus the title, then the entered figure in red. The unit is
        // checked in order: yuan for moneyFund, shares for bondFund, percent for a combination.
        // Any other type shows no figure.
        spanStringBuilder.append(getString(R.string.payback) + assetTitle + "\n");
        if ("moneyFund".equalsIgnoreCase(fundType)) {
            spanStringBuilder.appendColor("￥" + redeemAmountEdit.getText().toString().trim(), color)
                    .append("元");
        } else if ("bondFund".equalsIgnoreCase(fundType)) {
            spanStringBuilder.appendColor(redeemAmountEdit.getText().toString().trim(), color)
                    .append("份");
        } else if (isFundCombination()) {
            spanStringBuilder.appendColor(redeemAmountEdit.getText().toString().trim(), color)
                    .append("%");
        }
        redeemPasswordDialog.setMessage(spanStringBuilder.getBuilder());
        // Card line, built as the key and value of redeem_card joined by a colon.
        redeemPasswordDialog.setMessage(KeyValueUtil.getValueByType(redeemTips, "redeem_card",
                KeyValueUtil.TypeEnum.KEY) + ":"
                + KeyValueUtil.getValueByType(redeemTips, "redeem_card", KeyValueUtil.TypeEnum.VALUE));
        redeemPasswordDialog.setBuyButton(R.string.bt_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sends the amount or portion captured when confirm was pressed, together with the
                // password read from the dialog.
                submitRedeemWithPassword(amount, redeemPasswordDialog.getEncryptedPassword(), portion);
            }
        });

        showManagedDialog(redeemPasswordDialog);
    }

    /**
     * Final redeem request. The channel decides both the URL and whether portion or amount is
     * sent, so only one of the two goes out.
     */
    private void submitRedeemWithPassword(long amount, String tradePassword, int portion) {

        Map<String, String> mapParams = new HashMap<>();
        if (isFundCombination()) {
            mapParams.put("portion", String.valueOf(portion));
        } else {
            mapParams.put("amount", String.valueOf(amount));
        }
        mapParams.put("asset_id", String.valueOf(assetId));
        mapParams.put("trade_password", tradePassword);

        ProductHttper.requestWithParams(isFundCombination() ? URLConfig.portfolioRedeemUrl : URLConfig.fundRedeemUrl, mapParams,
                new BaseQxfResponseListener(this, DialogUtil.showPayProgressDialog(this)) {

                    @Override
                    public void onVolleyError(VolleyError error) {
                        // Only delegates to the base listener.
                        super.onVolleyError(error);
                    }

                    @Override
                    public void onSuccessResponse(JSONObject json2) {
                        super.onSuccessResponse(json2);
                        if (json2.optInt("return_code", -1) == 0) {
                            Intent intent;
                            // Bond funds and combinations go to the generic result screen with the
                            // success text; every other type goes to FundRedeemSuccessActivity.
                            // Either way, fund_steps from the response is passed in a PayResult
                            // under pay_result.
                            if ("bondFund".equalsIgnoreCase(fundType) || isFundCombination()) {  // 债券基金赎回
                                intent = FundHandleResultActivity.newIntent(FundRedeemActivity.this, null, "",
                                        false, getString(R.string.redeem_success));
                            } else {
                                intent = new Intent(FundRedeemActivity.this, FundRedeemSuccessActivity.class);
                            }
                            PayResult payResult = new PayResult();
                            payResult.fund_steps = GsonUtil.getGson().fromJson(
                                    json2.optString("fund_steps"), KeyValue[].class);
                            intent.putExtra("pay_result", payResult);
                            startActivity(intent);
                            // Finishing removes the redeem screen from the back stack once the
                            // result screen starts.
                            finish();

                        } else {

                            // On failure the dialog stays open with its password cleared for
                            // another try, and any message appears in a top snackbar.
                            redeemPasswordDialog.clearPassword();
                            String tip = json2.optString("return_message");
                            if (!TextUtils.isEmpty(tip)) {
                                TopSnackbarUtil.show(FundRedeemActivity.this, tip);
                            }
                        }
                    }
                });
    }

    @Override
    public void setClickable(boolean clickable) {
        // Clickable implementation; enables or disables the confirm button.
        setButtonEnabled(clickable, confirmButton);
    }

    /**
     * Fills the field with the maximum: maxPortion for a combination, otherwise maxRedeemAmount
     * formatted from cents. The setText triggers amountWatcher, so with a maxPortion of 100 the
     * hint shows the full holding.
     */
    public void onGetAllOutClick(View view) {
        TrackingUtil.onEvent(this, "Button", "Click", "全部", redeemTitle, null);
        // Computed up front and replaced by the percentage in the combination branch.
        String text = DecimalUtil.formatCents(maxRedeemAmount);
        if (isFundCombination()) {
            text = String.valueOf(maxPortion);
            redeemAmountEdit.setText(text);
        } else {
            redeemAmountEdit.setText(text);
        }
        redeemAmountEdit.setSelection(text.length());
    }


    public void onRedeemFareClick(View view) {
        ContextUtil.openUrl(this, KeyValueUtil.getValueByType(redeemTips, "redeem_fare",
                KeyValueUtil.TypeEnum.VALUE));
    }

    private boolean isFundCombination() {
        // Mode switch used throughout the screen; the match ignores case, and a null channel means
        // a single fund.
        return "fund_combination".equalsIgnoreCase(channel);
    }

    /**
     * Computes the yuan value of a percentage of the holding: maxRedeemAmount × text / 100,
     * rounded half up to whole cents. For example, 123456 cents at "50" gives 61728, and 12345 at
     * "33" gives 4073.85, which rounds to 4074.
     */
    private void updateAmountHint(String text) {
        if (TextUtils.isEmpty(amountHintFormat)) {
            return;
        }
        long maxRedeemAmount100;
        try {
            maxRedeemAmount100 = new BigDecimal(maxRedeemAmount).multiply(new BigDecimal(text)).divide(new BigDecimal(100),
                    0, BigDecimal.ROUND_HALF_UP).longValue();
        } catch (Exception e) {
            // Empty or invalid text, or any other arithmetic failure, shows a zero amount instead.
            maxRedeemAmount100 = 0;
            e.printStackTrace();
        }
        String amountHint = String.format(amountHintFormat,
                "[" + DecimalUtil.formatCents(maxRedeemAmount100) + "]");
        amountHintView.setText(StringFormatUtil.applyColorTags(amountHint, ContextCompat.getColor(this, R.color.g_red)));
    }
}
