/*
 * Shows the detail screen for one held fund asset, built from the inherited assetRecord: the
 * title, total amount, tip rows, daily interest and trade record entries, the dividend type row,
 * the history chart, the pending confirmation entrance and the buy, redeem and auto-invest
 * buttons. setupViews builds all of this from assetRecord. It runs again whenever refreshData
 * swaps in a freshly parsed record, which happens on pull-to-refresh or on resume after an
 * EventBus event has set needRefresh. Redeem passes through a readiness check, then a bank card
 * chooser when several shares exist, then a server request. Child screens report back through
 * onActivityResult request codes, which either re-enter redeem or rebuild the dividend row.
 */
package com.dranevex.zhiwang.activity.asset.fund;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.asset.BaseAssetDetailActivity;
import com.dranevex.zhiwang.activity.bankcard.ChooseArrivedBankcardActivity;
import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.event.OnRefreshAssetEvent;
import com.dranevex.zhiwang.event.OnStopAutoInvestEvent;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.ui.FundChartGroupView;
import com.dranevex.zhiwang.ui.ItemView;
import com.dranevex.zhiwang.ui.LocalPtrRefreshLayout;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.inflater.impl.AssetTobeConfirmInflater;
import com.dranevex.zhiwang.ui.inflater.impl.ThreeKeyValueInflater;
import com.dranevex.zhiwang.util.AmountUtil;
import com.dranevex.zhiwang.util.AnimationUtil;
import com.dranevex.zhiwang.util.AssetRedPointUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * Detail activity for fund assets. onCreate uses the injected view fields right after
 * super.onCreate returns, so they must already be bound by then.
 */
@Layout(R.layout.activity_fund_asset_detail)
public class FundAssetDetailActivity extends BaseAssetDetailActivity {

    /**
     * Despite their names, these three views show the label, value and extra text of the
     * total_amount tip (see updateTotalAmount), not a last-day interest figure.
     */
    @InjectView(R.id.tv_last_day_interest_value)
    TextView lastDayInterestValue;
    @InjectView(R.id.tv_last_day_interest)
    TextView lastDayInterest;
    @InjectView(R.id.tv_last_day_interest_extra)
    TextView lastDayInterestExtra;

    /**
     * Container of the three action buttons. setupActionButtons makes it visible each time it
     * runs.
     */
    @InjectView(R.id.ll_button)
    LinearLayout buttonLayout;
    @InjectView(R.id.bt_buy)
    TextView buyButton;
    @InjectView(R.id.bt_redeem)
    TextView redeemButton;
    @InjectView(R.id.bt_auto_invest)
    TextView autoInvestButton;

    /**
     * Pull-to-refresh container. Its handler calls refreshData, and both the data callback and the
     * error callback end the refresh spinner.
     */
    @InjectView(R.id.ptr_asset_Container)
    LocalPtrRefreshLayout refreshLayout;
    /**
     * Row for the dividend type. setupShareDividends fills it from one dividend entry or from a
     * list of them, and hides it when there are none.
     */
    @InjectView(R.id.view_share_type)
    private ItemView shareTypeItem;
    @InjectView(R.id.view_trade_record)
    private ItemView tradeRecordItem;
    @InjectView(R.id.view_daily_interest)
    private ItemView dailyInterestItem;

    /**
     * Set by either EventBus handler and consumed once in onPostResume, so several events before
     * one resume cause only a single reload.
     */
    private boolean needRefresh;
    @InjectView(R.id.view_fund_chart_group)
    private FundChartGroupView fundChartGroup;

    /**
     * Created in initInflaters, which onCreate calls before setupViews. setupViews uses both
     * inflaters, so reversing that order would leave them null.
     */
    private AssetTobeConfirmInflater tobeConfirmInflater;
    private ThreeKeyValueInflater threeKeyValueInflater;

    /**
     * Holds the view produced by tobeConfirmInflater. It is emptied and refilled on every
     * setupViews pass.
     */
    @InjectView(R.id.entrance_asset_tobe_confirm)
    LinearLayout tobeConfirmEntrance;
    /**
     * Hidden for the life of the screen when the intent carries the hide_entrance extra.
     */
    @InjectView(R.id.ll_bottom_buttons)
    private LinearLayout bottomButtons;

    /**
     * One listener shared by all three action buttons, which dispatches on the view id. Redeem is
     * wrapped in a readiness check under request code 7009, and onActivityResult reruns
     * onRedeemClick when that code returns RESULT_OK.
     */
    private final OnSingleClickListener singleClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.bt_redeem:
                    AmountUtil.runIfReadyWithRequest(FundAssetDetailActivity.this, 7009, () -> onRedeemClick());
                    break;
                case R.id.bt_buy:
                    onBuyClick();
                    break;
                case R.id.bt_auto_invest:
                    onAutoInvestClick();
                    break;
            }
        }
    };

    /**
     * Picks the redeem path from the number of shares. A null or empty share_list redeems
     * asset_id. Exactly one share redeems that share's id, parsed to a long and zero if it does
     * not parse. More than one share, for example three, opens the bank card chooser with the
     * whole record instead of requesting.
     */
    private void onRedeemClick() {
        if (assetRecord == null) {
            return;
        }

        if (assetRecord.share_list == null || assetRecord.share_list.length < 1) {
            requestRedeem(assetRecord.asset_id);
        } else {
            if (assetRecord.share_list.length > 1) {
                Intent intent = ChooseArrivedBankcardActivity.createIntent(this, assetRecord);
                startActivity(intent);
            } else {
                requestRedeem(StringUtil.parseLongOrZero(assetRecord.share_list[0].id));
            }
        }
    }

    /**
     * Only marks the data as stale; the reload itself waits for onPostResume.
     */
    @Subscribe
    public void onEvent(OnStopAutoInvestEvent event) {
        needRefresh = true;
    }

    /**
     * Same deferral as the stop-auto-invest event: the flag is set here and the reload happens on
     * the next resume.
     */
    @Subscribe
    public void onEvent(OnRefreshAssetEvent event) {
        needRefresh = true;
    }

    /**
     * Registers with EventBus before any view setup, balanced by the unregister in onDestroy. The
     * bottom buttons are hidden before setupViews runs, and the show event label is a fixed prefix
     * plus the current toolbar title.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        if (isEntranceHidden()) {
            bottomButtons.setVisibility(View.GONE);
        }
        initInflaters();
        setupViews();
        TrackingUtil.onEvent(FundAssetDetailActivity.this, "Show", "产品介绍-" + getToolbarTitleText(), TrackingUtil.productParams(product));
    }

    /**
     * When a record exists, the page view carries its channel as a parameter. Without one it falls
     * back to the base tracking.
     */
    @Override
    protected void trackPageView() {
        if (assetRecord != null) {
            Map<String, String> eventValues = new HashMap<>();
            eventValues.put("channel", assetRecord.channel);
            TrackingUtil.trackPageStartWithParams(FundAssetDetailActivity.this, getPageTitle(), eventValues);
        } else {
            super.trackPageView();
        }
    }

    /**
     * Only the presence of the extra matters, not its value. It hides the bottom buttons and the
     * toolbar menu, and switches the dividend row to the single share_dividends entry.
     */
    private boolean isEntranceHidden() {
        return getIntent().hasExtra("hide_entrance");
    }

    /**
     * The flag is cleared before refreshData so that an event arriving during the request marks a
     * new reload instead of being lost.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (needRefresh) {
            needRefresh = false;
            refreshData();
        }
    }

    /**
     * Unregisters before super.onDestroy so that no further events reach a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initInflaters() {
        tobeConfirmInflater = new AssetTobeConfirmInflater();
        threeKeyValueInflater = new ThreeKeyValueInflater();
    }

    /**
     * Does nothing without a record. It is rerun after each successful refresh, so every step
     * either clears its container before adding views or simply resets state, which keeps repeated
     * passes from stacking duplicate views.
     */
    private void setupViews() {
        if (assetRecord == null) {
            return;
        }

        setupToolbarIconVisible(R.drawable.icon_action_back, true);
        applyToolbarColors(R.color.app_color_primary_dark, R.color.white, R.color.w_navigation_title, true);
        if (subTitleView != null) {
            subTitleView.setTextColor(ContextCompat.getColor(this, R.color.c_light_grey));
        }
        setTitle(assetRecord.asset_title);
        if (!TextUtils.isEmpty(assetRecord.description)) {
            setSubTitle(assetRecord.description);
        }
        updateTotalAmount();
        setupDetailTips();
        setupDailyInterest();
        setupTradeRecords();

        setupShareDividends();
        setupActionButtons();
        loadHistoryChart();
        setupToolbarMenu();

        setupTobeConfirmEntrance();
        Util.setupRefreshLayout(refreshLayout);
        refreshLayout.setPtrHandler(refreshHandler);
    }

    /**
     * Skipped when entrances are hidden. The label comes from the fund_intro tip's key, or the
     * default fund detail string when that tip is absent.
     */
    private void setupToolbarMenu() {
        if (isEntranceHidden()) {
            return;
        }
        final TextView textView = (TextView)findViewById(R.id.tv_toolbar_menu);
        textView.setTextColor(ContextCompat.getColor(this, R.color.a_black));
        final KeyValue moreInfo = KeyValueUtil.findById(assetRecord.asset_detail_tips, "fund_intro");
        if (moreInfo != null) {
            textView.setText(moreInfo.key);
        } else {
            textView.setText(R.string.fund_detail);
        }
        // Resolves the tap target from the fund_intro value. All digits, such as "123", opens
        // product 123. An http URL opens that page. Anything else, or no tip at all, falls back to
        // assetRecord.product_id. moreInfo is captured when the menu is set up, so a refresh
        // rebinds it.
        textView.setOnClickListener(v -> {
            TrackingUtil.trackClick(FundAssetDetailActivity.this, textView.getText().toString());
            if (moreInfo != null) {
                if (StringUtil.isDigitsOnly(moreInfo.value)) {
                    long productId = StringUtil.parseLongOrZero(moreInfo.value);
                    openProductDetailById(productId);
                    return;
                } else if (StringUtil.isHttpUrl(moreInfo.value)) {
                    ContextUtil.openUrl(FundAssetDetailActivity.this, moreInfo.value);
                    return;
                }
            }
            openProductDetailById(assetRecord.product_id);
        });
    }

    /**
     * The inflater returns null when there is nothing pending, and the entrance is then collapsed
     * rather than left empty.
     */
    private void setupTobeConfirmEntrance() {
        tobeConfirmEntrance.removeAllViews();
        View view = tobeConfirmInflater.inflate(FundAssetDetailActivity.this, tobeConfirmEntrance, assetRecord);
        if (view == null) {
            tobeConfirmEntrance.setVisibility(View.GONE);
        } else {
            tobeConfirmEntrance.setVisibility(View.VISIBLE);
            tobeConfirmEntrance.addView(view);
        }
    }

    /**
     * The base class loads the history for this record, and the callback hands the records to the
     * chart group.
     */
    private void loadHistoryChart() {
        loadHistory(assetRecord, records -> fundChartGroup.setData(records));
    }

    /**
     * Buy is hidden when no buy_button tip exists. Redeem stays visible but is disabled and greyed
     * without a redeem_button tip. Auto-invest is both hidden and disabled when auto_invest is
     * null; otherwise its label comes from auto_invest.value.
     */
    private void setupActionButtons() {
        buttonLayout.setVisibility(View.VISIBLE);

        KeyValue buy_button = KeyValueUtil.findById(assetRecord.asset_detail_tips, "buy_button");
        KeyValue redeem_button = KeyValueUtil.findById(assetRecord.asset_detail_tips, "redeem_button");
        if (buy_button != null) {
            buyButton.setText(buy_button.key);
            buyButton.setVisibility(View.VISIBLE);
            buyButton.setTextColor(Util.getColorSafe(FundAssetDetailActivity.this, R.color.g_red));
        } else {
            buyButton.setVisibility(View.GONE);
        }
        if (redeem_button != null) {
            redeemButton.setText(redeem_button.key);
            redeemButton.setEnabled(true);
            redeemButton.setTextColor(Util.getColorSafe(FundAssetDetailActivity.this, R.color.g_red));
        } else {
            redeemButton.setEnabled(false);
            redeemButton.setTextColor(Util.getColorSafe(FundAssetDetailActivity.this, R.color.color_999999));
        }
        //如果没有自动投资按钮显示信息
        if (assetRecord.auto_invest == null) {
            autoInvestButton.setVisibility(View.GONE);
            autoInvestButton.setEnabled(false);
            autoInvestButton.setTextColor(Util.getColorSafe(FundAssetDetailActivity.this, R.color.color_999999));
        } else {
            autoInvestButton.setVisibility(View.VISIBLE);
            autoInvestButton.setText(assetRecord.auto_invest.value);
            autoInvestButton.setEnabled(true);
            autoInvestButton.setTextColor(Util.getColorSafe(FundAssetDetailActivity.this, R.color.g_red));
        }

        redeemButton.setOnClickListener(singleClickListener);
        buyButton.setOnClickListener(singleClickListener);
        autoInvestButton.setOnClickListener(singleClickListener);
    }

    // show total amount
    private void updateTotalAmount() {
        // Looks up the total_amount tip. When it is absent the three views keep whatever text they
        // already had.
        KeyValue total_amount = KeyValueUtil.findById(assetRecord.asset_detail_tips, "total_amount");
        if (total_amount != null) {
            lastDayInterest.setText(total_amount.key);
            lastDayInterestValue.setText(total_amount.value);
            // The text size depends on whether the value has a decimal point: "1234.56" gets
            // font_45, while a value like "--" gets font_25. The two branches read the dimension
            // differently, with getDimension in one and getDimensionPixelSize in the other.
            if (total_amount.value.contains(".")) {
                lastDayInterestValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_45));
            } else {
                lastDayInterestValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_25));
            }
            lastDayInterestExtra.setText(total_amount.extra);
            // Animates the value text over 1000 ms, starting after the size has been chosen.
            AnimationUtil.animateAmountText(lastDayInterestValue, total_amount.value, 1000L);
        }
    }

    // setup detail tips
    private void setupDetailTips() {
        // Rebuilds the tip block from all asset_detail_tips and collapses it when the inflater
        // returns null.
        LinearLayout detail_tips = (LinearLayout)findViewById(R.id.asset_detail_tips);
        detail_tips.removeAllViews();
        View view = threeKeyValueInflater.inflateView(this, detail_tips, assetRecord.asset_detail_tips);
        if (view == null) {
            detail_tips.setVisibility(View.GONE);
        } else {
            detail_tips.setVisibility(View.VISIBLE);
            detail_tips.addView(view);
        }

    }

    /**
     * Only whether trade_records is null matters here; its contents are not read. The row opens
     * the base class's trade record screen.
     */
    private void setupTradeRecords() {
        if (assetRecord == null || assetRecord.trade_records == null) {
            tradeRecordItem.setVisibility(View.GONE);
            return;
        }

        tradeRecordItem.setVisibility(View.VISIBLE);
        tradeRecordItem.setDividerVisible(false);
        tradeRecordItem.setItemData(getString(R.string.trade_records), null, null, v -> {
            openTradeRecords();
        });
    }

    /**
     * The row is shown whenever a record exists. The daily interest screen receives the asset id
     * and title as extras.
     */
    private void setupDailyInterest() {
        if (assetRecord == null) {
            dailyInterestItem.setVisibility(View.GONE);
            return;
        }

        dailyInterestItem.setVisibility(View.VISIBLE);
        dailyInterestItem.setDividerVisible(false);
        dailyInterestItem.setItemData(getString(R.string.daily_interest_detail), null, null, v -> {
            Intent intent = new Intent(this, FundDailyInterestActivity.class);
            intent.putExtra("asset_id", assetRecord.asset_id);
            intent.putExtra("asset_title", assetRecord.asset_title);
            startActivity(intent);
            TrackingUtil.trackClick(this, getString(R.string.label_show_daily_interest));
        });
    }

    /**
     * Chooses its source by isEntranceHidden. With entrances hidden it takes share_dividends alone
     * and sets its extra to "", which makes isDividendEnabled false, so that row's tap does
     * nothing. Otherwise it takes every entry of share_dividends_list.
     */
    private void setupShareDividends() {
        List<KeyValue> keyValueList = new ArrayList<>();
        if (isEntranceHidden()) {
            if (assetRecord != null && assetRecord.share_dividends != null) {
                assetRecord.share_dividends.extra = "";
                keyValueList.add(assetRecord.share_dividends);
            }
        } else {
            if (assetRecord != null && assetRecord.share_dividends_list != null && assetRecord.share_dividends_list.length != 0) {
                keyValueList.addAll(Arrays.asList(assetRecord.share_dividends_list));
            }
        }
        if (keyValueList.size() <= 0) {
            shareTypeItem.setVisibility(View.GONE);
            return;
        }
        shareTypeItem.setVisibility(View.VISIBLE);
        shareTypeItem.setDividerVisible(false);
        shareTypeItem.getStyle().contentTextColor = R.color.f_link;
        // A single entry shows its key and value and opens the modify screen with its parsed id.
        // Two or more entries show only the first key, and a tap sends the whole list as JSON to
        // the bank card list screen under request code 8008.
        if (keyValueList.size() == 1) {
            KeyValue keyValue = keyValueList.get(0);
            shareTypeItem.setItemData(keyValue.key, keyValue.value, null, v -> {
                if (isDividendEnabled(keyValue)) {
                    openModifyShareDividends(StringUtil.parseLongOrZero(keyValue.id));
                    TrackingUtil.trackClick(FundAssetDetailActivity.this, keyValue.key);
                }
            });
        } else {
            shareTypeItem.setItemData(keyValueList.get(0).key, null, null, v -> {
                Intent intent = BankcardListForShareActivity.createIntent(FundAssetDetailActivity.this, GsonUtil.toJson(keyValueList.toArray()));
                startActivityForResult(intent, 8008);
            });
        }
    }

    /**
     * Only an extra exactly equal to "1" enables editing; null, "" or "0" disable it.
     */
    private boolean isDividendEnabled(KeyValue keyValue) {
        if (keyValue == null) {
            return false;
        }
        return TextUtils.equals("1", keyValue.extra);
    }

    /**
     * Codes 7009 (readiness check) and 7303 (server alert) rerun onRedeemClick when they return
     * RESULT_OK. For 8008, each dividend field is replaced only when its extra is present, and
     * then the row is rebuilt. Other codes, and any non-OK result, go to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 7009 || requestCode == 7303) {
                onRedeemClick();
                return;
            } else if (requestCode == 8008) {
                if (data.hasExtra("share_dividends")) {
                    assetRecord.share_dividends = (KeyValue)data.getSerializableExtra("share_dividends");
                }
                if (data.hasExtra("share_dividends_list")) {
                    assetRecord.share_dividends_list = (KeyValue[])data.getSerializableExtra("share_dividends_list");
                }
                setupShareDividends();
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uses the same request code 8008 as the bank card list screen, so both results update the
     * dividend row the same way.
     */
    private void openModifyShareDividends(long share_dividend_id) {
        Intent intent = ModifyShareDividendsActivity.createIntent(this, share_dividend_id);
        startActivityForResult(intent, 8008);
    }

    /**
     * assetId is either the asset id or a single share id, as chosen by onRedeemClick. A
     * return_code of 0 (missing counts as -1) leads to redeem_url if it is non-empty, otherwise to
     * the native redeem screen with the disclaimer and tips from the response.
     */
    private void requestRedeem(final long assetId) {
        if (assetRecord == null) {
            return;
        }
        TrackingUtil.trackClick(FundAssetDetailActivity.this, redeemButton.getText().toString());
        AssetHttper.requestAssetDetail(assetId, new BaseQxfResponseListener(FundAssetDetailActivity.this, DialogUtil.showProgressDialog(FundAssetDetailActivity.this)) {
            @Override
            public void onSuccessResponse(JSONObject response) {
                super.onSuccessResponse(response);
                if (response.optInt("return_code", -1) == 0) {
                    String url = response.optString("redeem_url");
                    if (!TextUtils.isEmpty(url)) {
                        ContextUtil.openUrl(FundAssetDetailActivity.this, url);
                        return;
                    }

                    Intent intent = FundRedeemActivity.newIntent(FundAssetDetailActivity.this, assetId,
                            assetRecord.asset_title, assetRecord.fund_type,
                            assetRecord.channel, response.optString("disclaimer"),
                            response.optString("redeem_tips"));
                    startActivity(intent);
                } else {
                    String message = response.optString("return_message", "");
                    // An alert object is handed to showAlertFromResponse with request code 7303,
                    // which onActivityResult maps back to onRedeemClick. Without an alert, a plain
                    // dialog shows return_message, which defaults to "".
                    if (response.has("alert")) {
                        showAlertFromResponse(response, 7303, null);
                    } else {
                        showManagedDialog(DialogUtil.createAlertBuilder(FundAssetDetailActivity.this)
                                .setMessage(message).setPositiveButton(R.string.bt_confirm, null)
                                .create());
                    }

                }
            }
        });
    }

    /**
     * The click is tracked even when there is no record; the purchase goes through the base class
     * with both the product and asset ids.
     */
    public void onBuyClick() {
        TrackingUtil.trackClick(this, buyButton.getText().toString());
        if (assetRecord == null) {
            return;
        }
        buyProductByAsset(assetRecord.product_id, assetRecord.asset_id);
    }

    /**
     * Auto-invest counts as active only when auto_invest.extra is all digits and parses above
     * zero. For example, "2" returns true, while "0", "" or "abc" return false.
     */
    private boolean isAutoInvesting() {
        if (assetRecord == null) {
            return false;
        }
        if (assetRecord.auto_invest == null || TextUtils.isEmpty(assetRecord.auto_invest.extra)) {
            return false;
        }

        if (StringUtil.isDigitsOnly(assetRecord.auto_invest.extra)) {
            return StringUtil.parseIntOrZero(assetRecord.auto_invest.extra) > 0;
        } else {
            return false;
        }
    }

    /**
     * An active plan opens the auto-invest list for the product. Otherwise the purchase check runs
     * with 0L as the asset argument.
     */
    public void onAutoInvestClick() {
        TrackingUtil.trackClick(this, autoInvestButton.getText().toString());
        if (isAutoInvesting()) {
            Intent intent = new Intent(FundAssetDetailActivity.this, FundAutoInvestListActivity.class);
            intent.putExtra("product_id", assetRecord.product_id);
            startActivity(intent);
        } else {
            checkAndBuyProduct(assetRecord.product_id, 0L);
        }
    }


    /**
     * Shows the value of the default_bank_account_tip tip in a dialog with one confirm button; it
     * does nothing without a record.
     */
    public void onDefaultBankAccountClick(View view) {
        TrackingUtil.trackClick(this, getString(R.string.personal_bank_card));
        if (assetRecord == null) {
            return;
        }

        showManagedDialog(DialogUtil.createAlertBuilder(this).
                setMessage(KeyValueUtil.getValueByType(assetRecord.asset_detail_tips, "default_bank_account_tip", KeyValueUtil.TypeEnum.VALUE)).
                setPositiveButton(R.string.bt_confirm, null).create());
    }

    /**
     * Pull-to-refresh handler that reloads the asset detail.
     */
    private PtrHandler refreshHandler = new PtrHandler() {
        // Uses the library's default rule, which allows a pull only when the content cannot scroll
        // further up.
        @Override
        public boolean checkCanDoRefresh(final PtrFrameLayout frame, final View content, final View header) {
            return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
        }

        // Besides reloading this asset, it refreshes the asset red points and records a refresh
        // event labelled with the same prefix and title as the show event.
        @Override
        public void onRefreshBegin(final PtrFrameLayout frame) {
            refreshData();
            AssetRedPointUtil.refreshRedPoints(true);
            TrackingUtil.onEvent(FundAssetDetailActivity.this, "Refresh", "产品介绍-" + getToolbarTitleText(), TrackingUtil.productParams(product));
        }
    };

    /**
     * Requests the asset by its id as a string, with no progress dialog; the pull-to-refresh
     * spinner is the only feedback.
     */
    private void refreshData() {
        AssetHttper.requestAssetNormal(String.valueOf(assetRecord.asset_id), new CommonQxfResponseListener(FundAssetDetailActivity.this, null) {
            @Override
            public void onDataReceived(JSONObject response) {
                refreshLayout.refreshComplete();
                // When the response ts is newer than the stored asset_ts, the refresh_asset flag
                // is set to true. For example, stored 100 and received 120 sets it. Nothing here
                // clears the flag or updates asset_ts, and a missing ts reads as 0.
                long asset_ts = SharedPrefsUtil.getLong("asset_ts");
                long currentTs = response.optLong("ts");
                if (currentTs > asset_ts) {
                    SharedPrefsUtil.putBoolean("refresh_asset", true);
                }
                String detail = response.optString("asset_detail", "");
                if (!TextUtils.isEmpty(detail)) {
                    // Replaces the whole record, so dividend fields changed in onActivityResult
                    // are overwritten by the server copy before setupViews rebuilds every section.
                    assetRecord = GsonUtil.getGson().fromJson(detail, AssetItemRecord.class);
                    setupViews();
                }
            }

            @Override
            public void onVolleyError(VolleyError volleyError) {
                super.onVolleyError(volleyError);
                refreshLayout.refreshComplete();
            }
        });
    }
}
