/*
 * Screen that sets up a recurring investment plan for a portfolio from a HousePlan passed in the
 * launching intent. onCreate reads the extras and, when the plan has first-set info, binds labels,
 * fee, pay date, payment card, branch bank, protocol and confirm button from keyed KeyValue
 * entries. The inherited payBankCard, plus selectedPayDate, inputAmount and trackingParams, is
 * shared state that every later step reads. Confirming either goes straight to the trade-password
 * prompt, or first opens a fund account through an SMS confirmation flow. The password then
 * submits the plan and opens the result screen, and child screens report back through request
 * codes routed in onActivityResult.
 */
package com.dranevex.zhiwang.activity.buy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.bankcard.UserBankCardsActivity;
import com.dranevex.zhiwang.activity.result.SetHousePlanResultActivity;
import com.dranevex.zhiwang.bean.Bank;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.BranchBankInfo;
import com.dranevex.zhiwang.bean.CreateFundAccountBean;
import com.dranevex.zhiwang.bean.HousePlan;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PayResult;
import com.dranevex.zhiwang.bean.ProtocolEntity;
import com.dranevex.zhiwang.dialog.FundAutoInvestPeriodDateDialog;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.ItemView;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.ProtocolView;
import com.dranevex.zhiwang.util.BuyUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Layout(value=R.layout.activity_set_house_plan)
public class SetHousePlanActivity extends BuyBaseActivity{

    /**
     * Set only when the plan has a "page_title" entry and passed to the result screen, so it stays
     * null otherwise.
     */
    private String pageTitle;
    /**
     * Starts as the intent extra, is replaced by the "product_id" entry when present, and is sent
     * with fund account requests.
     */
    private long productId;
    private long portfolioHouseId;

    /**
     * Source of everything the screen shows; without it or its first_set_info nothing is bound.
     */
    private HousePlan housePlan;

    @InjectView(value=R.id.v_protocol)
    private ProtocolView protocolView;

    @InjectView(value=R.id.v_period)
    private ItemView periodView;
    @InjectView(value=R.id.linear_product_composition)
    private LinearLayout productCompositionLayout;
    @InjectView(value=R.id.v_date)
    private ItemView dateView;
    @InjectView(value=R.id.v_pay_mode)
    private ItemView payModeView;

    @InjectView(value=R.id.tv_fee)
    private TextView feeText;

    @InjectView(value=R.id.v_branch_bank)
    private ItemView branchBankView;

    @InjectView(value=R.id.tv_pay_date_hint)
    private TextView payDateHintText;
    @InjectView(value=R.id.tv_bank_card_hint)
    private TextView bankCardHintText;

    @InjectView(value=R.id.linear_disclaimer_container)
    private LinearLayout disclaimerContainer;

    @InjectView(value=R.id.btn_confirm)
    private Button confirmButton;

    /**
     * Always one of housePlan.pay_date's entries; its id is sent as "pay_date" and a null value
     * stops submission with a message dialog.
     */
    private KeyValue selectedPayDate;
    /**
     * The "input_amount" entry: key and value are shown and appended to the SMS summary, extra is
     * the amount sent, and null means an amount of "0".
     */
    private KeyValue inputAmount;

    /**
     * Kept so a second open of the picker first dismisses the one already showing.
     */
    private FundAutoInvestPeriodDateDialog periodDateDialog;

    /**
     * The extra keys written here must match the ones readPlanExtras reads back; housePlan goes in
     * through the Serializable overload.
     */
    public static Intent createIntent(Context context,
                                      long portfolioHouseId,
                                      HousePlan housePlan,
                                      long productId) {
        Intent intent = new Intent(context,
                                   SetHousePlanActivity.class);
        intent.putExtra("portfolio_house_id",portfolioHouseId);
        intent.putExtra("house_plan",housePlan);
        intent.putExtra("product_id",productId);
        return intent;
    }

    /**
     * Without a plan or its first_set_info nothing is bound, so the confirm button gets no click
     * listener and the rows keep their layout defaults.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readPlanExtras();

        if (housePlan != null && 
            housePlan.first_set_info != null) {

            // This has to run after readPlanExtras, which is what reads housePlan, productId
            // and portfolioHouseId from the intent.
            showPlanViews();
            return;
        }
    }

    /**
     * Prefixes the fixed string to the toolbar title text, so a title "T" gives "定投T".
     */
    @Override
    public String getPageTitle() {
        return "定投" + getToolbarTitleText();
    }

    /**
     * Missing id extras default to 0, and a missing plan leaves housePlan null, which onCreate
     * checks before binding anything.
     */
    private void readPlanExtras() {
        Intent intent = getIntent();

        this.productId = intent.getLongExtra("product_id",
                                             0);
        this.portfolioHouseId = intent.getLongExtra("portfolio_house_id",
                                                    0);
        this.housePlan = (HousePlan)intent.getSerializableExtra("house_plan");

        if (this.housePlan == null || 
            this.housePlan.first_set_info == null) {
        } else {
            // The entry's key holds the id, so it overrides the intent's product_id whenever the
            // entry exists, using whatever StringUtil.parseLongOrZero returns for that key.
            KeyValue kv = KeyValueUtil.findById(this.housePlan.first_set_info.fund_saving,
                                                "product_id");
            if (kv != null) {
                this.productId = StringUtil.parseLongOrZero(kv.key);
            }
        }
    }
    

    private void showPlanViews() {
        // Order matters here. showPaymentMode sets payBankCard through selectPayCard, and
        // showProtocol reads payBankCard to pick the bank's protocol, so showProtocol must stay
        // after it.
        showPageTitle();
        showFirstSetStep();
        showGuaranteeTip(disclaimerContainer, housePlan.disclaimer);
        showProductComposition();
        showFee();
        // Must run before any submission, as this is where selectedPayDate gets its first value.
        showPeriodAndDate();
        showPaymentMode();
        showProtocol();
        showConfirmButton();
    }

    /**
     * 设置页面标题
     */
    private void showPageTitle() {
        // The entry's key is the title text; without it the string resource is used and pageTitle
        // stays unset.
        KeyValue kv = KeyValueUtil.findById(housePlan.first_set_info.fund_saving,
                                            "page_title");
        if (kv != null) {
            this.setTitle(kv.key);
            this.pageTitle = kv.key;
        } else {
            this.setTitle(R.string.set_fund_auto_invest_plan);
        }
    }

    private void showFirstSetStep() {
        View header_first_set_info = findViewById(R.id.header_first_set_info);

        // The header is shown only when step_info exists, with its key in step 1 and its value in
        // step 2.
        if (housePlan.first_set_info.step_info == null) {
            header_first_set_info.setVisibility(View.GONE);
        } else {
            header_first_set_info.setVisibility(View.VISIBLE);
        }

        KeyValue kv = housePlan.first_set_info.step_info;
        if (kv != null) {
            ((TextView)header_first_set_info.findViewById(R.id.tv_step_1)).setText(kv.key);
            ((TextView)header_first_set_info.findViewById(R.id.tv_step_2)).setText(kv.value);
        }
    }

    private void showProductComposition() {
        // Clearing first keeps a repeated call from stacking a second copy of the item.
        productCompositionLayout.setVisibility(View.VISIBLE);
        productCompositionLayout.removeAllViews();

        // Inflated with attachToRoot false, so the item joins the container only through the
        // addView call below.
        View productCompositionItem = LayoutInflater.from(this).inflate(R.layout.item_house_plan_product_composition,productCompositionLayout,false);

        //加载选择信息
        TextView amount_tip_text = (TextView)productCompositionItem.findViewById(R.id.tv_amount_tip);
        TextView amount_value_text = (TextView)productCompositionItem.findViewById(R.id.tv_amount_value);

        KeyValue kv = KeyValueUtil.findById(housePlan.first_set_info.fund_saving,
                                            "input_amount");
        // Stored even when null, which later makes the requested amount "0" and leaves the amount
        // out of the SMS summary.
        this.inputAmount = kv;
        if (kv == null) {
        } else {
            amount_tip_text.setText(kv.key);
            amount_value_text.setText(kv.value);
            productCompositionLayout.addView(productCompositionItem);
        }

        //构造配比项目
        kv = KeyValueUtil.findById(housePlan.first_set_info.composition,
                                   "title");
        if (kv == null) {
        } else {
            ((TextView)productCompositionItem.findViewById(R.id.tv_house_product_title)).setText(kv.key);
        }

        // The container is found through the inflated item, which is added above only with the
        // "input_amount" entry. Detail rows are therefore shown only with that entry.
        ViewGroup productDetailContainer = (ViewGroup)productCompositionItem.findViewById(R.id.house_product_detail_container);
        // Each "detail" entry becomes one row in list order, with the key on the left and the
        // value on the right.
        List<KeyValue> detailList = KeyValueUtil.filterById(housePlan.first_set_info.composition,
                                                            "detail");
        if (detailList == null ||
            detailList.size() <= 0) {
        } else {
            for (KeyValue detail : detailList) {
                View detailItem = LayoutInflater.from(this).inflate(R.layout.item_house_plan_product_detail,
                                                                    productDetailContainer,
                                                                    false);
                TextView tv_right = (TextView)detailItem.findViewById(R.id.tv_right);
                TextView tv_left = (TextView)detailItem.findViewById(R.id.tv_left);
                tv_right.setText(detail.value);
                tv_left.setText(detail.key);
                productDetailContainer.addView(detailItem);
            }
        }
    }

    private void showFee() {
        // The key is the fee text and a non-empty extra is a URL opened on tap, marked by the
        // explain icon.
        final KeyValue fee = KeyValueUtil.findById(housePlan.first_set_info.fund_saving,
                                                   "fee");
        if (fee != null) {
            feeText.setVisibility(View.VISIBLE);
            feeText.setText(fee.key);
            if (!TextUtils.isEmpty(fee.extra)) {
                feeText.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_explain,0);
                feeText.setOnClickListener((View view) -> {
                    ContextUtil.openUrl(this,
                                        fee.extra);
                    TrackingUtil.trackClick(this,
                                            "申购费率说明");
                });
            }  else {
                // An empty extra clears the icon, but the row still shows the fee text.
                feeText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            }
        } else {
            feeText.setVisibility(View.GONE);
        }
    }


    private void showPeriodAndDate() {
        // The period row gets a null listener, so it is display-only; a missing entry hides it.
        KeyValue period = KeyValueUtil.findById(housePlan.first_set_info.fund_saving,
                                                "period");
        if(period == null){
            periodView.setVisibility(View.GONE);
        } else{
            periodView.setItemData(period.key,period.value,null,null);
            periodView.setDividerVisible(true);
        }

        KeyValue date = KeyValueUtil.findById(housePlan.first_set_info.fund_saving,
                                              "date");
        // The "date" entry only supplies the label; the content comes from the selected pay date
        // via selectPayDate.
        String date_key = getString(R.string.fund_auto_invest_date_label);
        if (date != null) {
            date_key = date.key;
        }
        dateView.setItemData(date_key,
                             null,
                             null,
                             (view) -> {
                                 showPayDatePicker();
                                 TrackingUtil.trackClick(this, "定投日期");
                             });
        dateView.setDividerVisible(false);
        // Set before selectPayDate below fills the content text.
        dateView.getStyle().contentTextColor = R.color.color_2798fd;

        // If no default can be found, selectPayDate returns early, leaving the row empty and
        // selectedPayDate null.
        selectDefaultPayDate();
        selectPayDate(this.selectedPayDate);

        // Only this entry's extra is used, as a URL behind the explain icon; the hint text itself
        // comes from the selected pay date's value.
        final KeyValue holdingTime = KeyValueUtil.findById(housePlan.first_set_info.fund_saving,
                                                           "pay_date_tip");
        if (holdingTime == null || 
            TextUtils.isEmpty(holdingTime.extra)) {
            payDateHintText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        } else {
            payDateHintText.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_explain,0);
            payDateHintText.setOnClickListener( (View view) -> {
                ContextUtil.openUrl(this,
                                    holdingTime.extra);
                TrackingUtil.trackClick(this ,"扣款日期说明");
            });
        }
    }

    /**
     * Picks the first pay date whose extra is "1", else the first pay date. For example [A extra
     * "0", B extra "1", C extra "1"] gives B, while [A, C] with no "1" gives A. With no dates,
     * nothing is assigned.
     */
    private void selectDefaultPayDate() {
        if (housePlan == null) {
            return;
        }


        List<KeyValue> recommandPayDateList = KeyValueUtil.filter(housePlan.pay_date,
                                                                  (KeyValue kv) -> {
                                                                      return TextUtils.equals("1",kv.extra);
                                                                  });
        if (recommandPayDateList == null || 
            recommandPayDateList.size() <= 0) {
            if (housePlan.pay_date != null &&
                housePlan.pay_date.length > 0) {
                this.selectedPayDate = housePlan.pay_date[0];
            }
        } else{
            this.selectedPayDate = recommandPayDateList.get(0);
        }
    }

    /**
     * A null argument keeps the previous selection and its display unchanged.
     */
    private void selectPayDate(KeyValue kv) {
        if (kv == null) {
            return;
        }
        this.selectedPayDate = kv;
        dateView.setContentAndHint(kv.key,
                                   null);
        // The value text goes through applyColorTags with the g_red color, falling back per
        // Util.getColorSafe.
        payDateHintText.setText(StringFormatUtil.applyColorTags(kv.value,
                                                                Util.getColorSafe(this, R.color.g_red)));
    }

    /**
     * Labels are the pay dates' keys in array order, so the index the dialog returns maps straight
     * back to housePlan.pay_date[i].
     */
    public void showPayDatePicker() {
        String[] payDates = getPayDateLabels();
        if (payDates == null || 
            payDates.length == 0) {
            // Covers both a null result (no plan or no dates) and a zero-length array.
            DialogUtil.buildMessageDialog(this,
                                          "选择的数据集为空~",
                                          getString(R.string.bt_confirm),
                                          null);
            return;
        }

        if (null != periodDateDialog && periodDateDialog.isShowing()) {
            periodDateDialog.dismiss();
            periodDateDialog = null;
        }

        periodDateDialog = new FundAutoInvestPeriodDateDialog(this, payDates);
        periodDateDialog.setOnActionConfirmClickListener(
                (int i, String s) -> {
                    selectPayDate(housePlan.pay_date[i]);
                });
        periodDateDialog.show();
    }

    /**
     * Returns null when there is no plan or no date array, and an empty array when the array has
     * no entries.
     */
    private String[] getPayDateLabels() {
        if (housePlan == null ||
            housePlan.pay_date == null) {
            return null;
        }

        String arr[] = new String[housePlan.pay_date.length];
        for (int i = 0; i < housePlan.pay_date.length; i++) {
            arr[i] = housePlan.pay_date[i].key;
        }
        return arr;
    }

    private void showPaymentMode() {
        // The "payment" entry only supplies the row label, and the string resource is the
        // fallback.
        KeyValue mode = KeyValueUtil.findById(housePlan.first_set_info.fund_saving,
                                              "payment");
        String title = getString(R.string.pay_mode);
        if (mode != null) {
            title = mode.key;
        }

        // 若定投实际只能按指定银行卡支持，就不让点击了
        BankCard bankCard = BuyUtil.pickDefaultBankCard(true);
        // Styles are set before setItemData so they apply to this bind. The branch bank color is
        // set here because refreshBranchBank, reached through selectPayCard, binds that row
        // afterwards.
        View.OnClickListener onClick = payModeClickListener;
        // A card bound to an asset removes the click listener, so the user cannot open the card
        // picker.
        if(bankCard != null && bankCard.is_bound_to_asset) {
            onClick = null;
        }
        ItemView.Style style = payModeView.getStyle();
        style.contentTextColor = R.color.color_2798fd;
        style.hintTextColor = R.color.color_999999;
        branchBankView.getStyle().contentTextColor = R.color.color_2798fd;
        payModeView.setItemData(title,
                                "",
                                "",
                                onClick);
        // Binds the card's text and the branch bank row, and refreshes the confirm button before
        // showProtocol has attached its listener.
        selectPayCard(bankCard);

        // Unlike the fee and pay date tips, this extra is shown as text in a message dialog rather
        // than opened as a URL.
        final KeyValue cardTip = KeyValueUtil.findById(housePlan.first_set_info.fund_saving,
                                                        "card_tip");
        if (cardTip == null) {
            bankCardHintText.setVisibility(View.GONE);
        } else {
            bankCardHintText.setVisibility(View.VISIBLE);
            bankCardHintText.setText(cardTip.key);
            if (TextUtils.isEmpty(cardTip.extra)) {
                bankCardHintText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            } else {
                bankCardHintText.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_explain,0);
                bankCardHintText.setOnClickListener((View view) -> {
                        DialogUtil.buildMessageDialog(this,
                                                      cardTip.extra,
                                                      getString(R.string.bt_confirm),
                                                      null);
                        TrackingUtil.trackClick(this, "基金专属卡说明");
                    });
            }
        }
    }

    /**
     * Field initializers run at construction, before onCreate, so this listener is ready when
     * showPaymentMode reads it. OnSingleClickListener routes taps to onSingleClick.
     */
    private View.OnClickListener payModeClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            TrackingUtil.trackClick(SetHousePlanActivity.this, getString(R.string.pay_mode));
            Intent intent = createIntentFor(UserBankCardsActivity.class);

            // The picker gets the current card's position from BuyUtil.indexOfBankCard, or 0 when
            // no card is chosen. Its result comes back under 3001.
            if (payBankCard == null) {
                intent.putExtra("select_position", 0);
            } else {
                intent.putExtra("select_position",
                                BuyUtil.indexOfBankCard(payBankCard,
                                                        false));
            }
            startActivityForResult(intent, 3001);
        }
    };

    /**
     * Every card change goes through here, so the confirm button state, the pay mode text and the
     * branch bank row stay in step with payBankCard. A null card shows the add_bank label with no
     * hint. The protocol is not rebound here.
     */
    private void selectPayCard(BankCard bankCard) {
        this.payBankCard = bankCard;
        refreshConfirmButton();
        
        String payModeTitle = getString(R.string.add_bank);
        String payModeSecondaryTitle = null;
        if (payBankCard != null) {
            payModeTitle = 
                StringUtil.concatNonEmpty(payBankCard.bank_name,
                                          payBankCard.formatMaskNumber());
            payModeSecondaryTitle = payBankCard.tip;
        }
        payModeView.setContentAndHint(payModeTitle,
                                      payModeSecondaryTitle);

        refreshBranchBank();
    }

    /**
     * Also tells the user to pick a card when none is chosen, so callers only need the boolean.
     */
    private boolean hasBankCard() {
        boolean result = (payBankCard != null);
        if (!result) {
            DialogUtil.buildMessageDialog(this,
                                          "请先选择银行卡",
                                          getString(R.string.bt_confirm),
                                          null);
        }
        return result;
    }

    /**
     * Tapping the branch bank row opens the branch chooser with the plan's disclaimer, but only
     * once a card is selected.
     */
    private View.OnClickListener disclaimerClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            if(hasBankCard()) {
                openChooseBranchBank(housePlan.disclaimer);
            }
        }
    };


    /**
     * The branch row appears only for a card that is neither bound to an asset nor already has a
     * fund account. The pay mode divider is shown only when that row sits below it.
     */
    private void refreshBranchBank() {
        if (payBankCard == null) {
            payModeView.setDividerVisible(false);
            branchBankView.setVisibility(View.GONE);
        } else if (payBankCard.is_bound_to_asset ||
            payBankCard.has_open_fund_acco) {
            payModeView.setDividerVisible(false);
            branchBankView.setVisibility(View.GONE);
        } else {
            payModeView.setDividerVisible(true);

            branchBankView.setVisibility(View.VISIBLE);
            branchBankView.setDividerVisible(false);

            // Shows the "please choose" prompt when no branch info exists or both province and
            // city are empty; otherwise the two are joined with a comma.
            if (payBankCard.branch_bank == null ||
                (TextUtils.isEmpty(payBankCard.branch_bank.province) &&
                 TextUtils.isEmpty(payBankCard.branch_bank.city))) {
                branchBankView.setItemData(getString(R.string.branch_bank_address),
                                           getString(R.string.please_choose),
                                           null,
                                           disclaimerClickListener);
            } else{
                branchBankView.setItemData(getString(R.string.branch_bank_address),
                                           StringUtil.concatNonEmpty(payBankCard.branch_bank.province,
                                                                     ",",
                                                                     payBankCard.branch_bank.city),
                              null,
                              disclaimerClickListener);
            }
        }
    }

    private void showProtocol() {
        // Toggling the agreement re-evaluates the confirm button, because being checked is one of
        // its conditions.
        protocolView.setOnCheckedChangeListener( (button,isChecked) -> {
                refreshConfirmButton();
            });

        // The selected card's bank protocol takes precedence, and the plan's protocol is the
        // fallback.
        ProtocolEntity bankEntity = housePlan.protocol_entity;
        if (payBankCard != null && 
            payBankCard.bank != null && 
            payBankCard.bank.protocol_entity != null) {
            bankEntity = payBankCard.bank.protocol_entity;
        }

        bindProtocol(bankEntity,
                     protocolView);
    }

    private void showConfirmButton() {
        KeyValue confirmKv = KeyValueUtil.findById(housePlan.first_set_info.fund_saving,
                                                   "button_title");
        if (confirmKv != null) {
            confirmButton.setText(confirmKv.key);
        }
                                                   
        // The button text is read after onConfirmClicked, so tracking records whatever label the
        // button has at that moment.
        confirmButton.setOnClickListener( (View view) -> {
                if (view.getId() == R.id.btn_confirm) {
                    onConfirmClicked();
                    TrackingUtil.trackClick(this, confirmButton.getText().toString());
                }
            });
    }

    /**
     * Enabled only when a card is chosen, the protocol is checked, and the card either already has
     * a fund account or carries branch info. For example, a card with no fund account and a null
     * branch_bank keeps the button disabled until a branch is chosen.
     */
    private void refreshConfirmButton() {
        if (housePlan == null) {
            setButtonEnabled(false,confirmButton);
            return;
        }

        boolean enable = true;
        enable &= (payBankCard != null);
        enable &= protocolView.isChecked();
        enable &= (payBankCard != null && (payBankCard.has_open_fund_acco || payBankCard.branch_bank != null));
        setButtonEnabled(enable,confirmButton);
    }


    /**
     * Non-OK results are ignored. 3001 and 3006 replace the card, 3004 and 3005 edit the current
     * card in place, 7311 reopens the password prompt and 7312 retries fund account creation.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode,
                               resultCode,
                               data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // The card picker result replaces the card first. The protocol is then rebound here
        // because selectPayCard does not touch it.
        if (requestCode == 3001) {
            //选择银行卡
            if (data != null &&
                data.getExtras() != null &&
                data.getExtras().containsKey("bank_card")) {
                Serializable bankCardInfo = (Serializable)data.getExtras().get("bank_card");
                BankCard bankCard = (BankCard)bankCardInfo;
                selectPayCard(bankCard);
                //更改协议内容
                ProtocolEntity bankEntity = housePlan.protocol_entity;
                if (bankCard != null && 
                    bankCard.bank != null && 
                    bankCard.bank.protocol_entity != null) {
                    bankEntity = bankCard.bank.protocol_entity;
                }
                bindProtocol(bankEntity,
                             protocolView);
            }
        } else if (requestCode == 3006) {
            // Unlike 3001, this path replaces the card without rebinding the protocol.
            Serializable bankCardInfo = data.getSerializableExtra("bank_card");
            selectPayCard((BankCard)bankCardInfo);
        } else if (requestCode == 7311) {
            // 7311 is the code passed to showAlertFromResponse by submitHousePlan, so an OK here
            // leads back to password entry.
            promptTradePassword();
        } else if (requestCode == 3004) {
            Serializable bankInfo = data.getSerializableExtra("bank");
            Bank bank = (Bank)bankInfo;
            String phone = data.getStringExtra("phone");
            String bank_card_number = data.getStringExtra("bank_card_number");
            // The phone stored in trackingParams is later read into the fund account builders in
            // requestCreateFundAccount and showFundAccountConfirm.
            trackingParams.put("bank_id",
                               String.valueOf(bank.bank_id));
            trackingParams.put("phone",
                               phone);
            trackingParams.put("bank_card_number",
                               bank_card_number);
            // The card is changed in place and then passed through selectPayCard so the rows and
            // the button pick up the new bank name and number.
            payBankCard.bank_name = bank.bank_name;
            payBankCard.bank_id = bank.bank_id;
            payBankCard.bank_card_mask_number = bank_card_number;
            selectPayCard(payBankCard);
            // Goes straight to the password prompt only when the card already has a fund account;
            // otherwise the user still has to confirm.
            if (payBankCard.has_open_fund_acco) {
                promptTradePassword();
            }
        } else if (requestCode == 3005) {
            Serializable bankInfo = data.getSerializableExtra("bank");
            Bank bank = (Bank)bankInfo;
            String phone = data.getStringExtra("phone");
            String bank_card_number = data.getStringExtra("bank_card_number");
            String province = data.getStringExtra("province");
            String city = data.getStringExtra("city");
            trackingParams.put("bank_id",
                               String.valueOf(bank.bank_id));
            trackingParams.put("phone",
                               phone);
            trackingParams.put("bank_card_number",
                               bank_card_number);
            trackingParams.put("province",
                               province);
            trackingParams.put("city",
                               city);
            payBankCard.bank_name = bank.bank_name;
            payBankCard.bank_id = bank.bank_id;
            payBankCard.bank_card_mask_number = bank_card_number;
            // A card without branch info gets a new BranchBankInfo before province and city are
            // stored, which also meets the confirm button's branch condition.
            if(payBankCard.branch_bank == null) {
                payBankCard.branch_bank = new BranchBankInfo();
            }
            payBankCard.branch_bank.province = province;
            payBankCard.branch_bank.city = city;
            selectPayCard(payBankCard);
            if (payBankCard.has_open_fund_acco) {
                promptTradePassword();
            }
        } else if (requestCode == 7312) {
            // 7312 is the code requestCreateFundAccount passes with an alert, so an OK here
            // retries the same request.
            requestCreateFundAccount();
        }
    }

    /**
     * A card that already has a fund account skips account creation and goes straight to the trade
     * password.
     */
    private void onConfirmClicked() {
        if (payBankCard.has_open_fund_acco) {
            promptTradePassword();
        } else {
            requestCreateFundAccount();
        }
    }

    private void requestCreateFundAccount() {
        // The amount sent is the "input_amount" entry's extra, or "0" when the plan has no such
        // entry.
        String amount = (this.inputAmount == null) ? "0" : StringUtil.objectToString(this.inputAmount.extra);

        ProgressDialog dialog = DialogUtil.showProgressDialog(this);

        BaseQxfResponseListener listener = new BaseQxfResponseListener(this,dialog) {
                @Override
                public void onSuccessResponse(JSONObject result) {
                    super.onSuccessResponse(result);
                    // A response without return_code reads as -1, so it takes the failure branch.
                    int return_code = result.optInt("return_code",-1);
                    if(return_code != 0){
                        if(result.has("alert")){
                            // An alert carries request code 7312, which onActivityResult maps back
                            // to this method.
                            showAlertFromResponse(result,
                                                  7312,
                                                  null);
                        } else{
                            handleOrderResponse(result);
                        }
                    } else{
                        payAmount = result.optLong("pay_amount");
                        orderId = result.optLong("order_id");
                        payCode = result.optString("pay_code");
                        // The server's card replaces the local one, but the branch info chosen on
                        // this screen is copied over first so the branch condition on the confirm
                        // button still holds.
                        BankCard bankCard = GsonUtil.getGson().fromJson(result.optString("user_bank_account"),BankCard.class);
                        if (payBankCard != null) {
                            bankCard.branch_bank = payBankCard.branch_bank;
                        }
                        updateBankCard(bankCard);
                        selectPayCard(bankCard);
                        // The server's return_message becomes the content of the SMS dialog.
                        showFundAccountConfirm(result.optString("return_message",""));
                    }
                }
                @Override
                public void onVolleyError(VolleyError error) {
                    super.onVolleyError(error);
                }
            };

        CreateFundAccountBean.Builder builder = buildFundAccountBuilder();
        builder.phone(trackingParams.containsKey("phone") ? trackingParams.get("phone") : "")
            .portfolioHouseId(this.portfolioHouseId)
            .productId(this.productId)
            .actionContext(1);
        requestFundAccountSms(amount,
                          builder,
                          listener);
    }

    /**
     * The summary joins the fixed text, bank name, masked number and toolbar title, then appends
     * the amount's key and value when present. For example bank "B", number "**12" and title "T"
     * give the fixed text followed by "B", "**12" and "T".
     */
    private void showFundAccountConfirm(String content) {
        String amount = (this.inputAmount == null) ? "0" : this.inputAmount.extra;
        String summary = StringUtil.concatNonEmpty("开通基金账户，并使用",
                                                   payBankCard.bank_name,
                                                   payBankCard.formatMaskNumber(),
                                                   getToolbarTitleText());
        if(this.inputAmount != null) {
            summary = StringUtil.concatNonEmpty(summary,
                                                ",",
                                                this.inputAmount.key,
                                                this.inputAmount.value);
        }
        // Unlike the builder in requestCreateFundAccount, this one also carries the amount.
        CreateFundAccountBean.Builder builder = buildFundAccountBuilder();
        String phone = trackingParams.containsKey("phone") ? trackingParams.get("phone") : "";
        builder.amount(amount)
            .phone(phone)
            .portfolioHouseId(this.portfolioHouseId)
            .productId(this.productId)
            .actionContext(1);
        showFundAccountSmsDialog(summary,
                                      content,
                                      builder,
                                      new OnCreateFundAccountCallback() {
                                          @Override
                                          public void onSuccess(Bundle result) {
                                              // A card returned by the SMS step replaces the
                                              // current one before the password prompt.
                                              if (result.getSerializable("bank_card") != null) {
                                                  selectPayCard((BankCard)result.getSerializable("bank_card"));
                                              }

                                              promptTradePassword();
                                          }
                                          @Override
                                          public void onFailure(Bundle result) {
                                              // The failure bundle carries the raw response as a
                                              // string, which is routed through
                                              // handleOrderResponse. A string that is not valid
                                              // JSON is only printed.
                                              try {
                                                  JSONObject res = new JSONObject(result.getString("result"));
                                                  handleOrderResponse(res);
                                              } catch (JSONException e) {
                                                  e.printStackTrace();
                                              }
                                          }
                                      });
    }

    /**
     * The entered trade password is passed straight to submitHousePlan.
     */
    private void promptTradePassword() {
        showTradePasswordInput(getToolbarTitleText(),
                               (String tradePW) -> {
                                   submitHousePlan(tradePW);
                               });
    }

    private void submitHousePlan(String tradePW) {
        Map<String,String> params = new HashMap<>();
        if (this.selectedPayDate == null) {
            DialogUtil.buildMessageDialog(this,
                                          "选择的数据集为空~",
                                          getString(R.string.bt_confirm),
                                          null);
            return;
        }
        // The pay date's id, not its shown key, is what gets submitted.
        params.put("pay_date",this.selectedPayDate.id);
        params.put("portfolio_house_id",StringUtil.longToString(this.portfolioHouseId));
        params.put("user_bank_account_id",this.payBankCard.user_bank_account_id + "");
        params.put("trade_password",tradePW);
        CommonHttper.requestWithParams(URLConfig.housePlanSubmitUrl,
                                       params,
                                       new ResponseListener(this,DialogUtil.showPayProgressDialog(this)){
                                           @Override
                                           protected boolean interceptError(VolleyError error) {
                                               return false;
                                           }

                                           @Override
                                           protected void onSuccess(JSONObject result) {
                                               // optInt without a default gives 0 when return_code
                                               // is absent, which takes the success branch. The
                                               // account responses above default to -1 instead.
                                               int return_code = result.optInt("return_code");
                                               String messageText = result.optString("return_message");
                                               if(return_code == 0){
                                                   goToResult(result);
                                               } else if(result.has("alert")){
                                                   // Code 7311 routes an OK from the alert back to
                                                   // promptTradePassword through onActivityResult.
                                                   showAlertFromResponse(result,
                                                                         7311,
                                                                         null);
                                               } else if(!TextUtils.isEmpty(messageText)){
                                                   String confirmText = getString(R.string.bt_confirm);
                                                   DialogUtil.buildMessageDialog(SetHousePlanActivity.this,
                                                                                 messageText,
                                                                                 confirmText,
                                                                                 ( di, which ) -> {
                                                                                     TrackingUtil.trackClick(SetHousePlanActivity.this, StringUtil.concatNonEmpty(messageText, "-", confirmText));
                                                                                 });
                                               }
                                           }
                                       });
    }

    private void goToResult(JSONObject result) {
        // The whole response is parsed as the PayResult handed to the result screen, with
        // pageTitle possibly null.
        PayResult payResult = GsonUtil.getGson().fromJson(result.toString(),
                                                          PayResult.class);

        startActivity(SetHousePlanResultActivity.createIntent(SetHousePlanActivity.this,
                                                              this.portfolioHouseId,
                                                              this.pageTitle,
                                                              payResult));
    }

    private void handleOrderResponse(JSONObject result) {
        int return_code = result.optInt("return_code",-1);
        String return_message = result.optString("return_message","");
        String userBankAccount = "";
        switch (return_code) {
        // Codes 1601 and 1606 carry order and card data like a success. For a card bound to an
        // asset, the confirm button is clicked programmatically to continue without user input.
        case 1601:
        case 1606:
            payAmount = result.optLong("pay_amount");
            orderId = result.optLong("order_id");
            payCode = result.optString("pay_code");
            BankCard bankCard = GsonUtil.getGson().fromJson(result.optString("user_bank_account"),BankCard.class);
            updateBankCard(bankCard);
            selectPayCard(bankCard);

            if(payBankCard.is_bound_to_asset) {
                confirmButton.performClick();
            }
            break;
        // 需要显示免责声明并确认
        case 1611:
            DialogUtil.buildMessageDialogRes(this,
                                             return_message,
                                             R.string.bt_confirm,
                                             ( ( dialogInterface, i) -> {
                                                 openChooseBranchBank(housePlan.disclaimer);
                                             } ));
            break;
        default:
            // The masked number is passed to handleBankCardError only when longer than 4
            // characters. For example "****1234" is passed, while "1234" becomes "".
            if (payBankCard.bank_card_mask_number.length() > 4) {
                userBankAccount  = payBankCard.bank_card_mask_number;
            }
            handleBankCardError(result, userBankAccount);
            break;
        }
    }

    /**
     * The give-up prompt embeds the toolbar title text in its question.
     */
    @Override
    protected void confirmGiveUp() {
        showConfirmDialog("确定放弃此次" + getToolbarTitleText() + "?");
    }
}
