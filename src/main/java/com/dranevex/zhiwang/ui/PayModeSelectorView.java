/*
 * A payment-mode widget that inflates one layout and switches between a bank-card pane and an
 * account pane through two tab labels. Clicks on the tabs go through onClick into switchTab, which
 * restyles both labels and toggles the panes. The flag firstBuyMode decides whether the card pane
 * shows the card-number entry or the saved-card row. The chosen tab id is kept in currentTabId and
 * reported to an optional TabHost.OnTabChangeListener. setProduct and setBank fill hint, phone,
 * bank and limit text from data objects, and the remaining clicks are forwarded to listeners the
 * host sets.
 */
package com.dranevex.zhiwang.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.Bank;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.util.BankUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.HashMap;
import java.util.Map;

public class PayModeSelectorView extends LinearLayout implements View.OnClickListener {

    private View rootView;
    private TextView tab1Text;
    private TextView tab2Text;
    private LinearLayout tabContainer;
    private RelativeLayout payByAccountLayout;
    private RelativeLayout cardInfoLayout;
    private TextView leftText;
    private TextView rightText;
    private TextView cardTypeText;
    private TextView bankLimitTipText;
    private TextView virtualAccountHintText;

    private TextView bankNameText;
    private TextView bankLimitText;

    private ClearableEditText cardNumberEdit;
    private ViewGroup inputBankCardLayout;
    private RelativeLayout bankInfoLayout;
    private ImageView moreInfoIcon;
    private LinearLayout phoneNumLayout;
    private ClearableEditText phoneNumEdit;

    /**
     * Saved card shown on the card-type row by updateProductView; when null, that row shows the
     * add-bank text instead.
     */
    private BankCard bankCard;
    private Product product;

    private View.OnClickListener topUpListener;
    private View.OnClickListener chooseBankCardListener;

    private TabHost.OnTabChangeListener tabChangeListener;
    /**
     * Empty until a tab is clicked, then "bank_card" or "virtual_account"; setFirstBuyMode
     * compares against the second value ignoring case.
     */
    private String currentTabId = "";
    /**
     * True shows the card-number entry layout, false shows the saved-card info row; initViews,
     * switchTab and setFirstBuyMode all read it to pick which of the two card layouts to toggle.
     */
    private boolean firstBuyMode = true;

    /**
     * Starts true and is rewritten only by setBank, so isBankSupported reports true until a bank
     * with a card tip has been set.
     */
    private boolean bankSupported = true;

    public PayModeSelectorView(Context context) {
        this(context, null);
    }

    /**
     * Inflating with this view as root attaches the layout's children directly to it, so rootView
     * is this view and every findViewById in initViews searches its own children.
     */
    public PayModeSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.layout_pay_mode_selector, this);
        initViews();
    }

    /**
     * Same steps as the two-argument constructor; the annotation only marks the API level of the
     * superclass constructor it calls.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PayModeSelectorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.layout_pay_mode_selector, this);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PayModeSelectorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOrientation(VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.layout_pay_mode_selector, this);
        initViews();
    }

    /**
     * Looks up every child view, routes five clickable views to onClick, sets the starting card
     * pane and registers input tracking on the card-number field.
     */
    private void initViews() {
        tab1Text = (TextView) rootView.findViewById(R.id.tv_tab1);
        tab2Text = (TextView) rootView.findViewById(R.id.tv_tab2);
        tabContainer = (LinearLayout) rootView.findViewById(R.id.ll_tab);
        payByAccountLayout = (RelativeLayout) rootView.findViewById(R.id.rl_pay_by_account);
        cardInfoLayout = (RelativeLayout) rootView.findViewById(R.id.rl_card_info);
        leftText = (TextView) rootView.findViewById(R.id.tv_left);
        rightText = (TextView) rootView.findViewById(R.id.tv_right);
        cardTypeText = (TextView) rootView.findViewById(R.id.tv_card_type);
        bankLimitTipText = (TextView) rootView.findViewById(R.id.tv_bank_limit_tip);
        virtualAccountHintText = (TextView) rootView.findViewById(R.id.tv_virtual_account_hint);

        bankNameText = (TextView) rootView.findViewById(R.id.tv_bank_name);
        cardNumberEdit = (ClearableEditText) rootView.findViewById(R.id.cet_card);
        inputBankCardLayout = (ViewGroup) rootView.findViewById(R.id.rl_input_bankcard);
        bankInfoLayout = (RelativeLayout) rootView.findViewById(R.id.ll_bank_info);
        moreInfoIcon = (ImageView) rootView.findViewById(R.id.iv_more_info);

        phoneNumLayout = (LinearLayout) rootView.findViewById(R.id.ll_phone_num);
        phoneNumEdit = (ClearableEditText) rootView.findViewById(R.id.cet_phone_num);
        bankLimitText = (TextView) rootView.findViewById(R.id.tv_bank_limit);

        tab1Text.setOnClickListener(this);
        tab2Text.setOnClickListener(this);
        rightText.setOnClickListener(this);
        cardTypeText.setOnClickListener(this);
        moreInfoIcon.setOnClickListener(this);
        // At construction firstBuyMode still holds its initial true, so the entry layout is shown;
        // the else branch matters only when setProduct runs initViews again after the mode
        // changed.
        if (firstBuyMode) {
            cardInfoLayout.setVisibility(GONE);
            inputBankCardLayout.setVisibility(VISIBLE);
        } else {
            cardInfoLayout.setVisibility(VISIBLE);
            inputBankCardLayout.setVisibility(GONE);
        }

        Util.setupBankCardInput(cardNumberEdit);
        Map<String, String> categoryMap = new HashMap<String, String>();
        // If the context is not a BaseActivity, or its page title is null, the exception is caught
        // before anything is put, and tracking still runs with an empty map.
        try {
            categoryMap.put("page", ((BaseActivity) getContext()).getPageTitle().toString());
            categoryMap.put("status", "首购");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ContextUtil.trackInput(getContext(), cardNumberEdit, "input", "银行卡卡号", categoryMap);
    }

    public void setProduct(Product product) {
        // Views are normally found during construction, so this re-lookup runs only if the tab
        // container was missing then.
        if (tabContainer == null) {
            initViews();
        }
        this.product = product;
        updateProductView();
    }

    private void updateProductView() {
        if (product == null) {
            return;
        }
        // Both items are looked up by id among the product's intro items; for the reserved phone
        // the item's key, not its value, becomes the phone text.
        KeyValue phoneNumKeyValue = KeyValueUtil.findById(product.product_intro_items, "reserve_phone");
        KeyValue hintKeyValue = KeyValueUtil.findById(product.product_intro_items, "newuser_buy_tip");
        if (hintKeyValue == null || TextUtils.isEmpty(hintKeyValue.value)) {
            virtualAccountHintText.setVisibility(GONE);
        } else {
            virtualAccountHintText.setVisibility(VISIBLE);
            virtualAccountHintText.setText(hintKeyValue.value);
        }

        // performClick goes through onClick, so it styles the bank-card tab, sets currentTabId to
        // "bank_card" and notifies tabChangeListener before the tab bar is hidden.
        tab1Text.performClick();
        tabContainer.setVisibility(GONE);
        payByAccountLayout.setVisibility(GONE);

        // Without a reserve_phone item the phone row is hidden and cleared, so getReservePhone
        // then returns an empty string and setReservePhone is ignored.
        if (phoneNumKeyValue == null) {
            phoneNumLayout.setVisibility(GONE);
            phoneNumEdit.setText("");
        } else {
            phoneNumLayout.setVisibility(VISIBLE);
            phoneNumEdit.setText(phoneNumKeyValue.key);
        }

        if (bankCard != null) {
            // Bank name and masked number are concatenated with no separator between them.
            String desText = bankCard.bank_name + bankCard.formatMaskNumber();
            cardTypeText.setText(desText);
            if (TextUtils.isEmpty(bankCard.tip)) {
                bankLimitTipText.setText("");
                bankLimitTipText.setVisibility(GONE);
            } else {
                bankLimitTipText.setText(bankCard.tip);
                bankLimitTipText.setVisibility(VISIBLE);
            }
        } else {
            cardTypeText.setText(R.string.add_bank);
        }
    }

    public void setTopUpOnClickListener(View.OnClickListener listener) {
        topUpListener = listener;
    }

    public void setChooseBankCardClickListener(View.OnClickListener listener) {
        chooseBankCardListener = listener;
    }

    /**
     * Note the crossed indexes: the first tab selects index 1 (card pane) and the second tab
     * selects index 0 (account pane).
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_tab1:
                switchTab(1);
                currentTabId = "bank_card";
                if (tabChangeListener != null) {
                    tabChangeListener.onTabChanged(currentTabId);
                }
                break;
            case R.id.tv_tab2:
                switchTab(0);
                currentTabId = "virtual_account";
                if (tabChangeListener != null) {
                    tabChangeListener.onTabChanged(currentTabId);
                }
                break;
            case R.id.tv_right:
                if (topUpListener != null) {
                    topUpListener.onClick(v);
                }
                break;
            case R.id.tv_card_type:
                if (chooseBankCardListener != null) {
                    chooseBankCardListener.onClick(v);
                }
                break;
            // The dialog's confirm button has a null listener, so it only dismisses the dialog.
            case R.id.iv_more_info:
                DialogUtil.createAlertBuilder(getContext())
                        .setTitle(R.string.reserved_phone_explain_title)
                        .setMessage(R.string.reserved_phone_explain_description)
                        .setPositiveButton(R.string.bt_confirm, null)
                        .create().show();
                break;
        }
    }

    /**
     * Index 0 highlights the second tab and shows the account pane; index 1 highlights the first
     * tab and shows a card pane; any other index changes nothing. Only the card layout chosen by
     * firstBuyMode is toggled, and the other one keeps its visibility. Vertical padding is set
     * again after each background change, because applying a background drawable can replace the
     * view's padding with the drawable's own.
     */
    private void switchTab(int index) {
        switch (index) {
            case 0: //余额支付
                tab1Text.setTextColor(Util.getColorSafe(getContext(), R.color.e_hint));
                tab1Text.setBackgroundResource(R.drawable.normal_pay_mode_tab);
                payByAccountLayout.setVisibility(VISIBLE);

                tab2Text.setTextColor(Util.getColorSafe(getContext(), R.color.g_red));
                tab2Text.setBackgroundResource(R.drawable.selected_pay_mode_tab);
                if (firstBuyMode) {
                    inputBankCardLayout.setVisibility(GONE);
                } else {
                    cardInfoLayout.setVisibility(GONE);
                }
                tab1Text.setPadding(0, getContext().getResources().getDimensionPixelSize(R.dimen.margin_10), 0, getContext().getResources().getDimensionPixelSize(R.dimen.margin_10));
                tab2Text.setPadding(0, getContext().getResources().getDimensionPixelSize(R.dimen.margin_10), 0, getContext().getResources().getDimensionPixelSize(R.dimen.margin_10));
                break;
            case 1://银行卡支付
                tab1Text.setTextColor(Util.getColorSafe(getContext(), R.color.g_red));
                tab1Text.setBackgroundResource(R.drawable.selected_pay_mode_tab);
                payByAccountLayout.setVisibility(GONE);

                tab2Text.setTextColor(Util.getColorSafe(getContext(), R.color.e_hint));
                tab2Text.setBackgroundResource(R.drawable.normal_pay_mode_tab);
                if (firstBuyMode) {
                    inputBankCardLayout.setVisibility(VISIBLE);
                } else {
                    cardInfoLayout.setVisibility(VISIBLE);
                }
                tab1Text.setPadding(0, getContext().getResources().getDimensionPixelSize(R.dimen.margin_10), 0, getContext().getResources().getDimensionPixelSize(R.dimen.margin_10));
                tab2Text.setPadding(0, getContext().getResources().getDimensionPixelSize(R.dimen.margin_10), 0, getContext().getResources().getDimensionPixelSize(R.dimen.margin_10));
                break;
        }
    }

    public String getCurrentTabID() {
        return currentTabId;
    }

    /**
     * The listener goes straight onto the bank info row, so a later call replaces the earlier one.
     */
    public void setChooseBankListener(View.OnClickListener listener) {
        bankInfoLayout.setOnClickListener(listener);
    }

    /**
     * A null bank is ignored and keeps the previous name, limit and support state. Otherwise
     * support is reset to true and is recomputed by BankUtil only when a card tip exists. For
     * example, a bank with no card_tip hides the limit line and leaves bankSupported true.
     */
    public void setBank(Bank bank) {
        if (bank == null) {
            return;
        }
        bankSupported = true;
        bankNameText.setText(bank.bank_name);
        if (bank.card_tip == null) {
            bankLimitText.setVisibility(GONE);
            return;
        }
        if (TextUtils.isEmpty(bank.card_tip.key)) {
            bankLimitText.setVisibility(GONE);
        } else {
            bankLimitText.setVisibility(VISIBLE);
            // Tagged parts of the tip's key are colored with the red theme color before display.
            bankLimitText.setText(StringFormatUtil.applyColorTags(bank.card_tip.key, Util.getColorSafe(getContext(), R.color.g_red)));
        }
        bankSupported = BankUtil.isCardTipShown(bank);
    }

    public boolean isBankSupported() {
        return bankSupported;
    }

    public void setCardNumberHint(String hint) {
        cardNumberEdit.setHint(hint);
    }

    /**
     * Setting text here also fires any watchers registered through addCardNumberWatcher.
     */
    public void setCardNumber(String cardNumber) {
        cardNumberEdit.setText(cardNumber);
    }

    public void addCardNumberWatcher(TextWatcher watcher) {
        cardNumberEdit.addTextChangedListener(watcher);
    }

    /**
     * On the account tab only the entry layout is hidden and the info row is left as it was. On
     * any other tab the two card layouts are swapped so that exactly one of them is visible.
     */
    public void setFirstBuyMode(boolean firstBuyMode) {
        this.firstBuyMode = firstBuyMode;
        if(currentTabId.equalsIgnoreCase("virtual_account")){
            inputBankCardLayout.setVisibility(GONE);
        }else{
            cardInfoLayout.setVisibility(firstBuyMode ? GONE : VISIBLE);
            inputBankCardLayout.setVisibility(firstBuyMode ? VISIBLE : GONE);
        }

    }

    /**
     * Returns the field's own Editable, so edits made after this call show through the returned
     * object.
     */
    public Editable getCardNumber() {
        return cardNumberEdit.getText();
    }

    /**
     * Focus is requested first so the soft keyboard opens for the card-number field; the
     * input-method service is fetched from this view's context.
     */
    public void showCardNumberInput() {
        cardNumberEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(cardNumberEdit, 1);
    }

    public void setOnTabChangedListener(TabHost.OnTabChangeListener listener) {
        this.tabChangeListener = listener;
    }

    /**
     * Reads the field even when its row is hidden, which gives an empty string after
     * updateProductView cleared it.
     */
    public String getReservePhone() {
        return phoneNumEdit.getText().toString();
    }

    /**
     * Writes only while the phone row is visible, so a product without a reserve_phone item keeps
     * the field empty.
     */
    public void setReservePhone(String phone) {
        if (phoneNumLayout.getVisibility() == VISIBLE) {
            phoneNumEdit.setText(phone);
        }
    }
}
