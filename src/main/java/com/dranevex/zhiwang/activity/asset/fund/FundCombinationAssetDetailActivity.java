/*
 * Shows the details of one fund-combination asset, built from an AssetItemRecord that arrives as
 * JSON in the "financing_record" extra. renderDetail fills the gain headline, two key-value rows,
 * the combination view, the action buttons, the tabs, the toolbar menu and the transfer-record
 * entry from that record. Pulling to refresh and an OnStopAutoInvestEvent both call refreshDetail,
 * which fetches a new record, replaces assetRecord and runs renderDetail again. For that reason,
 * the render steps clear their containers before they add views. Redeem and the rebalancing action
 * fetch extra data before opening their screens. The EventBus registration made in onCreate is
 * undone in onDestroy.
 */
package com.dranevex.zhiwang.activity.asset.fund;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.buy.fund.ConfirmBuyFundCombination;
import com.dranevex.zhiwang.activity.product.FundCombination;
import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.TransferInfo;
import com.dranevex.zhiwang.event.OnStopAutoInvestEvent;
import com.dranevex.zhiwang.fragment.EarnTrendFragment;
import com.dranevex.zhiwang.fragment.TradeRecordFragment;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.ui.LocalPtrRefreshLayout;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.inflater.impl.KeyValuePairInflater;
import com.dranevex.zhiwang.util.AnimationUtil;
import com.dranevex.zhiwang.util.AssetRedPointUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.json.JSONObject;

/**
 * 明细-基金组合
 */
@Layout(R.layout.activity_fund_combination)
public class FundCombinationAssetDetailActivity extends BaseActivity {

    /**
     * Shared by the buy and redeem buttons and dispatches on view id; it is attached in
     * renderDetail.
     */
    private final OnSingleClickListener singleClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.bt_buy:
                    buy();
                    break;
                case R.id.bt_redeem:
                    redeem();
                    break;
            }
        }
    };
    @InjectView(R.id.tv_last_day_interest)
    TextView lastDayInterestLabel;
    @InjectView(R.id.tv_last_day_interest_value)
    TextView lastDayInterestValue;
    @InjectView(R.id.tv_last_day_interest_extra)
    TextView lastDayInterestExtra;
    @InjectView(R.id.asset_container1)
    FrameLayout assetContainer1;
    @InjectView(R.id.asset_container2)
    FrameLayout assetContainer2;
    @InjectView(R.id.desc_container)
    LinearLayout descContainer;
    @InjectView(R.id.bt_redeem)
    TextView redeemButton;
    @InjectView(R.id.bt_buy)
    TextView buyButton;
    @InjectView(R.id.bt_auto_invest)
    TextView autoInvestButton;
    @InjectView(R.id.view_tab)
    View tabView;
    @InjectView(R.id.ptr_asset_Container)
    LocalPtrRefreshLayout refreshLayout;
    @InjectView(R.id.rl_transfer_record)
    private RelativeLayout transferRecordLayout;
    @InjectView(R.id.tv_transfer_title)
    private TextView transferTitle;
    private TextView tab1Text;
    private TextView tab2Text;
    private View indicator1;
    private View indicator2;
    /**
     * Replaced on each successful refresh. Click handlers read this field when the click happens,
     * so they always use the latest record.
     */
    private AssetItemRecord assetRecord;
    /**
     * The automatic pull runs only on the first render.
     */
    private boolean autoRefreshed;
    /**
     * 当前在tab1还是在tab2
     */
    private int currentTab = 1;
    /**
     * A pull starts only when checkContentCanBePulledDown allows it, meaning the content is
     * scrolled to its top. The handler then refetches the detail, refreshes the red points and
     * logs a refresh event.
     */
    private PtrHandler refreshHandler = new PtrHandler() {
        @Override
        public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
            return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
        }

        @Override
        public void onRefreshBegin(PtrFrameLayout v) {
            refreshDetail();

            AssetRedPointUtil.refreshRedPoints(true);
            TrackingUtil.onEvent(FundCombinationAssetDetailActivity.this, "Page", "Refresh",
                    "产品介绍-" + getPageTitle(), TrackingUtil.productParams(product));
        }
    };

    /**
     * 监听退出自动定投事件
     */
    @Subscribe
    public void onEvent(OnStopAutoInvestEvent event) {
        // Refetches the record so the whole screen is rebuilt from the server's current state
        // after auto-invest stops.
        refreshDetail();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; without that, the bus would keep delivering
        // events to a destroyed activity.
        EventBus.getDefault().register(this);
        // Gson returns null for a null string, so a missing extra leaves assetRecord null and
        // renderDetail draws nothing.
        assetRecord = GsonUtil.getGson().fromJson(getIntent().getStringExtra("financing_record"), AssetItemRecord.class);
        renderDetail();
        TrackingUtil.onEvent(this, "Page", "Show", "产品介绍-" + getPageTitle(),
                TrackingUtil.productParams(product));
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void renderDetail() {
        // Every render step dereferences assetRecord, so the whole render is skipped when it is
        // null.
        if (assetRecord != null) {
            setTitle(assetRecord.asset_title);
            setupToolbarIconVisible(R.drawable.icon_fund_back, true);
            bindGainBalance();
            addYesterdayYieldRow();
            addYieldRow();
            addCombinationView();
            // The button labels come from the key field of the "redeem_button" and "buy_button"
            // tip entries.
            redeemButton.setText(KeyValueUtil.getValueByType(assetRecord.asset_detail_tips, "redeem_button",
                    KeyValueUtil.TypeEnum.KEY));
            buyButton.setText(KeyValueUtil.getValueByType(assetRecord.asset_detail_tips, "buy_button", KeyValueUtil.TypeEnum.KEY));
            // The auto-invest button appears only when the record carries an auto_invest entry,
            // and its label is that entry's value. No click listener is attached here.
            if (assetRecord.auto_invest == null) {
                autoInvestButton.setVisibility(View.GONE);
            } else {
                autoInvestButton.setVisibility(View.VISIBLE);
                autoInvestButton.setText(assetRecord.auto_invest.value);
            }
            redeemButton.setOnClickListener(singleClickListener);
            buyButton.setOnClickListener(singleClickListener);

            setupTabs();
            setupToolbarMenu();
            setupTransferRecord();

            // Runs on every render and sets the same handler again each time.
            Util.setupRefreshLayout(refreshLayout);
            refreshLayout.setPtrHandler(refreshHandler);
            // renderDetail runs again after each successful refresh. Without this flag, every
            // finished refresh would start another automatic pull, in an endless loop.
            if (!autoRefreshed) {
                autoRefreshed = true;
                refreshLayout.autoRefresh();
            }
        }
    }

    /**
     * Removing earlier views keeps a re-render from stacking a second combination view. The
     * rebalancing click is routed to enterTransferPage.
     */
    private void addCombinationView() {
        FundCombination fundCombination = new FundCombination();
        View combinationView = fundCombination.createAssetView(assetRecord, this);
        descContainer.removeAllViews();
        descContainer.addView(combinationView);

        fundCombination.setShiftClickListener(combinationView, new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                TrackingUtil.onEvent(FundCombinationAssetDetailActivity.this, "Button", "Click", "一键调仓");
                enterTransferPage(view);
            }
        });
    }

    /**
     * 赎回
     */
    private void redeem() {
        // The event is logged before the request. On success, the "disclaimer" and "redeem_tips"
        // strings from the response go to FundRedeemActivity; optString yields "" for either one
        // when it is missing.
        TrackingUtil.onEvent(this, "Button", "Click", "赎回");
        if (assetRecord != null) {
            AssetHttper.requestAssetInfo(assetRecord.asset_id, new CommonQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
                @Override
                public void onSuccess(JSONObject data) {
                    Intent intent = FundRedeemActivity.newIntent(FundCombinationAssetDetailActivity.this, assetRecord
                            .asset_id, assetRecord.asset_title, assetRecord.fund_type, assetRecord.channel, data.optString
                            ("disclaimer"), data.optString("redeem_tips"));
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * 购买
     */
    private void buy() {
        TrackingUtil.onEvent(this, "Button", "Click", "申购");
        if (assetRecord != null) {
            // Opens the product flow with a ConfirmBuyFundCombination intent for the record's
            // product_id.
            openProductWithIntent(assetRecord.product_id, new Intent(this, ConfirmBuyFundCombination.class), true);
        }
    }

    /**
     * Builds the row pairing the "tobe_confirm_asset" entry with the "confirm_date" entry, with
     * both sides at font_12. The left colour follows the sign of the parsed value: "12.5" gives
     * red, "-3" gives green, and a value that parses to 0 gives grey.
     */
    private void addYieldRow() {
        int redColor = Util.getColorSafe(this, R.color.g_red);
        int greenColor = Util.getColorSafe(this, R.color.i_green);
        int greyColor = Util.getColorSafe(this, R.color.b_grey);
        KeyValuePairInflater inflater = new KeyValuePairInflater();
        View row = inflater.createView(this);
        KeyValue audit = KeyValueUtil.findById(assetRecord.asset_detail_tips, "tobe_confirm_asset");
        KeyValue date = KeyValueUtil.findById(assetRecord.asset_detail_tips, "confirm_date");
        KeyValuePairInflater.KeyValueTextStyle style = inflater.createDefaultStyle(this);
        // The chained assignment sets the value size and the extra size to the same dimension.
        style.valueLeftTextSize = style.extraLeftTextSize = getResources().getDimension(R.dimen
                .font_12);
        style.valueRightTextSize = style.extraRightTextSize = getResources().getDimension(R.dimen
                .font_12);

        float result = StringUtil.parseFloatOrZero(audit.value);
        if (result > 0) {
            style.leftTextColor = redColor;
        } else if (result < 0) {
            style.leftTextColor = greenColor;
        } else {
            style.leftTextColor = greyColor;
        }
        style.rightTextColor = greyColor;

        inflater.bindValues(row, audit, date, style);
        inflater.setTextPadding(row, getResources().getDimensionPixelOffset(R.dimen.margin_12));
        // Clearing first means a re-render replaces the row instead of adding a second one.
        assetContainer2.removeAllViews();
        assetContainer2.addView(row);
    }

    /**
     * Builds the divided row pairing yesterday's yield with the total amount. Only the left side
     * is coloured by trend, using the "yesterday_yield" value; the right side stays grey.
     */
    private void addYesterdayYieldRow() {
        KeyValuePairInflater inflater = new KeyValuePairInflater();
        View row = inflater.createView(this);
        KeyValue title1 = KeyValueUtil.findById(assetRecord.asset_detail_tips, "yesterday_yield");
        KeyValue title2 = KeyValueUtil.findById(assetRecord.asset_detail_tips, "total_amount");
        KeyValuePairInflater.KeyValueTextStyle style = inflater.createDefaultStyle(this);
        style.showDivider = true;

        String color1 = KeyValueUtil.getValueByType(assetRecord.asset_detail_tips, "yesterday_yield", KeyValueUtil
                .TypeEnum.VALUE);
        int greyColor = Util.getColorSafe(this, R.color.b_grey);
        style.leftTextColor = Util.getTrendColor(this, color1);
        style.rightTextColor = greyColor;

        inflater.bindValues(row, title1, title2, style);
        assetContainer1.removeAllViews();
        assetContainer1.addView(row);
    }

    /**
     * The label, amount and extra text all come from the "gain_balance" entry's key, value and
     * extra fields.
     */
    private void bindGainBalance() {
        lastDayInterestLabel.setText(KeyValueUtil.getValueByType(assetRecord.asset_detail_tips, "gain_balance",
                KeyValueUtil.TypeEnum.KEY));
        String value1 = KeyValueUtil.getValueByType(assetRecord.asset_detail_tips, "gain_balance", KeyValueUtil
                .TypeEnum.VALUE);
        lastDayInterestValue.setText(value1);
        // A value containing a decimal point, such as "1,234.56", uses font_45. A value without
        // one, such as "--", uses the smaller font_25.
        if (value1.contains(".")) {
            lastDayInterestValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_45));
        } else {
            lastDayInterestValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen
                    .font_25));
        }
        lastDayInterestExtra.setText(KeyValueUtil.getValueByType(assetRecord.asset_detail_tips, "gain_balance",
                KeyValueUtil.TypeEnum.EXTRA));
        // The amount animation needs API level 11; on older devices the static text set above
        // stays in place.
        if (Build.VERSION.SDK_INT >= 11) {
            AnimationUtil.animateAmountText(lastDayInterestValue, value1, 1000L);
        }
    }

    /**
     * The title is fixed text. The click handler reads asset_id at click time, so after a refresh
     * it opens the records for the current record.
     */
    private void setupTransferRecord() {
        transferTitle.setText("转换记录");
        transferRecordLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                startActivity(TransferRecordsActivity.newIntent(FundCombinationAssetDetailActivity.this, "转换记录",
                        assetRecord.asset_id));
                TrackingUtil.onEvent(FundCombinationAssetDetailActivity.this, "Button", "LoadMore", "转换记录");
            }
        });
    }

    /**
     * Tab labels come from yield_curve.pic_name and trade_records.tip.key when present. Each
     * render builds two new fragments with arguments from the current record.
     */
    private void setupTabs() {
        // init
        tab1Text = (TextView) tabView.findViewById(R.id.tv_tab1);
        tab2Text = (TextView) tabView.findViewById(R.id.tv_tab2);
        indicator1 = tabView.findViewById(R.id.view_indicator1);
        indicator2 = tabView.findViewById(R.id.view_indicator2);

        if (assetRecord.yield_curve != null) {
            tab1Text.setText(assetRecord.yield_curve.pic_name);
        }
        if (assetRecord.trade_records != null) {
            tab2Text.setText(assetRecord.trade_records.tip.key);
        }
        final EarnTrendFragment trendFragment = new EarnTrendFragment();
        Bundle trendArgs = new Bundle();
        trendArgs.putSerializable("trend_data", assetRecord.yield_curve);
        trendArgs.putLong("asset_id", assetRecord.asset_id);
        trendArgs.putString("asset_title", assetRecord.asset_title);
        trendFragment.setArguments(trendArgs);

        final TradeRecordFragment tradeRecordFragment = new TradeRecordFragment();
        Bundle recordArgs = new Bundle();
        recordArgs.putSerializable("trade_records", assetRecord.trade_records);
        recordArgs.putLong("asset_id", assetRecord.asset_id);
        recordArgs.putSerializable("default_bank_account_tip",
                KeyValueUtil.findById(assetRecord.asset_detail_tips, "default_bank_account_tip"));
        tradeRecordFragment.setArguments(recordArgs);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        tab1Text.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Tapping the tab that is already active does nothing, which avoids a redundant
                // fragment replace and a duplicate tracking event.
                if (currentTab != 1) {
                    currentTab = 1;
                    updateTabColors();
                    fragmentManager.beginTransaction().replace(R.id.tab_container, trendFragment).commit();
                    TrackingUtil.onEvent(FundCombinationAssetDetailActivity.this, "Button", "Click",
                            tab1Text.getText().toString());
                }
            }
        });
        tab2Text.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (currentTab != 2) {
                    currentTab = 2;
                    updateTabColors();
                    fragmentManager.beginTransaction().replace(R.id.tab_container, tradeRecordFragment).commit();
                    TrackingUtil.onEvent(FundCombinationAssetDetailActivity.this, "Button", "Click",
                            tab2Text.getText().toString());
                }
            }
        });
        // currentTab keeps its value across re-renders, so after a refresh the tab the user last
        // picked is shown again, built from the fresh data.
        updateTabColors();
        fragmentManager.beginTransaction().replace(R.id.tab_container, currentTab == 1 ? trendFragment : tradeRecordFragment).commit();
    }

    /**
     * The active tab turns red and shows its indicator. The other tab uses the hint colour, and
     * its indicator is made INVISIBLE so it still keeps its layout space. Values other than 1 and
     * 2 change nothing.
     */
    private void updateTabColors() {
        if (currentTab == 1) {
            tab1Text.setTextColor(ContextCompat.getColor(this, R.color.g_red));
            tab2Text.setTextColor(ContextCompat.getColor(this, R.color.e_hint));
            indicator1.setVisibility(View.VISIBLE);
            indicator2.setVisibility(View.INVISIBLE);
        } else if (currentTab == 2) {
            tab1Text.setTextColor(ContextCompat.getColor(this, R.color.e_hint));
            tab2Text.setTextColor(ContextCompat.getColor(this, R.color.g_red));
            indicator1.setVisibility(View.INVISIBLE);
            indicator2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the detail label in white; a click opens the product detail for product_id and logs
     * the menu text.
     */
    private void setupToolbarMenu() {
        final TextView toolbarMenu = (TextView) findViewById(R.id.tv_toolbar_menu);
        toolbarMenu.setText(R.string.fund_combination_detail);
        toolbarMenu.setTextColor(Util.getColorSafe(this, R.color.white));
        toolbarMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProductDetailById(assetRecord.product_id);
                TrackingUtil.onEvent(FundCombinationAssetDetailActivity.this, "Button", "Click",
                        toolbarMenu.getText().toString());
            }
        });
    }

    /**
     * Fetches the asset settings behind a progress dialog, then opens
     * FundCombinationTransferActivity with the parsed transfer info and the asset id.
     */
    public void enterTransferPage(View view) {
        AssetHttper.requestAssetSettings(assetRecord.asset_id, new CommonQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // A missing "transfer_info" is passed on as null.
                Intent intent = FundCombinationTransferActivity.newIntent(FundCombinationAssetDetailActivity.this,
                        GsonUtil.getGson().fromJson(jsonObject.optString("transfer_info", ""), TransferInfo.class), assetRecord.asset_id);
                startActivity(intent);
            }
        });

    }

    /**
     * Shows a progress dialog even during a pull-to-refresh. On success the screen is re-rendered
     * only when "asset_detail" is non-empty; an empty or missing value keeps the current record.
     */
    private void refreshDetail() {
        AssetHttper.requestAssetNormal(String.valueOf(assetRecord.asset_id), new CommonQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            public void onSuccess(JSONObject data) {
                // Ends the pull animation before re-rendering; the autoRefreshed flag keeps the
                // re-render from starting another pull.
                refreshLayout.refreshComplete();
                String detail = data.optString("asset_detail", "");
                if (!TextUtils.isEmpty(detail)) {
                    assetRecord = GsonUtil.getGson().fromJson(detail, AssetItemRecord.class);
                    renderDetail();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // The base error handling runs first, and then the pull animation is ended so the
                // header does not stay stuck after a failure.
                super.onErrorResponse(error);
                refreshLayout.refreshComplete();
            }
        });
    }

}
