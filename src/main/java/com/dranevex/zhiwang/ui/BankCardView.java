/*
 * Lets the user pick a bank, type a card number and reserved phone, and choose a branch, keeping
 * the result in one BankCard. Clicks on the bank and branch rows start activities for result
 * through a BaseActivity host. Typing in the card field runs a watcher from BuyUtil that reports
 * to bankLookupListener, and the Bank it parses is written into bankCard and shown by
 * updateBankInfo. setBankCard replaces the whole card and refreshes the labels, the host hears of
 * edits through BankCardListener, and setProduct swaps the watcher so lookups carry the product
 * id.
 */
package com.dranevex.zhiwang.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.bankcard.SupportBankListActivity;
import com.dranevex.zhiwang.activity.buy.ChooseBranchBankActivity;
import com.dranevex.zhiwang.bean.Bank;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.util.BuyUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.RuleUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import org.json.JSONObject;

public class BankCardView extends FrameLayout {
    private View cardTypeLayout;
    private View cardNumLayout;
    private View phoneInfoLayout;
    private View branchBankLayout;

    private TextView cardTypeText;
    private TextView bankLimitTipText;
    private TextView selectedProvinceText;
    private TextView defaultCardHintText;
    private TextView phoneFormatErrorText;

    private LinearLayout defaultCardHintLayout;

    private ClearableEditText cardNumEdit;
    private ClearableEditText phoneEdit;

    private ImageView defaultCardHintImage;
    private ImageView moreInfoImage;

    private Product product;
    /**
     * Card being edited; it stays null until setBankCard or a bank lookup fills it, and
     * isInputValid fails while it is null.
     */
    private BankCard bankCard;

    private BankCardListener listener;
    /**
     * Shared by every watcher that BuyUtil builds here, so replacing the watcher in setProduct
     * keeps the same handling of lookup responses.
     */
    private ResponseListener bankLookupListener;
    /**
     * Kept so setProduct can remove the old watcher before adding a new one; otherwise both would
     * fire on each edit.
     */
    private TextWatcher bankCardWatcher;
    /**
     * Starts true and is cleared by the first setupCardInput call, so later calls return at once.
     */
    private boolean contextHandled = true;


    public BankCardView(Context context) {
        this(context, null);
    }

    public BankCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All three constructors end here; initViews must run before the click listeners below because
     * it assigns the views they are set on.
     */
    public BankCardView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_bank_card, this);
        initViews();

        cardTypeLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Only a BaseActivity host can open the bank list; its result comes back to that
                // activity's onActivityResult under request code 3001, and the click is tracked
                // either way.
                if (context instanceof BaseActivity) {
                    ((BaseActivity) context).startActivityForResult(((BaseActivity) context).createIntentFor(SupportBankListActivity.class), 3001);
                }
                TrackingUtil.trackClick(context, "选择银行卡");
            }
        });

        branchBankLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // A branch depends on the bank, so without one the user gets a prompt instead of
                // the branch screen.
                if (bankCard == null || bankCard.bank == null) {
                    showSelectBankDialog();
                    return;
                }
                if (context instanceof BaseActivity) {
                    Intent intent = ((BaseActivity) context).createIntentFor(ChooseBranchBankActivity.class);
                    // The current card goes to the branch screen, plus the product disclaimer when
                    // a product is set; the result returns under request code 3006.
                    intent.putExtra("bank_card", bankCard);
                    if (product != null) {
                        intent.putExtra("disclaimer", product.disclaimer);
                    }
                    ((BaseActivity) context).startActivityForResult(intent, 3006);
                }
                TrackingUtil.trackClick(context, "填写支行信息");
            }
        });

        defaultCardHintImage.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The help icon does nothing without help text; setBankCard also hides it in that
                // case.
                if (bankCard == null || TextUtils.isEmpty(bankCard.card_help_tip))
                    return;
                if (context instanceof BaseActivity) {
                    ((BaseActivity) context).showManagedDialog(
                            DialogUtil.createAlertBuilder(getContext())
                                    .setTitle(R.string.exclusive_card_intro_title)
                                    .setMessage(bankCard.card_help_tip)
                                    .setPositiveButton(R.string.bt_confirm, null)
                                    .create()
                    );
                }

                TrackingUtil.trackClick(getContext(), StringUtil.objectToString(R.string.personal_bank_card));
            }
        });

        moreInfoImage.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                DialogUtil.createAlertBuilder(getContext())
                        .setTitle(R.string.reserved_phone_explain_title)
                        .setMessage(R.string.reserved_phone_explain_description)
                        .setPositiveButton(R.string.bt_confirm, null)
                        .create()
                        .show();
            }
        });
    }

    private void showSelectBankDialog() {
        DialogUtil.buildMessageDialog(getContext(), "请先选择银行",
                getContext().getString(R.string.bt_confirm), null);
    }

    private void initViews() {
        cardTypeLayout = findViewById(R.id.rl_card_type);
        cardNumLayout = findViewById(R.id.rl_bank_card_num);
        branchBankLayout = findViewById(R.id.rl_fill_branch_bank);
        phoneInfoLayout = findViewById(R.id.rl_bank_phone_info);

        cardTypeText = (TextView) findViewById(R.id.tv_card_type);
        bankLimitTipText = (TextView) findViewById(R.id.tv_bank_limit_tip);
        selectedProvinceText = (TextView) findViewById(R.id.tv_selected_province);
        defaultCardHintText = (TextView) findViewById(R.id.tv_default_card_hint);

        cardNumEdit = (ClearableEditText) findViewById(R.id.cet_card);
        phoneEdit = (ClearableEditText) findViewById(R.id.cet_phone_num);

        defaultCardHintLayout = (LinearLayout) findViewById(R.id.linear_default_card_hint);
        phoneFormatErrorText = (TextView) findViewById(R.id.tv_phone_format_error);
        defaultCardHintImage = (ImageView) findViewById(R.id.img_default_card_hint);
        moreInfoImage = (ImageView) findViewById(R.id.iv_more_info);

        // Watchers run in the order they are added, so on the phone field the formatting watcher
        // runs before the format-error hint and the listener callback.
        Util.setupBankCardInput(cardNumEdit);
        phoneEdit.addTextChangedListener(new PhoneTextWatcher(phoneEdit));
        phoneEdit.addTextChangedListener(new EditTextFormatHint(phoneFormatErrorText, "verify_phone", RuleUtil.RULES));

        cardNumEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reports every edit of the card number to the host, including text set through
                // setBankCardNum.
                if (listener != null) {
                    listener.onCardNumChanged();
                }
            }
        });

        // The cast requires the view's context to be an Activity.
        bankLookupListener = new ResponseListener((Activity) getContext(), null) {
            @Override
            protected void onSuccess(JSONObject response) {
                if (response == null) {
                    return;
                }
                // optString gives an empty string when the key is absent; only a non-null parsed
                // Bank changes bankCard, so a null result leaves it as it was.
                String bankJson = response.optString("bank");
                Bank bank = GsonUtil.fromJson(bankJson, Bank.class);
                if (bank != null) {
                    // A lookup can arrive before any setBankCard, so a fresh card is created to
                    // hold the bank while its other fields keep their defaults.
                    if (bankCard == null) {
                        bankCard = new BankCard();
                    }
                    bankCard.bank = bank;
                    bankCard.bank_id = bank.bank_id;
                    bankCard.bank_name = bank.bank_name;
                    updateBankInfo();
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        };
        // During construction product is still null here, so this first watcher uses product id 0
        // until setProduct replaces it.
        bankCardWatcher = BuyUtil.createBankCardWatcher(product == null ? 0 : product.product_id, bankLookupListener);
        cardNumEdit.addTextChangedListener(bankCardWatcher);

        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null) {
                    listener.onPhoneChanged();
                }
            }
        });
    }

    public void setProduct(Product product) {
        this.product = product;
        // Removing the old watcher first keeps exactly one lookup watcher on the card field.
        cardNumEdit.removeTextChangedListener(bankCardWatcher);
        bankCardWatcher = BuyUtil.createBankCardWatcher(product == null ? 0 : product.product_id, bankLookupListener);
        cardNumEdit.addTextChangedListener(bankCardWatcher);
    }

    /**
     * A null card resets the bank label and hides both tips; otherwise the labels follow the card,
     * and isNotFormat picks how the branch row reads.
     */
    public void setBankCard(BankCard bankCard, boolean isNotFormat) {
        this.bankCard = bankCard;

        if (this.bankCard == null) {
            cardTypeText.setText(R.string.add_bank);
            defaultCardHintText.setText("");

            bankLimitTipText.setVisibility(GONE);
            defaultCardHintImage.setVisibility(GONE);
            return;
        }
        updateBankInfo();

        if (TextUtils.isEmpty(this.bankCard.card_tip)) {
            defaultCardHintText.setText("");
        } else {
            defaultCardHintText.setText(this.bankCard.card_tip);
        }

        if (TextUtils.isEmpty(this.bankCard.card_help_tip)) {
            defaultCardHintImage.setVisibility(GONE);
        } else {
            defaultCardHintImage.setVisibility(VISIBLE);
        }

        if (this.bankCard.branch_bank == null) {
            selectedProvinceText.setText(R.string.please_choose);
        } else {

            // With isNotFormat true the row is built by StringUtil.concatNonEmpty from province, a
            // full-width comma and city; with false it shows the branch name.
            String text = isNotFormat ? StringUtil.concatNonEmpty(this.bankCard.branch_bank.province, "，", this.bankCard.branch_bank.city)
                    : this.bankCard.branch_bank.branch_name;

            selectedProvinceText.setText(text);
        }
    }

    /**
     * Callers must ensure bankCard is non-null, as setBankCard and the lookup handler do. The
     * limit tip prefers the card's own tip over the bank's card_tip key and is hidden when both
     * are empty.
     */
    private void updateBankInfo() {
        if (TextUtils.isEmpty(bankCard.bank_name)) {
            cardTypeText.setText(R.string.add_bank);
        } else {
            cardTypeText.setText(bankCard.bank_name);
        }

        // Each level is null-checked, so a bank without card_tip counts as an empty tip.
        if (TextUtils.isEmpty(bankCard.tip) && (bankCard.bank == null || bankCard.bank.card_tip == null || TextUtils.isEmpty(bankCard.bank.card_tip.key))) {
            bankLimitTipText.setText("");
            bankLimitTipText.setVisibility(GONE);
        } else {
            String cardTip = (bankCard.bank == null || bankCard.bank.card_tip == null) ? "" : bankCard.bank.card_tip.key;
            String text = TextUtils.isEmpty(bankCard.tip) ? cardTip : bankCard.tip;

            bankLimitTipText.setText(text);
            bankLimitTipText.setVisibility(VISIBLE);
        }
    }

    /**
     * A null or empty number clears the field; setText also fires the phone watchers and so
     * onPhoneChanged.
     */
    public void setBankCardPhone(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber))
            phoneEdit.setText("");
        else
            phoneEdit.setText(phoneNumber);
    }

    public String getBankCardNum() {
        // Trims and removes every space, so "6222 0200 1234 5678" becomes "6222020012345678".
        return cardNumEdit.getText().toString().trim().replace(" ", "");
    }

    public String getBankCardPhone() {
        return phoneEdit.getText().toString().trim().replace(" ", "");
    }

    /**
     * SHOW_IMPLICIT lets the system decline to show the keyboard.
     */
    public void focusCardNum() {
        cardNumEdit.requestFocus();
        ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(cardNumEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    public void setBankCardNum(String number) {
        if (!TextUtils.isEmpty(number))
            cardNumEdit.setText(number);
        else
            cardNumEdit.setText("");
    }

    /**
     * True only when a card with a bank name and a branch exists, the stripped card number passes
     * the "string" rule and the stripped phone passes isValidPhone; a lookup sets no branch, so it
     * never makes the input valid by itself.
     */
    public boolean isInputValid() {
        return bankCard != null
                && bankCard.bank_name != null
                && RuleUtil.matchRule("string", getBankCardNum()) && bankCard.branch_bank != null
                && RuleUtil.isValidPhone(getBankCardPhone());
    }

    public interface BankCardListener {
        void onCardNumChanged();

        void onPhoneChanged();
    }

    public void setBankCardListener(BankCardListener listener) {
        this.listener = listener;
    }

    public void setupCardInput(Context context, EditText idEdit, String idNumber) {
        // Guarded so the tracking hookup happens once per view, however often the host calls this.
        if (!contextHandled) return;
        contextHandled = false;
        ContextUtil.trackPurchaseInputs(context, idEdit, cardNumEdit, idNumber);
    }
}
