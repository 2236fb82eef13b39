/*
 * Shows the user's holdings for one asset category: a header of totals and interest figures, an
 * optional sort bar, a list of assets (for fund groups, a second tab of auto-invest plans), and
 * footers for payback, recommendation and tip links. The AssetsRecord is first read from a
 * per-user cache in shared preferences. fetchAssets reloads it from the server, and on success
 * posts applyRecord, which picks this category's AssetStatus through findCurrentStatus and redraws
 * through renderPage. renderPage decides the login state, then refreshAssetList fills the shared
 * assetItems list from the first matching group and sets up tabs, sort buttons and footers. Header
 * and footer views are built once in setupListAdapter and reused by every later render, so
 * setupListAdapter must run before the first renderPage. EventBus events and pull-to-refresh both
 * trigger forced reloads.
 */
package com.dranevex.zhiwang.activity.asset;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.pension.CoverActivity;
import com.dranevex.zhiwang.adapter.AssetItemAdapter;
import com.dranevex.zhiwang.adapter.FundAssetListAdapter;
import com.dranevex.zhiwang.adapter.FundAutoInvestListAdapter;
import com.dranevex.zhiwang.bean.AssetGroup;
import com.dranevex.zhiwang.bean.AssetItemSimpleInfo;
import com.dranevex.zhiwang.bean.AssetStatus;
import com.dranevex.zhiwang.bean.AssetsRecord;
import com.dranevex.zhiwang.bean.BonusInfo;
import com.dranevex.zhiwang.bean.FundAutoInvestBean;
import com.dranevex.zhiwang.bean.ImageConfig;
import com.dranevex.zhiwang.bean.ImageInfoBean;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.event.OnModifyAutoInvestEvent;
import com.dranevex.zhiwang.event.OnStopAutoInvestEvent;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.BaseImageListener;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.LocalPtrRefreshLayout;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.inflater.impl.CreditAdditionBottomTipsInflater;
import com.dranevex.zhiwang.util.AnimationUtil;
import com.dranevex.zhiwang.util.AssetRedPointUtil;
import com.dranevex.zhiwang.util.BitmapResizeUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.OuterTargetUtil;
import com.dranevex.zhiwang.util.ResourceUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

@Layout(R.layout.activity_assets_normal)
public class AssetsNormalActivity extends BaseActivity {

    /**
     * Its only use here is as the third argument to AnimationUtil.animateAmountText in
     * updateTotalStat. It is public, static and not final.
     */
    public static int requestCode = 1000;
    /**
     * Overlay that showNoLoginView makes visible when the user is logged out; renderPage hides it
     * in every other state.
     */
    @InjectView(R.id.v_no_login)
    View noLoginView;
    @InjectView(R.id.lv_asset_list)
    private ListView listView;
    @InjectView(R.id.ptr_asset_Container)
    private LocalPtrRefreshLayout ptrRefreshLayout;
    @InjectView(R.id.linear_bottom_container)
    private LinearLayout bottomContainer;
    @InjectView(R.id.tv_add_new_asset)
    private TextView addNewAssetButton;
    /**
     * These views are looked up once from the inflated header or footer layouts by
     * createHeaderView and createPaybackFooter. They stay null until setupListAdapter has run, so
     * no render may happen before it.
     */
    private TextView middleValue;
    private TextView rightValue;
    private TextView paybackTipView;
    private View divider2;
    private View divider1;
    private FrameLayout recommendGroup;
    private TextView recommendTip;
    private TextView totalAssetTitle;
    private ImageView recommendIcon;
    private ImageView recommendArrow;
    private TextView leftKey;
    private TextView rightKey;
    private TextView middleKey;
    private LinearLayout leftInterestLayout;
    private LinearLayout middleInterestLayout;
    private LinearLayout fundTabContainer;
    private LinearLayout rightInterestLayout;
    private View tab1;
    private View tab2;
    private TextView tabTitle1;
    private View bottomDivider;
    private TextView tabTitle2;
    private View tabIndicator1;
    /**
     * 0 shows the asset list and 1 shows the auto-invest plans; no other value is assigned. It
     * starts from fundTabType in setupListAdapter and changes on tab clicks.
     */
    private int currentTab;
    private View tabIndicator2;
    /**
     * Backing list of assetAdapter. refreshAssetList clears and refills it in place and sortAssets
     * sorts it in place, so the adapter keeps the same list reference throughout.
     */
    private ArrayList<AssetItemSimpleInfo> assetItems = new ArrayList<>();
    private BaseAdapter assetAdapter;
    /**
     * The last non-null sort_info array seen by isSortInfoChanged. It lets the sort buttons be
     * rebuilt only when the server's sort options change, not on every reload.
     */
    private KeyValue[] sortInfoCache;
    /**
     * Holds the footer built by createPaybackFooter, which carries the payback tip and the
     * recommendation group. updateFooters adds it when either of them is shown.
     */
    private View autoInvestTipFooter;
    /**
     * Backing list of autoInvestAdapter. showGroupContent refills it, but only for groups of type
     * fund.
     */
    private List<FundAutoInvestBean> autoInvestPlans = new ArrayList<>();
    private BaseAdapter autoInvestAdapter;
    /**
     * The item whose renew button was last pressed. onRenewClick sets it and
     * openPendingAutoInvestItem reads it; it is never cleared here.
     */
    private AssetItemSimpleInfo pendingAutoInvestItem;
    /**
     * Holds the footer built by createAutoInvestTipFooter, which carries the terminate-plans tip.
     * updateFooters adds it only when that tip is visible.
     */
    private View paybackFooter;
    /**
     * Credit tips footer. Whenever it is non-null, updateFooters always adds it last.
     */
    private View bottomTipsFooter;
    /**
     * Null when the user is logged out or nothing is cached yet. It is written to and read from
     * shared preferences under a key that includes the user id.
     */
    private AssetsRecord assetsRecord;

    /**
     * The group last chosen by refreshAssetList. It is only assigned when a group matches the
     * category and is never cleared, so it can still hold a group from an earlier render.
     */
    private AssetGroup assetGroup;
    /**
     * Keeps fetchAssets from starting a second request while one is in flight. Both the success
     * path and the error path reset it.
     */
    private boolean isLoading = false;
    /**
     * Makes the first record applied by applyRecord render smoothly, with a scroll to the top and
     * animated totals, whatever its other inputs are.
     */
    private boolean isFirstLoad = true;
    /**
     * Parsed from extra_bonus_info on each successful load.
     */
    BonusInfo bonusInfo;
    /**
     * Null until initContent assigns it. resolvePageTitle checks whether it is empty to decide
     * whether to return the intent's title.
     */
    private String pageTitle;
    /**
     * The status entry whose id matches category, set by findCurrentStatus. It is null when there
     * is no record or no entry matches.
     */
    private AssetStatus assetStatus;
    /**
     * Created lazily in buildSortButtons and shared by every sort button; each button identifies
     * itself through its KeyValue tag.
     */
    private View.OnClickListener sortClickListener;
    private LinearLayout sortButtonsLayout;
    /**
     * Created once and kept. It reads the sortType field on every comparison, so a single instance
     * always sorts by the current sort.
     */
    private Comparator<AssetItemSimpleInfo> assetComparator;
    /**
     * Falls back to "normal" in onCreate. It is matched case-insensitively against group types and
     * status ids. Only "normal" gets AssetItemAdapter with its renew button; every other category
     * gets FundAssetListAdapter.
     */
    private String category;
    /**
     * Empty-state panel in the header. updateFooterHints shows it when the current tab's list is
     * empty and fills it with a hint.
     */
    private View noAssetView;
    private TextView terminatePlansView;
    /**
     * Rows of the plans list call this listener. It tracks the click with the plan name joined to
     * the plan label, then opens the plan by its product id and plan id.
     */
    private FundAutoInvestListAdapter.OnItemClickListener autoInvestItemClickListener = (view, position, id) -> {
        FundAutoInvestBean plan = autoInvestPlans.get(position);
        TrackingUtil.trackClick(AssetsNormalActivity.this, StringUtil.concatNonEmpty(plan.name, "-", getString(R.string.auto_invest_plan)));
        ContextUtil.openFundAutoInvestPlan(AssetsNormalActivity.this, plan.product_id, plan.plan_id);
    };

    private TextView totalAssetValue;
    private TextView leftValue;

    /**
     * Leaves the fund tab type null, so a fund category opens on the asset tab.
     */
    public static Intent createIntent(Context context, String category, String originTitle, String sortType) {
        return createIntent(context, category, originTitle, sortType, null);
    }


    /**
     * onCreate and resolvePageTitle read these extras back under the same keys. A fundTabType
     * equal to "auto_invest", ignoring case, opens a fund category on the plans tab.
     */
    public static Intent createIntent(Context context, String category, String originTitle, String sortType, String fundTabType) {
        Intent intent = new Intent(context, AssetsNormalActivity.class);
        intent.putExtra("category", category);
        intent.putExtra("activity_title", originTitle);
        intent.putExtra("sort_type", sortType);
        intent.putExtra("fund_tab_type", fundTabType);
        return intent;
    }

    /**
     * Forces a server reload with no dialog. Because isRepeat is false, a failure shows a toast
     * and a success renders smoothly. The red points are refreshed at the same time.
     */
    @Subscribe
    public void onEvent(OnStopAutoInvestEvent event) {
        fetchAssets(false, false, true);
        AssetRedPointUtil.refreshRedPoints(true);
    }

    /**
     * Handled exactly like a stopped plan: the asset list is force-reloaded and the red points
     * refreshed.
     */
    @Subscribe
    public void onEvent(OnModifyAutoInvestEvent event) {
        fetchAssets(false, false, true);
        AssetRedPointUtil.refreshRedPoints(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the unregister in onDestroy, so events arrive only while the activity
        // exists.
        EventBus.getDefault().register(this);

        // category and sortType must be set before initContent, because rendering compares
        // category with equalsIgnoreCase and would fail on null.
        category = getIntent().getStringExtra("category");
        // A missing extra becomes an empty string, so "no sort requested" always shows up as an
        // empty sortType.
        sortType = getIntent().getStringExtra("sort_type");
        fundTabType = getIntent().getStringExtra("fund_tab_type");

        if (sortType == null) {
            sortType = "";
        }

        // An absent or empty category is treated as "normal", which selects the normal adapter and
        // the normal fallback title.
        if (TextUtils.isEmpty(category)) {
            category = "normal";
        }
        initContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Turns the toolbar's text menu into a trade-records link that passes on this page's category.
     */
    private void initToolbarMenu() {
        TextView menuText = findViewById(R.id.tv_toolbar_menu);
        menuText.setText(R.string.trade_records);
        menuText.setTextColor(Util.getColorSafe(this, R.color.white));
        // getDimensionPixelSize already returns pixels, so the size is applied as COMPLEX_UNIT_PX
        // and is not scaled a second time.
        menuText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_13));
        menuText.setOnClickListener(v -> {
            Intent intent = new Intent(this, TradeRecordActivity.class);
            intent.putExtra("category", category);
            startActivity(intent);
        });
    }

    /**
     * Loads the cached record and finds its status before building the adapters and rendering, so
     * the first draw shows cached data and does not wait for the network. pageTitle is assigned
     * last, so that call to resolvePageTitle still returns the title from the intent.
     */
    private void initContent() {
        // md5WithUserId ties the cache key to the current user. applyRecord writes to the same key
        // and checkLoginState reads from it.
        assetsRecord = SharedPrefsUtil.getObject(Util.md5WithUserId("asserts_record"), AssetsRecord.class);
        findCurrentStatus();
        setupListAdapter();
        renderPage(false);
        Util.setupRefreshLayout(ptrRefreshLayout);
        ptrRefreshLayout.setPtrHandler(ptrHandler);
        ptrRefreshLayout.setDefaultBackground();
        setupToolbarIconVisible(R.drawable.icon_fund_back, true);
        applyRedToolbarColors();
        initToolbarMenu();
        pageTitle = resolvePageTitle();
        setTitle(pageTitle);
    }

    /**
     * The tips inflater is called with no parent and no data; the view it returns becomes the last
     * list footer.
     */
    private View createCreditTipsView() {
        CreditAdditionBottomTipsInflater inflater = new CreditAdditionBottomTipsInflater();
        return inflater.inflateView(this, null, null);
    }

    @Override
    public String getPageTitle() {
        // The title is recomputed on every call, so once data has loaded this can be the group
        // name, followed by a fixed suffix.
        return resolvePageTitle() + "-资产";
    }

    /**
     * Until the field pageTitle has been set, this returns the title passed in the intent, which
     * is the case on the first call from initContent. After that it prefers the current
     * group's name and then a fallback chosen by category. The local variable shadows the field.
     */
    private String resolvePageTitle() {
        String pageTitle = getIntent().getStringExtra("activity_title");
        if (TextUtils.isEmpty(this.pageTitle)) {
            return pageTitle;
        }
        // Example: category "fund" whose group has no group_name returns fund_asset_title. An
        // unknown category returns the generic assets string.
        if (assetGroup != null && !TextUtils.isEmpty(assetGroup.group_name)) {
            return assetGroup.group_name;
        }
        return "normal".equalsIgnoreCase(category) ? getString(R.string.normal_product_list) : "fund".equalsIgnoreCase(category) ? getString(R.string.fund_asset_title) : getString(R.string.assets);
    }

    /**
     * The header is added before setAdapter, which older ListView versions require. The three
     * footers are only created here; updateFooters adds them later.
     */
    private void setupListAdapter() {
        listView.addHeaderView(createHeaderView());
        autoInvestTipFooter = createPaybackFooter();
        paybackFooter = createAutoInvestTipFooter();
        bottomTipsFooter = createCreditTipsView();
        // The normal category gets an adapter that has a renew callback. All others get the fund
        // adapter, which only reports item clicks.
        if (TextUtils.equals(category, "normal")) {
            assetAdapter = new AssetItemAdapter(this, assetItems, new AssetItemAdapter.ItemOnClickListener() {
                @Override
                public void onItemClick(AssetItemSimpleInfo assetItem) {
                    AssetsNormalActivity.this.onAssetItemClick(assetItem);
                }

                @Override
                public void onContinueInvestClick(AssetItemSimpleInfo assetItem) {
                    AssetsNormalActivity.this.onRenewClick(assetItem);
                }
            }, false, true);
        } else {
            assetAdapter = new FundAssetListAdapter(this, assetItems, assetItem -> onAssetItemClick(assetItem), true);
        }

        // fundTabType only matters for categories other than normal, because the normal category
        // always shows the asset adapter below.
        if ("auto_invest".equalsIgnoreCase(fundTabType)) {
            currentTab = 1;
        } else {
            currentTab = 0;
        }
        // The plans adapter is always created so that tab clicks and showGroupContent can switch
        // to it at any time.
        autoInvestAdapter = new FundAutoInvestListAdapter(this, autoInvestPlans, autoInvestItemClickListener);
        if (TextUtils.equals(category, "normal")) {
            listView.setAdapter(assetAdapter);
        } else if (currentTab == 0) {
            listView.setAdapter(assetAdapter);
        } else {
            listView.setAdapter(autoInvestAdapter);
        }
    }

    private View createPaybackFooter() {
        View view = LayoutInflater.from(this).inflate(R.layout.view_asset_list_footer, null);
        paybackTipView = (TextView) view.findViewById(R.id.tv_asset_payback_tip);
        // Starts out INVISIBLE; updateFooters shows it, or sets it GONE, depending on
        // total_payback_tip.
        paybackTipView.setVisibility(View.INVISIBLE);

        paybackTipView.setOnClickListener(v -> {
            TrackingUtil.onEvent(AssetsNormalActivity.this, "Button", "Click", "已赎回", pageTitle, null);
            Intent paybackAssets = new Intent(AssetsNormalActivity.this, PaybackAssetsActivity.class);
            startActivity(paybackAssets);
        });
        // recommend views
        recommendGroup = (FrameLayout) view.findViewById(R.id.asset_recommend_group);
        recommendTip = (TextView) view.findViewById(R.id.asset_recommend_tip);
        recommendIcon = (ImageView) view.findViewById(R.id.asset_recommend_icon);
        recommendArrow = (ImageView) view.findViewById(R.id.asset_recommend_arrow);
        recommendGroup.setVisibility(View.GONE);
        // The group only becomes visible when updateFooters has seen a non-null assetStatus with a
        // recommend_target, so the click reads those fields only after they have been checked.
        recommendGroup.setOnClickListener(v -> {
            if (OuterTargetUtil.isValidTarget(assetStatus.recommend_target)) {
                OuterTargetUtil.handleOuterTarget(this, assetStatus.recommend_target, null);
                TrackingUtil.trackClick(this, assetStatus.recommend_target.recommend_tip);
            }
        });
        // The arrow is tinted once here, because the footer view is reused for the life of the
        // activity.
        final Drawable tintedArrow = ResourceUtil.getTintedDrawableById(this, R.drawable.ic_asset_news_arrow, R.color.color_fe636c);
        recommendArrow.setImageDrawable(tintedArrow);
        return view;
    }

    /**
     * The tip stays hidden until updateFooters finds a "terminate_plans" info on the plans tab. A
     * click tracks the tip's current text and opens the list of stopped plans.
     */
    private View createAutoInvestTipFooter() {
        View view = LayoutInflater.from(this).inflate(R.layout.view_asset_list_footer_auto_invest_tip, null);
        terminatePlansView = (TextView) view.findViewById(R.id.tv_fund_auto_invest_tip);
        terminatePlansView.setVisibility(View.GONE);
        terminatePlansView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                TrackingUtil.trackClick(AssetsNormalActivity.this, terminatePlansView.getText().toString());
                ContextUtil.openAutoInvestStopList(AssetsNormalActivity.this);
            }
        });
        return view;
    }

    /**
     * Clears the items first so no stale rows survive. If no group in any category has assets or
     * plans, it hides the tabs, puts the asset adapter back and stops.
     */
    private void refreshAssetList() {
        assetItems.clear();
        if (!hasOngoingAssets()) {
            fundTabContainer.setVisibility(View.GONE);
            bottomDivider.setVisibility(View.GONE);
            listView.setAdapter(assetAdapter);
            return;
        }
        // The first non-null group whose group_type matches category wins, and any later matching
        // group is ignored. If none matches, the code after the loop hides the tabs.
        for (AssetGroup group : assetsRecord.ongoing_assets_groups) {
            if (group == null) {
                continue;
            }
            // category is never null here, because onCreate replaces an empty value with "normal".
            if (!category.equalsIgnoreCase(group.group_type)) {
                continue;
            }
            assetGroup = group;
            if (group.assets != null && group.assets.length > 0) {
                Collections.addAll(assetItems, group.assets);
            }
            showGroupContent(group);

            // The sort bar is rebuilt only when the options change. Otherwise the existing buttons
            // stay, and the current sortType is applied again to the freshly added items, since
            // clearing and refilling the list lost their order.
            if (isSortInfoChanged(group.sort_info)) {
                buildSortButtons(group.sort_info);
            } else if (!TextUtils.isEmpty(sortType)) {
                sortAssets(sortType);
            }
            return;
        }
        fundTabContainer.setVisibility(View.GONE);
        bottomDivider.setVisibility(View.GONE);
        listView.setAdapter(assetAdapter);
    }

    /**
     * Only fund groups get the two tabs and a refilled plans list; groups of any other type hide
     * the tab row and its divider.
     */
    private void showGroupContent(AssetGroup group) {
        if ("fund".equalsIgnoreCase(group.group_type)) {
            autoInvestPlans.clear();

            fundTabContainer.setVisibility(View.VISIBLE);
            bottomDivider.setVisibility(View.VISIBLE);

            if (group.autoinvest_plans != null && group.autoinvest_plans.size() > 0) {
                autoInvestPlans.addAll(group.autoinvest_plans);
            }

            // The asset adapter is notified when its tab is current. The plans adapter is set on
            // the list again, since an earlier render may have left the asset adapter there.
            if (currentTab == 0) {
                assetAdapter.notifyDataSetChanged();
            } else if (currentTab == 1) {
                listView.setAdapter(autoInvestAdapter);
            }

            // updateFooterHints reads assetGroup.infos, and refreshAssetList has just pointed
            // assetGroup at this group.
            updateTabStyle();
            updateFooterHints();
        } else {
            fundTabContainer.setVisibility(View.GONE);
            bottomDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Example: options [A with extra "0", B with extra "1"] and an empty sortType select B. If no
     * option has extra "1", the first option is used. A requested sort that is not among the
     * options is dropped first, so the same defaults apply.
     */
    private void buildSortButtons(KeyValue[] sortInfo) {
        if (sortInfo == null || sortInfo.length == 0) {
            sortButtonsLayout.setVisibility(View.GONE);
            return;
        }
        if (sortClickListener == null) {
            // Pressing the sort that is already active does nothing; any other sort is highlighted
            // and applied.
            sortClickListener = v -> {
                KeyValue keyValue = (KeyValue) v.getTag();
                String sort = keyValue.id;
                TrackingUtil.trackClick(AssetsNormalActivity.this, "tab-" + keyValue.key);
                if (!TextUtils.equals(sort, sortType)) {
                    selectSort(sort);
                }
            };
        }
        if (!TextUtils.isEmpty(sortType)) {
            // The requested sort is matched case-insensitively against the option ids.
            boolean sortExistsInList = false;
            for (KeyValue sortByInfo : sortInfo) {
                if (sortType.equalsIgnoreCase(sortByInfo.id)) {
                    sortExistsInList = true;
                }
            }
            if (!sortExistsInList) {
                // null works here because every later check goes through TextUtils.isEmpty.
                sortType = null;
            }
        }

        sortButtonsLayout.setVisibility(View.VISIBLE);
        // Old buttons are removed before new ones are added, so repeated rebuilds never stack up
        // duplicates.
        sortButtonsLayout.removeAllViews();

        for (KeyValue sortBy : sortInfo) {
            View view = LayoutInflater.from(this).inflate(R.layout.layout_asset_normal_sort_item, sortButtonsLayout, false);
            // Zero width with weight 1 makes all the sort buttons share the row equally.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            view.setLayoutParams(params);
            TextView textView = (TextView) view.findViewById(R.id.sort_item);
            // The KeyValue tag is what the click listener and highlightSortButton read back to
            // identify the button.
            textView.setTag(sortBy);
            textView.setText(sortBy.key);
            textView.setOnClickListener(sortClickListener);
            sortButtonsLayout.addView(view);

            // The default is the first entry whose extra is "1" when no sort is requested,
            // otherwise the entry matching the requested sort. selectSort sets sortType, so
            // at most one button is picked in this loop.
            if (TextUtils.isEmpty(sortType) && "1".equalsIgnoreCase(sortBy.extra)) {
                selectSort(sortBy.id);
            } else if (sortBy.id.equalsIgnoreCase(sortType)) {
                selectSort(sortBy.id);
            }
        }

        // sortInfo has at least one entry here, because the empty case returned at the top of this
        // method.
        if (TextUtils.isEmpty(sortType)) {
            selectSort(sortInfo[0].id);
        }
    }

    /**
     * Highlights first, then sorts. sortAssets stores the new sort in sortType, which later
     * renders and the comparator rely on.
     */
    private void selectSort(String sort) {
        highlightSortButton(sort);
        sortAssets(sort);
    }

    /**
     * Compares each button's tagged id to the given sort; the match gets the darker text color and
     * every other button the lighter one.
     */
    private void highlightSortButton(String sort) {
        for (int i = 0; i < sortButtonsLayout.getChildCount(); i++) {
            View child = sortButtonsLayout.getChildAt(i);
            TextView textTab = (TextView) child.findViewById(R.id.sort_item);
            KeyValue keyValue = (KeyValue) textTab.getTag();

            if (sort.equals(keyValue.id)) {
                textTab.setTextColor(Util.getColorSafe(this, R.color.color_363636));
            } else {
                textTab.setTextColor(Util.getColorSafe(this, R.color.color_666666));
            }
        }
    }

    /**
     * An empty sort is ignored, so the order and sortType stay as they were. Items are ordered by
     * the integer key of their own sort_info entry for sortType, in ascending order.
     */
    private void sortAssets(String sort) {
        if (TextUtils.isEmpty(sort)) {
            return;
        }
        sortType = sort;
        if (assetComparator == null) {
            // Example: keys "30" and "7" give 30 - 7 = 23, so the item with 7 comes first. A
            // missing entry or a key that is not a number compares as equal, and Collections.sort
            // is stable, so such items keep their relative order.
            assetComparator = (lhs, rhs) -> {
                KeyValue findLhs = KeyValueUtil.findById(lhs.sort_info, sortType);
                KeyValue findRhs = KeyValueUtil.findById(rhs.sort_info, sortType);
                if (findLhs == null || findRhs == null) {
                    return 0;
                }
                try {
                    int lhsValue = Integer.valueOf(findLhs.key);
                    int rhsValue = Integer.valueOf(findRhs.key);
                    return lhsValue - rhsValue;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                return 0;
            };
        }
        Collections.sort(assetItems, assetComparator);
        if (assetAdapter != null) {
            assetAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Options count as unchanged only if the lengths match and every key matches in order,
     * ignoring case. Example: a cached [Rate, Term] against a new [rate, term] is unchanged; a new
     * [Rate] differs in length and is a change. A null array reports a change without touching the
     * cache, which makes buildSortButtons hide the bar.
     */
    private boolean isSortInfoChanged(KeyValue[] sortInfo) {
        if (sortInfo == null) {
            return true;
        }
        if (sortInfoCache == null) {
            sortInfoCache = sortInfo;
            return true;
        }
        if (sortInfoCache.length != sortInfo.length) {
            sortInfoCache = sortInfo;
            return true;
        }
        for (int i = 0; i < sortInfoCache.length; i++) {
            if (!sortInfoCache[i].key.equalsIgnoreCase(sortInfo[i].key)) {
                sortInfoCache = sortInfo;
                return true;
            }
        }
        return false;
    }

    /**
     * Inflated with no parent because it is added as a list header. Each header view field is
     * assigned here once and reused by every render.
     */
    private View createHeaderView() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_assets_normal, null);
        totalAssetTitle = (TextView) view.findViewById(R.id.tv_total_asset_title);
        totalAssetValue = (TextView) view.findViewById(R.id.auto_tv_total_asset_value);
        leftInterestLayout = (LinearLayout) view.findViewById(R.id.linear_interest_left);
        leftKey = (TextView) view.findViewById(R.id.tv_left_key);
        leftValue = (TextView) view.findViewById(R.id.tv_left_value);
        middleInterestLayout = (LinearLayout) view.findViewById(R.id.linear_interest_middle);
        middleKey = (TextView) view.findViewById(R.id.tv_middle_key);
        middleValue = (TextView) view.findViewById(R.id.tv_middle_value);
        divider1 = view.findViewById(R.id.asset_normal_divider_1);
        rightInterestLayout = (LinearLayout) view.findViewById(R.id.linear_interest_right);
        rightKey = (TextView) view.findViewById(R.id.tv_right_key);
        rightValue = (TextView) view.findViewById(R.id.tv_right_value);
        divider2 = view.findViewById(R.id.asset_normal_divider_2);

        sortButtonsLayout = (LinearLayout) view.findViewById(R.id.ll_sort_buttons);
        View moreInfoTip = view.findViewById(R.id.rl_interest_info);

        fundTabContainer = (LinearLayout) view.findViewById(R.id.linear_fund_tab_container);
        tab1 = view.findViewById(R.id.rl_tab1);
        tab2 = view.findViewById(R.id.rl_tab2);
        tabTitle1 = (TextView) view.findViewById(R.id.tv_tab_title1);
        tabTitle2 = (TextView) view.findViewById(R.id.tv_tab_title2);
        tabIndicator1 = view.findViewById(R.id.view_tab_indicator1);
        tabIndicator2 = view.findViewById(R.id.view_tab_indicator2);
        bottomDivider = view.findViewById(R.id.view_bottom_divider);
        noAssetView = view.findViewById(R.id.view_no_asset);

        // The tab row stays hidden until showGroupContent sees a group of type fund.
        fundTabContainer.setVisibility(View.GONE);

        // Each tab sets currentTab, restyles the tabs, swaps the list adapter and then refreshes
        // the empty state and footers. The tabs are only visible after a fund group has set
        // assetGroup, which updateFooterHints needs.
        tab1.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                TrackingUtil.trackClick(AssetsNormalActivity.this, getString(R.string.all_fund));
                currentTab = 0;
                updateTabStyle();
                listView.setAdapter(assetAdapter);
                updateFooterHints();
            }
        });
        tab2.setOnClickListener(v -> {
            TrackingUtil.trackClick(AssetsNormalActivity.this, getString(R.string.auto_invest_plan));
            currentTab = 1;
            updateTabStyle();
            listView.setAdapter(autoInvestAdapter);
            updateFooterHints();
        });

        // The history link does nothing until a status exists to supply its URL.
        moreInfoTip.setOnClickListener(v -> {
            if (assetStatus != null) {
                ContextUtil.openUrl(AssetsNormalActivity.this, assetStatus.asset_history_url);
                TrackingUtil.onEvent(AssetsNormalActivity.this, "Button", "Click", "累计收益", pageTitle, null);
            }
        });

        return view;
    }

    /**
     * The active tab gets the red title and a visible indicator. A value of currentTab other than
     * 0 or 1 changes nothing.
     */
    private void updateTabStyle() {
        if (currentTab == 0) {
            tabTitle1.setTextColor(Util.getColorSafe(this, R.color.g_red));
            tabTitle2.setTextColor(Util.getColorSafe(this, R.color.a_black));
            tabIndicator1.setVisibility(View.VISIBLE);
            tabIndicator2.setVisibility(View.GONE);
        } else if (currentTab == 1) {
            tabTitle1.setTextColor(Util.getColorSafe(this, R.color.a_black));
            tabTitle2.setTextColor(Util.getColorSafe(this, R.color.g_red));
            tabIndicator1.setVisibility(View.GONE);
            tabIndicator2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For the current tab it looks up two infos by id: an empty-state hint ("fund_faq" or
     * "autoinvest_faq") and a bottom button ("buy_fund" or "new_auto_invest"). It then rebuilds
     * the footers. It requires assetGroup to be non-null.
     */
    private void updateFooterHints() {
        if (currentTab == 0) {
            if (assetItems.isEmpty()) {
                noAssetView.setVisibility(View.VISIBLE);
                final KeyValue hint0 = KeyValueUtil.findById(assetGroup.infos, "fund_faq");
                bindNoAssetHint(noAssetView, hint0);
            } else {
                noAssetView.setVisibility(View.GONE);
            }
            final KeyValue keyValue0 = KeyValueUtil.findById(assetGroup.infos, "buy_fund");
            bindBottomButton(keyValue0);
        }
        if (currentTab == 1) {
            if (autoInvestPlans.isEmpty()) {
                noAssetView.setVisibility(View.VISIBLE);
                final KeyValue hint1 = KeyValueUtil.findById(assetGroup.infos, "autoinvest_faq");
                bindNoAssetHint(noAssetView, hint1);
            } else {
                noAssetView.setVisibility(View.GONE);
            }
            final KeyValue keyValue1 = KeyValueUtil.findById(assetGroup.infos, "new_auto_invest");
            bindBottomButton(keyValue1);
        }
        updateFooters();
    }

    /**
     * The info's key becomes the hint text, its value the link text and its extra the URL. If the
     * info is missing, the texts and listener from the previous binding are left in place.
     */
    private void bindNoAssetHint(View noAssetView, final KeyValue hint) {
        TextView noAssetHintView = (TextView) noAssetView.findViewById(R.id.tv_no_asset_hint);
        TextView noAssetValueView = (TextView) noAssetView.findViewById(R.id.tv_no_asset_value);
        if (hint != null) {
            noAssetHintView.setText(hint.key);
            noAssetValueView.setText(hint.value);
            noAssetValueView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    ContextUtil.openUrl(AssetsNormalActivity.this, hint.extra);
                }
            });
        }
    }

    /**
     * The info's key is the button label and its value the URL the button opens. Without the info,
     * the whole bottom bar is hidden.
     */
    private void bindBottomButton(final KeyValue keyValue) {
        if (keyValue != null) {
            bottomContainer.setVisibility(View.VISIBLE);
            addNewAssetButton.setText(keyValue.key);
            addNewAssetButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    TrackingUtil.trackClick(AssetsNormalActivity.this, addNewAssetButton.getText().toString());
                    ContextUtil.openUrl(AssetsNormalActivity.this, keyValue.value);
                }
            });
        } else {
            bottomContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs before the fetch so that a login or logout that happened elsewhere is drawn from
        // the cache straight away.
        checkLoginState();
        boolean refresh = SharedPrefsUtil.getBoolean("refresh_asset");
        // isRepeat is true, so a failure shows no toast. A pending refresh flag shows a dialog and
        // forces a reload. Example: no flag and a last refresh made yesterday gives no dialog but
        // a forced reload; the same day gives a plain request.
        fetchAssets(true, refresh, refresh || !DateUtils.isToday(SharedPrefsUtil.getLong("asset_refresh_time")));
        // The flag is cleared once the request has started, so it triggers only one dialog-backed
        // reload.
        SharedPrefsUtil.putBoolean("refresh_asset", false);
    }

    /**
     * Compares the state remembered at the last render with the current login. A new login reloads
     * the cached record under the new user's key; a logout drops the record so the render shows
     * the overlay. assetState starts as Init, so the first call goes to the second branch.
     */
    private void checkLoginState() {
        if (assetState == AssetState.NoLogin) {
            if (resolveAssetState() != AssetState.NoLogin) {
                assetsRecord = SharedPrefsUtil.getObject(Util.md5WithUserId("asserts_record"), AssetsRecord.class);
                findCurrentStatus();
                renderPage(false);
            }
        } else {
            if (resolveAssetState() == AssetState.NoLogin) {
                // 登出的情况
                assetsRecord = null;
                renderPage(false);
            }
        }
    }

    /**
     * Renders the page. It recomputes assetState and, when logged out,
     * shows the login overlay and leaves the list untouched. isSmooth also scrolls to the top and
     * animates the totals.
     */
    private void renderPage(boolean isSmooth) {
        assetState = resolveAssetState();
        if (assetState == AssetState.NoLogin) {
            showNoLoginView();
            return;
        } else {
            noLoginView.setVisibility(View.GONE);
        }

        if (isSmooth) {
            // Scrolls back to the top before the list contents change, so the animated totals in
            // the header are in view.
            listView.smoothScrollToPosition(0);
        }
        refreshAssetList();
        assetAdapter.notifyDataSetChanged();
        // The plans adapter is only notified while its tab is showing; the tab click sets it on
        // the list again anyway.
        if (currentTab == 1) {
            autoInvestAdapter.notifyDataSetChanged();
        }
        updateTotalStat(isSmooth);
        // Runs even on the paths where updateFooterHints already rebuilt the footers, so a payback
        // or recommendation change from a new status always shows.
        updateFooters();
    }

    /**
     * The button listeners are set again and both bundled images decoded and resized on every
     * call. A configured image stored under "image_config" replaces the background once it has
     * downloaded and makes the background clickable. If the download fails, the bundled background
     * stays.
     */
    private void showNoLoginView() {
        noLoginView.setVisibility(View.VISIBLE);
        noLoginView.findViewById(R.id.bt_register).setOnClickListener(v -> {
            Intent intent;
            intent = createRegisterIntent(AssetsNormalActivity.this);
            intent.putExtra("where_url_come_from", 1);
            startActivity(intent);
            TrackingUtil.onEvent(AssetsNormalActivity.this, "Button", "Click", getString(R.string.register), pageTitle, null);
        });

        noLoginView.findViewById(R.id.bt_login).setOnClickListener(v -> {
            Intent intent = createLoginIntent(AssetsNormalActivity.this);
            intent.putExtra("where_url_come_from", 1);
            startActivity(intent);
            TrackingUtil.onEvent(AssetsNormalActivity.this, "Button", "Click", getString(R.string.login), pageTitle, null);
        });

        ImageView imageView = (ImageView) noLoginView.findViewById(R.id.iv_no_login_bottom);
        Bitmap returnBitMap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_assets_no_login_bottom);
        returnBitMap = BitmapResizeUtil.resizeToBitmapWidth(this, returnBitMap);
        imageView.setImageBitmap(returnBitMap);

        final ImageView imageViewBg = (ImageView) noLoginView.findViewById(R.id.iv_no_login_bg);
        Bitmap returnBitMapBg = BitmapFactory.decodeResource(getResources(), R.drawable.ic_assets_no_login_bg);
        returnBitMapBg = BitmapResizeUtil.resizeToBitmapWidth(this, returnBitMapBg);
        imageViewBg.setImageBitmap(returnBitMapBg);

        ImageConfig imageConfig = SharedPrefsUtil.getObject("image_config", ImageConfig.class);
        if (imageConfig != null && imageConfig.stimulate_register_img != null && imageConfig.stimulate_register_img.isValid(false)) {
            final ImageInfoBean imageInfoBean = imageConfig.stimulate_register_img;
            imageViewBg.setOnClickListener(view -> {
                ContextUtil.openUrl(AssetsNormalActivity.this, imageInfoBean.more_action_url);
                Map<String, String> attributes = new HashMap<>();
                attributes.put("urltype", "活动图片");
                TrackingUtil.onEvent(this, "Button", "Click", "url", pageTitle, attributes);
            });
            Util.fetchImage(imageInfoBean.img_url, new BaseImageListener() {
                @Override
                protected void onImageLoaded(Bitmap bitmap) {
                    imageViewBg.setImageBitmap(BitmapResizeUtil.resizeToBitmapWidth(AssetsNormalActivity.this, bitmap));
                }

                @Override
                protected void onImageFailed() {
                }
            });
        } else {
            // With no valid configured image the background must not keep a click listener from an
            // earlier call.
            imageViewBg.setOnClickListener(null);
        }
    }

    /**
     * All three footers are removed first and then added again in a fixed order, so repeated calls
     * never duplicate them. Example: on tab 0 with a payback tip and no terminate tip, the payback
     * footer and the credit tips footer are added.
     */
    private void updateFooters() {
        listView.removeFooterView(autoInvestTipFooter);
        listView.removeFooterView(paybackFooter);
        if (bottomTipsFooter != null) {
            listView.removeFooterView(bottomTipsFooter);
        }

        boolean addPaybackTip = false;
        if (assetStatus != null && !TextUtils.isEmpty(assetStatus.total_payback_tip)) {
            paybackTipView.setVisibility(View.VISIBLE);
            paybackTipView.setText(assetStatus.total_payback_tip);
            addPaybackTip = true;
        } else {
            paybackTipView.setVisibility(View.GONE);
        }

        boolean hasRecommend = false;
        // The recommendation appears only when both its tip text and its icon URL are present.
        if (assetStatus != null && assetStatus.recommend_target != null && !TextUtils.isEmpty(assetStatus.recommend_target.recommend_tip) && !TextUtils.isEmpty(assetStatus.recommend_target.icon)) {
            recommendGroup.setVisibility(View.VISIBLE);
            recommendTip.setText(assetStatus.recommend_target.recommend_tip);
            Util.loadImage(recommendIcon, assetStatus.recommend_target.icon);
            hasRecommend = true;
        } else {
            recommendGroup.setVisibility(View.GONE);
        }

        boolean hasTip = false;
        if (assetGroup != null && assetGroup.infos != null) {
            final KeyValue tip = KeyValueUtil.findById(assetGroup.infos, "terminate_plans");
            // The terminate-plans tip appears only on the plans tab, even when the info exists.
            if (tip != null && currentTab == 1) {
                terminatePlansView.setVisibility(View.VISIBLE);
                terminatePlansView.setText(tip.key);
                hasTip = true;
            } else {
                terminatePlansView.setVisibility(View.GONE);
            }
        } else {
            terminatePlansView.setVisibility(View.GONE);
        }

        if (addPaybackTip || hasRecommend) {
            listView.addFooterView(autoInvestTipFooter);
        }
        if (hasTip) {
            listView.addFooterView(paybackFooter);
        }
        if (bottomTipsFooter != null) {
            listView.addFooterView(bottomTipsFooter);
        }
    }

    /**
     * Without a record or a status it returns early and leaves the previous texts. Each of the
     * three interest cells is hidden when its id is missing; the middle and right cells also hide
     * the divider in front of them.
     */
    private void updateTotalStat(boolean isSmooth) {
        if (assetsRecord == null || assetStatus == null) return;
        final KeyValue totalAmount = KeyValueUtil.findById(assetStatus.total_stat, "total_amount");
        if (totalAmount != null) {
            totalAssetTitle.setText(totalAmount.key);
            totalAssetValue.setText(totalAmount.value);
        }
        totalAssetTitle.setText(KeyValueUtil.getValueByType(assetStatus.total_stat, "total_amount", KeyValueUtil.TypeEnum.KEY));
        final KeyValue left = KeyValueUtil.findById(assetStatus.total_stat, "last_day_interest");
        final KeyValue middle = KeyValueUtil.findById(assetStatus.total_stat, "positions_revenue");
        final KeyValue right = KeyValueUtil.findById(assetStatus.total_stat, "total_interest");
        if (left != null) {
            leftInterestLayout.setVisibility(View.VISIBLE);
            leftKey.setText(left.key);
            leftValue.setText(left.value);
            bindExplainLink(leftKey, "最新收益说明", left);
        } else {
            leftInterestLayout.setVisibility(View.GONE);
        }

        if (middle != null) {
            middleInterestLayout.setVisibility(View.VISIBLE);
            middleKey.setText(middle.key);
            middleValue.setText(middle.value);
            bindExplainLink(middleKey, "持仓收益说明", middle);
            divider1.setVisibility(View.VISIBLE);
        } else {
            divider1.setVisibility(View.GONE);
            middleInterestLayout.setVisibility(View.GONE);
        }

        if (right != null) {
            rightInterestLayout.setVisibility(View.VISIBLE);
            rightKey.setText(right.key);
            rightValue.setText(right.value);
            bindExplainLink(rightKey, "累计收益说明", right);
            divider2.setVisibility(View.VISIBLE);
        } else {
            divider2.setVisibility(View.GONE);
            rightInterestLayout.setVisibility(View.GONE);
        }

        // The text is already set above; when rendering smoothly it is animated on top of that,
        // for each figure that exists.
        if (isSmooth) {
            if (totalAmount != null) {
                AnimationUtil.animateAmountText(totalAssetValue, totalAmount.value, requestCode);
            }
            if (left != null) {
                AnimationUtil.animateAmountText(leftValue, left.value, requestCode);
            }
            if (middle != null) {
                AnimationUtil.animateAmountText(middleValue, middle.value, requestCode);
            }
            if (right != null) {
                AnimationUtil.animateAmountText(rightValue, right.value, requestCode);
            }
        }
    }

    /**
     * A non-empty extra is an explanation URL. The label then gets a right-hand explain icon and a
     * left padding of icon width plus gap, which mirrors the space the icon takes. Because these
     * views are reused across renders, the else branch resets the drawable, the padding and the
     * click handling.
     */
    private void bindExplainLink(TextView textView, String title, final KeyValue keyValue) {
        if (!TextUtils.isEmpty(keyValue.extra)) {
            int margin5 = getResources().getDimensionPixelOffset(R.dimen.margin_5);
            textView.setCompoundDrawablePadding(margin5);
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_explain_white, 0);
            final Drawable[] compoundDrawables = textView.getCompoundDrawables();
            // Index 2 of getCompoundDrawables is the right-hand drawable, the one set just above.
            if (compoundDrawables.length > 0 && compoundDrawables[2] != null) {
                textView.setPadding(compoundDrawables[2].getIntrinsicWidth() + margin5, 0, 0, 0);
            }
            textView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    TrackingUtil.trackClick(AssetsNormalActivity.this, keyValue.key);
                    // Opens CoverActivity with the fixed title passed in and the explanation URL.
                    Intent intent = CoverActivity.createIntent(AssetsNormalActivity.this, title, keyValue.extra);
                    startActivity(intent);
                }
            });
        } else {
            textView.setCompoundDrawablePadding(0);
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            textView.setPadding(0, 0, 0, 0);
            textView.setOnClickListener(null);
            textView.setClickable(false);
        }
    }

    /**
     * A pull starts only when the list content is already at its top. A refresh is a forced reload
     * with no dialog, and isRepeat false, so a failure shows a toast.
     */
    private PtrHandler ptrHandler = new PtrHandler() {
        @Override
        public boolean checkCanDoRefresh(PtrFrameLayout frame, View view, View header) {
            return PtrDefaultHandler.checkContentCanBePulledDown(frame, view, header);
        }

        @Override
        public void onRefreshBegin(PtrFrameLayout frame) {
            fetchAssets(false, false, true);
            AssetRedPointUtil.refreshRedPoints(true);
            TrackingUtil.onEvent(AssetsNormalActivity.this, "Page", "Refresh", pageTitle);
        }
    };

    /**
     * isRepeat true suppresses the failure toast and lets applyRecord skip the animation when the
     * totals have not changed. The dialog flag shows a progress dialog, and isForce chooses
     * refreshAssetList over requestAssetList. A logged-out user gets the record dropped and the
     * overlay. A call made while a request is in flight is ignored, together with its flags.
     */
    public void fetchAssets(final boolean isRepeat, boolean isShouldShowDialog, boolean isForce) {
        if (!QxfApplication.isLogin()) {
            assetsRecord = null;
            handleLoadFailure(!isRepeat);
            return;
        }
        if (isLoading) return;
        isLoading = true;
        ResponseListener responseListener = new ResponseListener(this, isShouldShowDialog ? DialogUtil.showProgressDialog(this) : null) {
            @Override
            protected void onSuccess(JSONObject response) {
                isLoading = false;
                // Only a return_code of 0 counts as success; a missing code reads as -1 and goes
                // down the failure path.
                if (response.optInt("return_code", -1) == 0) {
                    SharedPrefsUtil.putLong("asset_ts", response.optLong("ts"));
                    // This timestamp drives onResume's rule of forcing a reload once per calendar
                    // day.
                    SharedPrefsUtil.putLong("asset_refresh_time", System.currentTimeMillis());
                    // The local variable shadows the field; the field is only replaced later,
                    // inside applyRecord.
                    final AssetsRecord assetsRecord = GsonUtil.fromJson(response.toString(), AssetsRecord.class);
                    bonusInfo = GsonUtil.fromJson(response.optString("extra_bonus_info"), BonusInfo.class);
                    ptrRefreshLayout.refreshComplete();
                    // The spinner is stopped first, and the record is applied 400 ms later on the
                    // main thread, through the list view's message queue.
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            applyRecord(assetsRecord, isRepeat);
                        }
                    }, 400L);
                } else {
                    handleLoadFailure(!isRepeat);
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                isLoading = false;
                handleLoadFailure(!isRepeat);
                return false;
            }
        };

        if (isForce) {
            AssetHttper.refreshAssetList(responseListener);
        } else {
            AssetHttper.requestAssetList(responseListener);
        }

    }

    /**
     * Stops the pull spinner, optionally shows a toast, and renders again from whatever record is
     * currently held, which may be cached data or null.
     */
    private void handleLoadFailure(boolean enableToast) {
        ptrRefreshLayout.refreshComplete();
        if (enableToast) {
            showToast(getString(R.string.fail_load_asset_message), Toast.LENGTH_SHORT);
        }
        renderPage(false);
    }

    /**
     * Keeps the old status for comparison. The render is smooth on the first load, when the totals
     * change, or when the load was not a repeat. Example: a repeat from onResume with the same
     * totals, after the first load, renders without animation. The record is cached after the
     * render.
     */
    private void applyRecord(AssetsRecord newRecord, boolean isRepeat) {
        AssetStatus oldStatus = assetStatus;
        assetsRecord = newRecord;
        findCurrentStatus();
        renderPage(isFirstLoad || isStatChanged(oldStatus, assetStatus) || !isRepeat);
        isFirstLoad = false;
        SharedPrefsUtil.putObject(Util.md5WithUserId("asserts_record"), assetsRecord);
    }

    /**
     * Only total_amount, last_day_interest and total_interest are compared, ignoring case;
     * positions_revenue is not. A null status on either side counts as a change.
     */
    private boolean isStatChanged(AssetStatus old, AssetStatus current) {
        if (current == null) return true;
        if (old == null) return true;
        if (!KeyValueUtil.getValueByType(current.total_stat, "total_amount",
                KeyValueUtil.TypeEnum.VALUE).equalsIgnoreCase(
                KeyValueUtil.getValueByType(old.total_stat, "total_amount",
                        KeyValueUtil.TypeEnum.VALUE)))
            return true;
        if (!KeyValueUtil.getValueByType(current.total_stat, "last_day_interest",
                KeyValueUtil.TypeEnum.VALUE).equalsIgnoreCase(
                KeyValueUtil.getValueByType(old.total_stat, "last_day_interest",
                        KeyValueUtil.TypeEnum.VALUE)))
            return true;
        if (!KeyValueUtil.getValueByType(current.total_stat, "total_interest",
                KeyValueUtil.TypeEnum.VALUE).equalsIgnoreCase(
                KeyValueUtil.getValueByType(old.total_stat, "total_interest",
                        KeyValueUtil.TypeEnum.VALUE)))
            return true;
        return false;
    }

    /**
     * True only when a record and a status exist, no group in any category has assets or plans,
     * and both total interest and total amount parse to zero or less.
     */
    private boolean isNewUser() {
        if (assetsRecord == null) {
            return false;
        }

        if (assetStatus == null) {
            return false;
        }

        if (hasOngoingAssets()) {
            return false;
        }

        if (StringUtil.parseDoubleOrZero(KeyValueUtil.getValueByType(assetStatus.total_stat,
                "total_interest", KeyValueUtil.TypeEnum.VALUE)) > 0) {
            return false;
        }

        if (StringUtil.parseDoubleOrZero(KeyValueUtil.getValueByType(assetStatus.total_stat,
                "total_amount", KeyValueUtil.TypeEnum.VALUE)) > 0) {
            return false;
        }

        return true;
    }

    /**
     * Checks the groups of every category, not just this page's category, and stops at the first
     * group that has any asset or plan.
     */
    private boolean hasOngoingAssets() {
        if (assetsRecord == null) {
            return false;
        }
        if (assetsRecord.ongoing_assets_groups == null) {
            return false;
        }
        for (AssetGroup group : assetsRecord.ongoing_assets_groups) {
            if (group.assets != null && group.assets.length > 0) {
                return true;
            }
            if (group.autoinvest_plans != null && group.autoinvest_plans.size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only NoLogin is compared anywhere in this class. Init is the value held until the first
     * renderPage.
     */
    private enum AssetState {
        NoLogin, NewUser, HasAsset, Init
    }

    private AssetState assetState = AssetState.Init;
    /**
     * The current sort id. The comparator reads it at compare time, and buildSortButtons may set
     * it to null when the requested sort is not offered.
     */
    String sortType = "";
    private String fundTabType = "";

    /**
     * NewUser and HasAsset both need a login, and isNewUser tells them apart.
     */
    private AssetState resolveAssetState() {
        if (QxfApplication.isLogin()) {
            if (isNewUser()) {
                return AssetState.NewUser;
            }
            return AssetState.HasAsset;
        }
        return AssetState.NoLogin;
    }

    /**
     * A detail URL takes priority. Without one, the channel picks a screen; a channel not listed
     * opens nothing but is still tracked. Items with neither a URL nor a channel do nothing.
     */
    private void onAssetItemClick(AssetItemSimpleInfo assetItemSimpleInfo) {
        if (!TextUtils.isEmpty(assetItemSimpleInfo.detail_url)) {
            ContextUtil.openUrl(AssetsNormalActivity.this, assetItemSimpleInfo.detail_url);
        } else if (!TextUtils.isEmpty(assetItemSimpleInfo.channel)) {
            switch (assetItemSimpleInfo.channel) {
                case "fund":
                case "fund_combination":
                case "normal":
                case "insurance":
                    // These channels share the generic detail screen, which takes the asset id as
                    // a string.
                    ContextUtil.openAssetDetail(AssetsNormalActivity.this, StringUtil.longToString(assetItemSimpleInfo.asset_id));
                    break;
                case "zanqianbao":
                    openAssetDetail(assetItemSimpleInfo, "zanqianbao", ZQBAssetDetailActivity.class);
                    break;
                case "jiejiegao":
                    startActivity(new Intent(AssetsNormalActivity.this, JiejiegaoAssetActivity.class));
                    break;
            }
            TrackingUtil.onEvent(AssetsNormalActivity.this, "Click", StringUtil.concatNonEmpty("已购买" + assetItemSimpleInfo.asset_title + "-产品介绍"));
        }
    }

    /**
     * Fetches the asset's channel data behind a progress dialog, then passes the raw "data" string
     * and the asset id to the given activity.
     */
    private void openAssetDetail(final AssetItemSimpleInfo assetItemSimpleInfo, final String channel, final Class<?> cls) {
        AssetHttper.requestProductChannelAsset(assetItemSimpleInfo.asset_id, channel, new CommonQxfResponseListener(this, DialogUtil.showProgressDialog(AssetsNormalActivity.this)) {

            @Override
            public void onDataReceived(JSONObject responseObject) {
                Intent intent = new Intent(AssetsNormalActivity.this, cls);
                intent.putExtra("data", responseObject.optString("data"));
                intent.putExtra("asset_id", assetItemSimpleInfo.asset_id);
                startActivity(intent);
            }
        });
    }

    /**
     * Public so it can be called again later. It does nothing without a pending item. If the user
     * has logged out, it drops the record and renders the overlay instead of opening anything.
     */
    public void openPendingAutoInvestItem() {
        if (pendingAutoInvestItem == null) {
            return;
        }

        if (!QxfApplication.isLogin()) {
            assetsRecord = null;
            renderPage(false);
            return;
        }

        ContextUtil.openAssetDetailByType(this, pendingAutoInvestItem.asset_id, pendingAutoInvestItem);
    }

    /**
     * Stores the item before opening it, so the item is still available if
     * openPendingAutoInvestItem is called again.
     */
    private void onRenewClick(AssetItemSimpleInfo assetItemSimpleInfo) {
        this.pendingAutoInvestItem = assetItemSimpleInfo;
        openPendingAutoInvestItem();
        TrackingUtil.onEvent(AssetsNormalActivity.this, "Button", "Click", "到期续投", pageTitle, null);
    }

    /**
     * Resets to null first, so a status from an older record never survives. The first status
     * whose id matches category, ignoring case, is chosen.
     */
    private void findCurrentStatus() {
        assetStatus = null;
        if (assetsRecord == null) {
            return;
        }
        if (assetsRecord.status == null) {
            return;
        }
        for (AssetStatus s : assetsRecord.status) {
            if (category.equalsIgnoreCase(s.id)) {
                assetStatus = s;
                return;
            }
        }
    }
}
