/*
 * Shows the detail screen for one portfolio-plan asset in the house, pension or education channel.
 * A channel-specific list of section inflaters is built once, then re-bound each time the asset
 * record is reloaded from the server. Reloads come from pull-to-refresh, a new intent, the
 * bottom-button callbacks, or EventBus events, which only set needRefresh so the reload runs in
 * onPostResume. Each refreshViews pass restyles the screen by whether the plan is paused, re-binds
 * the sections and bottom button, and then either runs the card action or shows at most one
 * pending dialog. Card-change screens report back through onActivityResult, which clears the
 * alert.
 */
package com.dranevex.zhiwang.activity.asset;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.asset.education.TransferWarehouseStartActivity;
import com.dranevex.zhiwang.activity.bankcard.PortfolioBankCardEditActivity;
import com.dranevex.zhiwang.activity.bankcard.UserBankCardsActivity;
import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.bean.AssetParams;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.MsgAlert;
import com.dranevex.zhiwang.bean.PortfolioPlanAutoContInvestConfirmBean;
import com.dranevex.zhiwang.dialog.PortfolioPlanAutoInvestDialog;
import com.dranevex.zhiwang.event.OnHouseRedeemEvent;
import com.dranevex.zhiwang.event.OnHouseUpdateEvent;
import com.dranevex.zhiwang.event.OnPensionP2pRedeemEvent;
import com.dranevex.zhiwang.event.OnPensionRedeemEvent;
import com.dranevex.zhiwang.event.OnPensionUpdateEvent;
import com.dranevex.zhiwang.event.OnRefreshAssetEvent;
import com.dranevex.zhiwang.event.OnSaveMoneyEvent;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.LocalPtrRefreshLayout;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.ui.inflater.PortfolioAssetInflater;
import com.dranevex.zhiwang.ui.inflater.PortfolioRedeem;
import com.dranevex.zhiwang.ui.inflater.impl.AssetHoldingInflater;
import com.dranevex.zhiwang.ui.inflater.impl.AssetTobeConfirmInflater;
import com.dranevex.zhiwang.ui.inflater.impl.AssetTopSignInflater;
import com.dranevex.zhiwang.ui.inflater.impl.AssetViewInflater;
import com.dranevex.zhiwang.ui.inflater.impl.DailyInterestInflater;
import com.dranevex.zhiwang.ui.inflater.impl.EducationBottomButtonInflater;
import com.dranevex.zhiwang.ui.inflater.impl.EducationItemViewGroupInflater;
import com.dranevex.zhiwang.ui.inflater.impl.EducationTobeConfirmInflater;
import com.dranevex.zhiwang.ui.inflater.impl.EducationTopSignInflater;
import com.dranevex.zhiwang.ui.inflater.impl.FundChartViewInflater;
import com.dranevex.zhiwang.ui.inflater.impl.FundInterestInflater;
import com.dranevex.zhiwang.ui.inflater.impl.HousePlanRestartInflater;
import com.dranevex.zhiwang.ui.inflater.impl.HouseRedeemInflater;
import com.dranevex.zhiwang.ui.inflater.impl.PensionPlanRestartInflater;
import com.dranevex.zhiwang.ui.inflater.impl.PensionRedeemInflater;
import com.dranevex.zhiwang.ui.inflater.impl.PensionRestartButtonInflater;
import com.dranevex.zhiwang.ui.inflater.impl.PlanAssetInfoInflater;
import com.dranevex.zhiwang.ui.inflater.impl.PortfolioCombinationInflater;
import com.dranevex.zhiwang.ui.inflater.impl.TradeRecordInflater;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * The activity is also the PlanAssetInfoInflater callback, so taps in the plan-info section end up
 * in onModifyPlan, onSellAsset and showChangeCardDialogIfNeeded below.
 */
@Layout(value = R.layout.activity_portfolio_asset_detail)
public class PortfolioAssetDetailActivity extends BaseAssetDetailActivity implements PlanAssetInfoInflater.Callback {
  @InjectView(value = R.id.ptr_asset_Container)
  private LocalPtrRefreshLayout refreshLayout;
  /**
   * Filled once by buildInflaters and reused by every bindInflaters pass; list order is the
   * top-to-bottom order of sections in asset_container.
   */
  private List<PortfolioAssetInflater> inflaters = new ArrayList<>();
  @InjectView(value = R.id.ll_restart)
  private ViewGroup restartContainer;
  /**
   * Both bottom-button inflaters are created lazily on first use and then kept, so their refresh
   * callback is attached only once; a given channel only ever uses one of them.
   */
  private DataViewInflater<AssetItemRecord> restartButtonInflater;
  private DataViewInflater<AssetItemRecord> bottomButtonInflater;
  /**
   * Set by any subscribed event and consumed in onPostResume, so several events that arrive while
   * the screen is hidden still cause a single reload.
   */
  private boolean needRefresh;
  /**
   * Change-card prompt: seeded from the launch intent, replaced whenever a refresh response
   * carries "alert", and cleared by a successful card edit or change; showChangeCardDialog and
   * handleMoreAction do nothing while it is null.
   */
  private MsgAlert alert;
  /**
   * Read only from the launch intent; refreshAsset never replaces it, so it stays set for the life
   * of the activity.
   */
  private PortfolioPlanAutoContInvestConfirmBean autoInvestConfirm;
  private boolean hasAlert;
  /**
   * Cleared after its first use in refreshViews, so later refreshes go through showPendingDialogs
   * instead.
   */
  private boolean fromWebChangeCard;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registration happens before the null check so that the unconditional unregister in onDestroy
    // always has a matching register.
    EventBus.getDefault().register(this);
    // assetRecord is inherited; without it the ptr layout, sections and dialogs are never set up.
    if(assetRecord == null) return;
    // Both extras carry JSON strings that GsonUtil turns into beans.
    if (getIntent().hasExtra("alert")) {
      alert = GsonUtil.fromJson(getIntent().getStringExtra("alert"), MsgAlert.class);
    }
    if (getIntent().hasExtra("portfolio_plan_auto_cont_invest_confirm")) {
      autoInvestConfirm = GsonUtil.fromJson(getIntent().getStringExtra("portfolio_plan_auto_cont_invest_confirm"), PortfolioPlanAutoContInvestConfirmBean.class);
    }
    // Captured once from the launch intent. Alerts that arrive later from refreshAsset
    // replace alert but never set this flag, so the change-card dialog pops up automatically at
    // most once per launch.
    hasAlert = alert != null;
    fromWebChangeCard = TextUtils.equals(getIntent().getStringExtra("from"), "web_portfolio_change_card");
    // Order matters: initPtrLayout sets the default background that updatePtrBackground may later
    // replace, and buildInflaters must fill the list before refreshViews binds it.
    initPtrLayout();
    setupFundIntroTip((TextView) findViewById(R.id.tv_toolbar_menu));
    setTitle(assetRecord.asset_title);
    setupToolbarIconVisible(R.drawable.icon_fund_back, true);
    buildInflaters();
    refreshViews();
    // Reports a "Show" event with the product parameters plus a page name built from the asset
    // title and the detail suffix.
    Map<String, String> stringMap = TrackingUtil.productParams(product);
    stringMap.put("page", StringUtil.concatNonEmpty(assetRecord.asset_title, "-资产详情"));
    TrackingUtil.onEvent(PortfolioAssetDetailActivity.this, "Show", "产品介绍-" + getToolbarTitleText(), stringMap);
  }

  @Override
  protected void onDestroy() {
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  @Override
  protected void onPostResume() {
    super.onPostResume();
    // The flag is cleared before the request starts, so an event arriving while the request is in
    // flight schedules another reload on the next resume.
    if (needRefresh) {
      needRefresh = false;
      refreshAsset();
    }
  }

  /**
   * This and the event handlers below only mark the screen stale; the reload is deferred to
   * onPostResume.
   */
  @Subscribe
  public void onEvent(OnPensionUpdateEvent event) {
    needRefresh = true;
  }

  @Subscribe
  public void onEvent(OnHouseUpdateEvent event) {
    needRefresh = true;
  }

  @Subscribe
  public void onEvent(OnSaveMoneyEvent event) {
    needRefresh = true;
  }

  @Subscribe
  public void onEvent(OnPensionRedeemEvent event) {
    needRefresh = true;
  }

  @Subscribe
  public void onEvent(OnPensionP2pRedeemEvent event) {
    needRefresh = true;
  }

  @Subscribe
  public void onEvent(OnHouseRedeemEvent event) {
    needRefresh = true;
  }

  @Subscribe
  public void onEvent(OnRefreshAssetEvent event) {
    needRefresh = true;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Only the asset is reloaded; extras of the new intent such as alert or from are not read
    // again.
    refreshAsset();
  }

  @Override
  public CharSequence getToolbarTitleText() {
    // The pension channel gets a fixed title no matter what asset_title holds.
    if (TextUtils.equals(assetRecord.channel, "portfolio_pension")) {
      return "退休投资计划-资产详情";
    }
    if (assetRecord != null && !TextUtils.isEmpty(assetRecord.asset_title)) {
      return StringUtil.concatNonEmpty(assetRecord.asset_title, "-资产详情");
    }
    return super.getToolbarTitleText();
  }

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

  @Override
  public String getPageTitle() {
    if (assetRecord != null && !TextUtils.isEmpty(assetRecord.asset_title)) {
      return StringUtil.concatNonEmpty(assetRecord.asset_title, "-资产详情");
    }
    return super.getPageTitle();
  }

  /**
   * House and pension get the same eleven sections, differing only in the plan-restart and redeem
   * inflaters; education gets seven and no plan-info section. Any other channel leaves the list
   * empty, so the container stays blank.
   */
  private void buildInflaters() {
    // Created for every channel, but only house and pension add it to the list, so its callback
    // only matters there.
    PlanAssetInfoInflater inflater = new PlanAssetInfoInflater();
    switch (assetRecord.channel) {
      case "portfolio_house":
        inflaters.add(new FundInterestInflater());
        inflaters.add(new AssetViewInflater());
        inflaters.add(new AssetTopSignInflater());
        inflaters.add(new HousePlanRestartInflater());
        inflaters.add(new AssetTobeConfirmInflater());
        inflaters.add(inflater);
        inflaters.add(new FundChartViewInflater());
        inflaters.add(new PortfolioCombinationInflater());
        inflaters.add(new DailyInterestInflater());
        inflaters.add(new TradeRecordInflater());
        inflaters.add(new HouseRedeemInflater());
        break;
      case "portfolio_pension":
        inflaters.add(new FundInterestInflater());
        inflaters.add(new AssetViewInflater());
        inflaters.add(new AssetTopSignInflater());
        inflaters.add(new PensionPlanRestartInflater());
        inflaters.add(new AssetTobeConfirmInflater());
        inflaters.add(inflater);
        inflaters.add(new FundChartViewInflater());
        inflaters.add(new PortfolioCombinationInflater());
        inflaters.add(new DailyInterestInflater());
        inflaters.add(new TradeRecordInflater());
        inflaters.add(new PensionRedeemInflater());
        break;
      case "portfolio_education":
        inflaters.add(new FundInterestInflater());
        inflaters.add(new AssetViewInflater());
        inflaters.add(new EducationTopSignInflater());
        inflaters.add(new EducationTobeConfirmInflater());
        inflaters.add(new FundChartViewInflater());
        inflaters.add(new AssetHoldingInflater());
        inflaters.add(new EducationItemViewGroupInflater());
        break;
    }
    inflater.setCallback(this);
    ViewGroup content = findViewById(R.id.asset_container);
    // Sections returning no view are skipped. refreshViews runs right after this and clears the
    // container, re-adding each getItemView, so the final layout comes from bindInflaters.
    for (PortfolioAssetInflater itemInflater : inflaters) {
      View view = itemInflater.inflate(this, content, assetRecord);
      if (view != null) {
        content.addView(view);
      }
    }
  }

  /**
   * The two calls exclude each other by channel: pension gets a restart button, education a bottom
   * button, and house neither, though both share restartContainer.
   */
  private void initBottomButtons() {
    initPensionRestartButton();
    initEducationBottomButton();
  }

  private void initPensionRestartButton() {
    if (!TextUtils.equals(assetRecord.channel, "portfolio_pension")) return;
    // Clears the button from the previous pass before inflating one for the new record, so
    // refreshes never stack duplicates.
    restartContainer.removeAllViews();
    if (restartButtonInflater == null) {
      restartButtonInflater = new PensionRestartButtonInflater();
      ((PensionRestartButtonInflater) restartButtonInflater).setRestartCallback(this::refreshAsset);
    }
    // On every refresh the button is inflated again from the current record, so its state always
    // reflects the latest server data.
    View view = restartButtonInflater.inflateView(this, restartContainer, assetRecord);
    if (view != null) {
      restartContainer.addView(view);
    }
  }

  private void initEducationBottomButton() {
    if (!TextUtils.equals(assetRecord.channel, "portfolio_education")) return;
    restartContainer.removeAllViews();
    if (bottomButtonInflater == null) {
      bottomButtonInflater = new EducationBottomButtonInflater();
      ((EducationBottomButtonInflater) bottomButtonInflater).setRestartCallback(this::refreshAsset);
    }
    View view = bottomButtonInflater.inflateView(this, restartContainer, assetRecord);
    if (view != null) {
      restartContainer.addView(view);
    }
  }

  /**
   * Runs on create and after every successful refresh, so pending dialogs can be offered again
   * after each reload, limited by the seven-day gate and hasAlert.
   */
  private void refreshViews() {
    // These four steps all read isPlanPaused from the current record, so a status change from the
    // server restyles the whole screen.
    updateStatusBarColor();
    updateToolbarStyle();
    updateStopWatermark();
    updatePtrBackground();
    bindInflaters();
    initBottomButtons();
    // Opened from the web change-card page: go straight to the card action instead of the dialogs
    if (fromWebChangeCard) {
      // Does nothing when no alert is present.
      handleMoreAction();
      fromWebChangeCard = false;
    } else {
      showPendingDialogs();
    }
  }

  /**
   * Each pass clears the container, hands the new record to every section and re-adds the section
   * views in list order; a section with no item view is left out.
   */
  private void bindInflaters() {
    ViewGroup content = findViewById(R.id.asset_container);
    content.removeAllViews();
    for (PortfolioAssetInflater inflater : inflaters) {
      inflater.refresh(assetRecord);
      if (inflater.getItemView() != null) {
        content.addView(inflater.getItemView());
      }
    }
  }

  private void initPtrLayout() {
    Util.setupRefreshLayout(refreshLayout);
    refreshLayout.setPtrHandler(ptrHandler);
    refreshLayout.setDefaultBackground();
  }

  /**
   * Initialised with the instance, before onCreate, so initPtrLayout can install it.
   */
  protected PtrHandler ptrHandler = new PtrHandler() {
    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
      // Pull-to-refresh only starts when the content is scrolled to its top, using the library's
      // default check.
      return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
      // refreshAsset ends the pull animation itself via refreshComplete on both success and error.
      refreshAsset();
      AssetRedPointUtil.refreshRedPoints(true);
      Map<String, String> stringMap = TrackingUtil.productParams(product);
      if (assetRecord != null) {
        stringMap.put("page", StringUtil.concatNonEmpty(assetRecord.asset_title, "-资产详情"));
      }
      TrackingUtil.onEvent(PortfolioAssetDetailActivity.this, "Refresh", "产品介绍-" + getToolbarTitleText(), stringMap);
    }
  };

  /**
   * The fund_intro tip supplies the menu label (key) and its target (value). The menu is hidden
   * when the tip or either part is missing. A digits-only value such as "123" opens product 123;
   * an http URL is opened as a page; any other value only records the click.
   */
  private void setupFundIntroTip(TextView menuTipView) {
    KeyValue keyValue = KeyValueUtil.findById(assetRecord.asset_detail_tips, "fund_intro");
    if (keyValue == null || TextUtils.isEmpty(keyValue.value) || TextUtils.isEmpty(keyValue.key)) {
      menuTipView.setVisibility(View.GONE);
      return;
    }
    menuTipView.setVisibility(View.VISIBLE);
    menuTipView.setTextColor(ContextCompat.getColor(this, R.color.white));
    menuTipView.setText(keyValue.key);
    menuTipView.setOnClickListener((View v) -> {
      TrackingUtil.onEvent(this, "Click", menuTipView.getText().toString());
      if (StringUtil.isDigitsOnly(keyValue.value)) {
        openProductDetailById(StringUtil.parseLongOrZero(keyValue.value));
      } else if (StringUtil.isHttpUrl(keyValue.value)) {
        ContextUtil.openUrl(this, keyValue.value);
      }
    });
  }

  /**
   * Reloads the asset by asset_id. A response without "alert" keeps the previous alert, and a
   * response without asset_detail ends the pull but leaves the record and views unchanged.
   */
  protected void refreshAsset() {
    AssetHttper.requestAssetNormal(String.valueOf(assetRecord.asset_id), new CommonQxfResponseListener(this, null) {
      @Override
      public void onDataReceived(JSONObject json) {
        ((LocalPtrRefreshLayout) findViewById(R.id.ptr_asset_Container)).refreshComplete();
        // Example: a response ts of 5 against a stored asset_ts of 3 sets the refresh_asset flag;
        // an equal or older ts leaves it untouched.
        if (json.optLong("ts") > SharedPrefsUtil.getLong("asset_ts")) {
          SharedPrefsUtil.putBoolean("refresh_asset", true);
        }
        if (json.has("alert")) {
          alert = GsonUtil.fromJson(json.optString("alert"), MsgAlert.class);
        }
        // optString falls back to "" when the key is missing, which the emptiness check below
        // treats as no update.
        String record = json.optString("asset_detail", "");
        if (!TextUtils.isEmpty(record)) {
          assetRecord = GsonUtil.fromJson(record, AssetItemRecord.class);
          refreshViews();
        }
      }

      @Override
      public void onVolleyError(VolleyError error) {
        // The base listener handles the error first; the pull animation is then stopped so the
        // header does not stay spinning.
        super.onVolleyError(error);
        ((LocalPtrRefreshLayout) findViewById(R.id.ptr_asset_Container)).refreshComplete();
      }
    });
  }

  /**
   * Replays a tap on the view of every section that implements PortfolioRedeem; sections without a
   * view are skipped.
   */
  private void clickRedeemView() {
    for (PortfolioAssetInflater inflater : inflaters) {
      if (inflater instanceof PortfolioRedeem) {
        View button = inflater.getItemView();
        if (button != null) {
          button.performClick();
        }
      }
    }
  }

  /**
   * Paused only when the portfolio_plan_status tip exists and its key is exactly "pause"; a
   * missing tip counts as not paused.
   */
  private boolean isPlanPaused() {
    KeyValue tip = KeyValueUtil.findById(assetRecord.asset_detail_tips, "portfolio_plan_status");
    return tip != null && TextUtils.equals("pause", tip.key);
  }

  /**
   * A paused plan gets the dark primary status bar; any other state gets the dark red one.
   */
  private void updateStatusBarColor() {
    if (isPlanPaused()) {
      Util.setStatusBarColor(this, Util.getColorSafe(this, R.color.app_color_primary_dark));
    } else {
      Util.setStatusBarColor(this, Util.getColorSafe(this, R.color.app_color_primary_dark_red));
    }
  }

  /**
   * Paused: white toolbar, dark text, black back icon. Otherwise: red toolbar, white text, light
   * back icon. The title is reset too, since a refresh may change asset_title.
   */
  private void updateToolbarStyle() {
    setTitle(assetRecord.asset_title);
    View toolbar = findViewById(R.id.tb_toolbar);
    ImageView navigationIV = (ImageView) toolbar.findViewById(R.id.toolbar_left);
    if (isPlanPaused()) {
      toolbar.setBackgroundColor(Util.getColorSafe(this, R.color.white));
      Util.setChildTextColors((ViewGroup) toolbar, Util.getColorSafe(this, R.color.color_363636));
      navigationIV.setImageResource(R.drawable.icon_back_black);
    } else {
      toolbar.setBackgroundColor(Util.getColorSafe(this, R.color.color_fa394d));
      Util.setChildTextColors((ViewGroup) toolbar, Util.getColorSafe(this, R.color.white));
      navigationIV.setImageResource(R.drawable.icon_fund_back);
    }
  }

  /**
   * The stop watermark is shown only while the plan is paused.
   */
  private void updateStopWatermark() {
    ImageView watermarkIV = findViewById(R.id.stop_watermark);
    watermarkIV.setVisibility(isPlanPaused() ? View.VISIBLE : View.GONE);
  }

  /**
   * A paused plan gets a white header background with a logo instead of the default pull
   * background.
   */
  private void updatePtrBackground() {
    if (isPlanPaused()) {
      refreshLayout.setBackgroundWithLogo(R.color.white);
    } else {
      refreshLayout.setDefaultBackground();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 3018 and 3017 are the request codes used by startBankCardEdit and requestChangeCard. A
    // successful card change clears alert, so showChangeCardDialogIfNeeded will not offer the change-card
    // dialog again.
    if (requestCode == 7304 && resultCode == RESULT_OK) {
      // An OK result for request 7304 replays a tap on the redeem sections through
      // clickRedeemView.
      clickRedeemView();
    } else if (requestCode == 3018 && resultCode == RESULT_OK) {
      alert = null;
    } else if (requestCode == 3017 && resultCode == RESULT_OK) {
      alert = null;
    } else {
      // Any other code, and a non-OK result for the three handled codes, goes to the base class.
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Shows at most one dialog per call: auto-invest first, then change card, then transfer.
   * Example: launched with both an alert and autoInvestConfirm, the first pass shows auto-invest
   * and stores its time, so the gate is closed on the next refresh and the change-card dialog
   * appears then.
   */
  private void showPendingDialogs() {
    if (shouldShowAutoInvestDialog()) {
      showAutoInvestDialog();
    } else if (hasAlert) {
      showChangeCardDialog();
      // Cleared even when showChangeCardDialog returned false because a card change already
      // cleared alert, so the automatic prompt never comes back.
      hasAlert = false;
    } else {
      showTransferDialog();
    }
  }

  private boolean shouldShowAutoInvestDialog() {
    if (autoInvestConfirm == null) {
      return false;
    }
    // The stored time is keyed by a hash that includes the user id, so each user has a separate
    // timer; the threshold is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
    final long showedTime = SharedPrefsUtil.getLong(Util.md5WithUserId("show_portfolio_plan_auto_invest_dialog_time"));
    // Show at most once every seven days
    return System.currentTimeMillis() - showedTime > 7 * 24 * 60 * 60 * 1000L;
  }

  /**
   * Returns true when the dialog was built and false without an alert; the confirm button runs
   * handleMoreAction with whatever alert is current at tap time.
   */
  private boolean showChangeCardDialog() {
    if (alert == null) return false;
    TrackingUtil.onEvent(this, "Show", "换卡弹窗");
    DialogUtil.buildConfirmDialog(this,
        alert.message,
        alert.more_action_tip,
        alert.close_tip,
        (DialogInterface dialog, int which) -> {
          handleMoreAction();
          TrackingUtil.onEvent(this, "Click", "马上换卡");
        }, (DialogInterface dialog, int which) -> {
          TrackingUtil.onEvent(this, "Click", "取消");
        });
    return true;
  }

  /**
   * The show time is written as soon as the dialog is shown, so closing it without confirming
   * still starts the seven-day wait.
   */
  private void showAutoInvestDialog() {
    if (autoInvestConfirm == null) return;
    final Map<String, String> stringMap = new HashMap<>();
    stringMap.put("channel", assetRecord.channel);
    TrackingUtil.onEvent(this, "Show", "升级弹窗");
    final PortfolioPlanAutoInvestDialog dialog = new PortfolioPlanAutoInvestDialog(this);
    dialog.setTitleText(autoInvestConfirm.title)
        .setContentText(autoInvestConfirm.content)
        .setProtocol(autoInvestConfirm.protocol, autoInvestConfirm.protocol_url)
        .setConfirmButton(autoInvestConfirm.button, new OnSingleClickListener() {
          @Override
          public void onSingleClick(View v) {
            // The dialog is dismissed before the request so its progress dialog is not stacked on
            // top.
            dialog.dismiss();
            requestAssetAction();
            TrackingUtil.onEvent(PortfolioAssetDetailActivity.this, "Click", "升级弹窗-确认", stringMap);
          }
        }).show();
    SharedPrefsUtil.putLong(Util.md5WithUserId("show_portfolio_plan_auto_invest_dialog_time"), System.currentTimeMillis());
  }

  /**
   * Only the education channel shows this, and only when a transfer_alert tip exists; confirming
   * opens the transfer flow for this asset_id.
   */
  private void showTransferDialog() {
    KeyValue tip = KeyValueUtil.findById(assetRecord.asset_detail_tips, "transfer_alert");
    if (tip != null && "portfolio_education".equalsIgnoreCase(assetRecord.channel)) {
      TrackingUtil.onEvent(this, "Show", "调仓弹窗");
      DialogUtil.buildMessageDialog(this, tip.key, tip.extra, (DialogInterface dialog, int which) -> {
        TrackingUtil.trackClick(this, "立即调仓");
        startActivity(TransferWarehouseStartActivity.createIntent(this, assetRecord.asset_id));
      });
    }
  }

  /**
   * Sends asset_id to the auto-invest confirm endpoint. Only return_code 0 shows the returned
   * message; a missing code reads as -1 and shows nothing.
   */
  private void requestAssetAction() {
    final Map<String, String> params = new HashMap<>();
    params.put("asset_id", StringUtil.longToString(assetRecord.asset_id));
    CommonHttper.requestWithParams(URLConfig.portfolioPlanAutoContInvestConfirmUrl, params,
        new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
          @Override
          protected void onSuccess(JSONObject json) {
            int returnCode = json.optInt("return_code", -1);
            if (returnCode == 0) {
              showToast(json.optString("return_message"), Toast.LENGTH_SHORT);
            }
          }

          @Override
          protected boolean interceptError(VolleyError error) {
            return false;
          }
        });
  }

  /**
   * more_action_target picks between adding a card and changing one; any other target does
   * nothing.
   */
  private void handleMoreAction() {
    if (alert == null) return;
    switch (alert.more_action_target) {
      case "portfolio_add_card":
        startBankCardEdit();
        break;
      case "portfolio_change_card":
        requestChangeCard();
        break;
    }
  }

  private void startBankCardEdit() {
    Intent intent = PortfolioBankCardEditActivity.newIntent(this, assetRecord.product_id, assetRecord.asset_id, null);
    // The result comes back to onActivityResult as 3018, where OK clears alert.
    startActivityForResult(intent, 3018);
  }

  /**
   * Requests the asset parameters tagged portfolio_change_card. On return_code 0 the returned card
   * list is stored on the current user before the card list opens with request 3017; on any other
   * code the server message is toasted when present.
   */
  private void requestChangeCard() {
    AssetParams params = new AssetParams();
    params.productId = assetRecord.product_id;
    params.assetId = assetRecord.asset_id;
    params.portfolioPensionId = assetRecord.portfolio_pension_id;
    params.portfolioHouseId = assetRecord.portfolio_house_id;
    params.from = "portfolio_change_card";
    requestAssetParams(params, new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
      @Override
      protected void onSuccess(JSONObject json) {
        int returnCode = json.optInt("return_code", -1);
        if (returnCode == 0) {
          BankCard[] bankCards = GsonUtil.fromJson(json.optString("user_bank_accounts"), BankCard[].class);
          // Stored on the current user before UserBankCardsActivity is started, so the list is
          // already in place when that screen opens.
          QxfApplication.getCurrentUser().success_pay_bank_cards = bankCards;
          Intent intent = new Intent(PortfolioAssetDetailActivity.this, UserBankCardsActivity.class);
          intent.putExtra("from", "portfolio_change_card");
          intent.putExtra("asset_id", assetRecord.asset_id);
          intent.putExtra("product_id", assetRecord.product_id);
          startActivityForResult(intent, 3017);
        } else {
          String message = json.optString("return_message");
          if (!TextUtils.isEmpty(message)) {
            showToast(message, Toast.LENGTH_SHORT);
          }
        }
      }

      @Override
      protected boolean interceptError(VolleyError error) {
        return false;
      }
    });
  }

  /**
   * The channel comes from this activity's record but the plan ids from the record passed in;
   * education and other channels do nothing.
   */
  @Override
  public void onModifyPlan(Context context, AssetItemRecord assetItemRecord) {
    switch (assetRecord.channel) {
      case "portfolio_house":
        ContextUtil.openHousePlanDetail(context, assetItemRecord.portfolio_house_id);
        break;
      case "portfolio_pension":
        ContextUtil.openPensionPlanDetail(context, assetItemRecord.portfolio_pension_id);
        break;
    }
  }

  /**
   * context is cast to BaseActivity, so callers must pass one. A "fund" buyType buys with the
   * asset's product_id; any other buyType buys with the parsed p2pProductId.
   */
  @Override
  public void onSellAsset(Context context, PlanAssetInfoInflater.ReturnInfo item, AssetItemRecord assetItemRecord) {
    TrackingUtil.trackClick(context, StringUtil.concatNonEmpty(item.planName, item.name, "-", item.buyTip));
    // Both branches pass (productId, planId, assetId, purchaseType); the non-fund branch buys the
    // p2p product of the plan.
    switch (assetRecord.channel) {
      case "portfolio_house":
        if (TextUtils.equals(item.buyType, "fund")) {
          ((BaseActivity) context).buyPortfolioHouse(assetItemRecord.product_id, assetItemRecord.portfolio_house_id, assetItemRecord.asset_id, item.purchaseType);
        } else {
          ((BaseActivity) context).buyPortfolioHouse(StringUtil.parseLongOrZero(item.p2pProductId), assetItemRecord.portfolio_house_id, assetItemRecord.asset_id, item.purchaseType);
        }
        break;
      case "portfolio_pension":
        if (TextUtils.equals(item.buyType, "fund")) {
          ((BaseActivity) context).buyPortfolioPension(assetItemRecord.product_id, assetItemRecord.portfolio_pension_id, assetItemRecord.asset_id, item.purchaseType);
        } else {
          ((BaseActivity) context).buyPortfolioPension(StringUtil.parseLongOrZero(item.p2pProductId), assetItemRecord.portfolio_pension_id, assetItemRecord.asset_id, item.purchaseType);
        }
        break;
    }
  }

  /**
   * Lets the plan-info section ask for the change-card dialog; returns true only when an alert was
   * present and the dialog was built.
   */
  @Override
  public boolean showChangeCardDialogIfNeeded() {
    return showChangeCardDialog();
  }
}
