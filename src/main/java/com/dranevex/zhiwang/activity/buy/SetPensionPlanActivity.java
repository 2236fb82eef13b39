/*
 * Lets the user set up or change a pension saving plan. It reads a PensionPlan and several ids
 * from the launching Intent, then shows a first-set layout when pensionPlan.first_set_info is
 * present and a modify layout otherwise. Both modes share selectedPayDate, the chosen pay card and
 * the protocol checkbox, and updateSubmitButton recomputes the button's state whenever one of them
 * changes. Pressing the button checks the amount against the card's bank and calls submitPlan. If
 * the card already has a fund account, submitPlan goes straight to the trade password step;
 * otherwise it places an order and opens a fund account through an SMS dialog first. The password
 * is then posted with the pay date, the amount in cents and the card id, and picker screens report
 * back through onActivityResult by request code.
 */
package com.dranevex.zhiwang.activity.buy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.bankcard.UserBankCardsActivity;
import com.dranevex.zhiwang.activity.pension.SetPensionPlanResultActivity;
import com.dranevex.zhiwang.activity.result.PortfolioPlanPendingActivity;
import com.dranevex.zhiwang.bean.Bank;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.BranchBankInfo;
import com.dranevex.zhiwang.bean.CreateFundAccountBean;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PayResult;
import com.dranevex.zhiwang.bean.PensionPlan;
import com.dranevex.zhiwang.bean.ProtocolEntity;
import com.dranevex.zhiwang.bean.SetPensionPlanResult;
import com.dranevex.zhiwang.dialog.FundAutoInvestPeriodDateDialog;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.event.OnPensionUpdateEvent;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.ClearableEditText;
import com.dranevex.zhiwang.ui.DecimalTextWatcher;
import com.dranevex.zhiwang.ui.ItemView;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.ProtocolView;
import com.dranevex.zhiwang.ui.buy.PensionDetailView;
import com.dranevex.zhiwang.util.AmountUtil;
import com.dranevex.zhiwang.util.BuyUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.RuleUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;


@Layout(R.layout.activity_set_pension_plan)
public class SetPensionPlanActivity extends BuyBaseActivity {

    // 首次设置定投信息
    @InjectView(R.id.linear_first_set_info)
    private LinearLayout firstSetInfoLayout;
    @InjectView(R.id.tv_amount_key)
    private TextView amountKeyText;
    @InjectView(R.id.tv_amount_value)
    private TextView amountValueText;
    @InjectView(R.id.v_pension_detail)
    private PensionDetailView pensionDetailView;
    @InjectView(R.id.tv_composition_tip)
    private TextView compositionTipText;
    @InjectView(R.id.linear_fund_saving_info)
    private LinearLayout fundSavingInfoLayout;
    @InjectView(R.id.v_branch_bank)
    private ItemView branchBankItem;

    // 修改定投信息
    @InjectView(R.id.linear_modify_info)
    private LinearLayout modifyInfoLayout;
    @InjectView(R.id.tv_amount_tip)
    private TextView amountTipText;
    @InjectView(R.id.tv_amount_hint)
    private TextView amountHintText;
    @InjectView(R.id.edt_input_amount)
    private ClearableEditText amountInputEdit;
    @InjectView(R.id.tv_amount_tip2)
    private TextView amountTip2Text;
    @InjectView(R.id.v_period)
    private ItemView periodItem;
    @InjectView(R.id.v_pay_date)
    private ItemView payDateViewItem;

    @InjectView(R.id.v_protocol)
    private ProtocolView protocolView;
    @InjectView(R.id.tv_pay_date_hint)
    private TextView payDateHintText;
    @InjectView(R.id.tv_first_set_pay_date_hint)
    private TextView firstSetPayDateHintText;

    @InjectView(R.id.btn_invest)
    private Button investButton;
    @InjectView(R.id.linear_disclaimer_container)
    private LinearLayout disclaimerContainer;

    // Cached fields
    private KeyValue selectedPayDate;

    /**
     * The extra keys must match readPlanExtras.
     */
    public static Intent createIntent(Context context, PensionPlan pensionPlan, long productId, long portfolioPensionId,
                                      long assetId, String actionTitle) {
        // readPlanExtras reads the plan back with getSerializableExtra, so the plan has to travel
        // as a Serializable for the round trip to work.
        Intent intent = new Intent(context, SetPensionPlanActivity.class);
        intent.putExtra("pension_plan", pensionPlan);
        intent.putExtra("product_id", productId);
        intent.putExtra("portfolio_pension_id", portfolioPensionId);
        intent.putExtra("asset_id", assetId);
        // The actionTitle argument is stored under the key activity_title, which is the key
        // readPlanExtras reads.
        intent.putExtra("activity_title", actionTitle);
        return intent;
    }

    // Intent extras
    private PensionPlan pensionPlan;
    /**
     * Each missing id reads as 0. productId and portfolioPensionId go into the order and
     * fund-account requests. portfolioPensionId is also sent with the plan, and all three ids go
     * to the result screen.
     */
    private long productId;
    private long portfolioPensionId;
    private long assetId;
    private String activityTitle;

    /**
     * The dialog is kept in a field so that opening the picker again dismisses the one on screen
     * instead of stacking a second dialog.
     */
    private FundAutoInvestPeriodDateDialog periodDateDialog;

    /**
     * The code here attaches this listener only to investButton, in bindPlanViews. The
     * toolbar_left branch therefore runs only if the same listener is also given to a view with
     * that id.
     */
    private View.OnClickListener investClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            switch (view.getId()) {
                case R.id.btn_invest:
                    TrackingUtil.onEvent(SetPensionPlanActivity.this, "Click", investButton.getText().toString(),
                            TrackingUtil.productParams(product));
                    // When run, this caps the amount to the pay card's per-payment maximum in
                    // whole yuan and then submits. In first-set mode it writes to amountValueText
                    // and the input edit; otherwise it writes to the input edit. getInputAmount reads
                    // amountInputEdit in both modes.
                    Callable<Void> callable = () -> {
                        if (pensionPlan.first_set_info != null) {
                            amountValueText.setText(DecimalUtil.toWholeYuan(payBankCard.bank.max_amount_per_pay));
                            amountInputEdit.setText(DecimalUtil.toWholeYuan(payBankCard.bank.max_amount_per_pay));
                        } else {
                            amountInputEdit.setText(DecimalUtil.toWholeYuan(payBankCard.bank.max_amount_per_pay));
                            amountInputEdit.setSelection(amountInputEdit.getText().toString().length());
                        }
                        submitPlan();
                        return null;
                    };
                    // When checkPayAmount returns true, submitPlan runs here. The callable passed
                    // alongside is the only other route to submitPlan from this click, and it
                    // first caps the amount.
                    if (checkPayAmount(getInputAmount(), BuyUtil.parseAmount(getInputAmount()), payBankCard.bank, callable)) {
                        submitPlan();
                    }
                    break;
                case R.id.toolbar_left:
                    TrackingUtil.trackClick(SetPensionPlanActivity.this, "返回");
                    // Asks for confirmation through the give-up dialog instead of leaving the
                    // screen directly.
                    confirmGiveUp();
                    break;
            }
        }
    };

    private View.OnClickListener payDateClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            showPayDatePicker();
        }
    };

    // Opens the bank card list to choose the pay card
    private View.OnClickListener bankCardClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            TrackingUtil.trackClick(SetPensionPlanActivity.this, getString(R.string.pay_mode));
            // Writes a clone of the local snapshot back to the current user before opening the
            // card list. The clone is a new array holding the same card objects, so the list
            // starts from the cards this screen last stored.
            if (successPayBankCards != null) {
                QxfApplication.getCurrentUser().success_pay_bank_cards = successPayBankCards.clone();
            }
            Intent intent = createIntentFor(UserBankCardsActivity.class);
            if (payBankCard == null) {
                // With no card chosen the list preselects its first row; otherwise
                // BuyUtil.indexOfBankCard finds the position of the current card.
                intent.putExtra("select_position", 0);
            } else {
                intent.putExtra("select_position", BuyUtil.indexOfBankCard(payBankCard, false));
            }
            // The chosen card comes back in onActivityResult under request code 3001, which also
            // refreshes the snapshot and the protocol.
            startActivityForResult(intent, 3001);
        }
    };

    /**
     * Local copy of the user's success_pay_bank_cards. It is refreshed in onCreate, after a 3001
     * result, after a successful order and after a fund account is opened.
     */
    private BankCard[] successPayBankCards;

    private View.OnClickListener branchBankClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            // Without a chosen card, hasBankCard shows a prompt and the branch chooser does not
            // open.
            if (hasBankCard()) {
                openChooseBranchBank(pensionPlan.disclaimer);
            }
        }
    };

    /**
     * Returns whether a pay card is chosen, and shows a "choose a bank card first" message dialog
     * when none is.
     */
    private boolean hasBankCard() {
        boolean bankCardCondition = payBankCard != null;
        if (!bankCardCondition) {
            DialogUtil.buildMessageDialog(this, "请先选择银行卡", getString(R.string.bt_confirm), null);
        }
        return bankCardCondition;
    }

    /**
     * Builds the picker from the keys of pensionPlan.pay_date and shows a message instead when
     * there are none. A picker that is already showing is dismissed first, so only one is ever on
     * screen.
     */
    public void showPayDatePicker() {
        String[] dueDates = getPayDateKeys();
        if (dueDates == null || dueDates.length == 0) {
            DialogUtil.buildMessageDialog(this, "选择的数据集为空~", getString(R.string.bt_confirm), null);
            return;
        }
        if (periodDateDialog != null && periodDateDialog.isShowing()) {
            periodDateDialog.dismiss();
            periodDateDialog = null;
        }
        periodDateDialog = new FundAutoInvestPeriodDateDialog(this, dueDates);
        // showPayDate also stores the choice in selectedPayDate, whose id requestPlanWithPassword
        // later sends as pay_date.
        periodDateDialog.setOnActionConfirmClickListener((which, newVal) -> {
            // The index maps straight back into pay_date because getPayDateKeys keeps the same
            // order and length.
            KeyValue selectedDate = pensionPlan.pay_date[which];
            showPayDate(selectedDate);
        });
        periodDateDialog.show();
    }

    /**
     * Returns one key per pay_date entry, in the same order; for example, three entries give a
     * three-element array. It returns null when there is no plan or no pay_date.
     */
    private String[] getPayDateKeys() {
        if (pensionPlan == null || pensionPlan.pay_date == null) {
            return null;
        }
        String[] dueDates = new String[pensionPlan.pay_date.length];
        for (int i = 0; i < pensionPlan.pay_date.length; i++) {
            dueDates[i] = pensionPlan.pay_date[i].key;
        }
        return dueDates;
    }

    /**
     * Missing long extras read as 0. The title set here is replaced by bindPlanViews whenever
     * pensionPlan is non-null; activityTitle is still used in the fund account comment.
     */
    private void readPlanExtras() {
        Intent intent = getIntent();
        pensionPlan = (PensionPlan) intent.getSerializableExtra("pension_plan");
        productId = intent.getLongExtra("product_id", 0L);
        portfolioPensionId = intent.getLongExtra("portfolio_pension_id", 0L);
        assetId = intent.getLongExtra("asset_id", 0L);
        activityTitle = intent.getStringExtra("activity_title");
        // An empty or missing title leaves whatever title the activity already has.
        if (!TextUtils.isEmpty(activityTitle)) {
            setTitle(activityTitle);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cloning gives this screen its own array, so later replacements of entries in the user's
        // array do not change it until it is refreshed on purpose.
        if (QxfApplication.getCurrentUser().success_pay_bank_cards != null) {
            successPayBankCards = (BankCard[]) QxfApplication.getCurrentUser().success_pay_bank_cards.clone();
        }
        readPlanExtras();
        // This must follow readPlanExtras, because it reads pensionPlan.
        bindPlanViews();
    }

    /**
     * Chooses the mode from first_set_info and takes the title from the infos entry with id
     * page_title, or falls back to a string for that mode. It then binds that mode's views and
     * wires the protocol, the button text and the click handler that both modes share. With no
     * plan, none of this runs and the button's state is never set.
     */
    private void bindPlanViews() {
        if (pensionPlan == null) {
            return;
        }
        // Setup disclaimer view
        showGuaranteeTip(disclaimerContainer, pensionPlan.disclaimer);
        branchBankItem.getStyle().contentTextColor = R.color.color_2798fd;
        KeyValue titleKv = KeyValueUtil.findById(pensionPlan.infos, "page_title");
        if (pensionPlan.first_set_info != null) { // first time to set pension plan
            firstSetInfoLayout.setVisibility(View.VISIBLE);
            modifyInfoLayout.setVisibility(View.GONE);
            if (titleKv != null) {
                setTitle(titleKv.key);
            } else {
                setTitle(getString(R.string.set_auto_invest_plan));
            }
            bindFirstSetInfo();
        } else { // modify the pension plan
            firstSetInfoLayout.setVisibility(View.GONE);
            modifyInfoLayout.setVisibility(View.VISIBLE);
            if (titleKv != null) {
                setTitle(titleKv.key);
            } else {
                setTitle(getString(R.string.modify_save_money_plan));
            }
            bindModifyInfo();
            // The card is assigned directly rather than through selectPayCard, because that
            // method writes to paymentItem, which only bindFirstSetInfo creates.
            payBankCard = BuyUtil.pickDefaultBankCard(true);
        }
        // Every check or uncheck of the protocol reruns updateSubmitButton, since the button
        // requires the protocol to be checked.
        protocolView.setOnCheckedChangeListener((buttonView, isChecked) -> updateSubmitButton());
        ProtocolEntity protocolEntity = pensionPlan.protocol_entity;
        // A protocol supplied by the chosen card's bank replaces the plan-level one. In first-set
        // mode the card was already set by selectPayCard inside bindFirstSetInfo; in modify mode
        // it was assigned just above.
        if (payBankCard != null && payBankCard.bank != null && payBankCard.bank.protocol_entity != null) {
            protocolEntity = payBankCard.bank.protocol_entity;
        }
        bindProtocol(protocolEntity, protocolView);
        KeyValue btnTitle = KeyValueUtil.findById(pensionPlan.infos, "button_title");
        if (btnTitle != null) {
            investButton.setText(btnTitle.key);
        } else {
            investButton.setText(getString(R.string.save_money_immediately));
        }
        investButton.setOnClickListener(investClickListener);
        updateSubmitButton(); // 点击保存前更新确定按钮状态
    }

    /**
     * Hides the step header when step_info is null; otherwise its key goes to the first step label
     * and its value to the second. It is called only from first-set mode, where first_set_info is
     * non-null.
     */
    private void bindStepInfo() {
        View stepInfoHeader = findViewById(R.id.header_first_set_info);
        if (pensionPlan.first_set_info.step_info == null) {
            stepInfoHeader.setVisibility(View.GONE);
        } else {
            stepInfoHeader.setVisibility(View.VISIBLE);
        }
        KeyValue stepInfo = pensionPlan.first_set_info.step_info;
        if (stepInfo != null) {
            TextView leftText = stepInfoHeader.findViewById(R.id.tv_step_1);
            leftText.setText(stepInfo.key);
            TextView rightText = stepInfoHeader.findViewById(R.id.tv_step_2);
            rightText.setText(stepInfo.value);
        }
    }

    /**
     * Fills the first-set layout: the amount row, then the composition tip and details from
     * hold_advice. It then rebuilds fundSavingInfoLayout as one row per fund_saving detail,
     * followed by the pay-date row when pay_date exists, and finally the payment row.
     */
    private void bindFirstSetInfo() {
        bindStepInfo();
        if (pensionPlan.first_set_info.amount != null) {
            amountKeyText.setText(pensionPlan.first_set_info.amount.key);
            amountValueText.setText(pensionPlan.first_set_info.amount.value);
        } else {
            // With no amount entry the whole amount block is hidden. The first-set branch of the
            // invest callable still writes into amountValueText.
            amountInfoLayout.setVisibility(View.GONE);
        }

        // hold_advice supplies both the single tip, the entry with id tip, and the list of entries
        // with id detail used below.
        KeyValue adviceTip = KeyValueUtil.findById(pensionPlan.first_set_info.hold_advice, "tip");
        if (adviceTip != null) {
            compositionTipText.setText(adviceTip.key);
        } else {
            compositionTipText.setVisibility(View.GONE);
        }

        List<KeyValue> holdDetails = KeyValueUtil.filterById(pensionPlan.first_set_info.hold_advice, "detail");
        if (holdDetails == null || holdDetails.isEmpty()) {
            pensionDetailView.setVisibility(View.GONE);
        } else {
            pensionDetailView.setPensionDetailData(holdDetails);
        }

        // The amount input belongs to the modify layout, which is hidden in this mode. It is still
        // preloaded, because getInputAmount reads amountInputEdit in both modes.
        KeyValue kv = KeyValueUtil.findById(pensionPlan.infos, "input_amount");
        if (kv != null) {
            BuyUtil.setEditTextAndCursor(amountInputEdit, DecimalUtil.toWholeYuan(kv.extra));
        }

        // Clearing first means rows are never added twice if the layout is bound again.
        fundSavingInfoLayout.removeAllViews();
        List<KeyValue> savingDetails = KeyValueUtil.filterById(pensionPlan.first_set_info.fund_saving, "detail");
        if (savingDetails != null && savingDetails.size() > 0) {
            for (KeyValue detail : savingDetails) {
                ItemView itemView = new ItemView(this);
                itemView.setItemData(detail.key, detail.value, null, null);
                itemView.setDividerVisible(true);
                fundSavingInfoLayout.addView(itemView);
            }
        }
        KeyValue dateTitle = KeyValueUtil.findById(pensionPlan.first_set_info.fund_saving, "date");
        if (pensionPlan.pay_date != null) {
            // The pay-date row is built here and kept in payDateItem so that showPayDate can
            // rewrite it. Its empty value is replaced right away by the showPayDate call below.
            payDateItem = new ItemView(this);
            String dateText = dateTitle != null ? dateTitle.key : getString(R.string.save_money_date);
            payDateItem.getStyle().contentTextColor = R.color.color_2798fd;
            payDateItem.setItemData(dateText, "", null, payDateClickListener);
            payDateItem.setDividerVisible(true);
            fundSavingInfoLayout.addView(payDateItem);

            // Picks the default date and shows it, which also fills firstSetPayDateHintText.
            selectDefaultPayDate();
            showPayDate(selectedPayDate);
        }
        KeyValue paymentTitle = KeyValueUtil.findById(pensionPlan.first_set_info.fund_saving, "payment");
        String strOpenFundAccount = getString(R.string.pay_mode);
        String title = paymentTitle != null ? paymentTitle.key : strOpenFundAccount;
        paymentItem = new ItemView(this);
        // The default card decides whether the payment row can be tapped. A card with
        // is_bound_to_asset gets no click listener, so it cannot be swapped out. Any other card,
        // and the case of no card, opens the card list.
        BankCard card = BuyUtil.pickDefaultBankCard(true);
        View.OnClickListener clickListener = (card != null && card.is_bound_to_asset) ? null : bankCardClickListener;
        ItemView.Style style = paymentItem.getStyle();
        style.contentTextColor = R.color.color_2798fd;
        style.hintTextColor = R.color.color_999999;
        paymentItem.setItemData(title, "", "", clickListener);
        fundSavingInfoLayout.addView(paymentItem);

        // This must come after paymentItem is created and added, since selectPayCard writes to
        // it and toggles the branch bank row.
        selectPayCard(card);

    }

    /**
     * Hidden by bindFirstSetInfo when first_set_info.amount is missing.
     */
    @InjectView(R.id.linear_amount_info)
    private LinearLayout amountInfoLayout;
    /**
     * Built only in bindFirstSetInfo; selectPayCard and updateBranchBankView both write to it.
     */
    private ItemView paymentItem;
    /**
     * Set only in first-set mode and only when pay_date exists, which is why showPayDate checks it
     * for null.
     */
    private ItemView payDateItem;

    /**
     * Fills the modify layout from the infos entries with ids pension_amount_tip, input_amount,
     * period and date, plus pay_date. A missing tip, input, period or pay_date hides its row. A
     * missing date entry only makes the title fall back to a default string.
     */
    private void bindModifyInfo() {
        // amount tip/title
        KeyValue kvPensionTip = KeyValueUtil.findById(pensionPlan.infos, "pension_amount_tip");
        if (kvPensionTip != null) {
            amountTipText.setVisibility(View.VISIBLE);
            amountTip2Text.setVisibility(View.VISIBLE);
            // Key and value of the tip may carry color tags, which applyColorTags renders in
            // g_red.
            amountTipText.setText(StringFormatUtil.applyColorTags(kvPensionTip.key, Util.getColorSafe(this,
                    R.color.g_red)));
            // A non-empty extra on the tip is opened as a URL. The tip then shows an explain icon
            // at its end and opens that URL when tapped; otherwise any end drawable is cleared.
            final String explainUrl = kvPensionTip.extra;
            if (!TextUtils.isEmpty(explainUrl)) {
                amountTipText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_explain, 0);
                amountTipText.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        ContextUtil.openUrl(SetPensionPlanActivity.this, explainUrl);
                    }
                });
            } else {
                amountTipText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            amountTip2Text.setText(StringFormatUtil.applyColorTags(kvPensionTip.value, Util.getColorSafe(this,
                    R.color.g_red)));
        } else {
            amountTipText.setVisibility(View.GONE);
            amountTip2Text.setVisibility(View.GONE);
        }
        // amount input
        KeyValue kv = KeyValueUtil.findById(pensionPlan.infos, "input_amount");
        if (kv != null) {
            findViewById(R.id.linear_input_amount).setVisibility(View.VISIBLE);
            amountHintText.setText(kv.key);
            amountInputEdit.setHint(kv.value);
            // key labels the input, value becomes its hint, and extra is the prefilled amount
            // after DecimalUtil.toWholeYuan.
            BuyUtil.setEditTextAndCursor(amountInputEdit, DecimalUtil.toWholeYuan(kv.extra));
        } else {
            findViewById(R.id.linear_input_amount).setVisibility(View.GONE);
        }
        // These watchers are added only in modify mode and after the prefill above, so the prefill
        // does not trigger them. The later setText from the invest callable does trigger them.
        amountInputEdit.addTextChangedListener(new DecimalTextWatcher());
        amountInputEdit.addTextChangedListener(new InputAmountWatcher());
        // period
        KeyValue period = KeyValueUtil.findById(pensionPlan.infos, "period");
        if (period != null) {
            // The period row only displays a value and has no click listener.
            periodItem.setItemData(period.key, period.value, null, null);
            periodItem.setDividerVisible(true);
        } else {
            periodItem.setVisibility(View.GONE);
        }
        // pay date
        if (pensionPlan.pay_date != null) {
            payDateViewItem.setVisibility(View.VISIBLE);
            String title = getString(R.string.save_money_date);
            KeyValue kvPayDate = KeyValueUtil.findById(pensionPlan.infos, "date");
            if (kvPayDate != null) {
                title = kvPayDate.key;
            }
            // Tapping the row opens the date picker; the empty value is filled in by showPayDate
            // below.
            payDateViewItem.setItemData(title, "", null, payDateClickListener);
            payDateViewItem.setDividerVisible(false);

            selectDefaultPayDate();
            showPayDate(selectedPayDate);
        } else {
            payDateViewItem.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the first pay_date entry whose extra is exactly "1", or else the first entry. For
     * example, extras null, "0", "1" select the third entry, and extras null, "0" select the
     * first. Callers call it only when pay_date is non-null.
     */
    private void selectDefaultPayDate() {
        if (pensionPlan == null) {
            return;
        }
        List<KeyValue> result = KeyValueUtil.filter(pensionPlan.pay_date, kv -> TextUtils.equals("1", kv.extra));
        if (result != null && result.size() > 0) {
            selectedPayDate = result.get(0);
        } else if (pensionPlan.pay_date != null && pensionPlan.pay_date.length > 0) {
            selectedPayDate = pensionPlan.pay_date[0];
        }
    }

    /**
     * Stores the entry as selectedPayDate, builds a hint from its unit (if any) and its value on
     * separate lines, adds the tip line for the current mode, and shows the entry's key in the
     * pay-date row. For example, unit "A", value "B" and a fund_tip "C" in first-set mode give
     * "A\nB\nC".
     */
    private void showPayDate(KeyValue keyValue) {
        if (keyValue == null) {
            return;
        }
        selectedPayDate = keyValue;
        StringBuilder text = new StringBuilder();
        if (!TextUtils.isEmpty(keyValue.unit)) {
            text.append(keyValue.unit).append("\n");
        }
        text.append(keyValue.value);

        if (pensionPlan.first_set_info != null) {
            KeyValue fundTil = KeyValueUtil.findById(pensionPlan.first_set_info.fund_saving, "fund_tip");
            if (fundTil != null) {
                text.append("\n").append(fundTil.key);
            }
            if (payDateItem != null) {
                payDateItem.setItemData(keyValue.key, null, null, null);
            }
            firstSetPayDateHintText.setText(StringFormatUtil.applyColorTags(text.toString(), Util.getColorSafe(this,
                    R.color.g_red)));
        } else {
            KeyValue dateTip = KeyValueUtil.findById(pensionPlan.infos, "pay_date_tip");
            if (dateTip != null) {
                text.append("\n").append(dateTip.key);
            }
            // In modify mode the row is an injected view, so it is written without a null check.
            payDateViewItem.setItemData(keyValue.key, null, null, null);
            payDateHintText.setText(StringFormatUtil.applyColorTags(text.toString(), Util.getColorSafe(this,
                    R.color.g_red)));
        }
    }

    /**
     * Makes card the current pay card and rechecks the button. The payment row then shows either
     * the bank name joined with the masked number plus the card's tip, or the add_bank prompt when
     * card is null, and the branch-bank row is toggled last. paymentItem must already exist;
     * bindFirstSetInfo creates it.
     */
    private void selectPayCard(BankCard card) {
        payBankCard = card;
        updateSubmitButton();
        // 在缺卡或卡号发生变化时更新支付卡显示
        String title = getString(R.string.add_bank);
        String msg = null;
        if (payBankCard != null) {
            title = StringUtil.concatNonEmpty(payBankCard.bank_name, payBankCard.formatMaskNumber());
            msg = payBankCard.tip;
        }
        paymentItem.setItemData(title, msg, null, null);
        updateBranchBankView();
    }

    /**
     * The branch-bank row shows only for a card that is neither bound to an asset nor already has
     * a fund account, and the payment row's divider appears with it. The row reads please_choose
     * until the card's branch_bank has a province or a city; after that it shows them joined by
     * concatNonEmpty with a comma.
     */
    private void updateBranchBankView() {
        if (payBankCard == null) {
            paymentItem.setDividerVisible(false);
            branchBankItem.setVisibility(View.GONE);
            return;
        }
        if (payBankCard.is_bound_to_asset || payBankCard.has_open_fund_acco) {
            paymentItem.setDividerVisible(false);
            branchBankItem.setVisibility(View.GONE);
            return;
        }
        paymentItem.setDividerVisible(true);
        branchBankItem.setVisibility(View.VISIBLE);
        branchBankItem.setDividerVisible(false);
        if (payBankCard.branch_bank == null || (TextUtils.isEmpty(payBankCard.branch_bank.province) && TextUtils
                .isEmpty(payBankCard.branch_bank.city))) {
            branchBankItem.setItemData(getString(R.string.branch_bank_address), getString(R.string.please_choose), null, branchBankClickListener);
        } else {
            // 设置分行信息
            String branchBankAddress = StringUtil.concatNonEmpty(payBankCard.branch_bank.province, ",", payBankCard.branch_bank.city);
            branchBankItem.setItemData(getString(R.string.branch_bank_address), branchBankAddress, null, branchBankClickListener);
        }
    }

    /**
     * The button needs a plan, a card and a checked protocol. First-set mode also needs a fund
     * account or any non-null branch_bank, even one with empty fields. Modify mode also needs the
     * trimmed input to pass RuleUtil.matchRule("string", …).
     */
    private void updateSubmitButton() {
        if (pensionPlan == null) {
            setButtonEnabled(false, investButton);
            return;
        }
        boolean enabled = true;
        enabled &= payBankCard != null;
        enabled &= protocolView.isChecked();
        if (pensionPlan.first_set_info != null) {
            // For example, a card with has_open_fund_acco false and a null branch_bank keeps the
            // button off until a branch is chosen, because the 3005 result creates a branch_bank.
            enabled &= (payBankCard != null && (payBankCard.has_open_fund_acco || payBankCard.branch_bank != null));
            setButtonEnabled(enabled, investButton);
        } else {
            // The text is trimmed before matching, so " 100 " is checked as "100".
            String input = amountInputEdit.getText().toString().trim();
            enabled &= RuleUtil.matchRule("string", input);
            setButtonEnabled(enabled, investButton);
        }
    }

    /**
     * Non-OK results are ignored. 3001 returns from the card list and swaps in the card and its
     * protocol, and 3006 sets the returned card. 7302 and 7016 call verifyTradePassword. 3004 and
     * 3005 copy the returned bank, phone and number into trackingParams and into the current card,
     * 3005 also copies province and city, and both go on to the password when the card has a fund
     * account. 7305 places the order again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 3001) {
            // The card list may have changed the user's cards, so the snapshot is refreshed
            // whenever that screen returns OK.
            if (QxfApplication.getCurrentUser().success_pay_bank_cards != null) {
                successPayBankCards = (BankCard[]) QxfApplication.getCurrentUser().success_pay_bank_cards.clone();
            }
            if (data != null && data.getExtras() != null && data.getExtras().containsKey("bank_card")) {
                BankCard bankCard = (BankCard) data.getExtras().get("bank_card");
                selectPayCard(bankCard);
                // Same rule as in bindPlanViews: a protocol from the new card's bank wins over the
                // plan's own.
                ProtocolEntity protocolEntity = pensionPlan.protocol_entity;
                if (bankCard != null && bankCard.bank != null && bankCard.bank.protocol_entity != null) {
                    protocolEntity = bankCard.bank.protocol_entity;
                }
                bindProtocol(protocolEntity, protocolView);
            }
        } else if (requestCode == 3006) {
            selectPayCard((BankCard) data.getSerializableExtra("bank_card"));
        } else if (requestCode == 7302) {
            verifyTradePassword();
        } else if (requestCode == 7016) {
            verifyTradePassword();
        } else if (requestCode == 3004) {
            Bank bank = (Bank) data.getSerializableExtra("bank");
            String phone = data.getStringExtra("phone");
            String bankCardNumber = data.getStringExtra("bank_card_number");
            // The phone stored here later becomes the phone field of both fund-account requests.
            trackingParams.put("bank_id", String.valueOf(bank.bank_id));
            trackingParams.put("phone", phone);
            trackingParams.put("bank_card_number", bankCardNumber);
            // Edits the current card in place instead of replacing it, so payBankCard must already
            // be set when this result arrives.
            payBankCard.bank_name = bank.bank_name;
            payBankCard.bank_id = bank.bank_id;
            payBankCard.bank_card_mask_number = bankCardNumber;
            selectPayCard(payBankCard);
            if (payBankCard.has_open_fund_acco) {
                verifyTradePassword();
            }
        } else if (requestCode == 3005) {
            Bank bank = (Bank) data.getSerializableExtra("bank");
            String phone = data.getStringExtra("phone");
            String bankCardNumber = data.getStringExtra("bank_card_number");
            String province = data.getStringExtra("province");
            String city = data.getStringExtra("city");
            trackingParams.put("bank_id", String.valueOf(bank.bank_id));
            trackingParams.put("phone", phone);
            trackingParams.put("bank_card_number", bankCardNumber);
            trackingParams.put("province", province);
            trackingParams.put("city", city);
            payBankCard.bank_name = bank.bank_name;
            payBankCard.bank_id = bank.bank_id;
            payBankCard.bank_card_mask_number = bankCardNumber;
            // Creates a branch_bank object so province and city have somewhere to go. A non-null
            // branch_bank also satisfies the first-set check in updateSubmitButton.
            if (payBankCard.branch_bank == null) {
                payBankCard.branch_bank = new BranchBankInfo();
            }
            payBankCard.branch_bank.province = province;
            payBankCard.branch_bank.city = city;
            selectPayCard(payBankCard);
            if (payBankCard.has_open_fund_acco) {
                verifyTradePassword();
            }
        } else if (requestCode == 7305) {
            // 7305 is the request code that requestPlanOrder passes to showAlertFromResponse, so
            // returning from that alert retries the order.
            requestPlanOrder();
        }
    }

    @Override
    protected void confirmGiveUp() {
        showConfirmDialog(getString(R.string.confirm_give_up_save_money_plan));
    }

    /**
     * A card with an open fund account goes straight to the password step. Otherwise an order is
     * placed first, and the password step follows once the SMS dialog reports success.
     */
    private void submitPlan() {
        if (payBankCard.has_open_fund_acco) {
            verifyTradePassword();
        } else {
            requestPlanOrder();
        }
    }

    /**
     * Converts the amount to cents and shows a progress dialog, which the listener receives. It
     * builds the request with the phone, portfolioPensionId, productId and an action context, then
     * sends it through requestFundAccountSms. return_code 0 stores the pay amount, order id and
     * pay code, adopts the returned card and opens the SMS dialog. Any other code shows the
     * response's alert or goes to handleOrderResponse.
     */
    private void requestPlanOrder() {
        final String inputAmount = DecimalUtil.toCentsString(getInputAmount());
        ProgressDialog progressDialog = DialogUtil.showProgressDialog(this);
        BaseQxfResponseListener responseListener = new BaseQxfResponseListener(this, progressDialog) {
            @Override
            public void onSuccessResponse(JSONObject response) {
                super.onSuccessResponse(response);
                // The default of -1 keeps a response without return_code off the success path.
                int returnCode = response.optInt("return_code", -1);
                if (returnCode == 0) {
                    payAmount = response.optLong("pay_amount");
                    orderId = response.optLong("order_id");
                    payCode = response.optString("pay_code");
                    BankCard bankCard = GsonUtil.getGson().fromJson(response.optString("user_bank_account"), BankCard.class);
                    // The local branch_bank is copied onto the returned card so the branch chosen
                    // on this screen survives when that card replaces payBankCard.
                    if (payBankCard != null) {
                        bankCard.branch_bank = payBankCard.branch_bank;
                    }
                    updateBankCard(bankCard);
                    selectPayCard(bankCard);
                    // The order's return_message is passed on as the dialog's second argument.
                    requestFundAccountCreation(response.optString("return_message", ""));
                    if (QxfApplication.getCurrentUser().success_pay_bank_cards != null) {
                        successPayBankCards = (BankCard[]) QxfApplication.getCurrentUser().success_pay_bank_cards.clone();
                    }
                } else {
                    if (response.has("alert")) {
                        showAlertFromResponse(response, 7305, null);
                        return;
                    }
                    handleOrderResponse(response);
                }
            }

            @Override
            public void onVolleyError(VolleyError error) {
                super.onVolleyError(error);
            }
        };

        CreateFundAccountBean.Builder requestBodyBuilder = buildFundAccountBuilder();
        // The phone is empty unless a phone key was put into trackingParams, as the 3004 and 3005
        // results do.
        final String phoneNumber = trackingParams.containsKey("phone") ? trackingParams.get("phone") : "";
        requestBodyBuilder.phone(phoneNumber).portfolioPensionId(portfolioPensionId).productId(productId).actionContext(1);
        requestFundAccountSms(inputAmount, requestBodyBuilder, responseListener);
    }

    /**
     * Shows the SMS dialog that opens a fund account with the current card. Its message joins a
     * fixed prefix, the bank name, the masked number and activityTitle. The request amount is
     * first_set_info.amount.value in cents, or is built from an empty string when any link in that
     * chain is missing.
     */
    private void requestFundAccountCreation(final String inputAmount) {
        String amount = pensionPlan != null && pensionPlan.first_set_info != null
                && pensionPlan.first_set_info.amount != null ? pensionPlan.first_set_info.amount.value : "";
        String accountComment = StringUtil.concatNonEmpty("开通基金账户，并使用", payBankCard.bank_name, payBankCard.formatMaskNumber(), activityTitle);
        CreateFundAccountBean.Builder requestBuilder = buildFundAccountBuilder();
        final String phoneNumber = trackingParams.containsKey("phone") ? trackingParams.get("phone") : "";
        requestBuilder.amount(DecimalUtil.toCentsString(amount)).phone(phoneNumber).portfolioPensionId(portfolioPensionId).productId(productId).actionContext(1);
        showFundAccountSmsDialog(accountComment, inputAmount, requestBuilder, new OnCreateFundAccountCallback() {
            @Override
            public void onSuccess(Bundle bundle) {
                // On success the returned card replaces the current one, the snapshot is
                // refreshed, and the flow continues to the trade password.
                if (bundle.getSerializable("bank_card") != null) {
                    selectPayCard((BankCard) bundle.getSerializable("bank_card"));
                }
                if (QxfApplication.getCurrentUser().success_pay_bank_cards != null) {
                    successPayBankCards = (BankCard[]) QxfApplication.getCurrentUser().success_pay_bank_cards.clone();
                }
                verifyTradePassword();
            }

            @Override
            public void onFailure(Bundle bundle) {
                JSONObject response;
                try {
                    // On failure the bundle's result string is parsed and handled like an order
                    // reply; a string that is not valid JSON is only printed.
                    response = new JSONObject(bundle.getString("result"));
                    handleOrderResponse(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * 7016 is handed to runIfReadyWithRequest, and onActivityResult answers 7016 by calling this
     * method again. The password entered goes to requestPlanWithPassword.
     */
    private void verifyTradePassword() {
        AmountUtil.runIfReadyWithRequest(SetPensionPlanActivity.this, 7016,
                () -> showTradePasswordInput(getToolbarTitleText(), this::requestPlanWithPassword));
    }

    /**
     * Returns "0" when there is no plan; otherwise the trimmed text of amountInputEdit, which both
     * modes fill.
     */
    private String getInputAmount() {
        if (pensionPlan == null) {
            return "0";
        }
        return getTrimmedText(amountInputEdit);
    }

    /**
     * Reads selectedPayDate.id and payBankCard.user_bank_account_id without checks, so both must
     * be set before the password is entered. The amount is sent in cents.
     */
    private void requestPlanWithPassword(String tradePassword) {
        Map<String, String> params = new HashMap<>();
        params.put("pay_date", selectedPayDate.id);
        params.put("amount", DecimalUtil.toCentsString(getInputAmount()));
        params.put("portfolio_pension_id", StringUtil.longToString(portfolioPensionId));
        params.put("user_bank_account_id", "" + payBankCard.user_bank_account_id);
        params.put("trade_password", tradePassword);
        CommonHttper.requestWithParams(URLConfig.pensionPlanSubmitUrl, params,
                new ResponseListener(this, DialogUtil.showPayProgressDialog(this)) {
                    @Override
                    protected void onSuccess(JSONObject response) {
                        int returnCode = response.optInt("return_code");
                        String returnMessage = response.optString("return_message");
                        // On success, posts OnPensionUpdateEvent so EventBus subscribers learn the
                        // plan changed, then moves to the result step.
                        if (returnCode == 0) {
                            EventBus.getDefault().post(new OnPensionUpdateEvent());
                            goToPlanResult(response);
                        } else if (returnCode == 510) {
                            Intent intent = new Intent(SetPensionPlanActivity.this, PortfolioPlanPendingActivity.class);
                            intent.putExtra("pay_result", (Serializable) GsonUtil.fromJson(response.toString(), PayResult.class));
                            startActivity(intent);
                        } else if (response.has("alert")) {
                            // 7302 comes back through onActivityResult, which restarts the
                            // password step.
                            showAlertFromResponse(response, 7302, null);
                        } else if (!TextUtils.isEmpty(returnMessage)) {
                            String actionTitle = getString(R.string.bt_confirm);
                            DialogUtil.buildMessageDialog(SetPensionPlanActivity.this, returnMessage, actionTitle, (dialog, which) -> {
                                TrackingUtil.trackClick(SetPensionPlanActivity.this,
                                        StringUtil.concatNonEmpty(returnMessage, "-", actionTitle));
                            });
                        }
                    }

                    @Override
                    protected boolean interceptError(VolleyError error) {
                        return false;
                    }
                });
    }

    /**
     * 1601 and 1606 store the order fields and the returned card just as a successful order does.
     * 1611 shows the message and opens the branch chooser on confirm. Any other code goes to
     * handleBankCardError with the masked number when it is longer than four characters, and with
     * an empty string otherwise.
     */
    private void handleOrderResponse(JSONObject response) {
        int returnCode = response.optInt("return_code", -1);
        String returnMessage = response.optString("return_message", "");
        switch (returnCode) {
            case 1601:
            case 1606:
                payAmount = response.optLong("pay_amount");
                orderId = response.optLong("order_id");
                payCode = response.optString("pay_code");
                BankCard bankCard = GsonUtil.getGson().fromJson(response.optString("user_bank_account"), BankCard.class);
                updateBankCard(bankCard);
                selectPayCard(bankCard);
                // performClick runs investClickListener again, so a card bound to an asset goes
                // back through the amount check and submitPlan.
                if (payBankCard.is_bound_to_asset) {
                    investButton.performClick();
                }

                break;
            case 1611:
                DialogUtil.buildMessageDialogRes(this, returnMessage, R.string.bt_confirm, (dialog, which) -> {
                    openChooseBranchBank(pensionPlan.disclaimer);
                });
                break;
            default:
                handleBankCardError(response, payBankCard.bank_card_mask_number.length() > 4 ? payBankCard.bank_card_mask_number : "");
                break;
        }
    }

    /**
     * With no plan, or in modify mode, the screen just closes. In first-set mode the result screen
     * opens with the response parsed as a SetPensionPlanResult, and this screen is left open.
     */
    private void goToPlanResult(JSONObject response) {
        if (pensionPlan == null) {
            finish();
            return;
        }
        if (pensionPlan.first_set_info == null) {
            finish();
            return;
        }
        Intent intent = SetPensionPlanResultActivity.createIntent(this, GsonUtil.fromJson(response.toString(), SetPensionPlanResult
                .class), productId, portfolioPensionId, assetId);
        startActivity(intent);
    }

    /**
     * Only afterTextChanged does any work: each edit of the amount, including the setText from the
     * invest callable, reruns updateSubmitButton so the amount rule is rechecked.
     */
    private class InputAmountWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateSubmitButton();
        }

    }
}
