/*
 * Shows one held stock-and-bond asset from the AssetItemRecord kept in the base class's
 * assetRecord field, and offers buy, redeem, auto-invest, dividend-mode change and one-tap
 * rebalancing from it. onCreate creates two helpers, then bindDetail fills every section from the
 * record's tips, each looked up by id through KeyValueUtil. Pull-to-refresh fetches a new record,
 * replaces assetRecord and runs bindDetail again, so every binder reads that one shared field.
 * Redeem and dividend changes leave the screen under request codes 7009, 7303 and 4353, and
 * onActivityResult routes them back into startRedeem or bindShareDividends.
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
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.activity.asset.BaseAssetDetailActivity;
import com.dranevex.zhiwang.activity.buy.fund.ConfirmBuyFundCombination;
import com.dranevex.zhiwang.activity.product.FundCombination;
import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.TransferInfo;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.EntranceView;
import com.dranevex.zhiwang.ui.FundChartGroupView;
import com.dranevex.zhiwang.ui.ItemView;
import com.dranevex.zhiwang.ui.KeyValuePairView;
import com.dranevex.zhiwang.ui.LocalPtrRefreshLayout;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.inflater.impl.AssetTobeConfirmInflater;
import com.dranevex.zhiwang.util.AmountUtil;
import com.dranevex.zhiwang.util.AnimationUtil;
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

/**
 * Detail screen whose views are injected from the annotated layout. Nearly all content comes from
 * the asset_detail_tips of assetRecord, so a tip that is absent hides, disables or leaves a
 * section unchanged rather than failing.
 */
@Layout(R.layout.activity_stock_and_bond_asset_detail)
public class StockAndBondAssetDetailActivity extends BaseAssetDetailActivity {

    /**
     * These three views show the "total_amount" tip in bindTotalAmount, not a last-day figure: its
     * key, its animated value and its extra text.
     */
    @InjectView(R.id.tv_last_day_interest_value)
    TextView lastDayInterestValue;
    @InjectView(R.id.tv_last_day_interest)
    TextView lastDayInterest;
    @InjectView(R.id.tv_last_day_interest_extra)
    TextView lastDayInterestExtra;

    @InjectView(R.id.view_asset_info)
    KeyValuePairView assetInfoView;

    @InjectView(R.id.ll_button)
    LinearLayout buttonLayout;
    @InjectView(R.id.desc_container)
    LinearLayout descContainer;
    @InjectView(R.id.bt_redeem)
    TextView redeemButton;
    @InjectView(R.id.bt_buy)
    TextView buyButton;

    @InjectView(R.id.ptr_asset_Container)
    LocalPtrRefreshLayout ptrLayout;

    @InjectView(R.id.v_entrance_transfer_record)
    private EntranceView transferRecordEntrance;
    @InjectView(R.id.view_share_type)
    private ItemView shareTypeItem;
    @InjectView(R.id.view_trade_record)
    private ItemView tradeRecordItem;
    @InjectView(R.id.view_daily_interest)
    private ItemView dailyInterestItem;
    @InjectView(R.id.view_fund_chart_group)
    private FundChartGroupView fundChartGroup;

    /**
     * Builds the pending-confirmation block. It must exist before bindTobeConfirm runs.
     */
    private AssetTobeConfirmInflater tobeConfirmInflater;
    /**
     * Builds the combination description view and its rebalance button. It must exist before
     * bindFundCombination runs.
     */
    private FundCombination fundCombination;


    @InjectView(R.id.bt_auto_invest)
    TextView autoInvestButton;

    @InjectView(R.id.entrance_asset_tobe_confirm)
    LinearLayout tobeConfirmLayout;

    /**
     * Shared entry point for redeeming. It is used by the redeem button's gate and by
     * onActivityResult for codes 7009 and 7303, so both paths run the same server check.
     */
    private void startRedeem() {
        checkAndRedeem();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before bindDetail, because bindTobeConfirm and bindFundCombination use the
        // two helpers created here and would fail on null ones.
        initHelpers();
        bindDetail();
        TrackingUtil.onEvent(this, "Show", "产品介绍-" + getToolbarTitleText(), TrackingUtil.productParams(product));
    }

    /**
     * With a record, the page view is reported with the asset's channel as an extra parameter.
     * Without one, it falls back to the base tracking.
     */
    @Override
    protected void trackPageView() {
        if (assetRecord != null) {
            Map<String, String> params = new HashMap<>();
            params.put("channel", assetRecord.channel);
            TrackingUtil.trackPageStartWithParams(this, getPageTitle(), params);
        } else {
            super.trackPageView();
        }
    }

    private void initHelpers() {
        tobeConfirmInflater = new AssetTobeConfirmInflater();
        fundCombination = new FundCombination();
    }

    /**
     * With no record, nothing is bound, and no refresh handler is attached to ptrLayout either.
     * Every binder after the guard dereferences assetRecord without checking it, so this guard is
     * what keeps them from failing. This method also runs again after each successful refresh.
     */
    private void bindDetail() {
        if (assetRecord == null)
            return;

        setTitle(assetRecord.asset_title);
        setupToolbarIconVisible(R.drawable.icon_fund_back, true);
        applyRedToolbarColors();

        bindTotalAmount();
        bindYield();
        bindDailyInterest();
        bindTradeRecords();
        bindShareDividends();
        loadHistory();
        updateButtons();
        setupToolbarMenu();
        bindTransferEntrance();
        bindTobeConfirm();
        bindFundCombination();
        Util.setupRefreshLayout(ptrLayout);
        ptrLayout.setPtrHandler(refreshHandler);
        ptrLayout.setDefaultBackground();
    }

    /**
     * Label and target come from the "fund_intro" tip. An all-digit value opens that product id;
     * for example, "1024" opens product 1024. An http URL value opens in ContextUtil. Any other
     * value, or no tip at all, falls back to the record's own product_id. The tip is captured when
     * the menu is bound, so a later refresh rebinds the click with the new one.
     */
    private void setupToolbarMenu() {
        final TextView menu = (TextView)findViewById(R.id.tv_toolbar_menu);
        menu.setTextColor(ContextCompat.getColor(this, R.color.white));
        final KeyValue kv = KeyValueUtil.findById(assetRecord.asset_detail_tips, "fund_intro");
        if (kv != null) {
            menu.setText(kv.key);
        } else {
            menu.setText(R.string.fund_detail);
        }
        menu.setOnClickListener(v -> {
            TrackingUtil.trackClick(StockAndBondAssetDetailActivity.this, menu.getText().toString());
            if (kv != null) {
                if (StringUtil.isDigitsOnly(kv.value)) {
                    openProductDetailById(StringUtil.parseLongOrZero(kv.value));
                    return;
                } else if (StringUtil.isHttpUrl(kv.value)) {
                    ContextUtil.openUrl(this, kv.value);
                    return;
                }
            }
            openProductDetailById(assetRecord.product_id);
        });
    }

    /**
     * Delegates to the base loader, and the callback hands the history list to the chart group
     * once it arrives.
     */
    private void loadHistory() {
        loadHistory(assetRecord, historyList -> fundChartGroup.setData(historyList));
    }

    /**
     * Buy and redeem are enabled only when their "buy_button" or "redeem_button" tip exists. The
     * tip key becomes the label; otherwise the layout's text stays and the button is greyed.
     * Auto-invest is shown only when the record has an auto_invest entry, labelled with its value.
     */
    private void updateButtons() {
        buttonLayout.setVisibility(View.VISIBLE);
        KeyValue buyKv = KeyValueUtil.findById(assetRecord.asset_detail_tips, "buy_button");
        KeyValue redeemKv = KeyValueUtil.findById(assetRecord.asset_detail_tips, "redeem_button");

        if (buyKv != null) {
            buyButton.setText(buyKv.key);
            buyButton.setEnabled(true);
            buyButton.setTextColor(Util.getColorSafe(this, R.color.g_red));
        } else {
            buyButton.setEnabled(false);
            buyButton.setTextColor(Util.getColorSafe(this, R.color.color_999999));
        }

        if (redeemKv != null) {
            redeemButton.setText(redeemKv.key);
            redeemButton.setEnabled(true);
            redeemButton.setTextColor(Util.getColorSafe(this, R.color.g_red));
        } else {
            redeemButton.setEnabled(false);
            redeemButton.setTextColor(Util.getColorSafe(this, R.color.color_999999));
        }

        if (assetRecord.auto_invest == null) {
            autoInvestButton.setVisibility(View.GONE);
            autoInvestButton.setEnabled(false);
            autoInvestButton.setTextColor(Util.getColorSafe(this, R.color.color_999999));
        } else {
            autoInvestButton.setVisibility(View.VISIBLE);
            autoInvestButton.setText(assetRecord.auto_invest.value);
            autoInvestButton.setEnabled(true);
            autoInvestButton.setTextColor(Util.getColorSafe(this, R.color.g_red));
        }

        // The same listener instance is set again on each rebind, so repeated binds replace it
        // rather than adding handlers.
        redeemButton.setOnClickListener(buttonClickListener);
        buyButton.setOnClickListener(buttonClickListener);
        autoInvestButton.setOnClickListener(buttonClickListener);

    }

    /**
     * One listener for all three buttons, dispatching on the clicked view's id. Ids other than
     * these three are ignored.
     */
    private final OnSingleClickListener buttonClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()){
                case R.id.bt_buy:
                    onBuyClick();
                    break;
                case R.id.bt_redeem:
                    // Redeem is gated behind the trade password under request code 7009. The
                    // callback and the 7009 result both lead to startRedeem.
                    AmountUtil.runIfReadyWithRequest(StockAndBondAssetDetailActivity.this, 7009, StockAndBondAssetDetailActivity.this::startRedeem);
                    break;
                case R.id.bt_auto_invest:
                    // As on a fund's detail: the product's plans, where a new one can be set.
                    Intent intent = new Intent(StockAndBondAssetDetailActivity.this, FundAutoInvestListActivity.class);
                    intent.putExtra("product_id", assetRecord.product_id);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Text size depends on whether the value has a decimal point. For example, "1,234.56" gets
     * font_45 and "--" gets font_25. The value is then animated in over 1000 ms. Without the tip,
     * these views keep whatever they showed before, including after a refresh.
     */
    private void bindTotalAmount() {
        KeyValue totalAmount = KeyValueUtil.findById(assetRecord.asset_detail_tips, "total_amount");
        if (totalAmount != null) {
            lastDayInterest.setText(totalAmount.key);
            lastDayInterestValue.setText(totalAmount.value);
            if(totalAmount.value.contains(".")) {
                lastDayInterestValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_45));
            }else{
                lastDayInterestValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_25));
            }
            lastDayInterestExtra.setText(totalAmount.extra);
            AnimationUtil.animateAmountText(lastDayInterestValue, totalAmount.value, 1000L);
        }
    }

    /**
     * Shows the latest yield next to the holding profit. The profit comes from
     * "positions_revenue", or from "gain_balance" when that is absent. Each value colours its own
     * side through Util.getTrendColor, and either side may be null when passed to setKeyValuePair.
     */
    private void bindYield() {
        KeyValue newestYield = KeyValueUtil.findById(assetRecord.asset_detail_tips, "newest_yield");
        KeyValue positionsRevenue = KeyValueUtil.findById(assetRecord.asset_detail_tips, "positions_revenue");
        if (positionsRevenue == null) {
            positionsRevenue = KeyValueUtil.findById(assetRecord.asset_detail_tips, "gain_balance");
        }

        KeyValuePairView.KeyValueTextStyle style = assetInfoView.createDefaultStyle(this);
        style.showDivider = true;
        if (newestYield != null) {
            style.reservedInt = Util.getTrendColor(this, newestYield.value);
        }
        if (positionsRevenue != null) {
            style.reservedIntTwo = Util.getTrendColor(this, positionsRevenue.value);
        }

        assetInfoView.setKeyValuePair(newestYield, positionsRevenue, style);
    }


    /**
     * The old child is cleared first so rebinding after a refresh does not stack copies. A null
     * view from the inflater means nothing is pending, and the block is hidden.
     */
    private void bindTobeConfirm() {
        tobeConfirmLayout.removeAllViews();
        View view = tobeConfirmInflater.inflate(this, tobeConfirmLayout, this.assetRecord);
        if (view == null) {
            tobeConfirmLayout.setVisibility(View.GONE);
        } else {
            tobeConfirmLayout.setVisibility(View.VISIBLE);
            tobeConfirmLayout.addView(view);
        }
    }

    /**
     * The container is always shown and rebuilt from the current record. The view's rebalance
     * button starts requestTransfer.
     */
    private void bindFundCombination() {
        descContainer.setVisibility(View.VISIBLE);
        View parentView = fundCombination.createAssetView(assetRecord, this);
        descContainer.removeAllViews();
        descContainer.addView(parentView);
        fundCombination.setShiftClickListener(parentView, new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                TrackingUtil.trackClick(StockAndBondAssetDetailActivity.this, "一键调仓");
                requestTransfer();
            }
        });
    }


    /**
     * Shown only when the "transfer_records" tip exists. A tap opens the transfer history with the
     * tip key and the asset id.
     */
    private void bindTransferEntrance() {
        final KeyValue kv = KeyValueUtil.findById(assetRecord.asset_detail_tips, "transfer_records");
        if (kv != null) {
            transferRecordEntrance.setVisibility(View.VISIBLE);
            transferRecordEntrance.setEntranceData(kv, (view, entranceData) -> {
                startActivity(TransferRecordsActivity.newIntent(StockAndBondAssetDetailActivity.this, kv.key, assetRecord.asset_id));
                TrackingUtil.onEvent(StockAndBondAssetDetailActivity.this, "LoadMore", kv.key);
            });
        } else {
            transferRecordEntrance.setVisibility(View.GONE);
        }
    }

    /**
     * The progress dialog is given to the listener, which owns it from then on. If the settings
     * carry a "risk_test" tip, only a confirm dialog is shown, and confirming opens the tip's
     * value as a URL. Otherwise the transfer screen opens with the parsed TransferInfo.
     */
    public void requestTransfer() {
        ProgressDialog loadingDialog = DialogUtil.showProgressDialog(this);
        CommonQxfResponseListener listener = new CommonQxfResponseListener(this, loadingDialog) {
            @Override
            public void onDataReceived(JSONObject data) {
                final TransferInfo transfer_info = GsonUtil.getGson().fromJson(data.optString("transfer_info"), TransferInfo.class);

                final KeyValue riskTestTip = getRiskTestTip(transfer_info);
                if (riskTestTip != null) {
                    DialogUtil.buildConfirmDialog(StockAndBondAssetDetailActivity.this, riskTestTip.key, getString(R.string.bt_confirm), getString(R.string.bt_cancel), (dialog, which) -> ContextUtil.openUrl(StockAndBondAssetDetailActivity.this, riskTestTip.value), null);
                    return;
                } else {
                    startActivity(FundCombinationTransferActivity.newIntent(StockAndBondAssetDetailActivity.this,transfer_info,assetRecord.asset_id));
                }
            }
        };
        AssetHttper.requestAssetSettings(assetRecord.asset_id, listener);
    }

    /**
     * Returns null when there is no transfer info or no tips, which requestTransfer treats as "no
     * risk test needed".
     */
    private KeyValue getRiskTestTip(TransferInfo transfer_info) {
        if(transfer_info==null || transfer_info.tips==null){
            return null;
        }
        final KeyValue riskTestTip= KeyValueUtil.findById(transfer_info.tips, "risk_test");
        return riskTestTip;
    }

    /**
     * True only when the tip exists and its extra is exactly "1". A null extra, or a value such as
     * "0" or "true", gives false.
     */
    private boolean isEnabledFlag(KeyValue kv) {
        return kv != null && TextUtils.equals("1", kv.extra);
    }

    /**
     * The dividend row is shown whenever the record has share_dividends, but it is clickable only
     * when that entry's extra flag is "1". A tap opens the modify screen under request code 4353,
     * and onActivityResult then stores the new value and rebinds this row.
     */
    private void bindShareDividends() {
        if (assetRecord != null && assetRecord.share_dividends != null) {
            shareTypeItem.setVisibility(View.VISIBLE);
            shareTypeItem.setDividerVisible(false);
            shareTypeItem.getStyle().contentTextColor = R.color.f_link;
            if (isEnabledFlag(assetRecord.share_dividends)) {
                shareTypeItem.setItemData(assetRecord.share_dividends.key, assetRecord.share_dividends.value, null,
                        v -> startActivityForResult(ModifyShareDividendsActivity.createIntent(StockAndBondAssetDetailActivity.this, assetRecord.asset_id), 4353));
            } else {
                shareTypeItem.setItemData(assetRecord.share_dividends.key, assetRecord.share_dividends.value, null, null);
            }
        } else {
            shareTypeItem.setVisibility(View.GONE);
        }
    }

    /**
     * Always visible for a loaded record. A tap opens the daily interest list with the asset id
     * and title as extras.
     */
    private void bindDailyInterest() {
        if (assetRecord == null) {
            dailyInterestItem.setVisibility(View.GONE);
            return;
        }
        dailyInterestItem.setVisibility(View.VISIBLE);
        dailyInterestItem.setDividerVisible(false);
        dailyInterestItem.setItemData(getString(R.string.daily_interest_detail), null, null,
                v -> {
                    Intent intent = new Intent(StockAndBondAssetDetailActivity.this, FundDailyInterestActivity.class);
                    intent.putExtra("asset_id", assetRecord.asset_id);
                    intent.putExtra("asset_title", assetRecord.asset_title);
                    startActivity(intent);
                    TrackingUtil.trackClick(StockAndBondAssetDetailActivity.this, getString(R.string.label_show_daily_interest));
                });
    }

    /**
     * Hidden when the record carries no trade_records. The click goes to the base class's
     * openTradeRecords.
     */
    private void bindTradeRecords() {
        if (assetRecord != null && assetRecord.trade_records != null) {
            tradeRecordItem.setVisibility(View.VISIBLE);
            tradeRecordItem.setDividerVisible(false);
            tradeRecordItem.setItemData(getString(R.string.trade_records), null, null, v -> openTradeRecords());
        } else {
            tradeRecordItem.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled here. A cancelled gate or alert reaches super, so the
        // redeem flow does not resume.
        if (resultCode == RESULT_OK) {
            if (requestCode == 4353) {
                // Reads the new dividend mode from the "share_dividends" extra the modify screen
                // returns, then redraws only that row.
                assetRecord.share_dividends = (KeyValue) data.getSerializableExtra("share_dividends");
                bindShareDividends();
            } else if (requestCode == 7009
                    || requestCode == 7303) {
                // resume the redeem flow after the password check or the alert
                startRedeem();
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The click is tracked before the null check, so it is counted even when nothing follows. The
     * server answer picks the path. Code 0 opens "redeem_url" when it is non-empty, and the native
     * redeem screen otherwise. A failure with an "alert" shows it under 7303, so confirming
     * retries through onActivityResult. Any other failure shows return_message in a plain dialog.
     */
    private void checkAndRedeem() {
        TrackingUtil.trackClick(this, getString(R.string.redeem));
        if (assetRecord == null)
            return;
        ProgressDialog loadingDialog = DialogUtil.showProgressDialog(StockAndBondAssetDetailActivity.this);
        ResponseListener listener = new ResponseListener(this, loadingDialog) {
            @Override
            public void onSuccess(JSONObject data) {
                // A missing return_code defaults to -1 and so counts as a failure, never as
                // success.
                int returnCode = data.optInt("return_code", -1);
                String returnMessage = data.optString("return_message", "");
                if (returnCode == 0) {
                    String redeemUrl = data.optString("redeem_url");
                    if(!TextUtils.isEmpty(redeemUrl)) {
                        ContextUtil.openUrl(StockAndBondAssetDetailActivity.this,redeemUrl);
                    }else {
                        // optString gives an empty string for a missing "disclaimer" or
                        // "redeem_tips", so the redeem screen never receives null for them.
                        Intent intent = FundRedeemActivity.newIntent(StockAndBondAssetDetailActivity.this, assetRecord.asset_id, assetRecord.asset_title, assetRecord.fund_type, assetRecord.channel, data.optString("disclaimer"), data.optString("redeem_tips"));
                        startActivity(intent);
                    }
                } else if (data.has("alert")) {
                    showAlertFromResponse(data, 7303, null);
                } else {
                    showManagedDialog(DialogUtil.createAlertBuilder(StockAndBondAssetDetailActivity.this)
                            .setMessage(returnMessage)
                            .setPositiveButton(R.string.bt_confirm, null)
                            .create());
                }
            }

            @Override
            protected boolean interceptError(final VolleyError error) {
                return false;
            }
        };

        AssetHttper.requestAssetInfo(assetRecord.asset_id, listener);
    }

    /**
     * Tracked before the null check, like redeem. The purchase itself is opened through the base
     * class for the record's product id, with ConfirmBuyFundCombination as the target.
     */
    private void onBuyClick() {
        TrackingUtil.trackClick(this, "申购");
        if (assetRecord == null)
            return;
        final Intent intent = new Intent(this, ConfirmBuyFundCombination.class);
        this.openProductWithIntent(assetRecord.product_id, intent, true);
    }

    /**
     * Pull-to-refresh handler. It is attached only in bindDetail, after a record is known.
     */
    private PtrHandler refreshHandler = new PtrHandler() {
        @Override
        public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
            // Lets a pull start only when the content cannot scroll further up, which is the
            // library's default check.
            return PtrDefaultHandler.checkContentCanBePulledDown(frame,content, header);
        }

        @Override
        public void onRefreshBegin(PtrFrameLayout frame) {
            // Reloads this asset and also refreshes the app's red-dot badges, then tracks the
            // refresh.
            refreshDetail();
            AssetRedPointUtil.refreshRedPoints(true);
            TrackingUtil.onEvent(StockAndBondAssetDetailActivity.this, "Refresh", "产品介绍-" + getToolbarTitleText(), TrackingUtil.productParams(product));
        }
    };

    /**
     * Passes no progress dialog, since the pull header already shows progress. The header is
     * closed both on data and on a network error, so it never stays open. An empty "asset_detail"
     * keeps the current record and leaves the views as they are.
     */
    private void refreshDetail() {
        ResponseListener listener = new CommonQxfResponseListener(this, null) {
            @Override
            public void onDataReceived(JSONObject data) {
                ptrLayout.refreshComplete();
                String resp = data.optString("asset_detail", "");
                if (!TextUtils.isEmpty(resp)) {
                    // A non-empty response replaces the whole record, and bindDetail then
                    // rebinds every view and listener from it. Each binder therefore has to
                    // tolerate running more than once.
                    assetRecord = GsonUtil.getGson().fromJson(resp, AssetItemRecord.class);
                    bindDetail();
                }
            }

            @Override
            public void onVolleyError(VolleyError error) {
                super.onVolleyError(error);
                ptrLayout.refreshComplete();
            }
        };
        // The asset id is sent as a string here, while the other requests take it unconverted.
        AssetHttper.requestAssetNormal(String.valueOf(assetRecord.asset_id), listener);
    }

}
