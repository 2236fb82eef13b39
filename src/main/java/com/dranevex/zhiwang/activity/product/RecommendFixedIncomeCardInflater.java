/*
 * Binds one `Product` into a fixed-income recommend card. The card shows the name, an optional
 * name icon, two key/value/extra rows for annual rate and duration, and a safety line. It also has
 * a "more" link, a recommend flag image, bonus icons, and a buy button with click tracking. Most
 * fields come from `product_list_items`, looked up by id. `createView` inflates the layout and
 * delegates to `bindView`, which can also rebind an existing root. The shared `trackingName` field
 * is rewritten on each bind.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.http.BaseImageListener;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.util.BitmapResizeUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.Map;

public class RecommendFixedIncomeCardInflater extends AbsInflater {
    /**
     * Overwritten on every bindView. The buy and card click handlers use the value captured when
     * bound, not this field at click time.
     */
    String trackingName = "";

    /**
     * Views tied to optional items are filled or shown only when their item exists. Visibility is
     * reset both ways only for the description, bonus icons, "more" and the recommend flag.
     */
    @Override
    void bindView(final View root, final Product product, final Context context) {
        TextView topInfo = root.findViewById(R.id.tv_top_info);
        TextView keyName = root.findViewById(R.id.recommend_normal_key_1);
        TextView valueName = root.findViewById(R.id.recommend_normal_value_1);
        TextView extraName = root.findViewById(R.id.recommend_normal_extra_1);
        TextView keyValue = root.findViewById(R.id.recommend_normal_key_2);
        TextView valueValue = root.findViewById(R.id.recommend_normal_value_2);
        TextView extraValue = root.findViewById(R.id.recommend_normal_extra_2);

        TextView recommendName = root.findViewById(R.id.recommend_normal_name);
        final Button buyBtn = root.findViewById(R.id.btn_buy);
        TextView safetyDescription = root.findViewById(R.id.tv_safety_description);
        TextView tvMore = root.findViewById(R.id.tv_more);
        View flMoreContainer = root.findViewById(R.id.fl_more_container);
        ImageView imgRecommend = root.findViewById(R.id.img_recommend);
        LinearLayout bonusContainer = root.findViewById(R.id.recommend_bonus_container_1);
        LinearLayout bonusContainer2 = root.findViewById(R.id.recommend_bonus_container_2);

        // The tracking label is the key of the "tracking_name" item if present, else the product
        // name.
        KeyValue trackingKv = KeyValueUtil.findById(product.product_list_items, "tracking_name");
        if (trackingKv != null) {
            trackingName = trackingKv.key;
        } else {
            trackingName = product.name;
        }
        // The captured copy keeps each card's click labels tied to the product it was bound with.
        final String boundTrackingName = trackingName;

        if (TextUtils.isEmpty(product.description)) {
            recommendName.setVisibility(View.GONE);
        } else {
            recommendName.setVisibility(View.VISIBLE);
            recommendName.setText(product.description);
        }

        // Both containers are emptied before adding icons, so a rebind does not stack old icons.
        bonusContainer.removeAllViews();
        bonusContainer2.removeAllViews();

        if (product.product_list_icons != null && product.product_list_icons.length != 0) {
            // Icons go into the first container without a description, otherwise into the second.
            if (TextUtils.isEmpty(product.description)) {
                bonusContainer.setVisibility(View.VISIBLE);
                bonusContainer2.setVisibility(View.GONE);
                // The local now points at the first container, so the loop below fills whichever
                // container is visible. For example, with no description and two icon URLs, both
                // images go into the first container and the second stays hidden.
                bonusContainer2 = bonusContainer;
            } else {
                bonusContainer.setVisibility(View.GONE);
                bonusContainer2.setVisibility(View.VISIBLE);
            }
            ImageView iv;
            // Each URL gets its own wrap-content `ImageView` with FIT_XY scaling, added in array
            // order.
            for (String url : product.product_list_icons) {
                iv = new ImageView(context);
                iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                Util.loadImage(iv, url);
                bonusContainer2.addView(iv);
            }
        } else {
            bonusContainer.setVisibility(View.GONE);
            bonusContainer2.setVisibility(View.GONE);
        }

        topInfo.setText(StringUtil.objectToString(product.name));
        // The icon is fetched separately and placed left of the name once its bitmap arrives.
        KeyValue nameIcon = KeyValueUtil.findById(product.product_list_items, "name_icon");
        if (nameIcon != null) {
            loadImage(context, topInfo, StringUtil.objectToString(nameIcon.value));
        }

        // The key, value and extra of "annual_rate_info" fill the first column's three text views.
        KeyValue info = KeyValueUtil.findById(product.product_list_items, "annual_rate_info");
        if (info != null) {
            keyName.setText(StringUtil.objectToString(info.key));
            valueName.setText(StringUtil.objectToString(info.value));
            extraName.setText(StringUtil.objectToString(info.extra));
        }

        // The same three fields of "duration" fill the second column.
        info = KeyValueUtil.findById(product.product_list_items, "duration");
        if (info != null) {
            keyValue.setText(StringUtil.objectToString(info.key));
            valueValue.setText(StringUtil.objectToString(info.value));
            extraValue.setText(StringUtil.objectToString(info.extra));
        }

        // Shows the item's key with a safety icon; a tap opens the item's value as a URL.
        final KeyValue safetyDesc = KeyValueUtil.findById(product.product_list_items, "safety_desc");
        if (safetyDesc != null) {
            safetyDescription.setText(StringUtil.objectToString(safetyDesc.key));
            safetyDescription.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.icon_safety), null, null, null);
            safetyDescription.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    ContextUtil.openUrl(context, StringUtil.objectToString(safetyDesc.value));
                }
            });
        }

        // When present, both the container and its text are shown, and a tap logs an event and
        // switches to the first tab.
        final KeyValue more = KeyValueUtil.findById(product.product_list_items, "more");
        if (more != null) {
            flMoreContainer.setVisibility(View.VISIBLE);
            tvMore.setVisibility(View.VISIBLE);
            tvMore.setText(StringUtil.objectToString(more.key));
            flMoreContainer.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    TrackingUtil.onEvent(context, "Click", context.getString(R.string.string_look_more_normal_products));
                    ContextUtil.goToTabOne(context);
                }
            });
        } else {
            flMoreContainer.setVisibility(View.GONE);
            tvMore.setVisibility(View.GONE);
        }

        // The flag image URL is the item's value; without the item the image is hidden.
        KeyValue flagRecommend = KeyValueUtil.findById(product.product_list_items, "recommend_flag");
        if (flagRecommend != null) {
            imgRecommend.setVisibility(View.VISIBLE);
            Util.loadImage(imgRecommend, StringUtil.objectToString(flagRecommend.value));
        } else {
            imgRecommend.setVisibility(View.GONE);
        }

        // A disabled button does not deliver clicks, so `can_sell` false also blocks the purchase
        // handler.
        buyBtn.setText(StringUtil.objectToString(product.sell_tag));
        if (product.can_sell) {
            buyBtn.setEnabled(true);
        } else {
            buyBtn.setEnabled(false);
        }
        buyBtn.setOnClickListener(v -> {
            Map<String, String> map = TrackingUtil.productParams(product);
            // The position is read from the root's tag at click time, not at bind time.
            map.put("recommend_position", StringUtil.objectToString(root.getTag()));
            // The event label joins the tracking name, "-" and the button's current text with
            // `concatNonEmpty`.
            TrackingUtil.onEvent(context, "Click", StringUtil.concatNonEmpty(boundTrackingName, "-", buyBtn.getText().toString()), map);
            ((BaseActivity) context).buyProduct(product);
        });

        // A tap elsewhere on the card logs the tracking name plus a detail suffix and opens the
        // product detail by id; this also requires a `BaseActivity` context.
        root.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                TrackingUtil.onEvent(context, "Click", boundTrackingName + context.getString(R.string.product_detail_suffix), TrackingUtil.productParams(product));
                ((BaseActivity) context).openProductDetailById(product.product_id);
            }
        });
    }

    /**
     * Returns null for a null product; otherwise it inflates with no parent, so the root's XML
     * layout parameters are not applied.
     */
    @Override
    public View createView(Product product, Context context) {
        if (product == null) return null;
        View root = LayoutInflater.from(context).inflate(R.layout.layout_recommend_fixed_income_card, null);
        bindView(root, product, context);
        return root;
    }

    /**
     * On success, the bitmap is resized with `resizeToFullHd` and set as the text view's left
     * compound drawable. On failure nothing changes, and the name shows without an icon.
     */
    private void loadImage(final Context context, final TextView tv, String url) {
        Util.fetchImage(url, new BaseImageListener() {
            @Override
            protected void onImageLoaded(Bitmap bitmap) {
                bitmap = BitmapResizeUtil.resizeToFullHd(context, bitmap);
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }

            @Override
            protected void onImageFailed() {
            }
        });
    }
}
