/*
 * Shows products as a horizontally paged carousel that seems endless. The adapter reports 400
 * pages per product and maps each raw page back to a product by modulo, while the pager's
 * overrides of setCurrentItem and getCurrentItem translate between product indexes and raw pages
 * near the middle of that range. setProducts refills the pager's own list, which the adapter
 * shares, then installs a new adapter and centers on the first product. A page-change listener
 * logs swipe direction and, when scrolling settles on the first or last raw page, jumps back
 * toward the middle; a finished countdown on any card starts a data prefetch and posts a refresh
 * event.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.graphics.Paint;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.event.OnRefreshRecommendEvent;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the finish listener of every countdown shown on a card, so
 * onCountdownFinished at the end runs for each countdown that completes.
 */
public class CycleViewPager extends ViewPager implements CountdownView.CountdownListener {
    public CycleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init runs after the field initializers, so products already exists here; the first
        // adapter wraps that empty list and reports zero pages until setProducts is called.
        init(context);
    }

    public CycleViewPager(Context context) {
        this(context, null);
    }

    private void init(Context context) {
        // Keeps three pages on each side of the current one attached, so up to seven cards and
        // their countdowns live at once; with a single product they are all copies of the same
        // card.
        setOffscreenPageLimit(3);
        setPageMargin(0);
        addOnPageChangeListener(new MyOnPageChangeListener());
        adapter = new CycleViewPagerAdapter(context, products);
        setAdapter(adapter);
    }

    private CycleViewPagerAdapter adapter;
    /**
     * Owned by the pager and handed to each adapter by reference; setProducts refills it in place
     * rather than replacing it.
     */
    private List<Product> products = new ArrayList<>();

    public void setProducts(List<Product> productList) {
        // A null or empty list is ignored, leaving the current products, adapter and page as they
        // were.
        if (productList == null || productList.isEmpty()) {
            return;
        }

        products.clear();
        products.addAll(productList);
        // The field is reassigned before setAdapter so that the setCurrentItem override below
        // already computes with the new page count.
        adapter = new CycleViewPagerAdapter(getContext(), products);
        setAdapter(adapter);
        // Goes through the override, so this lands on the middle page, for example 600 with three
        // products, not on raw page 0.
        setCurrentItem(0);
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, false);
    }

    // Maps a product index to a page in the middle of the repeated range
    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // Before any products are set the adapter has zero pages, and the item is passed to
        // ViewPager unchanged.
        if (adapter != null && adapter.getCount() != 0) {
            int position = adapter.getCount() / 2;
            // Example: 5 products give 2000 pages, so item 7 maps to 1000 + 7 % 5 = 1002, which
            // shows the third product.
            position = position + item % adapter.getProductCount();
            super.setCurrentItem(position, smoothScroll);
        } else {
            super.setCurrentItem(item, smoothScroll);
        }
    }

    @Override
    public int getCurrentItem() {
        if (adapter == null || adapter.getCount() == 0) {
            return super.getCurrentItem();
        } else {
            int currentItem = super.getCurrentItem();
            // Each run of pages repeats the products in order, so raw page 1002 with 5 products
            // returns 2, the same index the setCurrentItem override turns back into a middle page.
            return currentItem % adapter.getProductCount();
        }
    }

    class MyOnPageChangeListener extends SimpleOnPageChangeListener {
        /**
         * Both positions are raw page indexes, not product indexes, and both are 0 until the first
         * selection arrives.
         */
        private int currentPosition;
        private int lastPosition;

        @Override
        public void onPageSelected(int position) {
            lastPosition = currentPosition;
            currentPosition = position;

            // The direction compares raw page indexes, so if a recentering jump is reported as a
            // selection it is logged like a swipe; a jump from 1199 to 602 would take this first
            // branch.
            if (lastPosition > currentPosition) {
                TrackingUtil.onEvent(CycleViewPager.this.getContext(), "slide", "\u5de6\u6ed1");
            } else {
                TrackingUtil.onEvent(CycleViewPager.this.getContext(), "slide", "\u53f3\u6ed1");
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                PagerAdapter pageAdapter = CycleViewPager.this.getAdapter();
                // Page counts are multiples of 400, so this early return happens only when there
                // are no products.
                if (pageAdapter == null || pageAdapter.getCount() <= 1) {
                    return;
                }

                // Both jumps go through the overridden setCurrentItem and so land near the middle.
                // With 3 products, reaching page 0 moves to 600 and reaching page 1199 moves to
                // 602.
                if (currentPosition == 0) {
                    CycleViewPager.this.setCurrentItem(0, false);
                } else if (currentPosition == pageAdapter.getCount() - 1) {
                    CycleViewPager.this.setCurrentItem(pageAdapter.getCount() - 1, false);
                }
            }
        }
    }

    public class CycleViewPagerAdapter extends PagerAdapter {
        private Context context;
        /**
         * Shared by all pages and overwritten by every instantiateItem call, so it holds the name
         * of the most recently built page, not of the visible one.
         */
        String trackingName = "";
        private List<Product> products;

        // Products are repeated so the pager can keep scrolling in both directions
        @Override
        public int getCount() {
            // Example: 3 products give 1200 pages; an empty or null list gives 0.
            return products == null ? 0 : products.size() * 400;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Each page is inflated anew and nothing is recycled between positions, so every
            // setter below works on a fresh layout.
            View layout = LayoutInflater.from(context).inflate(R.layout.layout_recommend_featured_first_card_view, container, false);
            int returnPosition = position;
            if (products.size() != 0) {
                // Converts the raw page to a product index, so page 602 with 3 products shows
                // product 2; with no products getCount is 0 and no page is requested.
                returnPosition = position % getProductCount();
            }
            // Free goods become type 1 and get the free-goods sub layout in ViewHolder; all other
            // products are type 0.
            final int cardType = getCardType(returnPosition);
            ViewHolder holder = new ViewHolder(layout, cardType);
            final Product product = products.get(returnPosition);

            // This is stored on the adapter field, so each instantiated page overwrites it. The
            // click handlers read a per-page copy taken right after.
            KeyValue trackingNameKV = KeyValueUtil.findById(product.product_list_items, "tracking_name");
            if (trackingNameKV != null) {
                trackingName = trackingNameKV.key;
            } else {
                trackingName = product.name;
            }
            final String pageTrackingName = trackingName;

            if (cardType == 1) {
                // Market price and sell description
                KeyValue sellDescItem = KeyValueUtil.findById(product.product_list_items, "sell_description");
                if (sellDescItem != null) {
                    if (StringUtil.isJsonObject(sellDescItem.key)) {
                        // setFlags replaces every paint flag with strike-through alone, which is
                        // why anti-aliasing is switched back on next.
                        holder.marketPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                        holder.marketPriceText.getPaint().setAntiAlias(true);
                        // Drops the first and last character of the key, so a key of length 6
                        // keeps characters 1 through 4 as the struck-through market price.
                        holder.marketPriceText.setText(sellDescItem.key.substring(1, sellDescItem.key.length()-1));
                    } else {
                        // Only the strike-through flag is cleared; other paint flags are kept.
                        holder.marketPriceText.getPaint().setFlags(holder.marketPriceText.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        holder.marketPriceText.setText(sellDescItem.key);
                    }
                    // The description comes from the entry's value, with its colour tags rendered
                    // in the fixed accent colour resource.
                    holder.sellDescriptionText.setText(StringFormatUtil.applyColorTags(sellDescItem.value, Util.getColorSafe(context, R.color.color_e81532)));
                }

                // Free goods icon
                KeyValue freeStoreItem =  KeyValueUtil.findById(product.product_list_items, "free_store_icon");
                if (freeStoreItem != null) {
                    Util.loadImage(holder.freeGoodsIcon, freeStoreItem.key);
                }

                holder.itemView.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        ContextUtil.openUrl(context, product.intro_url);
                    }
                });
            } else {
                // For the rate entry, value is the caption, extra the unit and key the figure
                // itself; the duration entry below uses the same split.
                KeyValue annualRadeKV = KeyValueUtil.findById(product.product_list_items, "annual_rate_info");
                if (annualRadeKV != null) {
                    holder.annualRateInfoText.setText(annualRadeKV.value);
                    holder.unitText.setText(annualRadeKV.extra);
                    holder.annualRateText.setText(annualRadeKV.key);
                }

                KeyValue durationKV = KeyValueUtil.findById(product.product_list_items, "duration");
                if (durationKV != null) {
                    holder.durationText.setText(durationKV.value);
                    holder.durationUnitText.setText(durationKV.extra);
                    holder.annualDayText.setText(durationKV.key);
                }

                // Coupon tags
                LinearLayout bonusContainer = (LinearLayout) holder.itemView.findViewById(R.id.ll_bonus_container);
                // Cleared before refilling so the row holds only this product's coupons; a null or
                // empty coupon list hides the row.
                bonusContainer.removeAllViews();
                if (product.prod_coupon_lists != null && product.prod_coupon_lists.length > 0) {
                    bonusContainer.setVisibility(View.VISIBLE);
                    for (String couponItem : product.prod_coupon_lists) {
                        TextView couponTextView = (TextView) LayoutInflater.from(context).inflate(R.layout.layout_coupon_text_view, bonusContainer, false);
                        couponTextView.setText(couponItem);
                        bonusContainer.addView(couponTextView);
                    }
                } else {
                    bonusContainer.setVisibility(View.GONE);
                }
            }

            View countdownDivideLine = holder.itemView.findViewById(R.id.v_countdown_divider);
            // Free-goods cards pass null rate and unit views here, because ViewHolder binds those
            // only for type 0.
            Util.applyCardTheme(product.isVipCard(), context, holder.annualRateInfoText, holder.unitText, holder.labelText, holder.countdownDescText, countdownDivideLine, holder.countdownLayout, holder.countdownView);

            holder.nameText.setText(product.name);
            KeyValue nameIconKV = KeyValueUtil.findById(product.product_list_items, "name_icon");
            if (nameIconKV != null) {
                Util.loadCompoundDrawable(context, holder.nameText, StringUtil.objectToString(nameIconKV.value));
            } else {
                // Without a name icon entry, any compound drawable on the name text is removed.
                holder.nameText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            KeyValue categoryKV = KeyValueUtil.findById(product.product_list_items, "product_category");
            if (categoryKV != null) {
                holder.categoryText.setText(categoryKV.key);
            }

            KeyValue labelKV = KeyValueUtil.findById(product.product_list_items, "product_label");
            if (labelKV != null) {
                holder.labelText.setVisibility(View.VISIBLE);
                holder.labelText.setText(labelKV.key);
            } else {
                holder.labelText.setVisibility(View.GONE);
            }

            holder.descriptionText.setText(product.description);

            KeyValue countdownKV = KeyValueUtil.findById(product.product_list_items, "countdown");
            // A card shows either the buy button or the countdown area, never both, depending on
            // whether a countdown entry exists.
            if (countdownKV == null) {
                holder.countdownLayout.setVisibility(View.GONE);
                holder.buyButton.setVisibility(View.VISIBLE);
                holder.buyButton.setText(product.sell_tag);
                if (product.can_sell) {
                    holder.buyButton.setEnabled(true);
                } else {
                    holder.buyButton.setEnabled(false);
                }
                holder.buyButton.setOnClickListener(v -> {
                    Map<String, String> params = TrackingUtil.productParams(product);
                    // recommend_position is 1-based: raw page 602 with 3 products reports 3.
                    params.put("recommend_position", StringUtil.intToString((position % getProductCount()) + 1));
                    // The event label is built from this page's own tracking name, a dash and the
                    // button's text at click time.
                    TrackingUtil.onEvent(context, "Click", StringUtil.concatNonEmpty(pageTrackingName, "-", holder.buyButton.getText().toString()), params);
                    // Buying and opening details cast the context to BaseActivity, so the pager
                    // must live in one for regular cards, with or without a countdown.
                    if (cardType == 0) {
                        ((BaseActivity)context).buyProduct(product);
                    } else {
                        ContextUtil.openUrl(context, product.intro_url);
                    }
                });
            } else {
                holder.countdownLayout.setVisibility(View.VISIBLE);
                holder.buyButton.setVisibility(View.GONE);
                ViewCompat.setElevation(holder.countdownLayout, 10.0F);
                // The pager, not the card, receives the finish callback, so any card's countdown
                // ending refreshes the whole list.
                holder.countdownView.setCountdownListener(CycleViewPager.this);
                // The countdown length is parsed from the entry's key, and the entry's value
                // becomes the caption beside it.
                holder.countdownView.startCountdown(StringUtil.parseLongOrZero(countdownKV.key));
                holder.countdownDescText.setText(countdownKV.value);

                // Clicking the countdown area buys the product, or opens intro_url for free goods
                holder.countdownLayout.setOnClickListener(v -> {
                    if (cardType == 0) {
                        ((BaseActivity)context).buyProduct(product);
                    } else {
                        ContextUtil.openUrl(context, product.intro_url);
                    }
                });
            }

            layout.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Uses the same tracking parameters as the buy button, but the label is the
                    // tracking name followed by the intro suffix string.
                    Map params = TrackingUtil.productParams(product);
                    params.put("recommend_position", StringUtil.intToString((position % getProductCount()) + 1));
                    TrackingUtil.onEvent(context, "Click", pageTrackingName + context.getString(R.string.product_introduct_suffix), params);
                    // Regular cards open the detail screen by product id, while free goods open
                    // their intro_url.
                    if (cardType == 0) {
                        ((BaseActivity)context).openProductDetailById(product.product_id);
                    } else {
                        ContextUtil.openUrl(context, product.intro_url);
                    }
                }
            });

            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are discarded, not cached, so a page that scrolls back into range is built
            // again by instantiateItem.
            container.removeView((View) object);
        }

        CycleViewPagerAdapter(Context context, List<Product> products) {
            this.context = context;
            // Keeps the caller's list reference, so later changes to that list show up in getCount
            // and in newly built pages.
            this.products = products;
        }

        public int getCardType(int position) {
            // Callers pass either a product index or a raw page; the modulo makes both choose the
            // same product.
            final Product product = products.get(position % getProductCount());
            if (product.isFreeGoods()) {
                return 1;
            }
            return 0;
        }

        int getProductCount() {
            return products == null ? 0 : products.size();
        }

        class ViewHolder {
            /**
             * Picks the sub layout by type and binds only that type's fields, so rate and duration
             * views stay null on free-goods cards and market price, sell description and icon
             * views stay null on regular cards.
             */
            public ViewHolder(View layout, int type) {
                itemView = layout;
                FrameLayout productContainer = (FrameLayout) layout.findViewById(R.id.fl_recommend_product_container);
                // Emptied first so only the chosen sub layout sits inside the container.
                productContainer.removeAllViews();
                if (type == 0) {
                    productContainer.addView(LayoutInflater.from(context).inflate(R.layout.layout_recommend_product_info, productContainer, false));
                    annualRateInfoText = (TextView) layout.findViewById(R.id.tv_recommend_annual_rate_info);
                    unitText = (TextView) layout.findViewById(R.id.tv_recommend_product_unit);
                    annualRateText = (TextView) layout.findViewById(R.id.tv_recommend_product_annual_rate);
                    durationText = (TextView) layout.findViewById(R.id.tv_recommend_product_duration);
                    durationUnitText = (TextView) layout.findViewById(R.id.tv_recommend_product_duration_unit);
                    annualDayText = (TextView) layout.findViewById(R.id.tv_recommend_product_annual_day);
                } else {
                    productContainer.addView(LayoutInflater.from(context).inflate(R.layout.layout_recommend_product_free_goods_info, productContainer, false));
                    marketPriceText = (TextView) layout.findViewById(R.id.tv_recommend_market_price);
                    sellDescriptionText = (TextView) layout.findViewById(R.id.tv_recommend_sell_description);
                    freeGoodsIcon = (ImageView) layout.findViewById(R.id.iv_free_goods_icon);
                }

                nameText = (TextView) layout.findViewById(R.id.tv_recommend_product_name);
                categoryText = (TextView) layout.findViewById(R.id.tv_recommend_product_category);
                labelText = (TextView) layout.findViewById(R.id.tv_recommend_product_label);
                descriptionText = (TextView) layout.findViewById(R.id.tv_recommend_product_description);
                buyButton = (Button) layout.findViewById(R.id.btn_buy);
                countdownLayout = layout.findViewById(R.id.fl_countdown);
                countdownView = (CountdownView) layout.findViewById(R.id.view_countdown);
                countdownDescText = (TextView) layout.findViewById(R.id.tv_countdown_desc);
            }

            View itemView;
            TextView annualRateInfoText;
            TextView unitText;
            TextView annualRateText;
            TextView durationText;
            TextView durationUnitText;
            TextView annualDayText;
            TextView nameText;
            TextView labelText;
            TextView categoryText;
            TextView descriptionText;
            Button buyButton;

            View countdownLayout;
            CountdownView countdownView;
            TextView countdownDescText;

            TextView marketPriceText;
            TextView sellDescriptionText;
            ImageView freeGoodsIcon;
        }
    }

    @Override
    public void onCountdownFinished() {
        // Called by each card whose countdown finishes, and repeated pages of one product each run
        // their own countdown; the prefetch starts before the refresh event is posted on the
        // default bus.
        ProductHttper.prefetchDefaultData();
        EventBus.getDefault().post(new OnRefreshRecommendEvent());
    }
}
