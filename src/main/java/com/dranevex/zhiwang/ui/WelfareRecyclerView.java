/*
 * Shows a horizontal strip of product cards and, after scrolling stops, snaps it so that a card's
 * left edge lines up with the list's left. setProducts copies the list in place and picks a card
 * width: close to the full screen for one product, or a fixed dimension for several. It then
 * refreshes the adapter, whose bind fills each card from the product's key/value items, its coupon
 * strings and an optional countdown. Card and countdown taps cast the construction context to
 * BaseActivity, so the view must be inflated in such an activity. When a bound countdown finishes,
 * the view prefetches default data and posts a refresh event on the default EventBus.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.adapter.CommonAdapter;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.event.OnRefreshProductListEvent;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.util.DisplayMetricsUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class WelfareRecyclerView extends FrameLayout implements CountdownView.CountdownListener {

    private RecyclerView recyclerView;
    /**
     * onBindItem reads cards from this list directly; setProducts clears and refills it rather
     * than replacing it.
     */
    private List<Product> products = new ArrayList<>();
    private RecyclerView.Adapter adapter;
    /**
     * Card width in pixels, used only by the snap logic; it stays 0 until a non-empty list is set.
     */
    private int itemWidth;

    public WelfareRecyclerView(Context context) {
        this(context, null);
    }

    public WelfareRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WelfareRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The inflated layout must contain recycler_welfare_products, which is looked up right
        // after.
        inflate(context, R.layout.view_welfare_recyclerview, this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_welfare_products);
        setupRecyclerView(context);
    }

    private void setupRecyclerView(Context context) {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new CommonAdapter<Product>(context, products) {
            @Override
            public void onBindItem(ViewHolder holder, int position, int itemType) {
                // Width is reapplied on every bind because it depends on the current product
                // count.
                applyItemLayoutParams(holder.itemView);

                TextView tvTag = holder.findTextView(R.id.tv_welfare_card_label);
                TextView tvDescription = holder.findTextView(R.id.tv_product_name);
                TextView tvRecommendCategory = holder.findTextView(R.id.tv_recommend_product_category);
                TextView tvRecommendExtra = holder.findTextView(R.id.tv_recommend_product_description);
                TextView tvRate = holder.findTextView(R.id.tv_recommend_annual_rate_info);
                TextView tvRateUnit = holder.findTextView(R.id.tv_recommend_product_unit);
                TextView tvRateDescription = holder.findTextView(R.id.tv_recommend_product_annual_rate);
                TextView tvDuration = holder.findTextView(R.id.tv_recommend_product_duration);
                TextView tvDurationUnit = holder.findTextView(R.id.tv_recommend_product_duration_unit);
                TextView tvDurationDescription = holder.findTextView(R.id.tv_recommend_product_annual_day);
                FrameLayout frameCountdown = ((FrameLayout) holder.itemView.findViewById(R.id.fl_countdown));
                CountdownView countdownView = ((CountdownView) holder.itemView.findViewById(R.id.view_countdown));
                TextView tvCountdownDesc = holder.findTextView(R.id.tv_countdown_desc);

                final Product product = products.get(position);

                View divider = holder.itemView.findViewById(R.id.v_welfare_card_divider);

                Util.applyCardTheme(product.isVipCard(), context, tvRate, tvRateUnit, tvTag, tvCountdownDesc, divider, frameCountdown, countdownView);

                tvDescription.setText(product.description);
                // With a description, the product name moves to the extra line; without one, that
                // line is INVISIBLE, which still keeps its space.
                if (!TextUtils.isEmpty(product.description)) {
                    tvRecommendExtra.setVisibility(VISIBLE);
                    tvRecommendExtra.setText(product.name);
                } else {
                    tvRecommendExtra.setVisibility(View.INVISIBLE);
                }

                // Items are looked up by id; a missing item clears or hides the matching view so
                // that a recycled holder shows nothing stale.
                KeyValue categoryData = KeyValueUtil.findById(product.product_list_items, "product_category");
                if (categoryData != null) {
                    tvRecommendCategory.setText(categoryData.key);
                } else {
                    tvRecommendCategory.setText("");
                }
                KeyValue labelKV = KeyValueUtil.findById(product.product_list_items, "product_label");
                if (labelKV != null) {
                    tvTag.setVisibility(VISIBLE);
                    tvTag.setText(labelKV.key);
                } else {
                    tvTag.setVisibility(GONE);
                }

                // Cleared first because holders are recycled; otherwise a product lacking rate or
                // duration items would keep the previous product's numbers.
                tvRate.setText("");
                tvRateUnit.setText("");
                tvRateDescription.setText("");
                tvDuration.setText("");
                tvDurationUnit.setText("");
                tvDurationDescription.setText("");
                if (product.product_list_items != null) {
                    KeyValue annualRateData = KeyValueUtil.findById(product.product_list_items, "annual_rate_info");
                    if (annualRateData != null) {
                        // In each item, value holds the number, extra its unit and key its
                        // caption.
                        tvRate.setText(annualRateData.value);
                        tvRateUnit.setText(annualRateData.extra);
                        tvRateDescription.setText(annualRateData.key);
                    }
                    KeyValue durationData = KeyValueUtil.findById(product.product_list_items, "duration");
                    if (durationData != null) {
                        tvDuration.setText(durationData.value);
                        tvDurationUnit.setText(durationData.extra);
                        tvDurationDescription.setText(durationData.key);
                    }
                }

                LinearLayout bonusContainer = (LinearLayout) holder.itemView.findViewById(R.id.ll_bonus_container);
                // Coupon views are rebuilt on each bind; without removeAllViews a recycled card
                // would pile up earlier coupons.
                bonusContainer.removeAllViews();

                if (product.prod_coupon_lists != null && product.prod_coupon_lists.length > 0) {
                    bonusContainer.setVisibility(VISIBLE);

                    for (String coupon : product.prod_coupon_lists) {
                        // Inflated with attachToRoot false so the container's layout params are
                        // used, then added explicitly below.
                        TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.layout_coupon_text_view, bonusContainer, false);
                        textView.setText(coupon);

                        bonusContainer.addView(textView);
                    }

                } else {
                    bonusContainer.setVisibility(GONE);
                }



                // The countdown item's key is parsed as a long (0 if unparseable) and passed to
                // the countdown; its value is the caption.
                KeyValue countDownKV = KeyValueUtil.findById(product.product_list_items, "countdown");
                if (countDownKV != null) {
                    frameCountdown.setVisibility(VISIBLE);
                    // A countdown tap buys the product directly, while a tap elsewhere on the card
                    // opens its detail page.
                    frameCountdown.setOnClickListener(v -> {
                        TrackingUtil.onEvent(context, "Click", product.name + "-限时抢");
                        ((BaseActivity) context).buyProduct(product);
                    });

                    ViewCompat.setElevation(frameCountdown, 10.0F);

                    // Every card's countdown reports to this view, so onCountdownFinished can run
                    // once for each card whose countdown ends.
                    countdownView.setCountdownListener(WelfareRecyclerView.this);
                    countdownView.startCountdown(StringUtil.parseLongOrZero(countDownKV.key));
                    tvCountdownDesc.setText(countDownKV.value);
                } else {
                    frameCountdown.setVisibility(GONE);
                }



                holder.itemView.setOnClickListener(v -> {
                    TrackingUtil.onEvent(context, "Click", "(福卡)" + product.name + "-" + product.description + "-产品介绍");
                    ((BaseActivity) context).openProductDetailById(product.product_id);
                });

            }

            @Override
            public int getLayoutRes(int i) {
                return R.layout.item_welfare_product;
            }


        }.getRecyclerAdapter();

        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Snapping runs only once scrolling has fully settled.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                    // The target starts as the leftmost visible card, whose left edge is zero or
                    // negative when it is partly scrolled off.
                    int targetPosition = layoutManager.findFirstVisibleItemPosition();
                    int leftMargin = layoutManager.findViewByPosition(targetPosition).getLeft();

                    // A card more than half off screen moves the target to the next one: with
                    // itemWidth 300, a left of -180 passes 150 and snaps forward, while -120 snaps
                    // back.
                    if (Math.abs(leftMargin) > itemWidth * 1.0f / 2) {
                        targetPosition += 1;
                    } else if (layoutManager.findLastVisibleItemPosition() == products.size() -1
                            && layoutManager.findViewByPosition(layoutManager.findLastVisibleItemPosition()).getRight() == WelfareRecyclerView.this.recyclerView.getWidth() - WelfareRecyclerView.this.recyclerView.getPaddingRight()) {
                        // When the last card is visible with its right edge flush against the
                        // right padding, the list is at its end and the last card becomes the
                        // target.
                        targetPosition = layoutManager.findLastVisibleItemPosition();
                    }
                    // The target's left edge is the scroll distance, so smoothScrollBy brings that
                    // edge to x 0; a negative value scrolls back.
                    int distance = layoutManager.findViewByPosition(targetPosition).getLeft();

                    if (isSnapTargetValid(targetPosition, distance)) {
                        recyclerView.smoothScrollBy(distance, 0);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            // A zero distance is rejected, which ends the loop, since the scroll started by
            // smoothScrollBy settles into IDLE again. The last card is also rejected when its left
            // equals the layout width minus itemWidth, meaning its right edge already meets the
            // layout's right edge.
            private boolean isSnapTargetValid(int targetPosition, int distance) {
                if (distance == 0) {
                    return false;
                } else if (targetPosition == products.size() - 1
                        && distance == layoutManager.getWidth() - itemWidth) {
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Null or empty input is ignored and the current cards stay in place.
     */
    public void setProducts(List<Product> products) {
        if (products == null || products.isEmpty()) {
            return;
        }
        this.products.clear();
        this.products.addAll(products);

        if (this.products.size() == 1) {
            // Example: on a 1080 px screen with margin_15 of 45 px, itemWidth becomes 990.
            itemWidth = DisplayMetricsUtil.getScreenWidth() - getContext().getResources().getDimensionPixelOffset(R.dimen.margin_15) * 2;
        } else if (this.products.size() > 1) {
            itemWidth = getContext().getResources().getDimensionPixelOffset(R.dimen.dp_300);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Must stay in step with itemWidth in setProducts: MATCH_PARENT for one card, dp_300 for
     * several, and no change when there are none.
     */
    private void applyItemLayoutParams(View itemView) {
        if (products.size() == 1) {
            itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (products.size() > 1) {
            int dimensionPixelOffset = getContext().getResources().getDimensionPixelOffset(R.dimen.dp_300);
            itemView.setLayoutParams(new RecyclerView.LayoutParams(dimensionPixelOffset, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event except ACTION_UP asks ancestors not to intercept, and the release lets them
        // intercept again.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            getParent().requestDisallowInterceptTouchEvent(false);
        } else {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onCountdownFinished() {
        // Runs from a bound card's countdown through CountdownListener.
        ProductHttper.prefetchDefaultData();
        EventBus.getDefault().post(new OnRefreshProductListEvent());
    }
}
