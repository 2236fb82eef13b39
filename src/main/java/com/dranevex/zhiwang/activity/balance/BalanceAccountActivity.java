/*
 * Shows the logged-in user's balance account. onCreate checks the login, wires the views, then
 * calls requestAccount, which fetches the account by user id. bindAccount then maps the account's
 * keyed items ("withdraw", "recharge", "details", "withdraw_card", "warn") onto buttons, a card
 * hint row and a notification bar, and fills the header, products and bottom containers through
 * inflaters. The fields account and upgradeShowing are shared by these steps. When a response
 * carries a protocol_entity, the upgrade dialog opens, and while it is up requests and key presses
 * are blocked until its confirm button calls agreeAccountUpgrade. Pull-to-refresh, the reload
 * button, onNewIntent and a successful return from the card page all call requestAccount again.
 */
package com.dranevex.zhiwang.activity.balance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.WebActivity;
import com.dranevex.zhiwang.bean.BalanceAccount;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.dialog.BalanceAmountDialog;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.ui.LocalPtrRefreshLayout;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.Toast;
import com.dranevex.zhiwang.ui.inflater.impl.BalanceBottomInflater;
import com.dranevex.zhiwang.ui.inflater.impl.BalanceHeadInflater;
import com.dranevex.zhiwang.ui.inflater.impl.BalanceProductsInflater;
import com.dranevex.zhiwang.util.AssetRedPointUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@Layout(value = R.layout.activity_balance_account)
public class BalanceAccountActivity extends BaseActivity implements View.OnClickListener
{

    @InjectView(R.id.balance_withdraw)
    private Button            withdrawButton;
    @InjectView(R.id.balance_charge)
    private Button            chargeButton;
    @InjectView(R.id.reload_data_view_group)
    private LinearLayout      reloadGroup;
    @InjectView(R.id.reload_data_btn)
    private Button            reloadButton;
    @InjectView(R.id.tv_key)
    private TextView          cardKeyText;
    @InjectView(R.id.rl_payback_hint)
    private RelativeLayout    cardHintLayout;
    @InjectView(R.id.tv_value)
    private TextView          cardValueText;
    @InjectView(R.id.iv_forward)
    private View              cardForwardIcon;
    @InjectView(R.id.linear_products_container)
    private LinearLayout      productsContainer;
    @InjectView(R.id.linear_bottom_container)
    private LinearLayout      bottomContainer;

    @InjectView(R.id.layout_notification)
    private View              notificationLayout;

    /**
     * The last parsed response. It stays null until the first successful parse, and each response
     * replaces it as a whole.
     */
    private BalanceAccount    account;

    /**
     * Built once, from the account that first needs it, so later responses do not rebuild it with
     * new items or protocol.
     */
    private BalanceAmountDialog amountDialog;
    /**
     * True from the moment the dialog is shown until its confirm is clicked. While true,
     * requestAccount returns at once and onKeyDown swallows every key.
     */
    private boolean           upgradeShowing;

    /**
     * Reused across binds, while the header container itself is cleared on each bind.
     */
    private BalanceHeadInflater headInflater;

    /**
     * Inflated once and then only refreshed. It is reset to null when inflation yields no view, so
     * the next bind tries again.
     */
    private BalanceProductsInflater  productsInflater;
    private BalanceBottomInflater bottomInflater;

    @InjectView(R.id.tv_toolbar_menu)
    private TextView            toolbarMenuText;

    @InjectView(R.id.refresh_layout)
    private LocalPtrRefreshLayout refreshLayout;

    @InjectView(R.id.linear_header_container)
    private LinearLayout            headerContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Checked before init, so a logged-out user never gets wired views or a request; finish
        // plus return ends onCreate here.
        if (!QxfApplication.isLogin()) {
            showToastResource(R.string.text_warning_no_login, 0);
            finish();
            return;
        }
        setupToolbarIconVisible(R.drawable.icon_fund_back, true);
        applyRedToolbarColors();

        init();

        // The first load shows a progress dialog; later reloads from pull or onNewIntent pass
        // false, because the pull header or the screen already gives feedback.
        requestAccount(true);
    }

    /**
     * Wires the refresh layout and click listeners once. Account-dependent content is applied
     * later, in bindAccount.
     */
    private void init()
    {
        Util.setupRefreshLayout(refreshLayout);
        refreshLayout.setPtrHandler(refreshHandler);
        refreshLayout.setDefaultBackground();

        toolbarMenuText.setTextColor(Util.getColorSafe(this, R.color.white));
        toolbarMenuText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_13));

        withdrawButton.setOnClickListener(this);
        chargeButton.setOnClickListener(this);
        reloadButton.setOnClickListener(this);
    }

    private void showUpgradeDialog()
    {
        // Prevents a second show and a second page-start event when binds repeat while the dialog
        // is open.
        if (upgradeShowing) {
            return;
        }
        if (amountDialog == null) {
            amountDialog = new BalanceAmountDialog(this, account.account_items, account.protocol_entity);
            // The flag is cleared before the upgrade request, so the requestAccount and key guards
            // lift as soon as the user confirms.
            amountDialog.setConfirmClickListener(v -> {
                upgradeShowing = false;
                TrackingUtil.onEvent(BalanceAccountActivity.this, "Click", getString(R.string.enter_balance_new_page));
                agreeAccountUpgrade();
            });
        }
        amountDialog.show();
        TrackingUtil.trackPageStart(this, getString(R.string.balance_account_upgrade));
        upgradeShowing = true;
    }

    private void bindAccount()
    {
        if (account == null) {
            return;
        }
        // A response without items counts as unusable: only the reload group is shown, and the
        // previous content stays as it was.
        if (account.account_items == null) {
            reloadGroup.setVisibility(View.VISIBLE);
            return;
        }

        KeyValue withdrawEntity = KeyValueUtil.findById(account.account_items, "withdraw");
        if (withdrawEntity != null) {
            withdrawButton.setText(withdrawEntity.value);
            // Only an extra of exactly "0" disables withdraw; a null or any other extra leaves it
            // active, since "0".equals(null) is false.
            if ("0".equals(withdrawEntity.extra)) {
                withdrawButton.setBackgroundResource(R.drawable.bt_disable_round_corner);
                withdrawButton.setTextColor(Util.getColorSafe(this, R.color.white));
                withdrawButton.setClickable(false);
            } else {
                withdrawButton.setBackgroundResource(R.drawable.selector_buy);
                withdrawButton.setTextColor(Util.getColorSafe(this, R.color.g_red));
                withdrawButton.setClickable(true);
            }
        }

        KeyValue rechargeEntity = KeyValueUtil.findById(account.account_items, "recharge");
        if (rechargeEntity != null) {
            chargeButton.setText(rechargeEntity.value);
            // TextUtils.equals tolerates a null extra, which enables the button. This disables
            // through setEnabled, unlike withdraw, which swaps the background and uses
            // setClickable.
            if (TextUtils.equals("0", rechargeEntity.extra)) {
                chargeButton.setEnabled(false);
            } else {
                chargeButton.setEnabled(true);
            }
        }

        KeyValue detailsEntity = KeyValueUtil.findById(account.account_items, "details");
        if (detailsEntity != null) {
            toolbarMenuText.setVisibility(View.VISIBLE);
            toolbarMenuText.setText(StringUtil.objectToString(detailsEntity.value));
        } else {
            toolbarMenuText.setVisibility(View.GONE);
        }
        // A new listener is attached on every bind, even when the menu is hidden, and it replaces
        // the previous one; a GONE view receives no clicks.
        toolbarMenuText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v)
            {
                startActivityWithExtras(BalanceRecordListActivity.class);
                TrackingUtil.onEvent(BalanceAccountActivity.this, "Click", toolbarMenuText.getText().toString());
            }
        });



        KeyValue withdrawCardEntity = KeyValueUtil.findById(account.account_items, "withdraw_card");
        if (withdrawCardEntity == null) {
            cardHintLayout.setVisibility(View.GONE);
            cardHintLayout.setOnClickListener(null);
        } else {
            cardHintLayout.setVisibility(View.VISIBLE);
            cardKeyText.setText(withdrawCardEntity.key);
            cardValueText.setText(withdrawCardEntity.value);
            // The extra is the target URL. It is stored as the view's tag and read back in
            // onClick's rl_payback_hint case, so an empty extra also removes the click handler.
            if (TextUtils.isEmpty(withdrawCardEntity.extra)) {
                cardForwardIcon.setVisibility(View.GONE);
                cardHintLayout.setOnClickListener(null);
            } else {
                cardForwardIcon.setVisibility(View.VISIBLE);
                cardHintLayout.setTag(withdrawCardEntity.extra);
                cardHintLayout.setOnClickListener(this);
            }
        }

        KeyValue warnEntity = KeyValueUtil.findById(account.account_items, "warn");
        if (warnEntity != null) {
            notificationLayout.setVisibility(View.VISIBLE);
            // Fires on every bind that carries a warning, including refreshes, not just the first
            // display.
            TrackingUtil.trackPageStart(this, getString(R.string.yellow_notification_desc));
            TextView notificationText = notificationLayout.findViewById(R.id.tv_notification_text);
            notificationText.setText(StringUtil.objectToString(warnEntity.key));

            ImageView notificationForward = notificationLayout.findViewById(R.id.img_notification_forward);
            if (!TextUtils.isEmpty(warnEntity.extra)) {
                notificationForward.setVisibility(View.VISIBLE);
                // warnEntity is effectively final, so the listener captures this bind's entity; a
                // later bind replaces the listener.
                notificationLayout.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v)
                    {
                        ContextUtil.openUrl(BalanceAccountActivity.this, warnEntity.extra);
                        TrackingUtil.onEvent(BalanceAccountActivity.this, "Click", getString(R.string.yellow_notification_desc));
                    }
                });
            } else {
                notificationForward.setVisibility(View.GONE);
                notificationLayout.setOnClickListener(null);
            }
        } else {
            notificationLayout.setVisibility(View.GONE);
        }

        // Header and bottom are rebuilt from scratch on each bind, while products are refreshed in
        // place; removeAllViews stops views from piling up across refreshes.
        headerContainer.removeAllViews();
        if (headInflater == null) {
            headInflater = new BalanceHeadInflater();
        }
        View headerView = headInflater.inflateView(this, headerContainer, account);
        if (headerView != null) {
            headerContainer.addView(headerView);
        }

        if (productsInflater == null) {
            productsInflater = new BalanceProductsInflater();
            // The products container is never cleared, so the view is added only on the first
            // successful inflate, and later binds go through refresh.
            View productsView = productsInflater.inflateView(this, productsContainer, account);
            if (productsView != null) {
                productsContainer.addView(productsView);
            } else {
                productsInflater = null;
            }
        } else {
            productsInflater.refresh(account);
        }

        bottomContainer.removeAllViews();
        if (bottomInflater == null) {
            bottomInflater = new BalanceBottomInflater();
        }
        View bottomView = bottomInflater.inflateView(this, bottomContainer, account);
        if (bottomView != null) {
            bottomContainer.addView(bottomView);
        }

        // Runs after all content is bound, so the screen behind the dialog already shows the new
        // data.
        if (account.protocol_entity != null) {
            showUpgradeDialog();
        }
    }

    private void requestAccount(boolean withProgress)
    {
        if (upgradeShowing) {
            return;
        }

        // With no current user, "0" is sent as user_id.
        long userId = QxfApplication.getCurrentUser() != null ? QxfApplication.getCurrentUser().user_id : 0;
        Map<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(userId));
        CommonHttper.requestWithParams(URLConfig.accountUrl, params,
                new CommonQxfResponseListener(this, withProgress ? DialogUtil.showProgressDialog(this) : null) {
                    @Override
                    public void onVolleyError(VolleyError volleyError)
                    {
                        super.onVolleyError(volleyError);
                        // Stops the pull header spinner. Showing the reload group also turns off
                        // pulling through checkCanDoRefresh, leaving the reload button as the way
                        // to retry.
                        refreshLayout.refreshComplete();
                        reloadGroup.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onDataReceived(JSONObject jsonObject)
                    {
                        // Replaces account wholesale. A null result leaves the screen untouched,
                        // because bindAccount returns early.
                        account = GsonUtil.fromJson(jsonObject.toString(), BalanceAccount.class);
                        refreshLayout.refreshComplete();
                        // Hidden before binding; bindAccount shows it again if the items are
                        // missing.
                        reloadGroup.setVisibility(View.GONE);
                        bindAccount();
                    }
                });
    }

    private void agreeAccountUpgrade()
    {
        // Sent with null params behind a progress dialog, and the response body is ignored.
        ProductHttper.requestWithParams(URLConfig.accountUpgradeAgreeUrl, null, new CommonQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            public void onDataReceived(JSONObject jsonObject)
            {
            }
        });
    }

    private PtrHandler refreshHandler = new PtrHandler() {
        @Override
        public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header)
        {
            // Pulling is refused while the reload group is visible, and otherwise only when the
            // content is scrolled to its top.
            return reloadGroup.getVisibility() != View.VISIBLE && PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
        }

        @Override
        public void onRefreshBegin(PtrFrameLayout frame)
        {
            requestAccount(false);

            // Also refreshes the asset red-point indicators.
            AssetRedPointUtil.refreshRedPoints(true);
            TrackingUtil.onEvent(BalanceAccountActivity.this, "Refresh", getTitle().toString());
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            // Up navigation goes to the asset tab, the same as the back key, rather than the
            // default handling.
            case android.R.id.home:
                TrackingUtil.onEvent(this, "Click", "返回");
                goToAssetTab();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.balance_withdraw:
                TrackingUtil.onEvent(this, "Click", withdrawButton.getText().toString());
                startWithdraw();
                break;
            case R.id.balance_charge:
                TrackingUtil.onEvent(this, "Click", chargeButton.getText().toString());
                startRecharge();
                break;
            case R.id.reload_data_btn:
                requestAccount(true);
                break;
            case R.id.rl_payback_hint:
                try {
                    // The tag holds the URL that bindAccount set from withdraw_card's extra.
                    String url = (String) v.getTag();
                    Intent i = new Intent(this, WebActivity.class);
                    i.putExtra("url", url);
                    i.putExtra("where_url_come_from", -1);
                    // Request code 10086 is matched in onActivityResult to reload after the card
                    // page.
                    startActivityForResult(i, 10086);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Re-fetches without a progress dialog when the activity is brought back with a new
        // intent.
        requestAccount(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_OK for 10086 shows the success toast and reloads with a progress dialog; any
        // other result is passed to super.
        if (resultCode == Activity.RESULT_OK && requestCode == 10086) {
            Toast.makeText(this, getString(R.string.bind_card_success), 1).show();
            requestAccount(true);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        //升级对话框已经显示，禁止返回
        if (upgradeShowing) {
            // Consumes every key, not only back, while the upgrade dialog is up.
            return true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back goes to the asset tab instead of simply finishing.
                goToAssetTab();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
