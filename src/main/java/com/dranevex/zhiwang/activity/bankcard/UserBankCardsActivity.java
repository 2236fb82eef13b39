/*
 * Shows the current user's bank cards and, depending on the "from" extra, lets the caller pick one
 * for a purchase, open one for management, or change a portfolio's card. onCreate reads the launch
 * extras, sets the title and may start binding straight away. onResume rebuilds the list from the
 * cards BankUtil derives for the "virtual_account" extra and sizes the list to fit its rows.
 * Clicks, the add button and the results coming back under request codes 9102, 3002, 3014 and 3018
 * either reload the cards or the user, or end the screen through finishWithCard, which returns the
 * card and a position with RESULT_OK. The current user's success_pay_bank_cards and ubaAlert are
 * shared state, replaced by refreshBankCards and refreshUser and read by the click and visibility
 * checks.
 */
package com.dranevex.zhiwang.activity.bankcard;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.adapter.UserBanksAdapter;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.MsgAlert;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.event.OnPortfolioChangeCardEvent;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.util.BankUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

@Layout(R.layout.activity_user_bank_cards)
public class UserBankCardsActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    @InjectView(R.id.tv_add_bank) protected TextView addBankView;
    @InjectView(R.id.lv_bank_cards) ListView bankCardList;
    protected UserBanksAdapter adapter;
    @InjectView(R.id.tv_bank_card_qa)
    private TextView bankCardQaView;
    /**
     * Taken from the "is_guang_fa" extra; when true, cards without trusteeship show the bind alert
     * instead of being chosen, and the QA hint may appear.
     */
    private boolean isGuangFa;
    /**
     * Launch mode: "my_account" opens card management, "portfolio_change_card" changes a
     * portfolio's card, and any other value, including null, is the purchase picker.
     */
    private String from;
    /**
     * Sent as asset_id when changing a card and passed to the edit page; 0 when the extra is
     * absent.
     */
    private long assetId;

    /**
     * Row to highlight in picker mode, reread from the "select_position" extra on every onResume.
     */
    int selectPosition = 0;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isGuangFa = getIntent().getBooleanExtra("is_guang_fa", false);
        from = getIntent().getStringExtra("from");
        assetId = getIntent().getLongExtra("asset_id", 0);

        User user = QxfApplication.getCurrentUser();
        // Without a logged-in user the screen closes at once, because the title logic and card
        // checks below read the user.
        if (user == null) {
            finish();
            return;
        }

        if (isMyAccount()) {
            setTitle("我的银行卡");
            addBankView.setVisibility(View.GONE);
        } else if (isPortfolioChangeCard()) {
            setTitle(R.string.change_bank_card);
        } else {
            boolean virtualAccount = getIntent().hasExtra("virtual_account");

            // Purchase mode with no payable cards and no virtual account jumps straight into
            // binding; the screen is still set up underneath so it can show the cards afterwards.
            if ((user.success_pay_bank_cards == null
                    || user.success_pay_bank_cards.length == 0) && !virtualAccount) {
                //没有可用的银行卡，跳转绑卡
                requestAddBankCard();
            }
            if (virtualAccount) {
                setTitle("选择支付方式");
            } else {
                setTitle("选择银行卡");
            }
        }

        updateBankCardQaVisibility();

        bankCardList.setOnItemClickListener(this);
        addBankView.setOnClickListener(this);
    }

    private boolean isMyAccount() {
        return TextUtils.equals(from, "my_account");
    }

    private boolean isPortfolioChangeCard() {
        return TextUtils.equals(from, "portfolio_change_card");
    }

    private void updateBankCardQaVisibility() {
        if (isGuangFa && hasCardWithoutTrusteeship()) {
            bankCardQaView.setVisibility(View.VISIBLE);
        } else {
            bankCardQaView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The adapter is rebuilt on each resume, and refreshUser calls onResume directly, so a
        // replaced user object shows up in the list.
        selectPosition = getIntent().getIntExtra("select_position", 0);

        adapter = new UserBanksAdapter(this, getVirtualAccountCards(), isMyAccount());
        bankCardList.setAdapter(adapter);
        // -1 leaves no row highlighted in manage and change modes, where nothing is being picked
        // for a purchase.
        adapter.setSelectedPosition(
                isMyAccount() || isPortfolioChangeCard() ? -1 : selectPosition);
        adjustListHeight();
    }

    @Override public void onClick(View view) {
        if (view.getId() == R.id.tv_add_bank) {
            requestAddBankCard();
        }
    }

    private BankCard[] getVirtualAccountCards() {
        KeyValue account = (KeyValue) getIntent().getSerializableExtra("virtual_account");
        return BankUtil.getPayableBankCards(account);
    }

    /**
     * An explicit "product_id" extra wins over the inherited product field, which is used only
     * when a "product" extra exists; "purchase_type" is put even when the extra is missing.
     */
    protected void requestAddBankCard() {
        HashMap<String, String> params = new HashMap<>();
        if (getIntent().hasExtra("product_id")) {
            params.put("product_id", StringUtil.longToString(getIntent().getLongExtra("product_id", 0)));
        } else if (getIntent().hasExtra("product")) {
            params.put("product_id", StringUtil.longToString(product.product_id));
        }
        if (!TextUtils.isEmpty(from)) {
            params.put("from", from);
        }
        params.put("purchase_type", getIntent().getStringExtra("purchase_type"));

        bindCgbCard(params);
    }

    @Override
    protected void onCgbBindResult(final String url, String warn, KeyValue redirectSuccess,
            KeyValue redirectError) {
        // A non-empty URL is the bank's bind page, shown with the warning. That page returns under
        // 9102, which reloads the card list.
        if (!TextUtils.isEmpty(url)) {
            ContextUtil.openWebFull(this, getString(R.string.add_bank), url, warn, 9102, redirectSuccess, redirectError);
        } else {
            //绑卡成功
            //如果是调仓换卡，直接进入编辑页
            if (isPortfolioChangeCard()) {
                // A null card tells the edit page there is no existing card to prefill after a
                // successful bind.
                openPortfolioCardEdit(null);
            } else {
                // Under 3002 an OK result returns the added card with position 0.
                startActivityForResult(createIntentFor(AddBankCardActivity.class), 3002);
            }
        }
    }

    /**
     * Takes the product id from the inherited product first, then the "product_id" extra, then 0:
     * the reverse of the order requestAddBankCard uses.
     */
    private void openPortfolioCardEdit(BankCard card) {
        long productId;
        if (product != null) {
            productId = product.product_id;
        } else if (getIntent().hasExtra("product_id")) {
            productId = getIntent().getLongExtra("product_id", 0);
        } else {
            productId = 0;
        }
        startActivityForResult(PortfolioBankCardEditActivity.newIntent(this,
                productId, assetId, card), 3018);
    }

    /**
     * Refetches the cards; with return_code 0 it replaces the user's cards and alert and refreshes
     * the existing adapter in place, while any other code, including -1 for a missing one, shows
     * return_message in a dialog.
     */
    private void refreshBankCards() {
        HashMap<String, String> params = new HashMap<>();
        if (product != null) {
            params.put("product_id", StringUtil.longToString(product.product_id));
        }
        if (!TextUtils.isEmpty(from)) {
            params.put("from", from);
        }
        params.put("purchase_type", getIntent().getStringExtra("purchase_type"));
        CommonHttper.requestWithParams(URLConfig.userBankCardsUrl, params,
                new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override protected void onSuccess(JSONObject data) {
                String error_message = data.optString("return_message");
                int code = data.optInt("return_code", -1);
                if (code == 0) {
                    User user = QxfApplication.getCurrentUser();
                    user.success_pay_bank_cards =
                            GsonUtil.fromJson(data.optString("user_bank_accounts"),
                                    BankCard[].class);
                    user.ubaAlert =
                            GsonUtil.fromJson(data.optString("alert"), MsgAlert.class);
                    // The list is refilled through getVirtualAccountCards, not straight from the
                    // response, so the virtual-account filtering still applies.
                    adapter.setCards(getVirtualAccountCards());
                    adjustListHeight();
                    updateBankCardQaVisibility();
                } else {
                    DialogUtil.buildMessageDialogRes(UserBankCardsActivity.this,
                            error_message, R.string.bt_confirm, null);
                }
            }
            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        });
    }

    /**
     * True as soon as one card lacks trusteeship; false when there is no user, no card array or an
     * empty one.
     */
    private boolean hasCardWithoutTrusteeship() {
        User user = QxfApplication.getCurrentUser();
        if (user != null && user.success_pay_bank_cards != null) {
            for (BankCard card : user.success_pay_bank_cards) {
                if (!card.has_open_trusteeship) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {

        // Bind pages return here whatever their result code; the list is reloaded and super is
        // skipped.
        if (requestCode == 9102) {
            //从绑卡页返回后重新获取银行卡列表
            refreshBankCards();
            return;
        }

        if (resultCode == RESULT_OK && requestCode == 3002) {
            //为添加银行卡
            finishWithCard((BankCard) data.getSerializableExtra("bank_card"), 0);
            return;
        }
        // Result codes 3015 and 3016 from the manage page reload the user, and the code then falls
        // through to super.
        if (requestCode == 3014
                && (resultCode == 3015
                || resultCode == 3016)) {
            refreshUser();
        }
        // A card coming back from the portfolio edit page is returned with position -1.
        if (resultCode == RESULT_OK && requestCode == 3018) {
            finishWithCard((BankCard) data.getSerializableExtra("bank_card"),
                    -1);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Gives the list a fixed height of one item height per row plus a divider between rows: 3 rows
     * of 60px with 1px dividers give 180 + 2 = 182, and an empty list gives 0. Because size is an
     * int, each float added is truncated as it goes.
     */
    private void adjustListHeight() {
        int size = 0;
        for (int i=0; i<adapter.getCount(); i++) {
            size += getResources().getDimension(R.dimen.item_bank_height);
        }

        ViewGroup.LayoutParams params = bankCardList.getLayoutParams();
        params.height = size + bankCardList.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        bankCardList.setLayoutParams(params);
        bankCardList.requestLayout();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        final BankCard card = adapter.getCard(i);
        // Null and unavailable cards ignore the click in every mode.
        if (card == null || !card.is_available) {
            return;
        }
        if (isMyAccount()) {
            openManageCard(card);
        } else if (isPortfolioChangeCard()) {
            // Cards that already have a fund account are changed on the server after a
            // confirmation; others go through the edit page under 3018.
            if (card.has_open_fund_acco) {
                confirmChangeCard(card);
            } else {
                openPortfolioCardEdit(card);
            }
        } else if (isGuangFa) {
            //如果是广发银行，并且该银行卡存管权限没开的，不能选择
            if (!card.has_open_trusteeship && card.user_bank_account_id != -12665678) {
                showBindCardAlert();
            } else {
                adapter.setSelectedPosition(i);
                finishWithCard(card, i);
            }
        } else {
            //一般产品购买界面
            adapter.setSelectedPosition(i);
            finishWithCard(card, i);
        }
    }

    /**
     * The position is sent back as "select_position" so the caller can pass it again to highlight
     * the same row next time.
     */
    protected void finishWithCard(BankCard card, int position) {
        Intent intent = new Intent();
        intent.putExtra("bank_card", card);
        intent.putExtra("select_position", position);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Does nothing without an alert; the confirm button opens the alert's target under 9102, so
     * coming back reloads the cards.
     */
    private void showBindCardAlert() {
        final User currentUser = QxfApplication.getCurrentUser();

        final MsgAlert ubaAlert = currentUser.ubaAlert;
        if (ubaAlert == null) return;
        DialogUtil.buildConfirmDialog(this,
                ubaAlert.message, ubaAlert.more_action_tip, ubaAlert.close_tip,
                (dialog, which) -> ContextUtil.openWebWithTitle(UserBankCardsActivity.this,
                        getString(R.string.bind_bank_card), ubaAlert.more_action_target, 9102),
                null);
    }

    private void openManageCard(BankCard card) {
        Intent intent = ManageBankCardActivity.newIntent(this, card);
        startActivityForResult(intent, 3014);
    }

    /**
     * Replaces the current user with the server's copy and reruns onResume to rebuild the list
     * from it.
     */
    private void refreshUser() {
        //刷新user
        UserHttper.requestUserInfo(new ResponseListener(this, null) {
                    @Override protected void onSuccess(JSONObject data) {
                        User user = GsonUtil.fromJson(data.optString("user"), User.class);
                        QxfApplication.setCurrentUser(user);
                        UserBankCardsActivity.this.onResume();
                    }
                    @Override
                    protected boolean interceptError(VolleyError error) {
                        return false;
                    }
                }
        );
    }

    private void confirmChangeCard(final BankCard card) {
        if (card == null) return;
        // The message joins the bank name and the masked number, leaving out whichever is empty.
        DialogUtil.buildConfirmDialog(this,
                "更换银行卡为" + StringUtil.concatNonEmpty(new CharSequence[]{card.bank_name, card.formatMaskNumber()}),
                getString(R.string.bt_confirm), getString(R.string.bt_cancel),
                (dialog, which) -> changeCard(card), null);
    }

    /**
     * On return_code 0 it posts OnPortfolioChangeCardEvent, returns the card and shows a success
     * toast; otherwise it shows return_message only when it is non-empty.
     */
    private void changeCard(final BankCard card) {
        Map<String, String> params = new HashMap<>();
        params.put("asset_id", String.valueOf(assetId));
        params.put("user_bank_account_id", String.valueOf(card.user_bank_account_id));
        CommonHttper.requestWithParams(URLConfig.userBankCardsChangeUrl, params,
                new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
                    @Override protected void onSuccess(JSONObject data) {
                        if (data.optInt("return_code", -1) == 0) {
                            EventBus.getDefault().post(new OnPortfolioChangeCardEvent());
                            finishWithCard(card, RESULT_OK);
                            showToastResource(R.string.change_card_success, Toast.LENGTH_SHORT);
                        } else {
                            String message = data.optString("return_message", "");
                            if (!TextUtils.isEmpty(message)) {
                                showToast(message, Toast.LENGTH_SHORT);
                            }
                        }
                    }

                    @Override protected boolean interceptError(VolleyError error) {
                        return false;
                    }
                });
    }
}
