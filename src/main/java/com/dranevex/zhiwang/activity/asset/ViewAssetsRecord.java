/*
 * Shows a user's asset summary: a list header with animated totals, a coin-level badge and bonus
 * and promo rows, a list of ongoing assets, and a footer that counts payback assets. The hosting
 * fragment calls bindManageRecord with a loaded ManageRecord. That call rebuilds the list,
 * refreshes the footer from shared preferences, then sets or animates the three summary numbers.
 * On an animated bind, when the principal is unchanged since a snapshot saved on an earlier day,
 * the total first counts up to the amount before yesterday's interest. A coin then flies to the
 * level badge and the total climbs to its full value. Pull-to-refresh asks the fragment to fetch
 * again, and the fragment reports back through onRefreshDone or onRefreshReset.
 */
package com.dranevex.zhiwang.activity.asset;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.dranevex.AutoResizeTextView;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.AssetsFragment;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.WebActivity;
import com.dranevex.zhiwang.activity.tradepwd.SetTradePasswordAuthActivity;
import com.dranevex.zhiwang.adapter.FinanceProductAdapter;
import com.dranevex.zhiwang.animation.CurveMoveAnimation;
import com.dranevex.zhiwang.animation.NumberIncreaseAnimation;
import com.dranevex.zhiwang.animation.NumberIncreaseAnimationListener;
import com.dranevex.zhiwang.bean.AssetBonus;
import com.dranevex.zhiwang.bean.AssetGroup;
import com.dranevex.zhiwang.bean.AssetRecord;
import com.dranevex.zhiwang.bean.AssetSimpleInfo;
import com.dranevex.zhiwang.bean.BonusInfo;
import com.dranevex.zhiwang.bean.ManageRecord;
import com.dranevex.zhiwang.http.HttpWrapListener;
import com.dranevex.zhiwang.http.ReinvestHttpWrap;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.ui.LocalPtrRefreshLayout;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.Log;
import com.dranevex.zhiwang.util.ResizeNetworkImageUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;

/**
 * Acts as the list's click target, the fragment's refresh callback, the adapter's item and
 * invest-icon listener, and the listener for reinvest requests, so one instance is wired into all
 * four roles.
 */
public class ViewAssetsRecord extends FrameLayout implements View.OnClickListener,
        AssetsFragment.IRefreshListener, FinanceProductAdapter.ItemOnClickListener, HttpWrapListener {

    /**
     * Durations are in milliseconds; the move duration also times the fade of the "+interest"
     * text, so both finish together.
     */
    public static int NUMBER_ANIMATION_DURATION = 2000;
    public static int MOVE_ANIMATION_DURATION = 800;
    /**
     * Ascending bounds compared against totalAsset / 100 in getCoinLevel; the number of entries
     * sets the highest level, which is 4 here.
     */
    public static int[] LEVEL_THRESHOLDS = new int[] { 500, 1000, 5000, 10000 };

    LocalPtrRefreshLayout refreshLayout;

    private ListView listView;
    private FinanceProductAdapter adapter;
    /**
     * Backing list shared with the adapter; it is cleared and refilled in place so the adapter
     * keeps the same reference.
     */
    private ArrayList<AssetRecord> assetList = new ArrayList<AssetRecord>();

    private View headerView;
    private View footerView;

    AutoResizeTextView totalAssetText;
    private AutoResizeTextView totalInterestText;
    TextView increaseText;
    private TextView lastDayInterestText;
    private TextView labelText;
    private TextView errorText;
    private View assetHistoryView;
    private View paymentHistoryView;

    private View bonusView;
    private TextView bonusNameText;
    private TextView bonusTipText;

    private TextView productNameText;
    private TextView detailTipText;
    private TextView ongoingAmountText;
    private ImageView tipIcon;
    private View jiejiegaoView;
    ImageView bonusImage;

    ImageView coinIcon;
    private ImageView coinLevelIcon;
    ViewGroup urlTipContainer;
    private TextView urlTipText;
    private NetworkImageView urlTipImage;
    private ImageView refreshIcon;

    /**
     * Stays null until bindManageRecord receives a record; the click handlers and onRefreshReset
     * test it to tell whether any data has been loaded.
     */
    private ManageRecord manageRecord = null;

    /**
     * Derived in refreshSummary and read later by playCoinFlyAnimation, so the coin animation
     * always uses the values of the most recent animated bind.
     */
    private long totalOngoingAsset = 0;
    private long totalInterest = 0;
    private long lastDayInterest = 0;

    AssetsFragment fragment;

    BaseActivity activity;
    Context context;
    public static String TAG = "ViewAssetsRecord";
    /**
     * Asset chosen by the last invest-icon tap; kept so that retryReinvest can resend the same
     * request.
     */
    private AssetRecord pendingReinvestRecord;

    /**
     * A footer tap opens the payback list, which only happens when a record is loaded and stored
     * payback assets exist.
     */
    View.OnClickListener footerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openPaybackAssets();
        }
    };

    /**
     * The context must be a BaseActivity, because it is cast for openUrl, toasts and tracking. The
     * layout is inflated into this view before initViews runs, since initViews looks up the
     * refresh layout and list among the inflated children.
     */
    public ViewAssetsRecord(Context context, AssetsFragment fragment) {
        super(context, null);
        // Fails with ClassCastException at once if the context is not a BaseActivity.
        activity = (BaseActivity) context;
        this.fragment = fragment;
        setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LayoutInflater.from(context).inflate(R.layout.center_assets_new, this, true);
        this.context = context;
        initViews();
    }

    /**
     * Called on every step of the number animation, so the badge level follows the counter as it
     * rises; a zero or negative amount hides the badge but keeps its space.
     */
    private void setCoinLevel(long totalAsset) {
        if (totalAsset > 0) {
            coinLevelIcon.setVisibility(View.VISIBLE);
            coinLevelIcon.setImageLevel(getCoinLevel(totalAsset));
        } else {
            coinLevelIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs a NumberIncreaseAnimation on the view. When it ends, the view's text is set to the
     * formatted start argument, and the optional listener's onEnd is called. The same listener
     * also receives onNumberChanged through setIncreaseListener.
     */
    private void animateNumber(final TextView view, final long start, final long end,
            final NumberIncreaseAnimationListener listener) {
        NumberIncreaseAnimation numberIncreaseAnimation = new NumberIncreaseAnimation(view, start,
                end);
        numberIncreaseAnimation.setFillEnabled(true);
        numberIncreaseAnimation.setDuration(NUMBER_ANIMATION_DURATION);
        numberIncreaseAnimation.setAnimationListener(new Animation.AnimationListener() {
            // Every number animation, whichever view it runs on, resizes the total-asset text. Its
            // height becomes 1.3 times the super-large text size, its width becomes the screen
            // width minus three small paddings and one large padding, and its text size is reset
            // to the maximum.
            @Override
            public void onAnimationStart(Animation animation) {
                DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                int smallPadding = getContext().getResources().getDimensionPixelSize(
                        R.dimen.padding_small);
                int largePadding = getContext().getResources().getDimensionPixelSize(
                        R.dimen.padding_large);
                totalAssetText.setHeight(
                        (int) (getContext().getResources().getDimensionPixelSize(
                                R.dimen.text_super_large) * 1.3));
                totalAssetText.setWidth(dm.widthPixels - smallPadding * 3 - largePadding);
                totalAssetText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getContext().getResources().getDimensionPixelSize(
                        R.dimen.text_super_large));
            }

            // Writing the text here leaves the view on a fixed final value rather than whatever
            // the last animation frame showed.
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setText(DecimalUtil.formatAmount(start));
                if (listener != null) {
                    listener.onEnd();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // The listener is optional; only the first summary view gets one from refreshSummary.
        if (listener != null) {
            numberIncreaseAnimation.setIncreaseListener(listener);
        }
        view.startAnimation(numberIncreaseAnimation);
    }

    /**
     * Passes the target as animateNumber's start argument and 0 as its end argument; since
     * onAnimationEnd writes the start value, the view ends showing the target.
     */
    private void animateNumberFromZero(final TextView view, long end, NumberIncreaseAnimationListener listener) {
        animateNumber(view, end, 0, listener);
    }

    /**
     * A null news entry hides the bonus row; otherwise both texts are replaced.
     */
    private void updateBonus(AssetBonus assetNews) {
        if (assetNews == null) {
            bonusView.setVisibility(GONE);
        } else {
            bonusView.setVisibility(VISIBLE);
            bonusNameText.setText(assetNews.bonus_name);
            bonusTipText.setText(assetNews.bonus_tip);
        }
    }

    /**
     * A null argument leaves the previous texts as they were; null name or tip fields become empty
     * strings.
     */
    private void updateSimpleInfo(AssetSimpleInfo assetSimpleInfo) {
        if (assetSimpleInfo != null) {
            productNameText.setText(assetSimpleInfo.name == null ? "" : assetSimpleInfo.name);
            detailTipText.setText(assetSimpleInfo.detail_tip == null ? "" : assetSimpleInfo.detail_tip);
            ongoingAmountText.setText(
                    DecimalUtil.formatAmount(assetSimpleInfo.total_ongoing_amount));
            tipIcon.setVisibility(assetSimpleInfo.show_tip ? VISIBLE : INVISIBLE);
        }
    }

    private void updateUrlTip(final ManageRecord.UrlTipIcon urlTipIcon) {
        if (!isNewUrlTip(urlTipIcon)) {
            urlTipContainer.setVisibility(GONE);
        } else {
            urlTipContainer.setVisibility(VISIBLE);
            urlTipText.setText(TextUtils.isEmpty(urlTipIcon.tip) ? "" : urlTipIcon.tip);
            urlTipImage.setImageUrl(urlTipIcon.icon, RequestManager.getImageLoader());
            urlTipContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.openUrl(urlTipIcon.url);
                    SharedPrefsUtil.putLong(Util.prefKey("asset_news_id"), urlTipIcon.id);
                    urlTipContainer.setVisibility(GONE);
                }
            });
        }
    }

    /**
     * Requires manageRecord to be non-null, because its fields are read directly; bindManageRecord
     * checks this before calling.
     */
    private void refreshSummary(boolean animate) {
        lastDayInterest = manageRecord.last_day_interest;
        // Total asset counts ongoing principal plus ongoing interest, and total interest counts
        // paid-back plus ongoing interest; for example, principal 100000 with ongoing interest 500
        // gives 100500.
        totalOngoingAsset = manageRecord.total_ongoing_asset + manageRecord.total_ongoing_interest;
        totalInterest = manageRecord.total_payback_interest + manageRecord.total_ongoing_interest;
        // Negative values are shown as 0, and lastDayInterest is clamped before
        // canShowTodayIncrease reads it.
        lastDayInterest = clampNonNegative(lastDayInterest);
        totalOngoingAsset = clampNonNegative(totalOngoingAsset);
        totalInterest = clampNonNegative(totalInterest);
        TextView[] views = new TextView[] { totalAssetText, totalInterestText, lastDayInterestText };
        long[] ends = new long[] { totalOngoingAsset, totalInterest, lastDayInterest };
        NumberIncreaseAnimationListener[] listeners = new NumberIncreaseAnimationListener[] {
                null, null, null };
        // Without animation the three texts are simply set, and no snapshot is saved to
        // preferences.
        if (animate) {
            // The coin sequence starts the total at the amount without yesterday's interest. With
            // a total of 100500 and interest 120, the first count lands on 100380; when it ends,
            // playCoinFlyAnimation animates the total on to 100500.
            if (canShowTodayIncrease()) {
                ends[0] = totalOngoingAsset - lastDayInterest;
                showCoinIcon();
                // The coin level follows the counter, and the coin flight starts only after the
                // first count has finished.
                listeners[0] = new NumberIncreaseAnimationListener() {
                    @Override
                    public void onEnd() {
                        playCoinFlyAnimation();
                    }

                    @Override
                    public void onNumberChanged(long number) {
                        setCoinLevel(number);
                    }
                };
            } else {

                // No coin sequence: the level still tracks the counter, and today's figures are
                // saved as the new snapshot for the next comparison.
                listeners[0] = new NumberIncreaseAnimationListener() {
                    @Override
                    public void onEnd() {
                    }

                    @Override
                    public void onNumberChanged(long number) {
                        setCoinLevel(number);
                    }
                };
                // The snapshot is keyed by user id: ongoing principal, payback principal and save
                // time. canShowTodayIncrease compares against it.
                SharedPrefsUtil.putLong("yesterday_ongoing_asset" + QxfApplication.getUser().user_id, manageRecord.total_ongoing_asset);
                SharedPrefsUtil.putLong("yesterday_payback_asset" + QxfApplication.getUser().user_id, manageRecord.total_payback_asset);
                SharedPrefsUtil.putLong("yesterday_date" + QxfApplication.getUser().user_id, System.currentTimeMillis());
            }
            animateSummaryTexts(views, ends, listeners);
        } else {
            setSummaryTexts(views, ends);
        }
    }

    private void setSummaryTexts(TextView[] views, long[] ends) {
        for (int i = 0; i < views.length; i++) {
            views[i].setText(DecimalUtil.formatAmount(ends[i]));
        }
    }

    /**
     * Both the view and end arrays are bounded in the loop; the listeners array is indexed
     * directly, so it must be at least as long as the shorter of the two.
     */
    private void animateSummaryTexts(TextView[] views, long[] ends,
            NumberIncreaseAnimationListener[] listeners) {
        for (int i = 0; i < views.length && i < ends.length; i++) {
            animateNumberFromZero(views[i], ends[i], listeners[i]);
        }
    }

    private boolean hasPaybackAssets(AssetRecord[] paybackAssets) {
        return paybackAssets != null && paybackAssets.length != 0;
    }

    private long clampNonNegative(long value) {
        return value < 0 ? 0 : value;
    }

    private boolean isNewUrlTip(ManageRecord.UrlTipIcon urlTipIcon) {
        return urlTipIcon != null
                && urlTipIcon.id != SharedPrefsUtil.getLong(Util.prefKey("asset_news_id"));
    }

    /**
     * Returns the index of the first threshold greater than totalAsset / 100, or the number of
     * thresholds if none is. For example, 120000 / 100 = 1200 is not below 500 or 1000 but is
     * below 5000, giving level 2; 2000000 gives level 4.
     */
    private int getCoinLevel(long totalAsset) {
        int level = 0;
        for (; level < LEVEL_THRESHOLDS.length; level++) {
            if (totalAsset / 100 < LEVEL_THRESHOLDS[level]) {
                return level;
            }
        }
        return level;
    }

    /**
     * The header is inflated from its own layout with no parent and queried separately, because
     * its views are not part of this view's tree until added to the list.
     */
    private void initViews() {
        refreshLayout = (LocalPtrRefreshLayout) findViewById(R.id.ptr_refresh_layout);
        listView = (ListView) findViewById(R.id.lv_cl_pulltofresh);
        // header view
        headerView = LayoutInflater.from(context).inflate(R.layout.center_assets_header_range, null);
        totalAssetText = (AutoResizeTextView) headerView.findViewById(R.id.tv_center_asset_totalanlount);
        totalAssetText.setMaxSize(context.getResources().getDimensionPixelSize(R.dimen.text_super_large));
        totalInterestText =(AutoResizeTextView) headerView.findViewById(R.id.tv_center_asset_yesterprofit);
        totalInterestText.setMaxSize(context.getResources().getDimensionPixelSize(R.dimen.text_medium));
        increaseText = (TextView) headerView.findViewById(R.id.tv_center_asset_totalanlount_increase);
        lastDayInterestText = (TextView) headerView.findViewById(R.id.tv_center_asset_varible);
        labelText = (TextView) headerView.findViewById(R.id.tv_center_asset_yesterprofit1);
        errorText = (TextView) headerView.findViewById(R.id.tv_error);
        coinIcon = (ImageView) headerView.findViewById(R.id.iv_coin_icon);
        coinLevelIcon = (ImageView) headerView.findViewById(R.id.iv_coin_level);
        refreshIcon = (ImageView) headerView.findViewById(R.id.iv_refresh);
        productNameText = (TextView) headerView.findViewById(R.id.tv_product_name);
        detailTipText = (TextView) headerView.findViewById(R.id.tv_detail_tip);
        ongoingAmountText = (TextView) headerView.findViewById(R.id.tv_ongoing_amount);
        tipIcon = (ImageView) headerView.findViewById(R.id.iv_tip_icon);
        bonusNameText = (TextView) headerView.findViewById(R.id.tv_bonus_name);
        bonusTipText = (TextView) headerView.findViewById(R.id.tv_bonus_tip);
        urlTipContainer = (ViewGroup) headerView.findViewById(R.id.url_tip_container);
        urlTipText = (TextView) headerView.findViewById(R.id.tv_url_tip);
        urlTipImage = (NetworkImageView) headerView.findViewById(R.id.iv_url_tip);
        paymentHistoryView = headerView.findViewById(R.id.view_payback_history);
        assetHistoryView = headerView.findViewById(R.id.view_asset_history);
        jiejiegaoView = headerView.findViewById(R.id.view_jiejiegao_asset);
        bonusView = headerView.findViewById(R.id.bonus_layout);
        bonusImage = (ImageView) findViewById(R.id.iv_bonus_image);

        // Turning off child clipping on API 11 and above lets animated children draw beyond these
        // containers' bounds, where the flying coin moves.
        if (Build.VERSION.SDK_INT >= 11) {
            ((ViewGroup) headerView.findViewById(R.id.container_top)).setClipChildren(false);
            ((ViewGroup) headerView.findViewById(R.id.container_inner)).setClipChildren(false);
            ((ViewGroup) assetHistoryView).setClipChildren(false);
        }

        bonusView.setOnClickListener(this);
        jiejiegaoView.setOnClickListener(this);
        paymentHistoryView.setOnClickListener(this);
        coinIcon.setOnClickListener(this);
        refreshIcon.setOnClickListener(this);
        // The header and footer are added before setAdapter, which older ListView versions
        // require.
        listView.addHeaderView(headerView);
        assetHistoryView.setOnClickListener(this);

        // footer view
        footerView = LayoutInflater.from(context).inflate(R.layout.center_assets_footer, listView,
                false);
        // The footer is inflated with the list as parent but not attached, so it gets list layout
        // params before addFooterView.
        footerView.setOnClickListener(footerClickListener);
        listView.addFooterView(footerView);

        // The adapter reports item and invest-icon taps back to onItemClick and onInvestIconClick.
        adapter = new FinanceProductAdapter(context, assetList, this);
        listView.setAdapter(adapter);

        // refreshLayout
        Util.initRefreshLayout(refreshLayout);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The 100 ms delay lets the pull-to-refresh header start before the fetch. Without
                // a fragment the refresh is closed at once; otherwise the fragment is expected to
                // end it through onRefreshDone or onRefreshReset.
                frame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (fragment != null) {
                            fragment.fetchAssets(false, false);
                        } else {
                            refreshLayout.refreshComplete();
                        }
                        TrackingUtil.onEvent(activity, "Page", "Refresh", activity.getTrackingName().toString());
                    }
                }, 100);
            }

            // Refresh can start only when the content cannot scroll further up, so a pull in the
            // middle of the list scrolls instead.
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
    }

    /**
     * The coin icon is registered as a click target but has no case here, so taps on it fall
     * through to default.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_payback_history: {
                openPaymentHistory();
                break;
            }
            case R.id.view_asset_history: {
                openAssetHistory();
                break;
            }
            case R.id.view_jiejiegao_asset: {
                openJiejiegaoAsset();
                break;
            }
            case R.id.bonus_layout: {
                openBonusUrl();
                break;
            }
            // The refresh icon starts the same pull-to-refresh path as a manual pull, including
            // the delayed fetch.
            case R.id.iv_refresh: {
                refreshLayout.autoRefresh(true);
                break;
            }
            default:
                break;
        }
    }

    private void openAssetHistory() {
        if (manageRecord != null) {
            activity.openUrl(manageRecord.asset_history_url);
        }
    }

    /**
     * Payback assets come from shared preferences, not from ManageRecord; a missing or unparsable
     * entry yields null, which hasPaybackAssets treats as none.
     */
    private AssetRecord[] getPaybackAssets() {
        return SharedPrefsUtil.getObject(Util.prefKey("payback_assets"), AssetRecord[].class);
    }

    /**
     * With three stored payback assets the footer reads "3笔"; with none, or null, the payback row
     * is hidden.
     */
    private void updatePaybackFooter() {
        AssetRecord[] paybackAssets = getPaybackAssets();
        if (hasPaybackAssets(paybackAssets)) {
            TextView tv = (TextView) footerView.findViewById(R.id.tv_total_payback);
            tv.setText(paybackAssets.length + "笔");
            footerView.findViewById(R.id.rl_payback).setVisibility(VISIBLE);
        } else {
            footerView.findViewById(R.id.rl_payback).setVisibility(GONE);
        }
    }

    /**
     * All conditions must hold: API 11 or above, positive yesterday interest, a saved snapshot,
     * ongoing principal equal to the snapshot, the sum of ongoing and payback principal equal to
     * the snapshot's sum, and a snapshot not saved today. With ongoing already equal, the sum test
     * effectively compares payback principal.
     */
    private boolean canShowTodayIncrease() {
        return Build.VERSION.SDK_INT >= 11
                && lastDayInterest > 0
                && SharedPrefsUtil.contains("yesterday_date" + QxfApplication.getUser().user_id)
                && manageRecord.total_ongoing_asset == SharedPrefsUtil.getLong("yesterday_ongoing_asset" + QxfApplication.getUser().user_id)
                && manageRecord.total_ongoing_asset + manageRecord.total_payback_asset == SharedPrefsUtil.getLong("yesterday_ongoing_asset" + QxfApplication.getUser().user_id)
                + SharedPrefsUtil.getLong("yesterday_payback_asset" + QxfApplication.getUser().user_id)
                && !DateUtils.isToday(SharedPrefsUtil.getLong("yesterday_date" + QxfApplication.getUser().user_id));
    }

    private void showCoinIcon() {
        coinIcon.setVisibility(VISIBLE);
        TrackingUtil.onEvent(context, "Button", "Show", "金币");
        coinLevelIcon.setVisibility(VISIBLE);
    }

    /**
     * Clears the list even when no record is loaded, so a null bind empties it. Each asset is
     * marked as not paid back and given its group's type, and onItemClick later uses that type to
     * pick a detail screen; these writes change the record's own objects.
     */
    private void buildAssetList() {
        assetList.clear();
        if (manageRecord != null && manageRecord.ongoing_assets_groups != null) {
            for (AssetGroup assetGroup : manageRecord.ongoing_assets_groups) {
                if (assetGroup.assets != null) {
                    for (AssetRecord asset : assetGroup.assets) {
                        asset.is_payback = false;
                        asset.asset_type = assetGroup.group_type;
                        assetList.add(asset);
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void openBonusUrl() {
        if (manageRecord != null && manageRecord.bonus_info != null
                && !TextUtils.isEmpty(manageRecord.bonus_info.bonus_url)) {
            activity.openUrl(manageRecord.bonus_info.bonus_url);
        }
    }

    private void openJiejiegaoAsset() {
        context.startActivity(new Intent(context, JiejiegaoAssetActivity.class));
    }

    /**
     * Requires both a loaded record and stored payback assets; the payback totals are passed as
     * extras.
     */
    final void openPaybackAssets() {
        if (manageRecord != null && hasPaybackAssets(getPaybackAssets())) {
            Intent paybackHistoryIntent = new Intent(context, PaybackAssetsActivity.class);
            paybackHistoryIntent.putExtra("total_payback_asset", manageRecord.total_payback_asset);
            paybackHistoryIntent.putExtra("total_payback_interest", manageRecord.total_payback_interest);
            context.startActivity(paybackHistoryIntent);
        }
    }

    /**
     * An empty or missing URL, or no record, falls back to the native trade record screen.
     */
    private void openPaymentHistory() {
        if (manageRecord != null && !TextUtils.isEmpty(manageRecord.payment_history_url)) {
            activity.openUrl(manageRecord.payment_history_url);
        } else {
            context.startActivity(new Intent(context, TradeRecordActivity.class));
        }
    }

    /**
     * Called from the end of the first total animation. It flies the coin, shows and fades
     * "+interest", counts the total on to its full value and saves the snapshot, so a later bind
     * the same day no longer passes canShowTodayIncrease.
     */
    final void playCoinFlyAnimation() {
        int[] coinLoc = new int[2];
        int[] levelLoc = new int[2];
        coinIcon.getLocationOnScreen(coinLoc);
        coinLevelIcon.getLocationOnScreen(levelLoc);
        Log.d(TAG, coinLoc[0] + "\t" + coinLoc[1] + "\t" +
                levelLoc[0] + "\t" + levelLoc[1]);
        // The path is in translation space relative to the coin's position, so it starts at 0,0.
        // It ends where the coin's top-left sits on the level icon's centre. With the coin at
        // 100,400 and a 40 by 40 level icon at 300,200, the end point is 220,-180 and the control
        // point is 100,-400.
        Path path = new Path();
        path.moveTo(0, 0);
        // 控制点的Y坐标取屏幕顶部
        path.quadTo((levelLoc[0] - coinLoc[0]) / 2,
                0 - coinLoc[1],
                levelLoc[0] + coinLevelIcon.getWidth() / 2 - coinLoc[0],
                levelLoc[1] + coinLevelIcon.getHeight() / 2 - coinLoc[1]);
        // Fill-before keeps the start transform applied before the move runs, so the coin does not
        // jump.
        CurveMoveAnimation coinTranslate = new CurveMoveAnimation(path);
        coinTranslate.setDuration(MOVE_ANIMATION_DURATION);
        coinTranslate.setFillBefore(true);
        coinTranslate.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // Hiding both views at the end of the flight removes the coin and the faded text once
            // the flight is over.
            @Override
            public void onAnimationEnd(Animation animation) {
                coinIcon.setVisibility(INVISIBLE);
                TrackingUtil.onEvent(context, "Button", "Dismiss", "金币");
                increaseText.setVisibility(GONE);
            }
        });
        // The increase text is made visible before its fade starts, so the fade has something to
        // act on.
        increaseText.setVisibility(VISIBLE);
        increaseText.setText("+" + DecimalUtil.formatAmount(lastDayInterest));
        coinIcon.startAnimation(coinTranslate);
        setGoneAnimation(increaseText);
        // Start argument is the full total, and animateNumber's end handler writes it, so the
        // total finishes at totalOngoingAsset.
        animateNumber(totalAssetText, totalOngoingAsset,
                totalOngoingAsset - lastDayInterest, null);
        // Saving here, after the coin sequence, makes today the snapshot date.
        SharedPrefsUtil.putLong("yesterday_ongoing_asset" + QxfApplication.getUser().user_id, manageRecord.total_ongoing_asset);
        SharedPrefsUtil.putLong("yesterday_payback_asset" + QxfApplication.getUser().user_id, manageRecord.total_payback_asset);
        SharedPrefsUtil.putLong("yesterday_date" + QxfApplication.getUser().user_id, System.currentTimeMillis());
    }

    /**
     * Error text and refresh icon take the given visibility, and the product and bonus rows take
     * the opposite. Hiding the error therefore makes the bonus row visible even when there is no
     * bonus news.
     */
    private void setErrorViewVisible(int visible) {
        refreshIcon.setVisibility(visible);
        errorText.setVisibility(visible);
        if (visible == View.VISIBLE) {
            jiejiegaoView.setVisibility(View.GONE);
            bonusView.setVisibility(View.GONE);
        } else {
            jiejiegaoView.setVisibility(View.VISIBLE);
            bonusView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Without any loaded record, only the error text and retry icon are shown. With data already
     * bound, it keeps that data and shows a load-failure toast if a refresh was in progress. The
     * pull-to-refresh state is closed in both cases.
     */
    @Override
    public void onRefreshReset() {
        if (manageRecord == null) {
            // 未加载过数据，显示错误提示和刷新
            setErrorViewVisible(VISIBLE);
        } else {
            // 已经加载过数据，隐藏错误提示和刷新
            setErrorViewVisible(GONE);
            // Runs after setErrorViewVisible(GONE), which forces the bonus row visible, so a
            // record without news hides it again.
            updateBonus(manageRecord.asset_news);
            if (refreshLayout.isRefreshing() || refreshLayout.isAutoRefresh()) {
                activity.showToast("加载资产信息失败", Toast.LENGTH_SHORT);
            }
        }
        refreshLayout.refreshComplete();
    }

    /**
     * Fill-after keeps the view fully transparent after the fade, until it is set to GONE.
     */
    private void setGoneAnimation(View view) {
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(MOVE_ANIMATION_DURATION);
        fadeOut.setFillAfter(true);
        view.startAnimation(fadeOut);
    }

    /**
     * Called from the reinvest request. The confirm button starts the trade password setup through
     * the fragment with request code 101, so the fragment receives its result.
     */
    @Override
    public void onTradePasswordMissing() {
        DialogUtil.showDialog(context, R.string.general_hint_tip, R.string.dialog_trade_pwd_setting_msg, R.string.dialog_trade_pwd_setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                fragment.launchActivityForResult(new Intent(context, SetTradePasswordAuthActivity.class),
                        101);
                dialog.dismiss();
            }
        }).setCancelable(true);
    }

    @Override
    public void onReinvestSuccess() {

    }

    @Override
    public void onReinvestFailure() {

    }

    /**
     * Virtual assets open their detail URL in a WebActivity and are ignored without one. Others
     * are routed by the asset_type set in buildAssetList: "fund" and "normal" open their detail
     * screens and any other type does nothing. asset_type must be non-null, since a switch on a
     * null String throws NullPointerException.
     */
    @Override
    public void onItemClick(AssetRecord asset) {
        if (asset.is_virtual) {
            if (asset.detail_url != null) {
                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("url", asset.detail_url);
                fragment.launchActivity(intent);
            }
        } else {
            switch (asset.asset_type) {
                case "fund": {
                    Intent intent = new Intent(context,
                            FundAssetDetailActivity.class);
                    intent.putExtra("financing_record", asset);
                    fragment.launchActivity(intent);
                    break;
                }           
                case "normal": {
                    Intent it = new Intent(context,
                            FinancingRecordActivity.class);
                    it.putExtra("financing_record", asset);
                    fragment.launchActivity(it);
                    break;
                }
                default:
                    break;
            }
        }

    }

    /**
     * Reinvest-enabled assets send a request directly and are remembered for retryReinvest. Assets
     * already reinvested or open to modification open the edit screen. Any other asset is ignored.
     */
    @Override
    public void onInvestIconClick(AssetRecord asset) {
        if (asset.isReinvestEnable()) {
            pendingReinvestRecord = asset;
            sendReinvestRequest();
        } else if (asset.isReinvested() || asset.isModifyEnable()) {
            Intent intent = new Intent(context, ReinvestModifyActivity.class);
            intent.putExtra("asserts_record", asset);
            context.startActivity(intent);
        }
    }

    @Override
    public void onRefreshStart() {

    }

    /**
     * Hiding the error views here also makes the bonus row visible, whatever the current news.
     */
    @Override
    public void onRefreshDone() {
        refreshLayout.refreshComplete();
        setErrorViewVisible(GONE);
    }

    /**
     * Volley's ImageLoader may call onResponse first with a null bitmap when the image is not
     * cached, and again once it loads. The image is therefore hidden first and shown on the later
     * call. A missing info or empty icon URL hides it.
     */
    public void loadBonusImage(final BonusInfo bonusInfo) {
        if (bonusInfo != null && !TextUtils.isEmpty(bonusInfo.icon)) {
            RequestManager.getImageLoader().get(bonusInfo.icon, new ImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    bonusImage.setVisibility(GONE);
                }

                // A tap on the loaded image opens the bonus info's own URL, not the bonus row's
                // URL.
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean b) {
                    Bitmap bitmap = response.getBitmap();
                    if (bitmap != null) {
                        bonusImage.setVisibility(VISIBLE);
                        bonusImage.setImageBitmap(ResizeNetworkImageUtil.resize(activity, bitmap));
                        bonusImage.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.openUrl(bonusInfo.url);
                            }
                        });
                    } else {
                        bonusImage.setVisibility(GONE);
                    }
                }
            });
        } else {
            bonusImage.setVisibility(GONE);
        }
    }


    /**
     * Stores the record first, because buildAssetList reads it. A null record empties the list and
     * updates the footer but leaves the summary, product, image and bonus views as they were. When
     * animating, the list scrolls back to the top so the header animation is visible.
     */
    public void bindManageRecord(ManageRecord assetsRecord, boolean animate) {
        this.manageRecord = assetsRecord;
        buildAssetList();
        updatePaybackFooter();
        if (manageRecord != null) {
            if (animate) {
                 listView.smoothScrollToPosition(0);
            }
            refreshSummary(animate);
            updateSimpleInfo(manageRecord.jiejiegao_stat);
            loadBonusImage(manageRecord.bonus_info);
            updateBonus(manageRecord.asset_news);
        }
    }

    /**
     * Resends the request for the asset from the last reinvest tap; nothing happens if there is
     * none.
     */
    public void retryReinvest() {
        sendReinvestRequest();
    }

    /**
     * The request reports back to this view as its HttpWrapListener, for example through
     * onTradePasswordMissing.
     */
    public void sendReinvestRequest() {
        if (pendingReinvestRecord != null) {
            new ReinvestHttpWrap((BaseActivity) context, pendingReinvestRecord)
                    .setListener(this).execute();
        }
    }
}
