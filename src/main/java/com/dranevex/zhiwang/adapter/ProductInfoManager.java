/*
 * Binds product data onto the view holders of product list rows and wires their tap actions. The
 * adapter creates a holder and fills its view fields, then calls the bind methods for that row
 * type. Each bind method sets text, colours, visibility and listeners from a Product, often from
 * its product_list_items key/value entries. Shared state is the tag-to-drawable map built in the
 * constructor and the fundInfoEnabled flag. Once a user confirms a fund mask dialog, that flag
 * turns masking off for every fund row bound afterwards, refreshes the adapter and refetches the
 * user's products. Remote images load asynchronously and their callbacks write into the holder
 * they captured.
 */
package com.dranevex.zhiwang.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.http.BaseImageListener;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.ui.CustomProgressBar;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.DisplayMetricsUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.HashMap;

/**
 * 产品详细信息展示。
 */
public class ProductInfoManager {


    /**
     * Views common to several product row kinds. initViews looks up only activityView and the two
     * dividers, so the caller must assign nameView, sloganView, tagIcon and hintView before the
     * bind methods that read them run.
     */
    static abstract class BaseViewHolder {
        TextView nameView;
        TextView activityView;
        TextView sloganView;

        ImageView tagIcon;

        /**
         * Shown by bindHint only when the product has neither a non-default activity nor a slogan.
         */
        View hintView;
        View bottomDivider;  // item之间的分割线
        View groupDivider;  // group之间的分割线
    }

    /**
     * 普通产品
     */
    static class PdtViewHolder extends BaseViewHolder {
        /**
         * Buy button or sale tag. It shows sell_tag_short when sold out and sell_tag otherwise,
         * and bindSellButton or bindLiquidate sets its click behaviour.
         */
        TextView sellTagView;
        /**
         * First column shows product_list_items[0]. Its text is overwritten by the annual rate
         * string when annual_rate_info is present.
         */
        TextView valueView;
        TextView keyView;
        TextView extraView;
        /**
         * Extra-rate badge, shown only when annual_rate_info has an image string. Its background
         * may later be replaced by that downloaded image.
         */
        TextView addedRateView;

        /**
         * bindIcons keeps the first child of this container and rebuilds every child after it.
         */
        LinearLayout iconContainer;

        /**
         * Second column for product_list_items[1]. adjustMargins places valueView2 and keyView2 at
         * half the screen width.
         */
        TextView valueView2;
        TextView keyView2;
        TextView extraView2;
    }

    static class CrowdFundViewHolder extends BaseViewHolder {
        ImageView imageView;
        TextView sloganTextView;
        TextView soldAmountView;
        TextView peopleCountView;
        /**
         * Set from the integer in the extra of the "sold_percent" item, or 0.
         */
        CustomProgressBar progressBar;
    }

    /**
     * Fund row holder, separate from BaseViewHolder and bound only by bindFund.
     */
    static class FundViewHolder {
        TextView titleView;
        /**
         * Shows either the mask prompt text or the first item's value, depending on maskText.extra
         * and fundInfoEnabled.
         */
        TextView maskView;
        TextView valueView;
        /**
         * Shows either the red mask prompt, which is tappable, or the product name.
         */
        TextView statusView;
        /**
         * Each icon view shows one comma-separated label from the "fund_icons" item, cut to at
         * most 9 characters.
         */
        TextView iconView1;
        TextView iconView2;

        View maskDivider;
        View iconDivider;
    }

    static class FundTopicViewHolder {
        TextView topicTitleView;
        TextView topicView;
        TextView topicSubView;
        ImageView topicIcon;
    }

    /**
     * Holder for portfolio and pension rows. bindPortfolioPension clears and rebuilds its
     * iconContainer on every bind.
     */
    static class PortfolioPensionHolder {
        TextView nameView;
        TextView valueView;
        TextView titleView;
        TextView extraView;
        LinearLayout iconContainer;

        View bottomDivider;
        View groupDivider;
    }

    // 售罄产品样式
    static class SoldOutViewHolder extends PdtViewHolder {
        TextView soldOutView;
        View soldOutDivider;
    }

    // 已结清产品
    static class LiquidateViewHolder extends PdtViewHolder {
        View extraDivider;
        TextView rateHintView;
        TextView rateView;
        TextView rateUnitView;
        TextView annualRatePlusView;
        TextView durationHintView;
        TextView durationView;
        TextView durationUnitView;
        TextView buyView;
        LinearLayout nameLayout;
        TextView redBackgroundHintView;
        View bottomPlaceholder;
    }

    static class SuiXinBaoViewHolder extends PdtViewHolder {
        TextView suiXinBaoView;
        TextView suiXinBaoSubView;
        View suiXinBaoDivider;
    }

    /**
     * Used after a fund mask dialog is confirmed, to redraw the list and to supply the page name
     * for the product refetch.
     */
    private AbsProductListAdapter adapter;
    /**
     * Context for colours, created views and dialogs. Also the target of buyProduct when a sale
     * tag is tapped.
     */
    private BaseActivity activity;
    /**
     * Maps a tag string to a drawable id. It is filled once in the constructor and read by
     * bindTagIcon.
     */
    private HashMap<String, Integer> tagIcons = new HashMap<>();

    // 基金是否加密时使用
    private boolean fundInfoEnabled = true;

    /**
     * Tag keys are matched case-sensitively. "NewUser" is chosen for new-user products, and the
     * other keys are compared against recommend_flag.
     */
    public ProductInfoManager(BaseActivity activity, AbsProductListAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;

        tagIcons.put("NewUser", R.drawable.icon_new_user);
        tagIcons.put("HOT", R.drawable.icon_hot);
        tagIcons.put("RECO", R.drawable.icon_reco);
        tagIcons.put("VIP", R.drawable.icon_vip);
        tagIcons.put("NEW", R.drawable.icon_new);
        tagIcons.put("HOTTER", R.drawable.icon_hotter);
        tagIcons.put("PRIV", R.drawable.icon_priv);
    }

    /**
     * True only when an activity object exists and is not marked default. bindNameAndActivity and
     * bindHint both use it, so the activity line and the hint are never shown together.
     */
    private boolean hasActivity(Product product) {
        return product.activity != null && !product.activity.is_default;
    }

    /**
     * Looks up only these three fields. The subclass-specific views and the remaining base views
     * must be found by the caller.
     */
    void initViews(View view, BaseViewHolder holder) {
        holder.activityView = (TextView) view.findViewById(R.id.tv_activity);
        holder.bottomDivider = view.findViewById(R.id.list_item_bottom_divider);
        holder.groupDivider = view.findViewById(R.id.list_item_group_divider);
    }


    /**
     * When the product or its icon list is null, the method returns before touching the container,
     * so the container is left as it was.
     */
    void bindIcons(PdtViewHolder holder, Product product) {
        if (product == null || product.prod_list_icons == null) return;

        // Removes from the end until one child remains. For example, with 4 children it removes
        // indices 3, 2 and 1, keeping the first child from the layout.
        while (holder.iconContainer.getChildCount() > 1) {
            holder.iconContainer.removeViewAt(holder.iconContainer.getChildCount() - 1);
        }

        for (String url : product.prod_list_icons) {
            // Null or empty URLs are skipped, so they add no blank icon.
            if (TextUtils.isEmpty(url)) continue;

            ImageView icon = new ImageView(activity);

            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            iconParams.gravity = Gravity.CENTER_VERTICAL;
            // LayoutParams margins are in pixels, so this is 5 px regardless of screen density.
            iconParams.leftMargin = 5;
            icon.setLayoutParams(iconParams);
            // MATRIX with no matrix set draws the image at its intrinsic size from the top-left,
            // without scaling it to the view.
            icon.setScaleType(ImageView.ScaleType.MATRIX);

            Util.loadImage(icon, url);

            holder.iconContainer.addView(icon);
        }
    }

    /**
     * Three states. Sold out shows the short tag, grey and not clickable. On sale but not sellable
     * shows a grey tag whose tap shows sell_tag_detail. Sellable shows a red tag whose tap buys
     * and tracks. The value, extra and added-rate colours follow only is_sell_out, not can_sell.
     */
    void bindSellButton(PdtViewHolder holder, final Product product) {
        if (product.is_sell_out) {
            holder.sellTagView.setVisibility(View.VISIBLE);
            holder.sellTagView.setText(product.sell_tag_short);
            // Clears any listener left from a recycled row. View.setOnClickListener marks the view
            // clickable even when passed null, so setClickable(false) must come after it.
            holder.sellTagView.setOnClickListener(null);
            holder.sellTagView.setClickable(false);
            holder.sellTagView.setTextColor(ContextCompat.getColor(activity, R.color.color_999999));
            holder.sellTagView.setBackgroundResource(R.drawable.bg_pdt_for_sale_disabled);

            holder.valueView.setTextColor(Util.getColorSafe(activity, R.color.color_363636));
            holder.extraView.setTextColor(Util.getColorSafe(activity, R.color.b_grey));
            holder.addedRateView.setBackgroundResource(R.drawable.grey_rectangle_solid);
        } else {
            // The enabled look set here is overridden below when can_sell is false. The later
            // setOnClickListener call makes the view clickable again after a previous sold-out
            // bind.
            holder.sellTagView.setVisibility(View.VISIBLE);
            holder.sellTagView.setText(product.sell_tag);
            holder.sellTagView.setTextColor(ContextCompat.getColor(activity, R.color.color_e81532));
            holder.sellTagView.setBackgroundResource(R.drawable.bg_pdt_for_sale_enabled);

            holder.valueView.setTextColor(Util.getColorSafe(activity, R.color.color_e81532));
            holder.extraView.setTextColor(Util.getColorSafe(activity, R.color.color_e81532));
            holder.addedRateView.setBackgroundResource(R.drawable.red_rectangle_solid);

            if (!product.can_sell) {
                holder.sellTagView.setBackgroundResource(R.drawable.bg_pdt_for_sale_disabled);
                holder.sellTagView.setTextColor(Util.getColorSafe(activity, R.color.color_999999));

                holder.sellTagView.setOnClickListener((view) -> {
                    // With an empty detail string the tap does nothing.
                    if (!TextUtils.isEmpty(product.sell_tag_detail)) {
                        DialogUtil.createAlertBuilder(activity)
                                .setMessage(product.sell_tag_detail)
                                .setPositiveButton(R.string.bt_confirm, null)
                                .show();
                    }
                });
            } else {
                holder.sellTagView.setBackgroundResource(R.drawable.bg_pdt_for_sale_enabled);
                holder.sellTagView.setTextColor(Util.getColorSafe(activity, R.color.color_e81532));

                holder.sellTagView.setOnClickListener((view) -> {
                    activity.buyProduct(product);

                    // The tracking event fires after buyProduct is called, using the product name
                    // plus a fixed suffix as its label.
                    TrackingUtil.onEvent(activity, "Click", product.name + "-立即购买", TrackingUtil.productParams(product));
                });
            }
        }
    }

    /**
     * Binds the liquidated-row sale tag. One listener is attached in both cases and branches on
     * can_sell when tapped: it buys and tracks, or it shows the detail dialog when there is detail
     * text. valueView turns red or grey together with the tag.
     */
    void bindLiquidate(LiquidateViewHolder holder, final Product product) {
        holder.sellTagView.setVisibility(View.VISIBLE);
        holder.sellTagView.setText(product.sell_tag);
        View.OnClickListener listener = (view) -> {
            if (product.can_sell) {
                activity.buyProduct(product);

                TrackingUtil.onEvent(activity, "Button", "Click", "立即购买-" + product.name, TrackingUtil.productParams(product));
            } else {
                if (!TextUtils.isEmpty(product.sell_tag_detail)) {
                    DialogUtil.createAlertBuilder(activity)
                            .setMessage(product.sell_tag_detail)
                            .setPositiveButton(R.string.bt_confirm, null)
                            .show();
                }
            }
        };
        if (product.can_sell) {
            holder.sellTagView.setBackgroundResource(R.drawable.bg_pdt_for_sale_enabled);
            holder.sellTagView.setTextColor(Util.getColorSafe(activity, R.color.color_e81532));

            holder.valueView.setTextColor(Util.getColorSafe(activity, R.color.color_e81532));
        } else {
            holder.sellTagView.setBackgroundResource(R.drawable.bg_pdt_for_sale_disabled);
            holder.sellTagView.setTextColor(Util.getColorSafe(activity, R.color.color_999999));

            holder.valueView.setTextColor(Util.getColorSafe(activity, R.color.color_999999));
        }
        holder.sellTagView.setOnClickListener(listener);
    }

    /**
     * New-user status takes precedence over recommend_flag. A null or unknown flag, or one in a
     * different case such as "hot", hides the icon with INVISIBLE, which keeps its space in the
     * layout.
     */
    void bindTagIcon(BaseViewHolder holder, Product product) {
        String tag;
        if (product.isNewUser()) {
            tag = "NewUser";
        } else {
            tag = product.recommend_flag;
        }
        if (tagIcons.containsKey(tag)) {
            holder.tagIcon.setImageResource(tagIcons.get(tag));
            holder.tagIcon.setVisibility(View.VISIBLE);
        } else {
            holder.tagIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the name, chooses between the item divider and the group divider, and shows the
     * activity description with an icon when hasActivity is true.
     */
    void bindNameAndActivity(BaseViewHolder holder, Product product) {
        // Bind name
        holder.nameView.setText(product.name);

        // The last item of a group hides the item divider with INVISIBLE, so its height is kept,
        // and shows the group divider.
        if (product.isGroupLast) {
            holder.bottomDivider.setVisibility(View.INVISIBLE);
            holder.groupDivider.setVisibility(View.VISIBLE);
        } else {
            holder.bottomDivider.setVisibility(View.VISIBLE);
            holder.groupDivider.setVisibility(View.GONE);
        }

        // Bind activity
        if (hasActivity(product)) {
            holder.activityView.setVisibility(View.VISIBLE);
            holder.activityView.setText(product.activity.description);

            // Set optional icon.
            if (product.is_sell_out) {
                holder.activityView.setTextColor(Util.getColorSafe(activity, R.color.color_999999));
                holder.activityView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_yunying_sold_out, 0, 0, 0);
            } else {
                holder.activityView.setTextColor(Util.getColorSafe(activity, R.color.color_ec4c00));
                holder.activityView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_yunying_normal, 0, 0, 0);
            }
            // When an icon URL is given, the downloaded bitmap replaces the default left drawable
            // once it arrives. On failure the default icon set above stays.
            if (!TextUtils.isEmpty(product.activity.icon_url)) {
                Util.fetchImage(product.activity.icon_url, new BaseImageListener() {
                    @Override
                    protected void onImageLoaded(Bitmap bitmap) {
                        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
                        holder.activityView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                    }

                    @Override
                    protected void onImageFailed() {

                    }
                });
            }

        } else {
            holder.activityView.setVisibility(View.GONE);
        }
    }

    /**
     * Only hides the group divider, and only for a group's last row. When isGroupLast is false,
     * its visibility is left unchanged. The null check covers layouts without a group divider.
     */
    void hideGroupDivider(BaseViewHolder holder, boolean isGroupLast) {
        if (holder.groupDivider != null
                && isGroupLast) {
            holder.groupDivider.setVisibility(View.GONE);

        }
    }

    /**
     * Moves the second key/value column to start at half the screen width, for example a 540 px
     * left margin on a 1080 px wide screen. The casts require both views to sit in a
     * RelativeLayout, or a ClassCastException is thrown.
     */
    private void adjustMargins(PdtViewHolder holder) {
        if (holder == null) return;
        // Adjust margins
        int margin = DisplayMetricsUtil.getScreenWidth() / 2;
        RelativeLayout.LayoutParams valueLp = (RelativeLayout.LayoutParams) holder.valueView2.getLayoutParams();
        RelativeLayout.LayoutParams keyLp = (RelativeLayout.LayoutParams) holder.keyView2.getLayoutParams();

        valueLp.leftMargin = margin;
        keyLp.leftMargin = margin;
    }

    /**
     * Fills up to two key/value columns from product_list_items and then applies the annual-rate
     * override and the added-rate badge.
     */
    void bindProductItems(PdtViewHolder holder, Product product) {
        adjustMargins(holder);

        // With no items, the first key and value become INVISIBLE, so the row keeps its height.
        // The first extra and the whole second column become GONE.
        if (product.product_list_items == null) {
            holder.keyView.setVisibility(View.INVISIBLE);
            holder.valueView.setVisibility(View.INVISIBLE);
            holder.extraView.setVisibility(View.GONE);

            holder.keyView2.setVisibility(View.GONE);
            holder.valueView2.setVisibility(View.GONE);
            holder.extraView2.setVisibility(View.GONE);
        } else {
            // An empty, non-null array matches neither branch, so all six views keep the state
            // from their previous bind.
            if (product.product_list_items.length > 0) {
                holder.keyView.setVisibility(View.VISIBLE);
                holder.valueView.setVisibility(View.VISIBLE);
                holder.extraView.setVisibility(View.VISIBLE);

                holder.keyView.setText(product.product_list_items[0].key);
                holder.valueView.setText(product.product_list_items[0].value);
                holder.extraView.setText(product.product_list_items[0].extra);

                // The second column is hidden here and shown again below only when a second item
                // exists.
                holder.keyView2.setVisibility(View.GONE);
                holder.valueView2.setVisibility(View.GONE);
                holder.extraView2.setVisibility(View.GONE);
            }

            if (product.product_list_items.length > 1) {
                holder.keyView2.setVisibility(View.VISIBLE);
                holder.valueView2.setVisibility(View.VISIBLE);
                holder.extraView2.setVisibility(View.VISIBLE);

                holder.keyView2.setText(product.product_list_items[1].key);
                holder.valueView2.setText(product.product_list_items[1].value);
                holder.extraView2.setText(product.product_list_items[1].extra);

                // For a bond fund, a value containing "+" turns red and any other value turns
                // green. Other fund types keep their previous colour, and non-fund products use
                // dark grey.
                if (product.isFund()) {
                    if ("bondFund".equalsIgnoreCase(product.fund_type)) {

                        if (product.product_list_items[1].value.contains("+")) {//包含正号加红色
                            holder.valueView2.setTextColor(Util.getColorSafe(activity, R.color.g_red));
                        } else {//其他
                            holder.valueView2.setTextColor(Util.getColorSafe(activity, R.color.i_green));
                        }
                    }
                } else {
                    holder.valueView2.setTextColor(Util.getColorSafe(activity, R.color.color_363636));
                }


            }
        }

        // annual_rate_info replaces the first column's value text set from product_list_items[0].
        if (product.annual_rate_info != null) {
            holder.valueView.setText(product.annual_rate_info.annual_rate_str);

            // Badge visibility is decided by the image string, but the badge text comes from
            // added_annual_rate_str.
            if (!TextUtils.isEmpty(product.annual_rate_info.img_added_annual_rate_str)) {
                holder.addedRateView.setVisibility(View.VISIBLE);
                SpannableString mSpanStr = new SpannableString(product.annual_rate_info.added_annual_rate_str);
                holder.addedRateView.setText(mSpanStr);
                holder.addedRateView.setTextColor(Util.getColorSafe(activity, R.color.white));
            } else {
                holder.addedRateView.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(product.annual_rate_info.img_added_annual_rate_str)) {
                // Once the image arrives, it becomes the badge background, replacing the red or
                // grey rectangle set by bindSellButton. On failure the rectangle stays.
                Util.fetchImage(product.annual_rate_info.img_added_annual_rate_str, new BaseImageListener() {

                    @Override
                    protected void onImageLoaded(Bitmap bitmap) {
                        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
                        ViewCompat.setBackground(holder.addedRateView, drawable);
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
     * The slogan is red when the product is sold out or not sellable and grey otherwise. An empty
     * slogan hides the view with GONE.
     */
    void bindSlogan(BaseViewHolder holder, Product product) {
        if (!TextUtils.isEmpty(product.slogan)) {
            holder.sloganView.setVisibility(View.VISIBLE);
            holder.sloganView.setText(product.slogan);
            if (product.is_sell_out || !product.can_sell) {
                holder.sloganView.setTextColor(ContextCompat.getColor(activity, R.color.color_e81532));
            } else {
                holder.sloganView.setTextColor(ContextCompat.getColor(activity, R.color.color_999999));
            }
        } else {
            holder.sloganView.setVisibility(View.GONE);
        }
    }

    /**
     * Complements bindNameAndActivity and bindSlogan: the hint is shown only when neither an
     * activity line nor a slogan would be shown.
     */
    void bindHint(BaseViewHolder holder, Product product) {
        // Bind hint
        if (hasActivity(product) || !TextUtils.isEmpty(product.slogan)) {
            holder.hintView.setVisibility(View.GONE);
        } else {
            holder.hintView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the image whose URL is the value of the "img_url" item. The 0, 0 arguments give
     * Volley's image listener no default or error image.
     */
    void bindCrowdFundImage(CrowdFundViewHolder holder, Product product) {
        holder.imageView.setVisibility(View.VISIBLE);
        RequestManager.getImageLoader().get(KeyValueUtil.getValueByType(product.product_list_items, "img_url", KeyValueUtil.TypeEnum.VALUE), ImageLoader.getImageListener(holder.imageView, 0, 0));
    }

    /**
     * Each stat line joins the item's key and value with StringUtil.concatNonEmpty. When an item
     * is missing, that view keeps its previous text, but the progress bar is always reset.
     */
    void bindCrowdFundStats(CrowdFundViewHolder holder, Product product) {
        holder.sloganTextView.setText(product.slogan);

        KeyValue soldAmount = KeyValueUtil.findById(product.product_list_items, "sold_amount");
        if (soldAmount != null) {
            holder.soldAmountView.setText(StringUtil.concatNonEmpty(new CharSequence[]{soldAmount.key, soldAmount.value}));
        }
        KeyValue peopleCount = KeyValueUtil.findById(product.product_list_items, "people_count");
        if (peopleCount != null) {
            holder.peopleCountView.setText(StringUtil.concatNonEmpty(new CharSequence[]{peopleCount.key, peopleCount.value}));
        }
        KeyValue percent = KeyValueUtil.findById(product.product_list_items, "sold_percent");
        if (percent != null) {
            int p = 0;
            try {
                // For example, "45" gives 45, while "45.5" or a null extra throws
                // NumberFormatException and leaves 0.
                p = Integer.parseInt(percent.extra);
            } catch (NumberFormatException e) {
                // 非数字时按 0 处理
            }
            holder.progressBar.setProgress(p);
        } else {
            holder.progressBar.setProgress(0);
        }
    }

    /**
     * Binds a fund row. Depending on maskText and fundInfoEnabled, it shows either a mask prompt
     * or the real first value, either a red tappable prompt or the name in the status line, and up
     * to two labels.
     */
    void bindFund(final Context context, FundViewHolder holder, Product product) {
        if (holder == null || product == null) return;

        // The integer in maskText.extra chooses where the mask shows: 0 in the value area only, 1
        // in the status line only, 2 in both. Any other value shows neither, and the check applies
        // only while fundInfoEnabled is true.
        final KeyValue maskText = KeyValueUtil.findById(product.product_list_items, "mask_text");

        if (product.product_list_items != null && product.product_list_items.length > 0) {
            final KeyValue value1 = product.product_list_items[0];
            holder.titleView.setText(StringUtil.objectToString(value1.key));
            if (fundInfoEnabled && maskText != null
                    && (StringUtil.parseIntOrZero(maskText.extra) == 0 || StringUtil.parseIntOrZero(maskText.extra) == 2)) {
                holder.maskView.setText(maskText.key);
                holder.valueView.setVisibility(View.INVISIBLE);

                // Tapping the prompt tracks the tap and opens a confirm dialog with maskText.value
                // as its message. Confirm and cancel are each tracked.
                holder.maskView.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        TrackingUtil.onEvent(context, "Button", "Click", context.getString(R.string.label_show_fund_info));
                        DialogUtil.buildConfirmDialog(context, maskText.value,
                                context.getString(R.string.bt_confirm), context.getString(R.string.bt_cancel),
                                (DialogInterface dialog, int which) -> {
                                    TrackingUtil.onEvent(context, "Button", "Click", context.getString(R.string.label_show_fund_dialog_confirm));
                                    // The flag belongs to the whole manager, so after one confirm
                                    // every fund row is rebound unmasked. The user product list is
                                    // also refetched for the adapter's page.
                                    fundInfoEnabled = false;
                                    adapter.notifyDataSetChanged();
                                    ProductHttper.fetchUserProducts(adapter.getPageName());
                                },
                                (DialogInterface dialog, int which) -> {
                                    TrackingUtil.onEvent(context, "Button", "Click", context.getString(R.string.label_show_fund_dialog_cancel));
                                });
                    }
                });
            } else {
                // Unmasked state: maskView holds the value and valueView the extra, both in the
                // trend colour derived from the value.
                holder.maskView.setOnClickListener(null);
                int valueColor = Util.getTrendColor(context, value1.value);
                holder.maskView.setText(value1.value);
                holder.valueView.setText(value1.extra);
                holder.maskView.setTextColor(valueColor);
                holder.valueView.setTextColor(valueColor);
                holder.valueView.setVisibility(View.VISIBLE);

                // A money fund with a value above 0, such as "2.35", overrides the trend colour
                // with the named colour "g" on both views.
                if (product.isMoneyFund() && StringUtil.parseDoubleOrZero(value1.value) > 0) {
                    final int redColor = Util.getNamedColor(context, "g");
                    holder.maskView.setTextColor(redColor);
                    holder.valueView.setTextColor(redColor);
                    holder.maskView.setText(StringUtil.objectToString(value1.value));
                    holder.valueView.setText(StringUtil.objectToString(value1.extra));
                }
            }
        }

        // The status line shows the red mask prompt for codes 1 and 2. Its tap opens the same
        // confirm dialog as the value area.
        if (fundInfoEnabled && maskText != null
                && (StringUtil.parseIntOrZero(maskText.extra) == 2 || StringUtil.parseIntOrZero(maskText.extra) == 1)) {
            holder.statusView.setTextColor(Util.getColorSafe(context, R.color.g_red));
            holder.statusView.setText(maskText.key);


            holder.statusView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    TrackingUtil.onEvent(context, "Button", "Click", context.getString(R.string.label_show_fund_info));
                    DialogUtil.buildConfirmDialog(context, maskText.value,
                            context.getString(R.string.bt_confirm), context.getString(R.string.bt_cancel),
                            (DialogInterface dialog, int which) -> {
                                fundInfoEnabled = false;
                                TrackingUtil.onEvent(context, "Button", "Click", context.getString(R.string.label_show_fund_dialog_confirm));
                                adapter.notifyDataSetChanged();
                                ProductHttper.fetchUserProducts(adapter.getPageName());
                            }, (DialogInterface dialog, int which) -> {
                                TrackingUtil.onEvent(context, "Button", "Click", context.getString(R.string.label_show_fund_dialog_cancel));
                            });
                }
            });
        } else {
            holder.statusView.setTextColor(Util.getColorSafe(context, R.color.a_black));
            holder.statusView.setOnClickListener(null);
            // Comes after setOnClickListener(null), which would otherwise leave the view
            // clickable.
            holder.statusView.setClickable(false);
            holder.statusView.setText(product.name);
        }

        // Both label views are hidden first, so only labels actually present become visible.
        holder.iconView1.setVisibility(View.INVISIBLE);
        holder.iconView2.setVisibility(View.INVISIBLE);

        KeyValue value = KeyValueUtil.findById(product.product_list_items, "fund_icons");
        if (value != null && !TextUtils.isEmpty(value.value)) {
            // Only the first two labels are used. For example, "ABCDEFGHIJK,B,C" shows "ABCDEFGHI"
            // and "B".
            String[] labels = value.value.split(",");

            if (labels.length > 0) {
                holder.iconView1.setVisibility(View.VISIBLE);
                String label = labels[0];
                if (label.length() > 9) {
                    label = label.substring(0, 9);
                }
                holder.iconView1.setText(label);
            }

            if (labels.length > 1) {
                holder.iconView2.setVisibility(View.VISIBLE);
                String label = labels[1];
                if (label.length() > 9) {
                    label = label.substring(0, 9);
                }
                holder.iconView2.setText(label);
            }
        }
    }

    /**
     * Binds a portfolio or pension row: name, first item's title, value and extra in one trend
     * colour, all fund_icons labels, and the dividers.
     */
    void bindPortfolioPension(final Context context, PortfolioPensionHolder holder, Product product) {
        if (holder == null || product == null) return;

        holder.nameView.setText(product.name);

        if (product.product_list_items != null && product.product_list_items.length > 0) {
            final KeyValue value1 = product.product_list_items[0];
            holder.titleView.setText(StringUtil.objectToString(value1.key));
            int valueColor = Util.getTrendColor(context, value1.value);
            holder.valueView.setText(value1.value);
            holder.extraView.setText(value1.extra);
            holder.valueView.setTextColor(valueColor);
            holder.extraView.setTextColor(valueColor);
        }

        // The container is rebuilt on each bind. Unlike bindFund, every comma-separated label is
        // added and none is truncated.
        holder.iconContainer.removeAllViews();
        KeyValue value = KeyValueUtil.findById(product.product_list_items, "fund_icons");
        if (value != null && !TextUtils.isEmpty(value.value)) {
            String[] labels = value.value.split(",");
            for (String label : labels) {
                TextView iconView = createIconView(context, label);
                holder.iconContainer.addView(iconView);
            }
        } else {
            // With no labels, one invisible empty label keeps the container's height, so rows with
            // and without labels line up.
            TextView iconView = createIconView(context, "");
            iconView.setVisibility(View.INVISIBLE);
            holder.iconContainer.addView(iconView);
        }

        // Unlike bindNameAndActivity, the last item of a group removes the item divider with GONE
        // instead of keeping its space.
        if (product.isGroupLast) {
            holder.bottomDivider.setVisibility(View.GONE);
            holder.groupDivider.setVisibility(View.VISIBLE);
        } else {
            holder.bottomDivider.setVisibility(View.VISIBLE);
            holder.groupDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one grey, centred label view with a right margin for the portfolio icon row.
     */
    private TextView createIconView(Context context, String label) {
        TextView iconView = new TextView(context);

        // getDimensionPixelSize already returns pixels, so COMPLEX_UNIT_PX stops the size from
        // being scaled by density a second time.
        iconView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.font_12));
        iconView.setTextColor(Util.getColorSafe(context, R.color.c_light_grey));
        iconView.setGravity(Gravity.CENTER);
        iconView.setIncludeFontPadding(false);
        iconView.setAllCaps(false);
        iconView.setText(label);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        iconParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.dp_9);
        iconView.setLayoutParams(iconParams);

        return iconView;
    }
}
