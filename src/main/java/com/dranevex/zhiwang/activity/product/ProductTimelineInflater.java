/*
 * Builds a product's introduction section from its intro items, each sorted by an id and an extra
 * field. createView inflates the layout only when at least one item has id "intro", then passes it
 * to bindView. bindView fills three parts in turn: a timeline from the "procedure" items, intro
 * rows from "intro" items not marked "title", and one link row from the first "intro" item marked
 * "title". addIntroGroup turns each intro row into a text, picture or table view, chosen by its
 * extra value.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.pension.CoverActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.ProductTimelineView;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DisplayMetricsUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.List;

/**
 * <p/>
 * 产品时间轴.
 */
public class ProductTimelineInflater extends AbsInflater {

    @Override
    public View createView(Product product, final Context context) {
        // A product with only procedure items still gets null, since the check needs an "intro"
        // id; the caller then has no section to show.
        if (product == null || product.product_intro_items == null
                || product.product_intro_items.length == 0
                || !KeyValueUtil.containsId(product.product_intro_items, "intro")) {
            return null;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.layout_product_timeline, null);
        bindView(view, product, context);

        return view;
    }

    @Override
    void bindView(View layout, final Product product, final Context context) {
        FrameLayout timelineViewContainer = (FrameLayout) layout.findViewById(R.id.fl_timeline_container);
        ProductTimelineView tlv = (ProductTimelineView) layout.findViewById(R.id.product_timeline_view);
        LinearLayout productIntroContainer = (LinearLayout) layout.findViewById(R.id.linear_product_intro_container);
        View h5WrapperView = layout.findViewById(R.id.rl_h5_item_container);
        TextView h5ItemTitle = (TextView) layout.findViewById(R.id.tv_h5_title);
        TextView h5ItemExtra = (TextView) layout.findViewById(R.id.tv_h5_extra);

        //时间轴
        List<KeyValue> procedureItem = KeyValueUtil.filterById(product.product_intro_items, "procedure");
        // At a density of 1.5 or below the timeline gets the narrower margin_14 side padding;
        // denser screens get margin_24. Top and bottom padding are zero in both cases.
        if (DisplayMetricsUtil.getDensity(context) <= 1.5) {
            tlv.setPadding(context.getResources().getDimensionPixelOffset(R.dimen.margin_14), 0,
                    context.getResources().getDimensionPixelOffset(R.dimen.margin_14), 0);
        } else {
            tlv.setPadding(context.getResources().getDimensionPixelOffset(R.dimen.margin_24), 0,
                    context.getResources().getDimensionPixelOffset(R.dimen.margin_24), 0);
        }

        // With no procedure items the whole timeline frame is hidden. Otherwise keys and values go
        // in as two arrays of equal length built in the same order, so label i pairs with value i.
        if (procedureItem.isEmpty()) {
            timelineViewContainer.setVisibility(View.GONE);
        } else {
            timelineViewContainer.setVisibility(View.VISIBLE);
            tlv.setTexts(extractKeys(procedureItem), extractValues(procedureItem));
        }

        // Cleared here too because addIntroGroup, given an empty list, only hides the container
        // and returns, which would leave rows from an earlier bind in place.
        productIntroContainer.removeAllViews();

        //产品介绍信息
        List<KeyValue> introArr = KeyValueUtil.filter(product.product_intro_items, new KeyValueUtil.FilterCondition() {
            @Override
            public boolean matches(KeyValue item) {
                return TextUtils.equals("intro", item.id) &&
                        !TextUtils.equals("title", item.extra);
            }
        });
        addIntroGroup(context, productIntroContainer, introArr);

        //h5
        final List<KeyValue> introH5Arr = KeyValueUtil.filter(product.product_intro_items, new KeyValueUtil.FilterCondition() {
            @Override
            public boolean matches(KeyValue item) {
                return TextUtils.equals("intro", item.id) &&
                        TextUtils.equals("title", item.extra);
            }
        });
        if (introH5Arr == null || introH5Arr.size() <= 0) {
            h5WrapperView.setVisibility(View.GONE);
        } else {
            h5WrapperView.setVisibility(View.VISIBLE);
            // Only the first "title" item is shown; any further ones are ignored.
            final KeyValue h5Item = introH5Arr.get(0);
            h5ItemTitle.setText(StringUtil.objectToString(h5Item.key));
            // The row becomes clickable, with a forward arrow on the extra text, only when the
            // value is non-empty. That value is the URL opened on tap, and the tap is tracked with
            // the item key and the product name followed by "-产品介绍".
            if (!TextUtils.isEmpty(h5Item.value)) {
                h5ItemExtra.setVisibility(View.VISIBLE);
                h5ItemExtra.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.forward, 0);
                h5WrapperView.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        ContextUtil.openUrl(context, h5Item.value);
                        TrackingUtil.onEvent(context, "Button", "Click", h5Item.key, StringUtil.concatNonEmpty(new CharSequence[]{product.name, "-产品介绍"}), TrackingUtil.productParams(product));
                    }
                });
            } else {
                h5ItemExtra.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the keys in list order, or null for a null or empty list; bindView only calls it
     * with a non-empty list.
     */
    private String[] extractKeys(List<KeyValue> introArr) {
        if (introArr == null || introArr.isEmpty()) {
            return null;
        }

        String[] keys = new String[introArr.size()];
        for (int i = 0; i < introArr.size(); i++) {
            keys[i] = introArr.get(i).key;
        }
        return keys;
    }

    /**
     * Mirrors extractKeys for values, so both arrays line up index by index.
     */
    private String[] extractValues(List<KeyValue> introArr) {
        if (introArr == null || introArr.isEmpty()) {
            return null;
        }

        String[] values = new String[introArr.size()];
        for (int i = 0; i < introArr.size(); i++) {
            values[i] = introArr.get(i).value;
        }
        return values;
    }

    /**
     * 根据产品信息列表动态添加视图到容器（容器会被清空）.
     */
    private void addIntroGroup(Context context, ViewGroup container, List<KeyValue> introArr) {
        // An empty list hides the container and returns without clearing it; a non-empty one shows
        // the container and refills it from scratch.
        if (introArr == null || introArr.isEmpty()) {
            container.setVisibility(View.GONE);
            return;
        } else {
            container.setVisibility(View.VISIBLE);
            container.removeAllViews();
        }

        int introSize = introArr.size();
        // isOdd starts true and is flipped before each table row, so the first row gets false and
        // the rows alternate from there. tableIndex stays -1 until a table item is seen.
        boolean isOdd = true;
        LinearLayout table = null;
        int tableIndex = -1;

        for (int i = 0; i < introSize; i++) {
            KeyValue item = introArr.get(i);
            View childView;

            // The extra field picks the view type: "pic" items and any non-table value are added
            // straight to the container in list order, while every "table" item becomes a row
            // inside one shared table block.
            if (TextUtils.equals("pic", item.extra)) {
                childView = createPicItem(context, item);
                if (childView != null) {
                    container.addView(childView);
                }

            } else if (TextUtils.equals("table", item.extra)) {
                // The table block is built once, at the first table item, and tableIndex records
                // that item's position, which equals the count of items before it.
                if (table == null) {
                    table = new LinearLayout(context);
                    table.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    table.setOrientation(LinearLayout.VERTICAL);

                    table.setPadding(context.getResources().getDimensionPixelOffset(R.dimen.margin_15),
                            context.getResources().getDimensionPixelOffset(R.dimen.margin_10),
                            context.getResources().getDimensionPixelOffset(R.dimen.margin_15),
                            context.getResources().getDimensionPixelOffset(R.dimen.margin_25));

                    tableIndex = i;
                }
                isOdd = !isOdd;
                childView = createTableRow(context, item, isOdd);
                if (childView != null) {
                    table.addView(childView);
                }

            } else {
                childView = createTextItem(context, item);
                if (childView != null) {
                    container.addView(childView);
                }
            }
        }

        // The table is added last but inserted at tableIndex. For items [text, table, pic, table],
        // tableIndex is 1; text and pic land at 0 and 1, and inserting at 1 gives text, table with
        // two rows, pic.
        if (tableIndex >= 0) {
            container.addView(table, tableIndex);
        }
    }

    /**
     * Shows the key as the hint and the value as the content. It returns null without a context or
     * item, and addIntroGroup skips a null view.
     */
    private View createTextItem(Context context, final KeyValue item) {
        if (context == null || item == null) {
            return null;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.layout_product_intro_text, null);
        TextView tvHint = (TextView) view.findViewById(R.id.tv_intro_hint);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_intro_content);

        tvHint.setText(StringUtil.objectToString(item.key));
        tvContent.setText(StringUtil.objectToString(item.value));

        // A non-empty icon adds a grey description drawable to the right of the content. Tapping
        // the content then opens CoverActivity with the item's key and icon.
        if (!TextUtils.isEmpty(item.icon)) {
            tvContent.setCompoundDrawablesWithIntrinsicBounds(null, null, Util.getDrawableCompat(context, R.drawable.icon_description_grey), null);
            tvContent.setCompoundDrawablePadding(Util.getDimensionPixels(R.dimen.margin_5));

            tvContent.setOnClickListener(v -> context.startActivity(CoverActivity.createIntent(context, item.key, item.icon)));
        }

        return view;
    }

    /**
     * The picture is loaded from the item's key, not its value.
     */
    private View createPicItem(Context context, KeyValue item) {
        if (context == null || item == null) {
            return null;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.layout_product_intro_pic, null);
        ImageView ivPic = (ImageView) view.findViewById(R.id.img_product_intro);

        Util.loadImage(ivPic, StringUtil.objectToString(item.key));

        return view;
    }

    /**
     * Puts the key on the left and the value on the right. isOdd true gives color_f7f7f7 and false
     * gives color_eef5fa, so the first row added by addIntroGroup is color_eef5fa.
     */
    private View createTableRow(Context context, KeyValue item, boolean isOdd) {
        if (context == null || item == null) {
            return null;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.layout_product_intro_table, null);
        View tabcontainer = view.findViewById(R.id.fl_tab_container);
        if (isOdd) {
            tabcontainer.setBackgroundColor(ContextCompat.getColor(context, R.color.color_f7f7f7));
        } else {
            tabcontainer.setBackgroundColor(ContextCompat.getColor(context, R.color.color_eef5fa));
        }

        TextView tvKey = (TextView) view.findViewById(R.id.tv_table_left);
        TextView tvValue = (TextView) view.findViewById(R.id.tv_table_right);

        tvKey.setText(StringUtil.objectToString(item.key));
        tvValue.setText(StringUtil.objectToString(item.value));

        return view;
    }

}
