/*
 * Turns a list of Product records into rows for a pinned-section ListView by mapping each product
 * to one of sixteen view-type codes and building or reusing a row for that code. getView asks
 * getItemViewType for the code, inflates that code's layout when no recycled view is given, and
 * keeps the child views in a holder stored as the view's tag. It then calls a bind method that
 * fills the holder from the product at that position. Most binds pass the field filling to
 * productInfoManager, while this class sets divider visibility and sends show-tracking events. Two
 * pieces of tracking state and a bitmap cache for fund-topic images are shared by all rows, and
 * the optional AdapterCallback hears about each row after it is bound.
 */
package com.dranevex.zhiwang.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.http.BaseImageListener;
import com.dranevex.zhiwang.ui.CustomProgressBar;
import com.dranevex.zhiwang.ui.FundSubjectsView;
import com.dranevex.zhiwang.ui.PinnedSectionListView;
import com.dranevex.zhiwang.ui.WelfareRecyclerView;
import com.dranevex.zhiwang.util.BitmapResizeUtil;
import com.dranevex.zhiwang.util.DisplayMetricsUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rows of type 4, the group placeholders, are the section headers that PinnedSectionListView keeps
 * pinned, as reported by isItemViewTypePinned.
 */
public class ProductListAdapter extends AbsProductListAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

    /**
     * One-shot flag for the banner and fund-topic show events. The constructor and every
     * updateProducts set it, and whichever of those two row types binds first clears it, so at
     * most one of the two events fires per data load.
     */
    private boolean needTrackShow = false;

    /**
     * Optional listener; when non-null it receives each view that getView returns, after the view
     * has been bound.
     */
    private AdapterCallback itemCallback;

    /**
     * Keys built from a group's name and description for headers whose show event has already been
     * sent. A header that scrolls in and out many times reports once, until scheduleSellUpdate
     * empties the set.
     */
    private Set<String> shownGroupKeys = new HashSet<>();
    /**
     * Resized fund-topic images keyed by image URL. Entries are added after a successful fetch and
     * this class never removes them, so a URL that is already cached is shown without being
     * fetched again.
     */
    private Map<String, Bitmap> imageCache = new HashMap<>();

    /**
     * Sets needTrackShow again after the field initializer, so the first banner or fund-topic row
     * bound after construction sends its show event.
     */
    public ProductListAdapter(BaseActivity activity, List<Product> products) {
        super(activity, products);
        needTrackShow = true;
    }

    /**
     * The data-set-changed call makes the list rebind its visible rows, which passes rows already
     * on screen to the new callback.
     */
    public void setItemCallback(AdapterCallback itemCallback) {
        this.itemCallback = itemCallback;
        notifyDataSetChanged();
    }

    @Override
    public void updateProducts(List<Product> products) {
        super.updateProducts(products);
        needTrackShow = true;
    }

    /**
     * Empties the set of reported headers, so each group header with a description sends its show
     * event again the next time it binds.
     */
    public void scheduleSellUpdate() {
        shownGroupKeys.clear();
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position > -1 && position < products.size()) {
            Product product = products.get(position);
            if (product.isGroupPlaceHolder) {
                return 4;
            } else if (product.isBanner) {
                return 10;
            } else if (product.isFundSubjectList) {
                return 11;
            } else if (product.isPrivilege) {
                return 14;
            } else if (product.isInsurance()) {
                return 5;
            } else if (product.isCrowdFund()) {
                return 1;
            } else if (product.isLiquidate()) {
                return 2;
            } else if (product.is_sell_out) {
                return 3;
            } else if (product.isHjsLiquidate()) {
                return 6;
            } else if (product.isFundSubject() || product.isFundCombination()) {
                return 7;
            } else if (product.isSuixinbao()) {
                return 8;
            } else if (product.isFund()) {
                return 9;
            } else if (product.isPortfolio()) {
                return 12;
            } else if (product.isPortfolioPension()) {
                return 13;
            } else if (product.isPortfolioHouse()) {
                return 15;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Returns null instead of throwing for positions outside 0..size-1. Only bindBanner checks the
     * result for null, so the other bind methods need a position inside the list.
     */
    public Product getProduct(int position) {
        if (position >= 0 && position < products.size()) {
            return products.get(position);
        } else {
            return null;
        }
    }

    @Override
    public Object getItem(int position) {
        return getProduct(position);
    }

    @Override
    public long getItemId(int position) {
        Product product = getProduct(position);
        if (product != null) {
            return product.product_id;
        }
        return -1;
    }

    @Override
    public View getView(int position, View subView, ViewGroup inflater) {
        View v = subView;
        int type = getItemViewType(position);

        if (type == 4) {
            GroupViewHolder holder;
            if (v == null) {
                // Inflating against the parent without attaching gives the row the parent's layout
                // params, and ListView adds the row itself.
                v = LayoutInflater.from(activity).inflate(R.layout.list_item_layout_group_pinned, inflater, false);

                holder = new GroupViewHolder();
                holder.title = (TextView) v.findViewById(R.id.tv_item_title);
                holder.subName = (TextView) v.findViewById(R.id.tv_item_sub_name);
                holder.titleDesc = (TextView) v.findViewById(R.id.tv_item_title_desc);
                holder.statisticsGroup = (LinearLayout) v.findViewById(R.id.liquidate_group_statistics);
                holder.tradeCountLabel = (TextView) v.findViewById(R.id.liquidate_statistics_trade_count_label);
                holder.tradeCount = (TextView) v.findViewById(R.id.liquidate_statistics_trade_count);
                holder.userCountLabel = (TextView) v.findViewById(R.id.liquidate_statistics_user_count_label);
                holder.userCount = (TextView) v.findViewById(R.id.liquidate_statistics_user_count);
                holder.topDivider = v.findViewById(R.id.view_item_top_divider);
                holder.statisticDivider = v.findViewById(R.id.view_liquidate_statistic_divider);
                v.setTag(holder);
            } else {
                holder = (GroupViewHolder) v.getTag();
            }
            // The header keeps no child views of its own beyond the holder, so all text and
            // visibility come from bindGroup on every bind, recycled or not.
            bindGroup(holder, position);
        } else if (type == 10) {
            BannerViewHolder holder;
            if (v == null) {
                v = LayoutInflater.from(activity).inflate(R.layout.list_item_layout_product_banner, inflater, false);

                holder = new BannerViewHolder();
                holder.bannerImage = (ImageView) v.findViewById(R.id.img_product_banner);
                holder.bottomDivider = v.findViewById(R.id.list_item_bottom_divider);
                holder.groupDivider = v.findViewById(R.id.list_item_group_divider);

                v.setTag(holder);
            } else {
                holder = (BannerViewHolder) v.getTag();
            }
            bindBanner(holder, position);

            // Cleared before tracking so that later banner or fund-topic rows in the same load do
            // not report again.
            if (needTrackShow) {
                needTrackShow = false;
                TrackingUtil.onEvent(activity, "Show", "固定收益banner");
            }
        } else if (type == 1) {
            ProductInfoManager.CrowdFundViewHolder holder;
            if (v == null) {
                v = LayoutInflater.from(activity).inflate(R.layout.list_item_layout_crowd_fund, inflater, false);

                holder = new ProductInfoManager.CrowdFundViewHolder();
                holder.nameView = (TextView) v.findViewById(R.id.tv_name);
                holder.tagIcon = (ImageView) v.findViewById(R.id.iv_hot);
                holder.imageView = (ImageView) v.findViewById(R.id.iv_sold_out);
                holder.sloganTextView = (TextView) v.findViewById(R.id.crowd_funding_slogan);
                holder.soldAmountView = (TextView) v.findViewById(R.id.crowd_funding_sum);
                holder.peopleCountView = (TextView) v.findViewById(R.id.crowd_funding_purchase_count);
                holder.hintView = v.findViewById(R.id.view_pdt_bottom_placeholder);
                holder.progressBar = (CustomProgressBar) v.findViewById(R.id.crowd_funding_progress);
                // Every holder whose binds go through productInfoManager's shared bind methods is
                // handed over with its root view once, at creation, before it is tagged.
                productInfoManager.initViews(v, holder);
                v.setTag(holder);
            } else {
                holder = (ProductInfoManager.CrowdFundViewHolder) v.getTag();
            }
            bindCrowdFund(holder, position);
        } else if (type == 9 || type == 12) {
            ProductInfoManager.FundViewHolder holder;
            if (v == null) {
                v = LayoutInflater.from(activity).inflate(R.layout.list_item_layout_product_fund, inflater, false);
                holder = new ProductInfoManager.FundViewHolder();
                holder.titleView = (TextView) v.findViewById(R.id.tv_yield_key);
                holder.maskView = (TextView) v.findViewById(R.id.tv_yield_value);
                holder.valueView = (TextView) v.findViewById(R.id.tv_yield_unit);
                holder.statusView = (TextView) v.findViewById(R.id.tv_fund_name);
                holder.iconView1 = (TextView) v.findViewById(R.id.tv_fund_tip1);
                holder.iconView2 = (TextView) v.findViewById(R.id.tv_fund_tip2);
                holder.iconDivider = v.findViewById(R.id.list_item_bottom_divider);
                holder.maskDivider = v.findViewById(R.id.list_item_group_divider);
                v.setTag(holder);
            } else {
                holder = (ProductInfoManager.FundViewHolder) v.getTag();
            }
            bindFund(activity, holder, position);
        } else if (type == 13 || type == 15) {
            ProductInfoManager.PortfolioPensionHolder holder;
            if (v == null) {
                v = LayoutInflater.from(activity).inflate(R.layout.list_item_layout_product_invest_package, inflater, false);
                holder = new ProductInfoManager.PortfolioPensionHolder();
                holder.titleView = (TextView) v.findViewById(R.id.tv_yield_key);
                holder.valueView = (TextView) v.findViewById(R.id.tv_yield_value);
                holder.extraView = (TextView) v.findViewById(R.id.tv_yield_unit);
                holder.nameView = (TextView) v.findViewById(R.id.tv_product_name);
                holder.iconContainer = (LinearLayout) v.findViewById(R.id.linear_fund_icons);
                holder.bottomDivider = v.findViewById(R.id.list_item_bottom_divider);
                holder.groupDivider = v.findViewById(R.id.list_item_group_divider);
                v.setTag(holder);
            } else {
                holder = (ProductInfoManager.PortfolioPensionHolder) v.getTag();
            }
            bindPortfolioPension(activity, holder, position);
        } else if (type == 0 || type == 5) {
            ProductInfoManager.PdtViewHolder holder;
            if (v == null) {
                v = LayoutInflater.from(activity).inflate(R.layout.list_item_layout_product, inflater, false);
                holder = new ProductInfoManager.PdtViewHolder();
                holder.nameView = (TextView) v.findViewById(R.id.tv_name);
                holder.keyView = (TextView) v.findViewById(R.id.tv_rate_hint);
                holder.valueView = (TextView) v.findViewById(R.id.tv_rate);
                holder.extraView = (TextView) v.findViewById(R.id.tv_rate_unit);
                holder.addedRateView = (TextView) v.findViewById(R.id.tv_annual_rate_plus);
                holder.keyView2 = (TextView) v.findViewById(R.id.tv_duration_hint);
                holder.valueView2 = (TextView) v.findViewById(R.id.tv_duration);
                holder.extraView2 = (TextView) v.findViewById(R.id.tv_duration_unit);
                holder.sellTagView = (TextView) v.findViewById(R.id.tv_buy);
                holder.tagIcon = (ImageView) v.findViewById(R.id.iv_hot);
                holder.sloganView = (TextView) v.findViewById(R.id.tv_red_background_hint);
                holder.hintView = v.findViewById(R.id.view_pdt_bottom_placeholder);
                holder.iconContainer = (LinearLayout) v.findViewById(R.id.ll_name);
                productInfoManager.initViews(v, holder);
                v.setTag(holder);
            } else {
                holder = (ProductInfoManager.PdtViewHolder) v.getTag();
            }
            bindProduct(holder, position);
        } else if (type == 2 || type == 6) {
            ProductInfoManager.LiquidateViewHolder holder;
            if (v == null) {
                v = LayoutInflater.from(activity).inflate(R.layout.list_item_layout_liquidate, inflater, false);
                holder = new ProductInfoManager.LiquidateViewHolder();
                holder.nameView = (TextView) v.findViewById(R.id.tv_name);
                holder.tagIcon = (ImageView) v.findViewById(R.id.iv_hot);
                holder.keyView = (TextView) v.findViewById(R.id.tv_rate_hint);
                holder.valueView = (TextView) v.findViewById(R.id.tv_rate);
                holder.extraView = (TextView) v.findViewById(R.id.tv_rate_unit);
                holder.addedRateView = (TextView) v.findViewById(R.id.tv_annual_rate_plus);
                holder.keyView2 = (TextView) v.findViewById(R.id.tv_duration_hint);
                holder.valueView2 = (TextView) v.findViewById(R.id.tv_duration);
                holder.extraView2 = (TextView) v.findViewById(R.id.tv_duration_unit);
                holder.sellTagView = (TextView) v.findViewById(R.id.tv_buy);
                holder.iconContainer = (LinearLayout) v.findViewById(R.id.ll_name);
                holder.sloganView = (TextView) v.findViewById(R.id.tv_red_background_hint);
                holder.hintView = v.findViewById(R.id.view_pdt_bottom_placeholder);
                productInfoManager.initViews(v, holder);
                v.setTag(holder);
            } else {
                holder = (ProductInfoManager.LiquidateViewHolder) v.getTag();
            }
            bindLiquidate(holder, position);
        } else if (type == 3) {
            ProductInfoManager.SoldOutViewHolder holder;
            if (v == null) {
                v = LayoutInflater.from(activity).inflate(R.layout.list_item_layout_sold_out, inflater, false);
                holder = new ProductInfoManager.SoldOutViewHolder();
                holder.nameView = (TextView) v.findViewById(R.id.tv_name);
                holder.keyView = (TextView) v.findViewById(R.id.tv_rate_hint);
                holder.valueView = (TextView) v.findViewById(R.id.tv_rate);
                holder.extraView = (TextView) v.findViewById(R.id.tv_rate_unit);
                holder.addedRateView = (TextView) v.findViewById(R.id.tv_annual_rate_plus);
                holder.keyView2 = (TextView) v.findViewById(R.id.tv_duration_hint);
                holder.valueView2 = (TextView) v.findViewById(R.id.tv_duration);
                holder.extraView2 = (TextView) v.findViewById(R.id.tv_duration_unit);
                holder.sellTagView = (TextView) v.findViewById(R.id.tv_buy);
                holder.tagIcon = (ImageView) v.findViewById(R.id.iv_hot);
                holder.sloganView = (TextView) v.findViewById(R.id.tv_red_background_hint);
                holder.iconContainer = (LinearLayout) v.findViewById(R.id.ll_name);
                holder.soldOutView = (TextView) v.findViewById(R.id.pdt_sold_out_reminder_top);
                holder.soldOutDivider = v.findViewById(R.id.pdt_sold_out_center_layout);
                holder.hintView = v.findViewById(R.id.view_pdt_bottom_placeholder);
                productInfoManager.initViews(v, holder);
                v.setTag(holder);
            } else {
                holder = (ProductInfoManager.SoldOutViewHolder) v.getTag();
            }
            bindSoldOut(holder, position);
        } else if (type == 14) {
            WelfareProductViewHolder holder;
            if (v == null) {
                v = LayoutInflater.from(activity).inflate(R.layout.list_item_layout_welfare_card, null);
                holder = new WelfareProductViewHolder();
                holder.products = (WelfareRecyclerView) v.findViewById(R.id.view_welfare_products);
                holder.topDivider = v.findViewById(R.id.view_top_divider);
                holder.groupDivider = v.findViewById(R.id.list_item_group_divider);
                v.setTag(holder);
            } else {
                holder = (WelfareProductViewHolder) v.getTag();
            }
            bindWelfare(activity, holder, position);
        } else if (type == 7) {
            ProductInfoManager.FundTopicViewHolder holder;
            if (v == null) {
                v = LayoutInflater.from(activity).inflate(R.layout.list_item_layout_fund_subject, null);
                holder = new ProductInfoManager.FundTopicViewHolder();
                holder.topicIcon = (ImageView) v.findViewById(R.id.fund_recommendation_bg);
                holder.topicView = (TextView) v.findViewById(R.id.fund_recommendation_title);
                holder.topicTitleView = (TextView) v.findViewById(R.id.fund_recommendation_description);
                holder.topicSubView = (TextView) v.findViewById(R.id.fund_recommendation_check);
                v.setTag(holder);
            } else {
                holder = (ProductInfoManager.FundTopicViewHolder) v.getTag();
            }
            bindFundTopic(holder, position);
            // Shares the one-shot flag with the banner branch, so at most one of the two show
            // events is sent per load.
            if (needTrackShow) {
                needTrackShow = false;
                TrackingUtil.onEvent(activity, "Show", "精选基金banner");
            }
        } else if (type == 11) {
            FundSubjectListViewHolder holder;
            if (v == null) {
                v = LayoutInflater.from(activity).inflate(R.layout.list_item_layout_fund_subject_recycler, null);
                holder = new FundSubjectListViewHolder();
                holder.fundSubjectsView = (FundSubjectsView) v.findViewById(R.id.view_fund_subjects);
                holder.bottomDivider = v.findViewById(R.id.list_item_bottom_divider);
                holder.groupDivider = v.findViewById(R.id.list_item_group_divider);
                v.setTag(holder);
            } else {
                holder = (FundSubjectListViewHolder) v.getTag();
            }
            bindFundSubjects(holder, position);
        } else if (type == 8) {
            ProductInfoManager.SuiXinBaoViewHolder holder;
            if (v == null) {
                v = LayoutInflater.from(activity).inflate(R.layout.list_item_layout_suixinbao, inflater, false);
                holder = new ProductInfoManager.SuiXinBaoViewHolder();
                holder.nameView = (TextView) v.findViewById(R.id.tv_name);
                holder.valueView = (TextView) v.findViewById(R.id.tv_rate);
                holder.extraView = (TextView) v.findViewById(R.id.tv_rate_unit);
                holder.addedRateView = (TextView) v.findViewById(R.id.tv_annual_rate_plus);
                holder.keyView = (TextView) v.findViewById(R.id.tv_rate_hint);
                holder.suiXinBaoDivider = v.findViewById(R.id.layout_pdt_attribute);
                holder.suiXinBaoSubView = (TextView) v.findViewById(R.id.tv_attribute_1);
                holder.suiXinBaoView = (TextView) v.findViewById(R.id.tv_attribute_2);
                holder.sellTagView = (TextView) v.findViewById(R.id.tv_buy);
                holder.tagIcon = (ImageView) v.findViewById(R.id.iv_hot);
                holder.sloganView = (TextView) v.findViewById(R.id.tv_red_background_hint);
                holder.iconContainer = (LinearLayout) v.findViewById(R.id.ll_name);
                holder.hintView = v.findViewById(R.id.view_pdt_bottom_placeholder);
                productInfoManager.initViews(v, holder);
                v.setTag(holder);
            } else {
                holder = (ProductInfoManager.SuiXinBaoViewHolder) v.getTag();
            }
            bindSuiXinBao(holder, position);
        }

        // Runs after binding, so the callback sees the row's final content for this position.
        if (itemCallback != null) {
            itemCallback.onViewBound(position, v);
        }

        return v;
    }

    /**
     * Sets the view's height to a quarter of the screen width; for example, a 1080-px wide screen
     * gives 270 px. If the view already has layout params only their height is changed in place.
     * If it has none, new params with match-parent width are set.
     */
    private void applyQuarterHeight(View v) {
        // 横条图片高度是屏幕宽度的四分之一
        int maxHeight = (int) (DisplayMetricsUtil.getScreenWidth() * 0.25f);
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = maxHeight;
        } else {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight);
            v.setLayoutParams(layoutParams);
        }
    }

    /**
     * Always hides the bottom divider and leaves the group divider as inflated. This is the only
     * bind that checks the product for null, and with no product or no banner it shows the
     * banner_background drawable.
     */
    private void bindBanner(BannerViewHolder holder, int position) {
        holder.bottomDivider.setVisibility(View.GONE);

        applyQuarterHeight(holder.bannerImage);

        Product product = getProduct(position);
        if (product != null && product.banner != null) {
            // The banner's key is the image reference given to Util.loadImage.
            Util.loadImage(holder.bannerImage, product.banner.key);
        } else {
            holder.bannerImage.setImageResource(R.drawable.banner_background);
        }
    }

    /**
     * Follows the same manager sequence as bindProduct, but the rate and attribute fields come
     * from bindSuiXinBaoInfo. The last row passes true to hideGroupDivider; with 5 rows, only
     * position 4 does.
     */
    private void bindSuiXinBao(final ProductInfoManager.SuiXinBaoViewHolder holder, int position) {
        Product product = getProduct(position);

        productInfoManager.bindIcons(holder, product);
        bindSuiXinBaoInfo(holder, product);
        productInfoManager.bindNameAndActivity((ProductInfoManager.BaseViewHolder) holder, product);
        productInfoManager.bindTagIcon((ProductInfoManager.BaseViewHolder) holder, product);
        productInfoManager.bindSellButton(holder, product);
        productInfoManager.bindSlogan((ProductInfoManager.BaseViewHolder) holder, product);
        productInfoManager.bindHint(holder, product);
        productInfoManager.hideGroupDivider(holder, position == getCount() - 1 ? true : false);
    }

    /**
     * The first list item fills the rate label, value and unit. The second item fills the
     * attribute pair and shows the attribute block. If annual_rate_info is present, its rate
     * string is written to valueView afterwards, so it replaces the first item's value.
     */
    void bindSuiXinBaoInfo(ProductInfoManager.SuiXinBaoViewHolder holder, Product product) {
        if (product.product_list_items != null) {
            // An empty but non-null array skips this block and the else branch alike, so the three
            // rate views keep their current visibility.
            if (product.product_list_items.length > 0) {
                holder.valueView.setVisibility(View.VISIBLE);
                holder.keyView.setVisibility(View.VISIBLE);
                holder.extraView.setVisibility(View.VISIBLE);
                holder.valueView.setText(product.product_list_items[0].value);
                holder.keyView.setText(product.product_list_items[0].key);
                holder.extraView.setText(product.product_list_items[0].extra);
            }
            if (product.product_list_items.length > 1) {
                // The divider's params are changed in place as RelativeLayout params. With a
                // 1080-px wide screen the left margin becomes 540 px, which starts the attribute
                // block at mid-screen.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.suiXinBaoDivider.getLayoutParams();
                params.leftMargin = DisplayMetricsUtil.getScreenWidth() / 2;
                holder.suiXinBaoDivider.setVisibility(View.VISIBLE);

                holder.suiXinBaoSubView.setVisibility(View.VISIBLE);
                holder.suiXinBaoView.setVisibility(View.VISIBLE);
                holder.suiXinBaoSubView.setText(product.product_list_items[1].key);
                holder.suiXinBaoView.setText(product.product_list_items[1].value);
            } else {
                holder.suiXinBaoDivider.setVisibility(View.GONE);
            }
        } else {
            // Value and label become INVISIBLE, so they still take up space, while the unit and
            // attribute texts become GONE.
            holder.valueView.setVisibility(View.INVISIBLE);
            holder.keyView.setVisibility(View.INVISIBLE);
            holder.extraView.setVisibility(View.GONE);
            holder.suiXinBaoSubView.setVisibility(View.GONE);
            holder.suiXinBaoView.setVisibility(View.GONE);
        }

        if (product.annual_rate_info != null) {
            holder.valueView.setText(product.annual_rate_info.annual_rate_str);
            holder.addedRateView.setVisibility(View.VISIBLE);
            SpannableString sb = new SpannableString(product.annual_rate_info.added_annual_rate_str);
            // The italic span covers the whole added-rate string, from 0 to its length.
            sb.setSpan(new StyleSpan(Typeface.ITALIC), 0, sb.length(), 0);
            holder.addedRateView.setText(sb);
            holder.addedRateView.setTextColor(Util.getColorSafe(activity, R.color.white));

            if (!TextUtils.isEmpty(product.annual_rate_info.img_added_annual_rate_str)) {
                // The background image loads asynchronously and is set on whichever product this
                // holder shows when it arrives. A failed load leaves the current background as it
                // is.
                Util.fetchImage(product.annual_rate_info.img_added_annual_rate_str, new BaseImageListener() {
                    @Override
                    protected void onImageLoaded(Bitmap bitmap) {
                        ViewCompat.setBackground(holder.addedRateView,
                                new BitmapDrawable(activity.getResources(), bitmap));
                    }

                    @Override
                    protected void onImageFailed() {
                    }
                });
            }
        } else {
            holder.addedRateView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the product name, then reads the item with id subject_info: its key becomes the title,
     * its value the subtitle, and its extra the image URL. A cached image is set right away.
     * Otherwise it is fetched and resized to the bitmap width.
     */
    private void bindFundTopic(final ProductInfoManager.FundTopicViewHolder holder, int position) {
        Product product = getProduct(position);

        holder.topicView.setText(product.name);
        // A new token object is tagged onto the icon on each bind. The async callbacks compare
        // identity with it, so a result for a row that has since been rebound to another product
        // does not replace the icon.
        final Object bindToken = new Object();
        holder.topicIcon.setTag(bindToken);

        if (product.product_list_items != null) {
            KeyValue info = KeyValueUtil.findById(product.product_list_items, "subject_info");
            if (info == null) {
                // With no subject_info entry, or with no image URL below, the method returns early
                // and the title, subtitle and icon keep what they showed before.
                return;
            }

            holder.topicTitleView.setText(info.key);
            holder.topicSubView.setText(info.value);

            final String imageUrl = info.extra;

            if (TextUtils.isEmpty(imageUrl)) {
                return;
            }

            Bitmap cachedBitmap = imageCache.get(imageUrl);
            if (cachedBitmap != null) {
                holder.topicIcon.setImageBitmap(cachedBitmap);
                return;
            }

            Util.fetchImage(imageUrl, new BaseImageListener() {
                @Override
                protected void onImageLoaded(Bitmap bitmap) {
                    // The resized bitmap is cached even when the row has moved on, so a later bind
                    // of the same URL finds it in the cache.
                    Bitmap resized = BitmapResizeUtil.resizeToBitmapWidth(activity, bitmap);
                    imageCache.put(imageUrl, resized);
                    if (holder.topicIcon.getTag() == bindToken) {
                        holder.topicIcon.setImageBitmap(resized);
                    }
                }

                @Override
                protected void onImageFailed() {
                    // The placeholder is shown only if the row still belongs to this bind. It is
                    // decoded and resized on each failure and never cached, so the next bind of
                    // that URL tries the fetch again.
                    if (holder.topicIcon.getTag() != bindToken) {
                        return;
                    }
                    Bitmap raw = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_fund_topic_placeholder);
                    holder.topicIcon.setImageBitmap(BitmapResizeUtil.resizeToBitmapWidth(activity, raw));
                }
            });
        }
    }

    /**
     * Always hides the bottom divider, shows the group divider, and passes the product's full
     * fund_subjects list to the view.
     */
    private void bindFundSubjects(FundSubjectListViewHolder holder, int position) {
        holder.bottomDivider.setVisibility(View.GONE);
        holder.groupDivider.setVisibility(View.VISIBLE);
        Product product = getProduct(position);
        holder.fundSubjectsView.setProducts(product.fund_subjects);
    }

    /**
     * Sends a show event the first time each header with a non-empty description binds. It then
     * fills the title, subtitle and description, the top divider for fund-related groups, and the
     * statistics block from the info entries.
     */
    private void bindGroup(GroupViewHolder viewHolder, int position) {
        Product product = getProduct(position);
        if (!TextUtils.isEmpty(product.groupDesc)) {
            // The group name and description together form the dedup key, so two groups with the
            // same name but different descriptions report separately.
            String key = StringUtil.concatNonEmpty(product.groupName, "-", product.groupDesc);
            if (!shownGroupKeys.contains(key)) {
                shownGroupKeys.add(key);
                String buy_origin = activity.getString(R.string.product_list);
                if (activity instanceof TabContainerActivity) {
                    // Tab 1 selects the normal list label and 3 selects the fund list
                    // label. Any other value, or a host that is not a TabContainerActivity, keeps
                    // the generic product list label.
                    if (((TabContainerActivity) activity).getCurrentTab() == 1) {
                        buy_origin = activity.getString(R.string.productlist_normal);
                    } else if (((TabContainerActivity) activity).getCurrentTab() == 3) {
                        buy_origin = activity.getString(R.string.productlist_fund);
                    }
                }

                // The event label is the group name plus a fixed suffix, with buy_origin naming
                // the list that showed the header.
                TrackingUtil.onEvent(activity, "Button", "Show", product.groupName + "-更多", buy_origin, null);
            }
        }

        viewHolder.title.setText(product.groupName);
        viewHolder.subName.setText(product.groupSubName);
        if (TextUtils.isEmpty(product.groupDesc)) {
            viewHolder.titleDesc.setVisibility(View.GONE);
            // The text is also cleared when the description is hidden, so a recycled header holds
            // no stale description.
            viewHolder.titleDesc.setText("");
        } else {
            viewHolder.titleDesc.setVisibility(View.VISIBLE);
            viewHolder.titleDesc.setText(product.groupDesc);
        }

        // Fund, auto-invest, fund-portfolio and pension-portfolio groups show a top divider; all
        // other groups hide it.
        if (product.isGroupFund() || product.isGroupAutoInvest() || product.isGroupFundPortfolio() || product.isGroupPortfolioPension()) {
            viewHolder.topDivider.setVisibility(View.VISIBLE);
        } else {
            viewHolder.topDivider.setVisibility(View.GONE);
        }

        // The statistics block is shown only when info holds both trade_count and people_count,
        // and the assignment at the end makes that final choice. For example, info with only
        // trade_count fills the trade labels but leaves the block GONE.
        if (product.info == null) {
            viewHolder.statisticDivider.setVisibility(View.GONE);
            viewHolder.statisticsGroup.setVisibility(View.GONE);
        } else {
            viewHolder.statisticDivider.setVisibility(View.VISIBLE);
            viewHolder.statisticsGroup.setVisibility(View.VISIBLE);

            KeyValue tradeCount = KeyValueUtil.findById(product.info, "trade_count");
            if (tradeCount != null) {
                viewHolder.tradeCountLabel.setText(tradeCount.key);
                viewHolder.tradeCount.setText(tradeCount.value);
            } else {
                viewHolder.statisticsGroup.setVisibility(View.GONE);
            }

            KeyValue usercount = KeyValueUtil.findById(product.info, "people_count");
            if (usercount != null) {
                viewHolder.userCountLabel.setText(usercount.key);
                viewHolder.userCount.setText(usercount.value);
            } else {
                viewHolder.statisticsGroup.setVisibility(View.GONE);
            }
            viewHolder.statisticsGroup.setVisibility(tradeCount != null && usercount != null ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Fills a plain or insurance row through the manager in a fixed order: icons, items, name,
     * tag, sell button, slogan, hint, and last the group divider, which the final row hides.
     */
    private void bindProduct(ProductInfoManager.PdtViewHolder viewHolder, int position) {
        Product product = getProduct(position);
        productInfoManager.bindIcons(viewHolder, product);
        productInfoManager.bindProductItems(viewHolder, product);
        productInfoManager.bindNameAndActivity((ProductInfoManager.BaseViewHolder) viewHolder, product);
        productInfoManager.bindTagIcon((ProductInfoManager.BaseViewHolder) viewHolder, product);
        productInfoManager.bindSellButton(viewHolder, product);
        productInfoManager.bindSlogan((ProductInfoManager.BaseViewHolder) viewHolder, product);
        productInfoManager.bindHint(viewHolder, product);
        productInfoManager.hideGroupDivider(viewHolder, position == getCount() - 1 ? true : false);
    }

    /**
     * Runs the same sequence as bindProduct and then bindSoldOutName last, so the grey name color
     * and sold-out views are set after anything the shared name binding wrote.
     */
    private void bindSoldOut(ProductInfoManager.SoldOutViewHolder viewHolder, int position) {
        Product product = getProduct(position);
        productInfoManager.bindIcons(viewHolder, product);
        productInfoManager.bindProductItems(viewHolder, product);
        productInfoManager.bindNameAndActivity((ProductInfoManager.BaseViewHolder) viewHolder, product);
        productInfoManager.bindTagIcon((ProductInfoManager.BaseViewHolder) viewHolder, product);
        productInfoManager.bindSellButton(viewHolder, product);
        productInfoManager.bindSlogan((ProductInfoManager.BaseViewHolder) viewHolder, product);
        productInfoManager.bindHint(viewHolder, product);
        productInfoManager.hideGroupDivider(viewHolder, position == getCount() - 1 ? true : false);
        bindSoldOutName(viewHolder, product);
    }

    /**
     * Sets the name again in grey, hides the top sold-out reminder and shows the center sold-out
     * layout.
     */
    private void bindSoldOutName(final ProductInfoManager.SoldOutViewHolder viewHolder, Product product) {
        viewHolder.nameView.setText(product.name);
        viewHolder.nameView.setTextColor(Util.getColorSafe(activity, R.color.b_grey));

        viewHolder.soldOutView.setVisibility(View.GONE);
        viewHolder.soldOutDivider.setVisibility(View.VISIBLE);
    }

    /**
     * Crowd-fund rows bind their stats and image through the manager and skip the item, icon,
     * sell-button and slogan steps used by other rows.
     */
    private void bindCrowdFund(ProductInfoManager.CrowdFundViewHolder viewHolder, int position) {
        Product product = getProduct(position);
        productInfoManager.bindCrowdFundStats(viewHolder, product);
        productInfoManager.bindNameAndActivity((ProductInfoManager.BaseViewHolder) viewHolder, product);
        productInfoManager.bindTagIcon((ProductInfoManager.BaseViewHolder) viewHolder, product);
        productInfoManager.bindCrowdFundImage(viewHolder, product);
        productInfoManager.bindHint(viewHolder, product);
        productInfoManager.hideGroupDivider(viewHolder, position == getCount() - 1 ? true : false);
    }

    /**
     * Shows the group divider when the next row's view type differs, and the bottom divider
     * otherwise; position 0 always gets the bottom divider. For example, with types [4, 9, 9, 3],
     * position 1 sees 9 next and shows the bottom divider, while position 2 sees 3 next and shows
     * the group divider. The last row compares with 0, the out-of-range fallback. Codes 9 and 12
     * count as different even though they share a layout.
     */
    private void bindFund(Context context, ProductInfoManager.FundViewHolder holder, int position) {
        Product product = getProduct(position);
        productInfoManager.bindFund(context, holder, product);

        if (position > 0 && getItemViewType(position) != getItemViewType(position + 1)) {
            holder.maskDivider.setVisibility(View.VISIBLE);
            holder.iconDivider.setVisibility(View.GONE);
        } else {
            holder.maskDivider.setVisibility(View.GONE);
            holder.iconDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the same divider rule as bindFund, comparing the next row's view type. A pension row
     * (13) next to a house row (15) therefore counts as a group boundary.
     */
    private void bindPortfolioPension(Context context, ProductInfoManager.PortfolioPensionHolder holder, int position) {
        Product product = getProduct(position);
        productInfoManager.bindPortfolioPension(context, holder, product);

        if (position > 0 && getItemViewType(position) != getItemViewType(position + 1)) {
            holder.groupDivider.setVisibility(View.VISIBLE);
            holder.bottomDivider.setVisibility(View.GONE);
        } else {
            holder.groupDivider.setVisibility(View.GONE);
            holder.bottomDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds items, icons, liquidate details, name, tag, slogan and hint through the manager, then
     * the group divider, which the last row hides. Unlike the plain product row, no sell-button
     * step is run.
     */
    private void bindLiquidate(ProductInfoManager.LiquidateViewHolder holder, int position) {
        Product product = getProduct(position);
        productInfoManager.bindProductItems(holder, product);
        productInfoManager.bindIcons((ProductInfoManager.PdtViewHolder) holder, product);
        productInfoManager.bindLiquidate(holder, product);
        productInfoManager.bindNameAndActivity((ProductInfoManager.BaseViewHolder) holder, product);
        productInfoManager.bindTagIcon((ProductInfoManager.BaseViewHolder) holder, product);
        productInfoManager.bindSlogan((ProductInfoManager.BaseViewHolder) holder, product);
        productInfoManager.bindHint(holder, product);
        productInfoManager.hideGroupDivider(holder, position == getCount() - 1 ? true : false);
    }

    /**
     * A single welfare product gets the same margin on both sides. Two or more get only a left
     * margin, so the horizontal list runs to the right edge. A null or empty list leaves the
     * current params, but the list is still passed to setProducts, and both dividers are always
     * shown.
     */
    private void bindWelfare(Context context, WelfareProductViewHolder holder, int position) {
        Product product = getProduct(position);
        if (product.privilege_products != null) {
            if (product.privilege_products.size() == 1) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = params.rightMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_10);
                holder.products.setLayoutParams(params);
            } else if (product.privilege_products.size() > 1) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_10);
                params.rightMargin = 0;
                holder.products.setLayoutParams(params);
            }
        }
        holder.products.setProducts(product.privilege_products);
        holder.topDivider.setVisibility(View.VISIBLE);
        holder.groupDivider.setVisibility(View.VISIBLE);
    }

    /**
     * Cached child views of a group header row, filled by bindGroup.
     */
    private class GroupViewHolder {
        TextView title;
        TextView subName;
        TextView titleDesc;
        View topDivider;
        View statisticDivider;
        LinearLayout statisticsGroup;
        TextView tradeCountLabel;
        TextView tradeCount;
        TextView userCountLabel;
        TextView userCount;
    }

    /**
     * Cached child views of a banner row; bindBanner only uses the image and the bottom divider.
     */
    private class BannerViewHolder {
        ImageView bannerImage;
        View bottomDivider;
        View groupDivider;
    }

    /**
     * Cached child views of a fund-subject-list row.
     */
    private class FundSubjectListViewHolder {
        FundSubjectsView fundSubjectsView;
        View bottomDivider;
        View groupDivider;
    }

    /**
     * Cached child views of a welfare row, whose products view gets margins set in bindWelfare.
     */
    private class WelfareProductViewHolder {
        WelfareRecyclerView products;
        View topDivider;
        View groupDivider;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return viewType == 4;
    }

    @Override
    public int getViewTypeCount() {
        return 16;
    }

    /**
     * getView calls it once for each row it returns, after binding, with the row's position and
     * final view.
     */
    public interface AdapterCallback {
        void onViewBound(int position, View view);
    }
}
