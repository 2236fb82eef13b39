/*
 * Shows a mixed list of Product objects using row layouts chosen per position by getItemViewType:
 * plain products, crowd funds, fund subjects, and funds and portfolios sharing one fund layout. On
 * first use, getView inflates the layout for the chosen type and caches its child views in the
 * matching ProductInfoManager holder, set as the row tag. It then hands the holder to a bind
 * method that mostly delegates to the inherited productInfoManager. Because getViewTypeCount
 * reports five types, the list only recycles a row into a position of the same type, and that is
 * what makes the holder cast in each branch valid.
 */
package com.dranevex.zhiwang.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.FundTopicActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.http.BaseImageListener;
import com.dranevex.zhiwang.ui.CustomProgressBar;
import com.dranevex.zhiwang.util.BitmapResizeUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.List;

public class SpecificProductsAdapter extends AbsProductListAdapter {

    public SpecificProductsAdapter(BaseActivity activity, List<Product> products) {
        super(activity, products);
    }

    /**
     * Reports empty exactly when the inherited products list has no entries, matching getCount.
     */
    @Override
    public boolean isEmpty() {
        return products.size() == 0;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int i) {
        return getProduct(i);
    }

    // view types: 0 default product, 1 crowd fund, 2 fund subject, 3 fund, 4 portfolio
    @Override
    public int getItemViewType(int position) {
        int type;

        // The checks run in a fixed order, so a product matching several predicates gets the first
        // match: one that is both a group crowd fund and a fund is type 1, not 3. Positions at or
        // past the end fall back to type 0.
        if (position < products.size()) {
            Product product = products.get(position);
            if (product.isGroupCrowdFund()) {
                type = 1;
            } else if (product.isGroupFundSubject()) {
                type = 2;
            } else if (product.isFund()) {
                type = 3;
            } else if (product.isPortfolio()) {
                type = 4;
            } else {
                type = 0;
            }
        } else {
            type = 0;
        }

        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns (0 to 4), since the list keeps a separate
        // recycle pool per type.
        return 5;
    }

    /**
     * Bounds-checked lookup: a negative or past-the-end position gives null instead of throwing.
     * For example, position 5 with 5 products returns null.
     */
    public Product getProduct(int position) {
        return position >= 0 && position < products.size() ? products.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        Product product = getProduct(position);
        // Out-of-range positions get -1; otherwise the id comes from the product itself rather
        // than from its position.
        return product != null ? product.product_id : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Type 1 rows carry crowd-fund stats, a sold-out image and a progress bar in place of the
        // rate and duration fields used by type 0.
        if (getItemViewType(position) == 1) {
            ProductInfoManager.CrowdFundViewHolder crowdFundViewHolder;
            if (convertView == null) {
                crowdFundViewHolder = new ProductInfoManager.CrowdFundViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.list_item_layout_crowd_fund, parent, false);
                crowdFundViewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                crowdFundViewHolder.tagIcon = (ImageView) convertView.findViewById(R.id.iv_hot);
                crowdFundViewHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_sold_out);
                crowdFundViewHolder.sloganTextView = (TextView) convertView.findViewById(R.id.crowd_funding_slogan);
                crowdFundViewHolder.soldAmountView = (TextView) convertView.findViewById(R.id.crowd_funding_sum);
                crowdFundViewHolder.peopleCountView = (TextView) convertView.findViewById(R.id.crowd_funding_purchase_count);
                crowdFundViewHolder.hintView = convertView.findViewById(R.id.view_pdt_bottom_placeholder);
                crowdFundViewHolder.progressBar = (CustomProgressBar) convertView.findViewById(R.id.crowd_funding_progress);
                // Runs only when the row is first inflated, not on recycle, so whatever it sets up
                // on the row stays with that row for its lifetime.
                productInfoManager.initViews(convertView, crowdFundViewHolder);
                convertView.setTag(crowdFundViewHolder);
            } else {
                crowdFundViewHolder = (ProductInfoManager.CrowdFundViewHolder) convertView.getTag();
            }

            bindCrowdFundItem(crowdFundViewHolder, position);
        } else if (getItemViewType(position) == 0) {
            ProductInfoManager.PdtViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ProductInfoManager.PdtViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.list_item_layout_product, parent, false);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.keyView = (TextView) convertView.findViewById(R.id.tv_rate_hint);
                viewHolder.valueView = (TextView) convertView.findViewById(R.id.tv_rate);
                viewHolder.extraView = (TextView) convertView.findViewById(R.id.tv_rate_unit);
                viewHolder.addedRateView = (TextView) convertView.findViewById(R.id.tv_annual_rate_plus);
                viewHolder.keyView2 = (TextView) convertView.findViewById(R.id.tv_duration_hint);
                viewHolder.valueView2 = (TextView) convertView.findViewById(R.id.tv_duration);
                viewHolder.extraView2 = (TextView) convertView.findViewById(R.id.tv_duration_unit);
                viewHolder.sellTagView = (TextView) convertView.findViewById(R.id.tv_buy);
                viewHolder.tagIcon = (ImageView) convertView.findViewById(R.id.iv_hot);
                viewHolder.sloganView = (TextView) convertView.findViewById(R.id.tv_red_background_hint);
                viewHolder.iconContainer = (LinearLayout) convertView.findViewById(R.id.ll_name);
                viewHolder.hintView = convertView.findViewById(R.id.view_pdt_bottom_placeholder);
                productInfoManager.initViews(convertView, viewHolder);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ProductInfoManager.PdtViewHolder) convertView.getTag();
            }

            bindProductItem(viewHolder, position);
        } else if (getItemViewType(position) == 3 || getItemViewType(position) == 4) {
            ProductInfoManager.FundViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ProductInfoManager.FundViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.list_item_layout_product_fund, parent, false);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_yield_key);
                viewHolder.maskView = (TextView) convertView.findViewById(R.id.tv_yield_value);
                viewHolder.valueView = (TextView) convertView.findViewById(R.id.tv_yield_unit);
                viewHolder.statusView = (TextView) convertView.findViewById(R.id.tv_fund_name);
                viewHolder.iconView1 = (TextView) convertView.findViewById(R.id.tv_fund_tip1);
                viewHolder.iconView2 = (TextView) convertView.findViewById(R.id.tv_fund_tip2);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ProductInfoManager.FundViewHolder) convertView.getTag();
            }
            bindFundItem(activity, viewHolder, position);
        } else if (getItemViewType(position) == 2) {
            ProductInfoManager.FundTopicViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ProductInfoManager.FundTopicViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.list_item_layout_fund_subject, null);
                viewHolder.topicIcon = (ImageView) convertView.findViewById(R.id.fund_recommendation_bg);
                viewHolder.topicView = (TextView) convertView.findViewById(R.id.fund_recommendation_title);
                viewHolder.topicTitleView = (TextView) convertView.findViewById(R.id.fund_recommendation_description);
                viewHolder.topicSubView = (TextView) convertView.findViewById(R.id.fund_recommendation_check);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ProductInfoManager.FundTopicViewHolder) convertView.getTag();
            }
            bindFundTopicItem(viewHolder, position);
        }

        return convertView;
    }

    /**
     * Names the page for the inherited code: it reports "fundsubject" when hosted by
     * FundTopicActivity, and otherwise whatever the superclass returns.
     */
    @Override
    protected String getPageName() {
        if (activity instanceof FundTopicActivity) {
            return "fundsubject";
        } else return super.getPageName();
    }

    /**
     * The topic name is always set and the logo is cleared first. The title, subtitle and logo are
     * set only when product_list_items has an entry with id "subject_info"; otherwise the method
     * returns and leaves the title and subtitle as they are.
     */
    private void bindFundTopicItem(final ProductInfoManager.FundTopicViewHolder holder, int position) {
        // No null check is needed here: type 2 is only computed for positions that hold an
        // existing product, because out-of-range positions are type 0.
        Product product = getProduct(position);
        holder.topicView.setText(product.name);
        // Clearing the image and tag first stops a recycled row from showing the previous topic's
        // logo while the new one loads, or when there is no new logo at all.
        holder.topicIcon.setImageDrawable(null);
        holder.topicIcon.setTag(null);
        if (product.product_list_items != null) {
            KeyValue keyValue = KeyValueUtil.findById(product.product_list_items, "subject_info");
            if (keyValue == null) {
                return;
            }
            holder.topicTitleView.setText(keyValue.key);
            holder.topicSubView.setText(keyValue.value);

            //logo图片
            if (!TextUtils.isEmpty(keyValue.extra)) {
                final String logoUrl = keyValue.extra;
                // The URL stored in the tag marks which request the row currently wants, and both
                // callbacks compare against it before touching the view.
                holder.topicIcon.setTag(logoUrl);
                Util.fetchImage(logoUrl, new BaseImageListener() {
                    @Override
                    protected void onImageLoaded(Bitmap response) {
                        // If the row was rebound to another topic before this image arrived, its
                        // tag now holds a different URL or null, and the late bitmap is dropped.
                        if (!logoUrl.equals(holder.topicIcon.getTag())) {
                            return;
                        }
                        holder.topicIcon.setImageBitmap(BitmapResizeUtil.resizeToBitmapWidth(activity, response));
                    }

                    @Override
                    protected void onImageFailed() {
                        if (!logoUrl.equals(holder.topicIcon.getTag())) {
                            return;
                        }
                        // On failure, the bundled placeholder is decoded and resized the same way
                        // as a loaded logo.
                        Bitmap defaultImg = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_fund_topic_placeholder);
                        holder.topicIcon.setImageBitmap(BitmapResizeUtil.resizeToBitmapWidth(activity, defaultImg));
                    }
                });
            }


        }
    }

    /**
     * Each binder fills one part of the row from the same product: icons, list items, name with
     * activity, tag icon, sell button, slogan and bottom hint.
     */
    private void bindProductItem(ProductInfoManager.PdtViewHolder holder, int position) {
        Product product = getProduct(position);

        productInfoManager.bindIcons(holder, product);
        productInfoManager.bindProductItems(holder, product);
        productInfoManager.bindNameAndActivity(holder, product);
        productInfoManager.bindTagIcon(holder, product);
        productInfoManager.bindSellButton(holder, product);
        productInfoManager.bindSlogan(holder, product);
        productInfoManager.bindHint(holder, product);
    }

    private void bindFundItem(Context context, ProductInfoManager.FundViewHolder holder, int position) {
        Product product = getProduct(position);
        productInfoManager.bindFund(context, holder, product);
    }

    /**
     * Crowd-fund rows reuse the name, tag-icon and hint binders of plain products, adding stats
     * and an image binder in place of the rate, sell-button and slogan binders.
     */
    private void bindCrowdFundItem(ProductInfoManager.CrowdFundViewHolder holder, int position) {
        Product product = getProduct(position);

        productInfoManager.bindCrowdFundStats(holder, product);
        productInfoManager.bindNameAndActivity(holder, product);
        productInfoManager.bindTagIcon(holder, product);
        productInfoManager.bindCrowdFundImage(holder, product);
        productInfoManager.bindHint(holder, product);
    }

}
