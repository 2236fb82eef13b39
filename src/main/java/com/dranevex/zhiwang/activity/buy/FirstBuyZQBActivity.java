/*
 * Runs a first-purchase screen for a plan product. The user picks one of up to three plans, enters
 * an amount and a card number, chooses a bank and agrees to the protocol, and then an order is
 * placed through createOrder. setupPlans fills the three radio buttons from
 * buyInfo.zanqianbao.plans and tags each button with its plan, so the group listener can read the
 * chosen plan back into selectedPlan, which drives the title and the interest estimate. The text
 * watchers and the protocol checkbox re-run updateBuyButtonState. Activity results fill
 * selectedBank and orderParams, and submitBuy reads them back when it places the order.
 */
package com.dranevex.zhiwang.activity.buy;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.common.annotation.TextOverride;
import com.dranevex.inject.ContentView;
import com.dranevex.inject.ViewInject;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.bankcard.SupportBankListActivity;
import com.dranevex.zhiwang.bean.Bank;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.Coupon;
import com.dranevex.zhiwang.bean.DepositPerMonthBean;
import com.dranevex.zhiwang.bean.ProtocolEntity;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.ui.ClearableEditText;
import com.dranevex.zhiwang.ui.ProtocolView;
import com.dranevex.zhiwang.ui.buy.BonusAndCouponView;
import com.dranevex.zhiwang.util.BuyUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.RuleUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.Map;
import java.util.concurrent.Callable;

@ContentView(R.layout.activity_first_buy_zanqianbao)
public class FirstBuyZQBActivity extends BuyBaseActivity {

  @ViewInject(R.id.cet_amount)
  private ClearableEditText amountEditText;

  @ViewInject(R.id.tv_card_type)
  private TextView cardTypeView;

  @ViewInject(R.id.rl_card_info)
  private RelativeLayout cardInfoLayout;

  @ViewInject(R.id.rg_duration)
  private RadioGroup durationGroup;

  @ViewInject(R.id.rbt_three_months)
  private RadioButton threeMonthsButton;

  @ViewInject(R.id.rbt_six_months)
  private RadioButton sixMonthsButton;

  @ViewInject(R.id.rbt_twelve_months)
  private RadioButton twelveMonthsButton;

  @ViewInject(R.id.tv_amount_hint)
  private TextView amountHintText;

  @ViewInject(R.id.tv_expected)
  private TextView expectedText;

  @ViewInject(R.id.iv_forward)
  private ImageView forwardIcon;

  @ViewInject(R.id.bc_coupon_bonus)
  private BonusAndCouponView couponBonusView;

  @ViewInject(R.id.tv_warning)
  TextView warningText;

  @ViewInject(R.id.protocol_view)
  ProtocolView protocolView;

  @ViewInject(R.id.bt_buy)
  @TextOverride("立即购买")
  Button buyButton;

  /**
   * This field is injected with the same id as cardTypeView, R.id.tv_card_type. The 3001 bank
   * result writes through this field, while updateBankCard and the 3004/3005 results write through
   * cardTypeView.
   */
  @ViewInject(R.id.tv_card_type)
  TextView cardTypeText;

  @ViewInject(R.id.tv_default_card_hint)
  TextView defaultCardHint;

  @ViewInject(R.id.cet_card)
  ClearableEditText cardNumberEditText;

  /**
   * Stays null until setupPlans or the radio group listener assigns a plan. updateTitle and
   * updateInterestEstimate do nothing while it is null, but submitBuy reads plan_id and
   * buy_prod_name from it directly.
   */
  private DepositPerMonthBean.DepositPlan selectedPlan;
  // 选择的银行卡
  private Bank selectedBank;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // initViews must run first because it registers the radio group listener. The setChecked calls
    // in setupPlans then fire that listener, which refreshes the title and the estimate for the
    // checked plan.
    initViews();
    setupPlans();
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);


    // Runs after onCreate, so the title reflects whatever plan setupPlans left selected.
    updateTitle();
  }


  @Override
  protected void onResume() {
    super.onResume();
    ContextUtil.onPageResume(this, amountEditText, cardNumberEditText, getPageName().toString());
  }

  private void initViews() {
    defaultCardHint.setOnClickListener(this);
    buyButton.setOnClickListener(this);
    cardInfoLayout.setOnClickListener(this);

    durationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group,
                                   int checkedId) {
        // Each button's tag holds the plan that setupPlans attached to it. An id outside the three
        // cases leaves selectedPlan unchanged, but the title and estimate are still refreshed.
        switch (checkedId) {
          case R.id.rbt_three_months:
            selectedPlan = (DepositPerMonthBean.DepositPlan) threeMonthsButton.getTag();
            break;
          case R.id.rbt_six_months:
            selectedPlan = (DepositPerMonthBean.DepositPlan) sixMonthsButton.getTag();
            break;
          case R.id.rbt_twelve_months:
            selectedPlan = (DepositPerMonthBean.DepositPlan) twelveMonthsButton.getTag();
            break;
          default:
            break;
        }
        updateTitle();
        // Here the amount goes through StringUtil.normalizeAmount, whereas the amount watcher only
        // prefixes a leading dot. Both paths feed updateInterestEstimate.
        String amountStr = StringUtil.normalizeAmount(amountEditText.getText().toString().trim());
        updateInterestEstimate(amountStr);
      }
    });

    amountEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s,
                                    int start,
                                    int count,
                                    int after) {
      }

      @Override
      public void onTextChanged(CharSequence s,
                                int start,
                                int before,
                                int count) {
      }

      @Override
      public void afterTextChanged(Editable v) {
        // Any edit to the amount re-checks every condition for enabling the buy button, not just
        // the amount.
        updateBuyButtonState();
        String amountStr = v.toString().trim();
        // A leading dot gets a zero in front, so ".5" becomes "0.5" before it reaches the estimate
        // and the coupon view.
        if (amountStr.startsWith(".")) {
          amountStr = "0" + amountStr;
        }
        updateInterestEstimate(amountStr);
        couponBonusView.setAmount(amountStr);
      }
    });

    // Wherever the card number is read for an order or an SMS request, spaces are removed first,
    // so the formatted text never reaches those calls as typed.
    Util.formatBankCardInput(cardNumberEditText);
    cardNumberEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s,
                                    int start,
                                    int count,
                                    int after) {
      }

      @Override
      public void onTextChanged(CharSequence s,
                                int start,
                                int before,
                                int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        updateBuyButtonState();
      }
    });

    // 温馨提示
    if (!TextUtils.isEmpty(buyInfo.buy_warn)) {
      warningText.setVisibility(View.VISIBLE);
      warningText.setText(buyInfo.buy_warn);
    } else {
      warningText.setVisibility(View.GONE);
    }
    // 服务协议
    protocolView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView,
                                   boolean isChecked) {
        updateBuyButtonState();
      }
    });
    // The protocol starts from buyInfo. A bank picked on the 3001 result may replace it with that
    // bank's own protocol_entity.
    bindProtocol(buyInfo.protocol_entity, protocolView);

    // The coupon view starts from amount "0" because no amount has been typed yet; the amount
    // watcher updates it later.
    couponBonusView.init(couponInfo, bonusInfo, buyButton, "0");
    couponBonusView.setOnCouponClickListener(this);

    // 设置默认的优惠券
    if (couponInfo != null && couponInfo.suitable_coupons != null && couponInfo.suitable_coupons.length > 0
        && couponInfo.default_coupon != null) {
      // The default coupon is applied only when couponInfo lists at least one suitable coupon and
      // also names a default. The coupon view is refreshed in either case.
      selectedCoupon = couponInfo.default_coupon;
      couponBonusView.setCoupon(selectedCoupon);
    }
    refreshCoupons();
  }

  private void setupPlans() {
    // -1 means the intent named no plan. Only values of 0 or more are compared against plan ids
    // below.
    int targetPlanId = getIntent().getIntExtra("plan_id", -1);

    // When zanqianbao is null, this whole block is skipped: no plan buttons are filled, no default
    // card is loaded and the close icon is not set.
    if (buyInfo.zanqianbao != null) {
      amountHintText.setText(buyInfo.input_amount.key);
      amountEditText.setHint(buyInfo.input_amount.value);

      if (buyInfo.zanqianbao.plans.length > 0) {
        threeMonthsButton.setText(buyInfo.zanqianbao.plans[0].choose_period.value);
        threeMonthsButton.setVisibility(View.VISIBLE);
        threeMonthsButton.setTag(buyInfo.zanqianbao.plans[0]);
        // The first plan is always checked first as the fallback. If a later plan matches, the
        // radio group's single choice replaces it. Example: targetPlanId 7 with plans[2].plan_id 7
        // leaves selectedPlan as plans[2] and the twelve-month button checked.
        selectedPlan = buyInfo.zanqianbao.plans[0];
        threeMonthsButton.setChecked(true);

      }
      if (buyInfo.zanqianbao.plans.length > 1) {
        sixMonthsButton.setText(buyInfo.zanqianbao.plans[1].choose_period.value);
        sixMonthsButton.setVisibility(View.VISIBLE);
        sixMonthsButton.setTag(buyInfo.zanqianbao.plans[1]);

        // When the intent names a target plan, selected_plan_id from the server is ignored. A
        // target that matches no plan leaves the first plan selected.
        if (targetPlanId >= 0) {
          if (buyInfo.zanqianbao.plans[1].plan_id == targetPlanId) {
            selectedPlan = buyInfo.zanqianbao.plans[1];
            sixMonthsButton.setChecked(true);
          }
        } else if (buyInfo.zanqianbao.plans[1].plan_id == buyInfo.zanqianbao.selected_plan_id) {
          selectedPlan = buyInfo.zanqianbao.plans[1];
          sixMonthsButton.setChecked(true);
        }
      }
      if (buyInfo.zanqianbao.plans.length > 2) {
        twelveMonthsButton.setText(buyInfo.zanqianbao.plans[2].choose_period.value);
        twelveMonthsButton.setVisibility(View.VISIBLE);
        twelveMonthsButton.setTag(buyInfo.zanqianbao.plans[2]);

        if (targetPlanId >= 0) {
          if (buyInfo.zanqianbao.plans[2].plan_id == targetPlanId) {
            selectedPlan = buyInfo.zanqianbao.plans[2];
            twelveMonthsButton.setChecked(true);
          }
        } else {
          if (buyInfo.zanqianbao.plans[2].plan_id == buyInfo.zanqianbao.selected_plan_id) {
            selectedPlan = buyInfo.zanqianbao.plans[2];
            twelveMonthsButton.setChecked(true);
          }
        }
      }


      if (TextUtils.isEmpty(buyInfo.card_tip)) {
        // INVISIBLE keeps the hint's space in the layout, while updateBankCard uses GONE when
        // there is no card.
        defaultCardHint.setVisibility(View.INVISIBLE);
      } else {
        defaultCardHint.setVisibility(View.VISIBLE);
      }

      // Shows the estimate for a zero amount until the user types one.
      updateInterestEstimate("0");

      loadDefaultBankCard();
      setHomeIcon(R.drawable.icon_action_close);
    }

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        ContextUtil.onPageBack(this, getPageName().toString());
        showCancelDialog();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode,
                           KeyEvent event) {
    // Checking for a repeat count of 0 means a held back key opens the dialog only once. Returning
    // true consumes the key, so leaving the screen depends on the dialog's choice.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
      ContextUtil.onPageBack(this, getPageName().toString());
      showCancelDialog();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  private void showCancelDialog() {
    // The dialog's message and both button labels come from shared preferences, and the button
    // labels are also sent as the tracked "status".
    final String title = SharedPrefsUtil.getString("cancel_action_tip");
    final String cancelTxt = SharedPrefsUtil.getString("cancel_action_cancel");
    final String confirmTxt = SharedPrefsUtil.getString("cancel_action_confirm");
    showDialogSafely(DialogUtil.builder(this)
        .setMessage(title)
        .setNegativeButton(cancelTxt, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog,
                              int which) {
            Map<String, String> properties = getTrackingProperties();
            properties.put("status", cancelTxt);
            properties.put("process", "首次购买");
            TrackingUtil.trackEvent(FirstBuyZQBActivity.this, "recheck", "", properties);
            // Only the negative button leaves the purchase, through cancelBuy. The positive button
            // records the tracking event and does nothing else.
            cancelBuy();
          }
        })
        .setPositiveButton(confirmTxt, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog,
                              int which) {
            Map<String, String> properties = getTrackingProperties();
            properties.put("process", "首次购买");
            properties.put("status", confirmTxt);
            TrackingUtil.trackEvent(FirstBuyZQBActivity.this, "recheck", "", properties);
          }

        }).create());
  }

  private void refreshCoupons() {
    couponBonusView.refresh();
  }


  private void updateTitle() {
    // With no plan selected, the current title and subtitle stay as they are.
    if (selectedPlan != null) {
      setTitle(selectedPlan.buy_prod_name);
      setSubTitle((CharSequence) selectedPlan.buy_sub_title);
    }
  }

  private void updateBankCard(BankCard card) {
    // Stores the card in the inherited bankCard field. The enable check run next reads
    // selectedBank, which this method does not change.
    bankCard = card;

    updateBuyButtonState();

    // With no card, the hint is hidden and the label offers "choose" if the user has any
    // successfully paid cards, otherwise "add". With a card, the hint shows buyInfo.card_tip and
    // the label is left unchanged.
    if (bankCard == null) {
      defaultCardHint.setVisibility(View.GONE);

      User user = QxfApplication.getUser();
      if (user.success_pay_bank_cards != null && user.success_pay_bank_cards.length != 0) {
        cardTypeView.setText(R.string.choose_bank);
      } else {
        cardTypeView.setText(R.string.add_bank);
      }
    } else {
      defaultCardHint.setVisibility(View.VISIBLE);
      defaultCardHint.setText(buyInfo.card_tip);
    }
  }

  private void updateBuyButtonState() {
    // All four conditions must hold: the trimmed amount passes the "string" rule, the protocol is
    // agreed, a bank has been chosen from the bank list, and the trimmed card number passes the
    // same rule.
    setButtonEnabled(RuleUtil.isValid("string", amountEditText.getText().toString().trim())
        && protocolView.isAgreed() && selectedBank != null
        && RuleUtil.isValid("string", cardNumberEditText.getText().toString().trim()), buyButton);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.rl_card_info:
        // Request code 3001 is matched in onActivityResult, where the chosen bank is stored.
        startActivityForResult(createIntent(SupportBankListActivity.class), 3001);
        TrackingUtil.onEvent(this, "Button", "Click", "选择银行卡");
        break;
      case R.id.bt_buy:
        // The callback is handed to checkPayLimit. When called, it replaces the amount with the
        // bank's per-payment maximum and submits. max_amount_per_pay is divided by 100 as a long,
        // so 500099 becomes "5000", dropping the remainder.
        Callable callback = new Callable() {
          @Override
          public Object call() {
            //  取最大支付限额
            amountEditText.setText(String.valueOf(selectedBank.max_amount_per_pay / 100L));
            // Moves the cursor to the end of the rewritten amount.
            amountEditText.setSelection(amountEditText.getText().toString().length());
            submitBuy(0L);
            return null;
          }
        };
        // Submits at once only when checkPayLimit returns true. Otherwise control passes to
        // whatever checkPayLimit does with the callback, given the amount, getMaxPayable and the
        // chosen bank.
        if (checkPayLimit(getInputAmount(amountEditText), getMaxPayable(), selectedBank, callback)) {
          submitBuy(0L);
        }
        break;
      case R.id.rl_coupon:
        Intent intent = createIntent(CouponListActivity.class);
        // The currently chosen coupon is passed to the coupon list only when there is one.
        if (selectedCoupon != null) {
          intent.putExtra("selected_coupon", selectedCoupon);
        }
        startActivityForResult(intent, requestCodeCoupon);
        TrackingUtil.onEvent(this, "Popup", "Show", "优惠券");
        break;
      case R.id.tv_default_card_hint:
        if (buyInfo != null && !TextUtils.isEmpty(buyInfo.card_help_tip)) {
          showDialogSafely(DialogUtil
              .builder(this)
              .setTitle(R.string.exclusive_card_intro_title)
              .setMessage(buyInfo.card_help_tip)
              .setPositiveButtonRes(R.string.bt_confirm, null)
              .create());
          TrackingUtil.onEvent(this, "Button", "Click", "专属银行卡");
        }
        break;
      case R.id.bt_get_sms_code:
        // Sends the card number with spaces removed, the chosen bank's id, an empty string and the
        // input amount. The countdown starts only if an SMS dialog already exists.
        requestSmsCode(cardNumberEditText.getText().toString().replaceAll(" ", ""),
            selectedBank.bank_id,
            "", getInputAmount(amountEditText));
        if (smsCodeDialog != null) {
          smsCodeDialog.startCountDown();
        }
        TrackingUtil.onEvent(this, "Button", "Click", "重发", "短信验证码", null);
        break;
      default:
        super.onClick(v);
    }
  }

  @Override
  protected void onActivityResult(int requestCode,
                                  int resultCode,
                                  Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // A coupon result replaces selectedCoupon only when its extras contain the coupon, then
    // refreshes the coupon view.
    if (requestCode == requestCodeCoupon && resultCode == RESULT_OK && data.getExtras().containsKey
        ("selected_coupon")) {
      selectedCoupon = (Coupon) data.getExtras().get("selected_coupon");
      couponBonusView.setCoupon(selectedCoupon);
      refreshCoupons();
    }

    if (resultCode == RESULT_OK && requestCode == 3001) {
      // A bank's own protocol wins over buyInfo's. bank_id goes into orderParams from a long extra
      // that defaults to 0, so a missing extra is stored as "0".
      selectedBank = (Bank) data.getSerializableExtra("bank");
      ProtocolEntity protocolEntity = buyInfo.protocol_entity;
      if (selectedBank != null && selectedBank.protocol_entity != null) {
        protocolEntity = selectedBank.protocol_entity;
      }
      bindProtocol(protocolEntity, protocolView);
      cardTypeText.setText(data.getStringExtra("bank_name"));
      orderParams.put("bank_id", String.valueOf(data.getLongExtra("bank_id", 0L)));
      updateBuyButtonState();
    } else if (resultCode == RESULT_OK && requestCode == 3004) {
      Bank bank = (Bank) data.getSerializableExtra("bank");
      String phone = data.getStringExtra("phone");
      String bankCardNumber = data.getStringExtra("bank_card_number");
      //取值给下单做准备
      orderParams.put("bank_id", String.valueOf(bank.bank_id));
      orderParams.put("phone", phone);
      orderParams.put("bank_card_number", bankCardNumber);

      // 更新UI
      cardTypeView.setText(bank.bank_name);
      cardNumberEditText.setText(bankCardNumber);
      submitBuy(0L);
    } else if (resultCode == RESULT_OK && requestCode == 3005) {
      Bank bank = (Bank) data.getSerializableExtra("bank");
      String phone = data.getStringExtra("phone");
      String bankCardNumber = data.getStringExtra("bank_card_number");
      String province = data.getStringExtra("province");
      String city = data.getStringExtra("city");

      //取值给下单做准备
      orderParams.put("bank_id", String.valueOf(bank.bank_id));
      orderParams.put("phone", phone);
      orderParams.put("bank_card_number", bankCardNumber);
      orderParams.put("province", province);
      orderParams.put("city", city);

      // 更新UI
      cardTypeView.setText(bank.bank_name);
      cardNumberEditText.setText(bankCardNumber);
      submitBuy(0L);
    }
  }

  private void submitBuy(long serviceFee) {
    // Every order value falls back when its key is missing: bank id to 0, and phone, province and
    // city to "". The stored bank id is always written with String.valueOf of a long, so it parses
    // back.
    long bankId = orderParams.containsKey("bank_id") ? Long.parseLong(orderParams.get("bank_id")) : 0L;
    String phone = orderParams.containsKey("phone") ? orderParams.get("phone") : "";

    String province = orderParams.containsKey("province") ? orderParams.get("province") : "";
    String city = orderParams.containsKey("city") ? orderParams.get("city") : "";

    // Spaces are removed before ordering. createOrder also needs selectedPlan to be non-null,
    // because its plan_id and buy_prod_name are passed.
    String cardNumber = cardNumberEditText.getText().toString().replaceAll(" ", "");

    //  下单
    createOrder(getInputAmount(amountEditText), cardNumber, "", 0L, bankId, phone, province, city,
        getBonusId(), selectedPlan.plan_id, serviceFee, selectedPlan.buy_prod_name, true);
  }


  private int getBonusId() {
    // Sends 0 when no bonus is chosen in the coupon view.
    return couponBonusView.getBonus() == null ? 0 : couponBonusView.getBonus().bonus_id;
  }


  private long getMaxPayable() {
    // Converts the input amount with BuyUtil.toCents, then subtracts the discount for the chosen
    // coupon and bonus, both computed from the same input amount.
    return BuyUtil.toCents(getInputAmount(amountEditText))
        - getDiscountAmount(selectedCoupon, getInputAmount(amountEditText), couponBonusView.getBonus());
  }

  private void loadDefaultBankCard() {
    User user = QxfApplication.getUser();
    // 默认使用第一张成功支付过的银行卡
    if (user.success_pay_bank_cards != null && user.success_pay_bank_cards.length != 0) {
      updateBankCard(user.success_pay_bank_cards[0]);
    } else {
      updateBankCard((BankCard) null);
    }
    // The card row is made clickable and shows its arrow whether or not a default card exists, so
    // a bank can always be picked.
    cardInfoLayout.setClickable(true);
    forwardIcon.setVisibility(View.VISIBLE);
  }

  private void updateInterestEstimate(String amountString) {
    // With no plan yet, the estimate text is left unchanged.
    if (selectedPlan == null) {
      return;
    }
    if (TextUtils.isEmpty(amountString)) {
      // An empty amount is estimated as zero instead of failing to parse.
      amountString = "0";
    }
    String totalStr = "";
    double monthInterest = selectedPlan.unit_interest;
    String interest = "";
    try {
      // Interest and total both use the decimal amount. Example:
      // unit_interest 0.005 and "1000" give interest 5 and total 1000 × month_count, or 3000 for a
      // 3-month plan.
      interest = "" + formatMoney(monthInterest * Double.valueOf(amountString).doubleValue());
      totalStr = "" + formatMoney(Double.valueOf(amountString).doubleValue() * selectedPlan.month_count);
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }
    // The template takes the total first and the interest second, and the result is highlighted in
    // red.
    String template = getString(R.string.zanqianbao_interest_estimate);
    expectedText.setText(StringFormatUtil.highlight(String.format(template, totalStr, interest),
        Util.getColor(this, R.color.g_red)));
  }
}
