/*
 * Lets the user redeem a percentage of a housing asset's holding. The option passed in the intent
 * supplies labelled entries in its redeem_tips array, looked up by id, that fill the labels, the
 * input hint, the card row, the due-date row and the minimum portion. Each edit to the percentage
 * clamps values above 100 and refreshes the amount hint and the confirm button's enabled state.
 * Confirming checks the minimum, runs a readiness check under request code 7011, then asks for the
 * trade password and posts the portion. On success it broadcasts an event, opens the result screen
 * and closes this one.
 */
package com.dranevex.zhiwang.activity.house;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.result.FundHandleResultActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PayResult;
import com.dranevex.zhiwang.bean.RedeemOption;
import com.dranevex.zhiwang.event.OnHouseRedeemEvent;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.ClearableEditText;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.util.AmountUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

@Layout(R.layout.activity_housing_redeem)
public class HouseRedeemActivity extends BaseActivity {

    @InjectView(R.id.tv_redeem_amount)
    private ClearableEditText redeemAmountInput;

    @InjectView(R.id.tv_redeem_key)
    private TextView redeemKeyView;

    @InjectView(R.id.tv_redeem_all)
    private TextView redeemAllView;

    @InjectView(R.id.tv_amount_hint)
    private TextView amountHintView;

    @InjectView(R.id.tv_card_key)
    private TextView cardKeyView;

    @InjectView(R.id.rl_card)
    private RelativeLayout cardLayout;

    @InjectView(R.id.tv_card_value)
    private TextView cardValueView;

    @InjectView(R.id.tv_due_date)
    private TextView dueDateView;

    /**
     * Deserialized from the intent in parseIntentExtras. Most helpers below read its redeem_tips
     * without a null check, so they need it to have been supplied.
     */
    private RedeemOption redeemOption;

    @InjectView(R.id.bt_confirm)
    private Button confirmButton;

    /**
     * Defaults to 0 when the intent has no asset_id extra, and is sent as a string with the redeem
     * request.
     */
    private  long assetId;

    /**
     * One listener serves both the redeem-all text and the confirm button, dispatching on the
     * clicked view's id.
     */
    private View.OnClickListener clickListener = new OnSingleClickListener() {

        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.tv_redeem_all:
                    TrackingUtil.trackClick(HouseRedeemActivity.this, "全部");
                    redeemAll();
                    break;
                case R.id.bt_confirm:
                    // The minimum-portion check runs before tracking, so a rejected attempt is
                    // neither tracked nor taken to the password step.
                    if (!checkMinPortion()) {
                        return;
                    }
                    TrackingUtil.trackClick(HouseRedeemActivity.this, getString(R.string.confirm_redeem));
                    // Request code 7011 must match the one checked in onActivityResult. Both the
                    // immediate callback and that result path end in showRedeemPasswordInput.
                    AmountUtil.runIfReadyWithRequest(HouseRedeemActivity.this, 7011, () -> showRedeemPasswordInput());
                    break;
            }
        }
    };

    /**
     * The extra keys must match the ones read in parseIntentExtras. The option travels as a
     * Serializable extra.
     */
    public static Intent createIntent(Context context, long assetId, RedeemOption redeemOption) {
        Intent intent = new Intent(context, HouseRedeemActivity.class);
        intent.putExtra("asset_id", assetId);
        intent.putExtra("redeem_option", redeemOption);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are parsed before the views are filled because initRedeemViews reads
        // redeemOption.
        parseIntentExtras();
        initRedeemViews();
        redeemAllView.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
        // Sets the starting button state from the input's current text; the text watcher keeps it
        // in sync afterwards.
        updateConfirmEnabled();
    }

    private void parseIntentExtras() {
        Intent intent = getIntent();
        assetId = intent.getLongExtra("asset_id", 0);
        redeemOption = (RedeemOption) intent.getSerializableExtra("redeem_option");
    }

    /**
     * Returns true when there is no redeem_portion entry. Otherwise it compares the typed integer
     * with the entry's extra, and blank or unparsable text counts as zero on both sides. For
     * example, extra "10" with input "5" shows the minimum-ratio dialog and returns false, while
     * input "10" passes.
     */
    private boolean checkMinPortion() {
        KeyValue kv = KeyValueUtil.findById(redeemOption.redeem_tips, "redeem_portion");
        if (kv == null) {
            return true;
        }
        if(StringUtil.parseIntOrZero(redeemAmountInput.getText().toString()) < StringUtil.parseIntOrZero(kv.extra)) {
            DialogUtil.buildMessageDialogRes(this, "最低可赎回比例不能低于" + kv.extra + "%", R.string.bt_confirm, null);
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 7011: result of the trade auth check started from the confirm button
        if (requestCode == 7011 && resultCode == Activity.RESULT_OK) {
            showRedeemPasswordInput();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The optional extra line is the redeem_card entry's key and value joined by a colon. The
     * message is the redeem label followed by the typed percentage in brackets, coloured red
     * through applyColorTags. The entered password goes straight to submitRedeem.
     */
    private void showRedeemPasswordInput() {
        String extra = null;
        KeyValue cardKey = KeyValueUtil.findById(redeemOption.redeem_tips, "redeem_card");
        if (cardKey != null) {
            extra = StringUtil.concatNonEmpty(cardKey.key, ":", cardKey.value);
        }
        showTradePasswordInputFull(getString(R.string.input_trade_password_with_safe_alert),
                StringFormatUtil.applyColorTags(getString(R.string.redeem) + "[" + redeemAmountInput.getText().toString() + "%]",
                        Util.getColorSafe(this, R.color.g_red)), extra, (password) -> {
                    submitRedeem(password);
                });
    }

    /**
     * Posts the trimmed percentage as portion, along with the password, the option's type id when
     * present and the asset id.
     */
    private void submitRedeem(String password) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("portion", redeemAmountInput.getText().toString().trim());
        params.put("trade_password", password);
        if (redeemOption != null && redeemOption.redeem_type != null) {
            params.put("redeem_type", redeemOption.redeem_type.id);
        }
        params.put("asset_id", StringUtil.longToString(assetId));
        // The pay progress dialog is created here and handed to the listener along with this
        // activity.
        RequestManager.request(Request.Method.POST, URLConfig.houseRedeemUrl, params, new ResponseListener(this, DialogUtil.showPayProgressDialog(this)) {

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }

            @Override
            protected void onSuccess(JSONObject json) {
                // Return code 0 means success. Any other code shows return_message as a short
                // toast only when the message is non-empty; otherwise nothing visible happens.
                int code = json.optInt("return_code");
                String message = json.optString("return_message");
                if (code == 0) {
                    //刷新持仓状态
                    EventBus.getDefault().post(new OnHouseRedeemEvent());
                    // fund_steps is parsed from its JSON string into a KeyValue array. The
                    // PayResult reaches the result screen both through newIntent and as an
                    // explicit pay_result extra.
                    PayResult payResult = new PayResult();
                    payResult.fund_steps = GsonUtil.getGson().fromJson(json.optString("fund_steps"),KeyValue[].class);
                    Intent intent = FundHandleResultActivity.newIntent(HouseRedeemActivity.this, payResult, "", false, getString(R.string.redeem_success));
                    intent.putExtra("pay_result", payResult);
                    startActivity(intent);
                    // Finishing after starting the result screen stops the back stack from
                    // returning to the already submitted form.
                    finish();
                } else if(!TextUtils.isEmpty(message)) {
                    showToast(message, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * Without an option nothing is filled and no text watcher is attached, so edits then neither
     * clamp nor update the confirm button.
     */
    private void initRedeemViews() {
        if (redeemOption == null) {
            return;
        }
        if (redeemOption.redeem_type != null) {
            ((TextView) findViewById(R.id.tip)).setText(redeemOption.redeem_type.value);
        }
        final KeyValue redeemPortionKv = KeyValueUtil.findById(redeemOption.redeem_tips, "redeem_portion");
        if (redeemPortionKv != null) {
            redeemKeyView.setText(redeemPortionKv.key);
            redeemAmountInput.setHint(redeemPortionKv.value);
            // Shows the hint for the minimum portion taken from the entry's extra; extra "10"
            // computes the amount for 10 percent.
            updateAmountHint(StringUtil.parseIntOrZero(redeemPortionKv.extra));
        }
        // The number class without signed or decimal flags limits input to whole non-negative
        // numbers, matching the integer parsing used throughout.
        redeemAmountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        redeemAmountInput.addTextChangedListener(new RedeemRatioTextWatcher());
        redeemAmountInput.setOnClickListener(v -> TrackingUtil.onEvent(this, "input", "赎回比例"));
        KeyValue redeemCardKv = KeyValueUtil.findById(redeemOption.redeem_tips, "redeem_card");
        if (redeemCardKv != null) {
            cardLayout.setVisibility(View.VISIBLE);
            cardKeyView.setText(redeemCardKv.key);
            cardValueView.setText(redeemCardKv.value);
        } else {
            cardLayout.setVisibility(View.GONE);
        }
        KeyValue dueDateKv = KeyValueUtil.findById(redeemOption.redeem_tips, "redeem_date");
        // A tracking-only click listener is set first. When the entry's value is non-empty, that
        // listener is replaced by one that also opens the value as a URL, and the explain icon is
        // shown. Otherwise the icon is cleared and the tracking listener stays.
        if (dueDateKv != null) {
            dueDateView.setVisibility(View.VISIBLE);
            dueDateView.setOnClickListener(v -> TrackingUtil.trackClick(this, "预计到账时间说明"));
            dueDateView.setText(StringFormatUtil.applyColorTags(dueDateKv.key, Util.getColorSafe(this, R.color.g_red)));
            if (!TextUtils.isEmpty(dueDateKv.value)) {
                dueDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_explain, 0);
                dueDateView.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        TrackingUtil.trackClick(HouseRedeemActivity.this, "预计到账时间说明");
                        ContextUtil.openUrl(HouseRedeemActivity.this, dueDateKv.value);
                    }
                });
            } else {
                dueDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        } else {
            dueDateView.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the confirm button, the clamp to 100 and the amount hint in step with every edit of
     * the percentage field.
     */
    private class RedeemRatioTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateConfirmEnabled();
            int amount = StringUtil.parseIntOrZero(redeemAmountInput.getText().toString().trim());
            // Values above 100 are rewritten to 100. setAmountText calls setText, which fires this
            // watcher again. On that second pass the amount is 100, so only the else branch runs
            // and the recursion stops. Typing "150" therefore leaves "100" with the cursor at the
            // end.
            if (amount > 100) {
                setAmountText(100);
                updateAmountHint(100);
            } else {
                updateAmountHint(amount);
            }
        }
    }

    /**
     * Uses the max_portion entry's extra when it is present and non-empty, otherwise 100. Setting
     * the text also fires the watcher, which clamps anything above 100 and recomputes the hint
     * once more.
     */
    private void redeemAll() {
        KeyValue maxPortionKv = KeyValueUtil.findById(redeemOption.redeem_tips, "max_portion");
        if (maxPortionKv == null || TextUtils.isEmpty(maxPortionKv.extra)) {
            setAmountText(100);
            updateAmountHint(100);
        } else {
            setAmountText(StringUtil.parseIntOrZero(maxPortionKv.extra));
            updateAmountHint(StringUtil.parseIntOrZero(maxPortionKv.extra));
        }
    }

    /**
     * Needs both a total_amount entry and an amount_tip entry with a non-empty key; otherwise the
     * hint view keeps its previous text and visibility.
     */
    private void updateAmountHint(int ratio) {
        KeyValue totalAmountKv = KeyValueUtil.findById(redeemOption.redeem_tips, "total_amount");
        if (totalAmountKv == null) {
            return;
        }
        KeyValue amountTipKv = KeyValueUtil.findById(redeemOption.redeem_tips, "amount_tip");
        if (amountTipKv == null || TextUtils.isEmpty(amountTipKv.key)) {
            return;
        }
        // The ratio is taken as a percentage of the total, and the product is divided by 100 once
        // more before formatting. For example, ratio 50 and total "200000" give 0.5 × 200000 / 100
        // = 1000. A total that does not parse counts as zero.
        String text = DecimalUtil.formatAmount(ratio / 100.0 * StringUtil.parseDoubleOrZero(totalAmountKv.value) / 100.0);
        // Every "%s" in the tip key is replaced by the formatted amount.
        amountHintView.setText(amountTipKv.key.replace("%s", text));
        amountHintView.setVisibility(View.VISIBLE);
    }

    private void setAmountText(int number) {
        String text = StringUtil.intToString(number);
        redeemAmountInput.setText(text);
        // Moves the cursor after the new text so further typing appends to it.
        redeemAmountInput.setSelection(text.length());
    }

    /**
     * Enabled whenever the trimmed input is non-empty, so "0" still enables it. The minimum is
     * enforced only on click, by checkMinPortion.
     */
    private void updateConfirmEnabled() {
        confirmButton.setEnabled(!TextUtils.isEmpty(redeemAmountInput.getText().toString().trim()));
    }
}
