/*
 * Shows recommended products as a vertical list of cards inside a frame. The outer view owns one
 * product list and passes that same instance to the adapter, so setProducts only refills it and
 * notifies the adapter. Each card gets one of two info layouts, chosen by whether the product is
 * free goods. The card is then filled from keyed items looked up in the product's
 * product_list_items. Every countdown a card starts reports back to this view. When one finishes,
 * the view prefetches default data and posts a refresh event on the default EventBus.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.graphics.Paint;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class RecommendRecycleView extends FrameLayout implements CountdownView.CountdownListener {
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    /**
     * The adapter holds this same list instance, so it must be changed in place rather than
     * reassigned, or the adapter would keep rendering the old list.
     */
    private List<Product> products = new ArrayList<>();

    public RecommendRecycleView(Context context) {
        this(context, null);
    }

    public RecommendRecycleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecommendRecycleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflates the layout into this frame itself, so the recycler view can be found on the
        // next line before setupRecyclerView uses it.
        inflate(context, R.layout.view_recommend_recycle_view, this);
        recyclerView = (RecyclerView) findViewById(R.id.featured_first_recycler_view);

        setupRecyclerView(context);
    }

    private void setupRecyclerView(Context context) {
        LinearLayoutManager manager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        // With nested scrolling off, the list does not scroll on its own inside a scrolling
        // parent.
        recyclerView.setNestedScrollingEnabled(false);

        adapter = new RecommendRecycleViewAdapter(context, products);
        recyclerView.setAdapter(adapter);
    }

    public void setProducts(List<Product> products) {
        // A null or empty list is ignored, so the cards already shown stay in place rather than
        // being cleared.
        if (products == null || products.isEmpty()) {
            return;
        }

        // Clearing and refilling the shared list, instead of keeping the argument, leaves the
        // adapter pointing at the data it renders.
        this.products.clear();
        this.products.addAll(products);
        adapter.notifyDataSetChanged();
    }

    /**
     * Called by any card's CountdownView, because onBindViewHolder registers this view as the
     * listener of every countdown it starts.
     */
    @Override
    public void onCountdownFinished() {
        ProductHttper.prefetchDefaultData();
        EventBus.getDefault().post(new OnRefreshRecommendEvent());
    }

    class RecommendRecycleViewAdapter extends RecyclerView.Adapter<RecommendRecycleViewAdapter.ViewHolder> {
        /**
         * Rewritten on every bind, so it only holds the name of the most recently bound row; click
         * handlers use the local copy made in onBindViewHolder instead.
         */
        String trackingName = "";
        private Context context;
        private List<Product> products;

        RecommendRecycleViewAdapter(Context context, List<Product> products) {
            this.context = context;
            this.products = products;
        }

        @Override
        public int getItemCount() {
            return (products == null) ? 0 : products.size();
        }

        /**
         * Type 1 marks free-goods products and type 0 all others. onCreateViewHolder and
         * ViewHolder use the same numbers to pick layouts and views.
         */
        @Override
        public int getItemViewType(int position) {
            if (products.get(position).isFreeGoods()) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every card shares this outer layout; only the product info section placed inside the
            // container differs by type.
            View v = LayoutInflater.from(context).inflate(R.layout.layout_recommend_featured_first_card_view, parent, false);

            FrameLayout container = (FrameLayout) v.findViewById(R.id.fl_recommend_product_container);

            // Empties the container before adding the info layout for this type, so it ends up
            // holding exactly that one child.
            container.removeAllViews();
            if (viewType == 0) {
                container.addView(LayoutInflater.from(context).inflate(R.layout.layout_recommend_product_info, container, false));
            } else {
                container.addView(LayoutInflater.from(context).inflate(R.layout.layout_recommend_product_free_goods_info, container, false));
            }

            return new ViewHolder(v, viewType);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final int viewType = getItemViewType(position);
            final Product product = products.get(position);
            // The tracking name is the key of the tracking_name item, falling back to the product
            // name when there is none.
            final KeyValue trackingNameKv = KeyValueUtil.findById(product.product_list_items, "tracking_name");
            if (trackingNameKv != null) {
                trackingName = trackingNameKv.key;
            } else {
                trackingName = product.name;
            }
            // Captured in a final local so each row's click listeners report this row's name, not
            // the adapter field, which later binds overwrite.
            final String boundTrackingName = trackingName;
            if (viewType == 1) {
                //免费赠品信息
                KeyValue keyValue = KeyValueUtil.findById(product.product_list_items, "sell_description");
                if (keyValue != null) {
                    // A key that StringUtil reports as a JSON object is shown struck through with
                    // its first and last characters dropped; a six-character key shows the four
                    // characters at indexes 1 to 4.
                    if (StringUtil.isJsonObject(keyValue.key)) {
                        holder.marketPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                        holder.marketPriceText.getPaint().setAntiAlias(true);
                        holder.marketPriceText.setText(keyValue.key.substring(1, keyValue.key.length() - 1));
                    } else {
                        // setFlags replaces every paint flag, so this also clears a strike-through
                        // left on a recycled holder. The struck-through branch above loses
                        // antialiasing the same way, which is why it turns it back on.
                        holder.marketPriceText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
                        holder.marketPriceText.setText(keyValue.key);
                    }
                    // The item value goes through applyColorTags with the color_e81532 resource
                    // color before it is shown.
                    holder.sellDescriptionText.setText(StringFormatUtil.applyColorTags(keyValue.value, Util.getColorSafe(context, R.color.color_e81532)));
                }

                //免费赠品图标
                keyValue = KeyValueUtil.findById(product.product_list_items, "free_store_icon");
                // Without a free_store_icon item the icon view is left as the holder last had it.
                if (keyValue != null) {
                    Util.loadImage(holder.freeGoodsIcon, keyValue.key);
                }
            } else {
                KeyValue keyValue = KeyValueUtil.findById(product.product_list_items, "annual_rate_info");
                // Text is blanked when the item is missing because holders are recycled and would
                // otherwise keep another product's rate. The duration block below follows the same
                // rule.
                if (keyValue != null) {
                    holder.annualRateInfoText.setText(keyValue.value);
                    holder.rateUnitText.setText(keyValue.extra);
                    holder.annualRateText.setText(keyValue.key);
                } else {
                    holder.annualRateInfoText.setText("");
                    holder.rateUnitText.setText("");
                    holder.annualRateText.setText("");
                }

                keyValue = KeyValueUtil.findById(product.product_list_items, "duration");
                if (keyValue != null) {
                    holder.durationText.setText(keyValue.value);
                    holder.durationUnitText.setText(keyValue.extra);
                    holder.annualDayText.setText(keyValue.key);
                } else {
                    holder.durationText.setText("");
                    holder.durationUnitText.setText("");
                    holder.annualDayText.setText("");
                }

                //劵类
                LinearLayout bonusContainer = (LinearLayout) holder.itemView.findViewById(R.id.ll_bonus_container);
                // Old coupon views are removed first, since a recycled holder may still carry
                // another product's coupons. One TextView is then inflated per coupon string, and
                // the container is hidden when there are none.
                bonusContainer.removeAllViews();
                if (product.prod_coupon_lists != null && product.prod_coupon_lists.length > 0) {
                    bonusContainer.setVisibility(VISIBLE);
                    for (String prodCoupon : product.prod_coupon_lists) {
                        TextView couponTextView = (TextView) LayoutInflater.from(context)
                                .inflate(R.layout.layout_coupon_text_view, bonusContainer, false);
                        couponTextView.setText(prodCoupon);
                        bonusContainer.addView(couponTextView);
                    }
                } else {
                    bonusContainer.setVisibility(GONE);
                }
            }

            View dividerView = holder.itemView.findViewById(R.id.v_countdown_divider);

            Util.applyCardTheme(product.isVipCard(), context, holder.annualRateInfoText, holder.rateUnitText,
                    holder.labelText, holder.countdownDescText, dividerView, holder.countdownContainer,
                    holder.countdownView);

            holder.nameText.setText(product.name);

            KeyValue kv = KeyValueUtil.findById(product.product_list_items, "name_icon");
            // Without a name_icon item the compound drawables are cleared, so a recycled row drops
            // the previous icon.
            if (kv != null) {
                Util.loadCompoundDrawable(context, holder.nameText, StringUtil.objectToString(kv.value));
            } else {
                holder.nameText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            kv = KeyValueUtil.findById(product.product_list_items, "product_category");
            if (kv != null) {
                holder.categoryText.setText(kv.key);
            } else {
                holder.categoryText.setText("");
            }

            kv = KeyValueUtil.findById(product.product_list_items, "product_label");
            // The label is hidden rather than blanked when the product has no product_label item.
            if (kv != null) {
                holder.labelText.setVisibility(View.VISIBLE);
                holder.labelText.setText(kv.key);
            } else {
                holder.labelText.setVisibility(View.GONE);
            }

            //描述
            holder.descriptionText.setText(product.description);

            kv = KeyValueUtil.findById(product.product_list_items, "countdown");
            // Without a countdown item, the buy button shows sell_tag and is enabled only when
            // can_sell is true. With one, the button is hidden and tapping the countdown area buys,
            // or opens intro_url for free goods, instead.
            if (kv == null) {
                holder.countdownContainer.setVisibility(View.GONE);

                holder.buyButton.setVisibility(View.VISIBLE);
                holder.buyButton.setText(product.sell_tag);

                if (product.can_sell) {
                    holder.buyButton.setEnabled(true);
                } else {
                    holder.buyButton.setEnabled(false);
                }

                // Logs a Click event named from the tracking name, a dash and the button's current
                // text. recommend_position is one-based, so row 0 reports "1". It then buys a type
                // 0 product or opens intro_url for free goods.
                holder.buyButton.setOnClickListener(v -> {
                    Map<String, String> trackingData = TrackingUtil.productParams(product);
                    trackingData.put("recommend_position", StringUtil.intToString(position + 1));
                    TrackingUtil.onEvent(context, "Click", StringUtil.concatNonEmpty(boundTrackingName, "-",
                            holder.buyButton.getText().toString()), trackingData);
                    if (viewType == 0) {
                        ((BaseActivity) context).buyProduct(product);
                    } else {
                        ContextUtil.openUrl(context, product.intro_url);
                    }
                });
            } else {
                // The countdown starts from the item key parsed as a long, or 0 when the key does
                // not parse, and the item value is its caption.
                holder.countdownContainer.setVisibility(View.VISIBLE);
                holder.buyButton.setVisibility(View.GONE);
                ViewCompat.setElevation(holder.countdownContainer, 2.0F);
                holder.countdownView.setCountdownListener(RecommendRecycleView.this);
                holder.countdownView.startCountdown(StringUtil.parseLongOrZero(kv.key));
                holder.countdownDescText.setText(kv.value);
                holder.countdownContainer.setOnClickListener(v -> {
                    if (viewType == 0) {
                        ((BaseActivity) context).buyProduct(product);
                    } else {
                        ContextUtil.openUrl(context, product.intro_url);
                    }
                });
            }

            // Tapping anywhere on the card logs a Click named from the tracking name plus the
            // product_introduct_suffix string. It then opens product detail by product_id for type
            // 0, or intro_url for free goods.
            holder.itemView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    Map<String, String> trackingData = TrackingUtil.productParams(product);
                    trackingData.put("recommend_position", StringUtil.intToString(position + 1));
                    TrackingUtil.onEvent(context, "Click",
                            boundTrackingName + context.getString(R.string.product_introduct_suffix), trackingData);
                    if (viewType == 0) {
                        ((BaseActivity) context).openProductDetailById(product.product_id);
                    } else {
                        ContextUtil.openUrl(context, product.intro_url);
                    }
                }
            });
        }

        /**
         * Caches a card's views once per holder. Only the views of its own type are looked up, so
         * the other type's fields stay null.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            TextView categoryText;
            TextView labelText;
            TextView descriptionText;
            Button buyButton;
            View countdownContainer;
            CountdownView countdownView;
            TextView countdownDescText;
            // View holder without free gifts
            TextView annualRateInfoText;//年化收益率描述
            TextView rateUnitText;
            TextView annualRateText;
            TextView durationText;
            TextView durationUnitText;
            TextView annualDayText;

            // View holder with free gifts
            TextView marketPriceText;//市场价
            TextView sellDescriptionText;//销售描述
            ImageView freeGoodsIcon;

            public ViewHolder(View itemView, int viewType) {
                super(itemView);

                nameText = (TextView) itemView.findViewById(R.id.tv_recommend_product_name);
                categoryText = (TextView) itemView.findViewById(R.id.tv_recommend_product_category);
                labelText = (TextView) itemView.findViewById(R.id.tv_recommend_product_label);
                descriptionText = (TextView) itemView.findViewById(R.id.tv_recommend_product_description);
                buyButton = (Button) itemView.findViewById(R.id.btn_buy);

                countdownContainer = itemView.findViewById(R.id.fl_countdown);
                countdownView = (CountdownView) itemView.findViewById(R.id.view_countdown);
                countdownDescText = (TextView) itemView.findViewById(R.id.tv_countdown_desc);

                if (viewType == 0) {
                    annualRateInfoText = (TextView) itemView.findViewById(R.id.tv_recommend_annual_rate_info);
                    rateUnitText = (TextView) itemView.findViewById(R.id.tv_recommend_product_unit);
                    annualRateText = (TextView) itemView.findViewById(R.id.tv_recommend_product_annual_rate);

                    durationText = (TextView) itemView.findViewById(R.id.tv_recommend_product_duration);
                    durationUnitText = (TextView) itemView.findViewById(R.id.tv_recommend_product_duration_unit);
                    annualDayText = (TextView) itemView.findViewById(R.id.tv_recommend_product_annual_day);
                } else {
                    marketPriceText = (TextView) itemView.findViewById(R.id.tv_recommend_market_price);
                    sellDescriptionText = (TextView) itemView.findViewById(R.id.tv_recommend_sell_description);
                    freeGoodsIcon = (ImageView) itemView.findViewById(R.id.iv_free_goods_icon);
                }
            }
        }
    }
}
