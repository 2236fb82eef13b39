/*
 * Builds a product detail screen from a per-channel list of view builders and keeps the buy and
 * auto-invest buttons in step with the product's sale state. onCreate picks a toolbar and
 * instantiates the builder classes registered for the product's channel, falling back by template
 * to a normal or float list. It then wires a few builders to each other and to the buy button, and
 * adds each built view to a vertical layout in list order. onResume re-checks whether a pending
 * sale has started, and a timer can later flip the product to on-sale and restyle the buttons.
 * Clicks either show the product's sell_tag_detail message or go on to buying, through login when
 * needed, and a page-show event fires once the interest view scrolls fully into view.
 */
package com.dranevex.zhiwang.activity.product;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseShareActivity;
import com.dranevex.zhiwang.dialog.ShareDialog;
import com.dranevex.zhiwang.ui.ZwScrollView;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ProductDetailActivity extends BaseShareActivity implements View.OnClickListener {

    private LinearLayout detailLayout;
    private ZwScrollView scrollView;
    /**
     * Plan index passed to buyProductWithPlan; an Integer tag on the buy button overrides it on
     * each click, otherwise it keeps its last value, starting at 0.
     */
    public int selectedPosition = 0;

    // Inflaters shown for each channel, in display order
    private static Map<String, Class<? extends Inflatable>[]> channelInflaters = new HashMap<String, Class<? extends Inflatable>[]>();
    /**
     * Views returned by each builder, at the same index as inflaters; a slot is null when that
     * builder returned no view.
     */
    private View[] inflatedViews;
    private FrameLayout toolbarContainer;
    /**
     * Builder instances for the current channel, in the order of its class list; a slot stays null
     * if reflective instantiation failed.
     */
    private Inflatable[] inflaters;
    private Button buyButton;
    private Button autoInvestButton;
    /**
     * Timer that switches the product to on-sale at start_sell_date; refreshSellState cancels any
     * previous one before scheduling, and onDestroy cancels it.
     */
    private Timer sellTimer;
    /**
     * View built by ProductInterestInflater, if any; only the channel_float and channel_normal
     * lists contain that builder, so for other channels this stays null and the show event never
     * fires.
     */
    private View interestView;
    /**
     * Makes the page-show tracking event fire at most once per activity instance.
     */
    private boolean hasTrackedShow;
    /**
     * Scratch rectangles that isViewFullyVisible fills on every scroll callback.
     */
    private Rect visibleRect = new Rect();
    private Rect scrollRect = new Rect();

    static {
        // Keys are matched exactly against product.getChannel() in createInflaters, and a channel
        // with no entry gets channel_normal or channel_float. Every list starts with
        // PdtShareInflater, and each list's order is the on-screen order.
        channelInflaters.put("yuexitong", new Class[]{
                PdtShareInflater.class,
                ProductHeaderInflater.class,
                ProductIntroTipInflater.class,
                PdtPromotionInflater.class,
                ProductTimelineInflater.class,
                ProductSafeInflater.class,
                ProductH5LinkInflater.class,
        });

        channelInflaters.put("yueyingbao", new Class[]{
                PdtShareInflater.class,
                ProductHeaderInflater.class,
                ProductIntroTipInflater.class,
                PdtPromotionInflater.class,
                ProductTimelineInflater.class,
                ProductSafeInflater.class,
                ProductH5LinkInflater.class,
        });
        channelInflaters.put("jiejiegao", new Class[]{
                PdtShareInflater.class,
                ProductHeaderInflater.class,
                ProductIntroTipInflater.class,
                PdtPromotionInflater.class,
                ProductTimelineInflater.class,
                ProductSafeInflater.class,
                ProductH5LinkInflater.class,
        });

        // ZQBDepositPlanInflater must stay in this list, because onCreate hands it the buy button
        // whenever the product reports isZanqianbao.
        channelInflaters.put("zanqianbao", new Class[]{
                PdtShareInflater.class,
                PdtProfitInflater.class,
                PdtBriefHeaderInflater.class,
                DiscountListInflater.class,
                PdtPromotionInflater.class,
                ZQBDepositPlanInflater.class,
                H5LinksInflater.class,
        });

        channelInflaters.put("fund", new Class[]{
                PdtShareInflater.class,
                FundBasicInfoInflater.class,
                FundLabelInflater.class,
                FundNetValuesInflater.class,
                PurchaseNotesInflater.class,
                H5LinksInflater.class,
                FundNetInfoInflater.class,
        });

        channelInflaters.put("liquidate", new Class[]{
                PdtShareInflater.class,
                LiquidateProfitInflater.class,
                LiquidateProgressInflater.class,
                LiquidateAttrsInflater.class,
                H5LinksInflater.class,
                LiquidateBriefInflater.class,
        });
        channelInflaters.put("hjs_liquidate", new Class[]{
                PdtShareInflater.class,
                LiquidateProfitInflater.class,
                LiquidateProgressInflater.class,
                LiquidateAttrsInflater.class,
                H5LinksInflater.class,
                LiquidateBriefInflater.class,
        });

        channelInflaters.put("insurance", new Class[]{
                PdtShareInflater.class,
                InsuranceProviderInflater.class,
                InsuranceAttrsInflater.class,
                InsuranceProvisionTimeInflater.class,
                InsuranceFeaturesInflater.class,
                InsuranceBriefInflater.class,
                H5LinksInflater.class,
        });

        // These two fallback lists are the only ones holding ProductInterestInflater, the view
        // whose full visibility triggers the page-show event.
        channelInflaters.put("channel_float", new Class[]{
                PdtShareInflater.class,
                ProductHeaderInflater.class,
                ProductIntroTipInflater.class,
                DiscountListInflater.class,
                PdtPromotionInflater.class,
                ProductTimelineInflater.class,
                ProductSafeInflater.class,
                ProductInterestInflater.class,
                ProductH5LinkInflater.class
        });

        channelInflaters.put("channel_normal", new Class[]{
                PdtShareInflater.class,
                ProductHeaderInflater.class,
                ProductIntroTipInflater.class,
                DiscountListInflater.class,
                PdtPromotionInflater.class,
                ProductTimelineInflater.class,
                ProductSafeInflater.class,
                ProductInterestInflater.class,
                ProductH5LinkInflater.class
        });

        channelInflaters.put("suixinbao", new Class[]{
                PdtShareInflater.class,
                PdtProfitInflater.class,
                PdtBriefHeaderInflater.class,
                DiscountListInflater.class,
                PdtPromotionInflater.class,
                PdtAttrsInflater.class,
                SuixinbaoBriefInflater.class,
                H5LinksInflater.class,
        });

        channelInflaters.put("fund_combination", new Class[]{
                PdtShareInflater.class,
                FundTopicWithImage.class,
                FundInterestsInflater.class,
                FundAttrsInflater.class,
                FundNetValuesInflater.class,
                FundCombination.class,
                FundStrategyBrief.class,
                FundNetInfoInflater.class,
        });
    }


    @Override
    public String getPageTitle() {
        // This title is also the page argument of both button-click tracking events below.
        return super.getPageTitle() + "-产品介绍";
    }

    /**
     * Uses the centered toolbar with a back icon for yuexitong, yueyingbao, jiejiegao,
     * channel_float, normal, or any channel without its own list; every other listed channel gets
     * the common toolbar. The named checks ignore case while the map lookup does not, so
     * "YUEXITONG" gets the centered toolbar here and the fallback body in createInflaters.
     */
    private void inflateToolbar() {
        toolbarContainer.removeAllViews();
        String channel = product.getChannel();
        if ("yuexitong".equalsIgnoreCase(channel)
                || "yueyingbao".equalsIgnoreCase(channel)
                || "jiejiegao".equalsIgnoreCase(channel)
                || "channel_float".equalsIgnoreCase(channel)
                || "normal".equalsIgnoreCase(channel)
                || channelInflaters.get(channel) == null) {
            View customToolbar = LayoutInflater.from(this).inflate(R.layout.toolbar_center, null);
            toolbarContainer.addView(customToolbar);
            setupToolbarWithIcon(R.drawable.icon_fund_back);
        } else {
            View customToolbar = LayoutInflater.from(this).inflate(R.layout.toolbar_common, null);
            toolbarContainer.addView(customToolbar);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);
        toolbarContainer = (FrameLayout) findViewById(R.id.toolbar_container);

        // Must run after toolbarContainer is found, since inflateToolbar clears and fills it.
        inflateToolbar();

        scrollView = (ZwScrollView) findViewById(R.id.scroll_view_product_detail);
        detailLayout = (LinearLayout) findViewById(R.id.programmatic_pdt_detail_layout);
        buyButton = (Button) findViewById(R.id.bt_buy);
        autoInvestButton = (Button) findViewById(R.id.bt_fund_auto_invest_trigger);
        // This extra only hides the buy button; updateBuyButton still restyles it and still
        // decides whether the auto-invest button shows.
        if (getIntent().getBooleanExtra("go_product_without_buy_button", false)) {
            buyButton.setVisibility(View.GONE);
        }
        setTitle(product.name);

        buyButton.setOnClickListener(this);
        autoInvestButton.setOnClickListener(this);
        scrollView.addOnScrollChangeListener(new ZwScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChanged(View v, int l, int t, int oldl, int oldt) {
                // Once the event has fired, later scrolls skip the visibility check entirely.
                if (hasTrackedShow) {
                    return;
                }
                // A null interestView returns false, so channels without the interest block never
                // reach the tracking call.
                if (isViewFullyVisible(interestView)) {
                    TrackingUtil.onEvent(ProductDetailActivity.this, "Page", "Show",StringUtil.concatNonEmpty(product.name,"-产品介绍"));
                    hasTrackedShow = true;
                }
            }

            @Override
            public void onScrollStopped() {

            }
        });
        // Order matters here. findInflater() needs the instances created, and the wiring below is
        // applied to those instances before addInflatedViews() calls createView on them.
        // findInflater() returns null when the channel's list lacks the class. So these calls rely
        // on the fund lists holding both FundNetInfoInflater and FundNetValuesInflater, and the
        // zanqianbao list holding ZQBDepositPlanInflater.
        createInflaters();

        if (product.isFund() || product.isFundCombination()) {
            FundNetInfoInflater netInfoInflater = findInflater(FundNetInfoInflater.class);
            findInflater(FundNetValuesInflater.class).setNetInfoListener(netInfoInflater.getListener());
        }

        if (product.isZanqianbao()) {
            findInflater(ZQBDepositPlanInflater.class).setSelectedButton(buyButton);
        }

        addInflatedViews();
    }

    /**
     * Compares screen coordinates: the view's visible top must be at or below the scroll view's
     * top, and that top plus the view's full measured height must not pass the scroll view's
     * bottom. Example: scroll area 100 to 900, view top 700 and height 150 gives 850, which is
     * visible; height 250 gives 950, which is not. Because the full measured height is used, a
     * view clipped at the bottom never counts.
     */
    private boolean isViewFullyVisible(View view){
        if (view != null) {
            view.getGlobalVisibleRect(visibleRect);
            scrollView.getGlobalVisibleRect(scrollRect);

            return visibleRect.top >= scrollRect.top && visibleRect.top + view.getMeasuredHeight() <= scrollRect.bottom;
        }
        return false;
    }

    /**
     * Matches the exact runtime class, so a subclass instance does not match; returns the first
     * hit, or null when the current channel's list lacks the class.
     */
    private <T> T findInflater(Class<T> inflaterClass) {
        for (Inflatable inflater : inflaters) {
            if (inflater.getClass() == inflaterClass) {
                return ((T) inflater);
            }
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume so a sale start that passed while the screen was paused shows at
        // once, and so the buttons get their first styling after onCreate.
        refreshSellState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops a pending sell-start task from posting a button update after the
        // activity is gone.
        if (sellTimer != null) {
            sellTimer.cancel();
        }

    }

    /**
     * createView may return null. That slot stays null in inflatedViews, so indexes keep matching
     * inflaters, but nothing is added to the layout for it.
     */
    private void addInflatedViews() {
        inflatedViews = new View[inflaters.length];
        for (int i = 0; i < inflaters.length; i++) {
            inflatedViews[i] = inflaters[i].createView(product, this);
            if (inflatedViews[i] != null) {
                // Kept for the scroll listener, which tracks the page show once this view is fully
                // visible.
                if(inflaters[i] instanceof ProductInterestInflater) {
                    interestView = inflatedViews[i];
                }
                detailLayout.addView(inflatedViews[i]);
            }
        }
    }

    /**
     * With no list for the channel, a template of exactly "normal" picks channel_normal and
     * anything else, null included, picks channel_float. Each class is created with newInstance,
     * which needs an accessible no-argument constructor; a failure is only printed and leaves that
     * slot null.
     */
    private void createInflaters() {
        Class[] clazzes = channelInflaters.get(product.getChannel());
        if (clazzes == null) {
            String normalChannel = "normal".equals(product.template) ? "channel_normal" : "channel_float";
            clazzes = channelInflaters.get(normalChannel);
        }
        inflaters = new Inflatable[clazzes.length];
        for (int i = 0; i < clazzes.length; i++) {
            try {
                inflaters[i] = (Inflatable) clazzes[i].newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides the auto-invest button when auto_invest is null; otherwise it shows auto_invest.value,
     * red and clickable-styled when on sale, grey when not. The buy label starts as sell_tag, then
     * gets buy_warn_tag in parentheses if that is set, or else the remaining amount when on sale
     * and remain_amount is above zero.
     */
    private void updateBuyButton() {
        if (product.auto_invest != null) {
            autoInvestButton.setVisibility(View.VISIBLE);
            autoInvestButton.setText(product.auto_invest.value);

            if (product.can_sell) {
                autoInvestButton.setBackgroundResource(R.drawable.selector_buy);
                autoInvestButton.setTextColor(Util.getColorSafe(this, R.color.g_red));
            } else {
                autoInvestButton.setBackgroundResource(R.drawable.bt_disable_round_corner);
                autoInvestButton.setTextColor(Util.getColorSafe(this, R.color.b_grey));
            }
        } else {
            autoInvestButton.setVisibility(View.GONE);
        }

        styleBuyButton(product.can_sell);

        // The base text is set first so the branches below only override it; with a warn tag
        // present the remaining amount is never shown.
        buyButton.setText(product.sell_tag);
        if (!TextUtils.isEmpty(product.buy_warn_tag)) {
            String text = StringUtil.concatNonEmpty(product.sell_tag, "(", product.buy_warn_tag, ")");
            buyButton.setText(text);
        } else {
            if (product.can_sell && product.remain_amount > 0L) {
                // Example: remain_amount 1234500 becomes 12345 yuan in formatAmount, which is at
                // least 10000, so the label shows sell_tag followed by the 万-scaled amount in the
                // "仅剩…元" wrapper.
                String priceText = formatAmount(product.remain_amount);

                String text = StringUtil.concatNonEmpty(product.sell_tag, "(仅剩", priceText, "元)");
                buyButton.setText(text);
            }
        }
    }

    /**
     * Acts only when the product is not on sale and both sell_tag_after and start_sell_date are
     * set. The date is parsed as "yyyy-MM-dd HH:mm" in the device's default time zone; a start at
     * or before now flips the product immediately, a later one schedules the flip after the
     * difference. Example: start 10:30 with now 10:29:30 gives a 30000 ms delay. A parse failure
     * leaves the state as it was, and the buttons are restyled in every case.
     */
    private void refreshSellState() {
        if (!product.can_sell && !TextUtils.isEmpty(product.sell_tag_after)
                && !TextUtils.isEmpty(product.start_sell_date)) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                long now = System.currentTimeMillis();
                long startSellDate = sdf.parse(product.start_sell_date).getTime();
                // Without this, each resume before the start time would add another timer firing
                // the same task.
                if (sellTimer != null) {
                    sellTimer.cancel();
                }
                if (startSellDate <= now) {
                    // Mutates the shared product object, so the next refresh skips this block
                    // because can_sell is now true.
                    product.can_sell = true;
                    product.sell_tag = product.sell_tag_after;
                } else {
                    sellTimer = new Timer();
                    sellTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The TimerTask runs on the Timer's own thread, so only the product
                            // fields change here and the button update is posted through handler.
                            product.can_sell = true;
                            product.sell_tag = product.sell_tag_after;

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateBuyButton();
                                }
                            });
                        }
                    }, startSellDate - now);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        updateBuyButton();
    }

    private void styleBuyButton(boolean can_sell) {
        int resId = can_sell ? R.drawable.selector_main_button : R.drawable.bt_disable_round_corner;
        int colorId = can_sell ? R.color.white : R.color.b_grey;
        buyButton.setBackgroundResource(resId);
        buyButton.setTextColor(Util.getColorSafe(this, colorId));
    }

    /**
     * Takes an amount in hundredths of a yuan and divides by 100. Below 10000 yuan it is printed
     * as is; from 10000 up it is divided again by 10000 and suffixed with 万. Example: 500000 gives
     * 5000.0, printed directly; 2500000 gives 25000, then 2.5 plus 万.
     */
    private String formatAmount(double amount) {
        BigDecimal bd = DecimalUtil.toBigDecimal(amount);
        bd = DecimalUtil.safeDivide(bd, DecimalUtil.toBigDecimal(100.0));
        amount = bd.doubleValue();

        String result;
        if (amount < 10000.0) {
            result = StringUtil.doubleToString(amount);
        } else {
            bd = DecimalUtil.toBigDecimal(amount);
            bd = DecimalUtil.safeDivide(bd, DecimalUtil.toBigDecimal(10000.0));
            result = DecimalUtil.formatAmount(bd.doubleValue());
            result = StringUtil.concatNonEmpty(result, "万");
        }
        return result;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_buy:
                // Only an Integer tag changes selectedPosition; with no tag, the previous position
                // is reused.
                if (v.getTag() != null && (v.getTag() instanceof Integer)) {
                    selectedPosition = ((Integer) v.getTag()).intValue();
                }
                onBuyClicked();
                break;

            case R.id.bt_fund_auto_invest_trigger:
                // A product not on sale with a detail message shows that message instead of
                // buying; otherwise a logged-in user goes straight to checkAndBuyProduct, and
                // others are sent to login first. The click is tracked in all three cases.
                if (product != null && !product.can_sell && !TextUtils.isEmpty(product.sell_tag_detail)) {
                    showManagedDialog(DialogUtil.createAlertBuilder(this)
                            .setMessage(product.sell_tag_detail)
                            .setPositiveButton(R.string.bt_confirm, null)
                            .create());
                } else {
                    if (QxfApplication.isLogin()) {
                        checkAndBuyProduct(product.product_id, 0L);
                    } else {
                        Intent intent = createLoginIntent(this);
                        // Request code 5003 is what onActivityResult matches to resume the
                        // purchase after a successful login.
                        startActivityForResult(intent, 5003);
                    }
                }
                TrackingUtil.onEvent(this, "Button", "Click", autoInvestButton.getText().toString(),
                        getPageTitle(), TrackingUtil.productParams(product));
                break;

            default:
                break;
        }
    }

    /**
     * Unlike the auto-invest path, the click is tracked only when no dialog is shown, and the
     * purchase starts only when the product is on sale.
     */
    private void onBuyClicked() {
        if (product != null && !product.can_sell && !TextUtils.isEmpty(product.sell_tag_detail)) {
            showManagedDialog(DialogUtil.createAlertBuilder(this)
                    .setMessage(product.sell_tag_detail)
                    .setPositiveButton(R.string.bt_confirm, null)
                    .create());
        } else {
            if (product != null && product.can_sell) {
                buyProductWithPlan(product, selectedPosition, null, 0L);
            }
            TrackingUtil.onEvent(this, "Button", "Click", buyButton.getText().toString(),
                    getPageTitle(), TrackingUtil.productParams(product));
        }
    }

    private void showShareDialog() {
        ShareDialog shareDialog = new ShareDialog(this);
        shareDialog.setOnShareListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The selected share target index goes straight to shareWithConfig along with the
                // product's share config, or null when there is no product.
                shareWithConfig(which, product == null ? null : product.share_config);
            }
        });
        shareDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The share item appears only when both wx and wxcycle configs exist and prod_image_url is
        // empty; otherwise the menu has no share entry, though true is still returned.
        if (product.share_config != null
                && product.share_config.wx != null
                && product.share_config.wxcycle != null
                && TextUtils.isEmpty(product.prod_image_url)) {
            getMenuInflater().inflate(R.menu.menu_share, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.mn_share:
                showShareDialog();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // A successful return from the login screen started by the auto-invest button resumes that
        // purchase; any other result goes to the base class.
        if (resultCode == Activity.RESULT_OK && requestCode == 5003) {
            checkAndBuyProduct(product.product_id, 0L);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
