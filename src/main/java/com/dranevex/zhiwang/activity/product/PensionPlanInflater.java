/*
 * Builds the pension-plan card from the product's intro items whose id is "plan". createView
 * filters those items, inflates the layout, stores the list as the view tag and then calls
 * bindView. bindView sorts each item by its extra field into a title, a linked description, a
 * web-page link or one of several amount cells. The title, description and link rows are hidden
 * when their item is absent, and the amount row is rebuilt on each bind. Clicks open the item's
 * value as a URL, except the title's right text, which falls back to the pension calculator when
 * the value is empty.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 养老计划
 */
public class PensionPlanInflater extends AbsInflater {
    @Override
    public View createView(Product product, Context context) {
        // Returning null here and below, when no "plan" items exist, means no card is produced at
        // all rather than an empty one.
        if (product == null || product.product_intro_items == null) {
            return null;
        }
        List<KeyValue> filterList = KeyValueUtil.filterById(product.product_intro_items, "plan");
        if (filterList == null || filterList.size() == 0) {
            return null;
        }

        // Inflated without a parent, so the caller decides where and how the card is attached.
        View view = LayoutInflater.from(context).inflate(R.layout.view_pension_plan_inflater, null);
        // bindView falls back to this tag when the product gives no list, so the tag is set
        // before bindView runs.
        view.setTag(filterList);
        bindView(view, product, context);
        return view;
    }

    /**
     * Can run again on an existing view. Every section explicitly sets its visibility, so a rebind
     * with fewer items hides what an earlier bind showed.
     */
    @Override
    void bindView(View view, Product product, Context context) {
        TextView tvTitle = view.findViewById(R.id.tv_title_left);
        TextView tvTitleRight = view.findViewById(R.id.tv_title_right);
        LinearLayout uniteLayout = view.findViewById(R.id.linear_pension_plan_amount_container);
        TextView tvContent = view.findViewById(R.id.tv_pension_plan_content);
        TextView tvH5 = view.findViewById(R.id.tv_pension_plan_h5);
        KeyValue titleItem = null;
        KeyValue contentItem = null;
        KeyValue h5Item = null;
        List<KeyValue> amountItem = new ArrayList<>();
        // The list comes from the product passed in; when it gives none, the tag stored by
        // createView is used, and the loop below depends on it.
        List<KeyValue> tagObj = (product == null || product.product_intro_items == null) ? null
                : KeyValueUtil.filterById(product.product_intro_items, "plan");
        if (tagObj == null) {
            tagObj = (List<KeyValue>) view.getTag();
        } else {
            view.setTag(tagObj);
        }

        // Items are sorted by extra. For "content", "title" and "h5", only the last matching item
        // is kept. An empty or null extra adds the item to the amount list in order, and any other
        // extra is dropped. For example, extras [title, "", "", h5] give a title, two amount cells
        // and a link.
        for (KeyValue keyValue : tagObj) {
            if (TextUtils.equals("content", keyValue.extra)) {//文字描述
                contentItem = keyValue;
            } else if (TextUtils.equals("title", keyValue.extra)) {//标题
                titleItem = keyValue;
            } else if (TextUtils.equals("h5", keyValue.extra)) {//跳入html
                h5Item = keyValue;
            } else if (TextUtils.isEmpty(keyValue.extra)) {//对应金额
                amountItem.add(keyValue);
            }
        }

        //绑定标题
        if (titleItem != null) {
            view.findViewById(R.id.fl_title_container).setVisibility(View.VISIBLE);
            bindTitle(context, tvTitle, tvTitleRight, titleItem);
        } else {
            view.findViewById(R.id.fl_title_container).setVisibility(View.GONE);
        }

        //绑定内容
        if (contentItem != null) {
            tvContent.setVisibility(View.VISIBLE);
            // The content item's value is the address opened when the linked text is tapped, and
            // each tap is also logged as a click event.
            final String url = contentItem.value;
            // The key text, the link color and the click listener go to StringFormatUtil.linkify,
            // and its result becomes the description text.
            tvContent.setText(StringFormatUtil.linkify(tvContent, contentItem.key, R.color.f_link, context, new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    TrackingUtil.onEvent(context, "Click", context.getString(R.string.pension_data_predict_desc));
                    ContextUtil.openUrl(context, url);
                }

            }));
        } else {
            tvContent.setVisibility(View.GONE);
        }

        //绑定H5
        if (h5Item != null) {
            tvH5.setVisibility(View.VISIBLE);
            bindClickableItem(context, tvH5, h5Item);
        } else {
            tvH5.setVisibility(View.GONE);
        }

        //绑定明确金额
        addAmountItems(context, uniteLayout, amountItem);
    }

    /**
     * Shows key as the title and unit as the right text. When unit is empty the right text is
     * hidden and gets no click listener. On click, a non-empty value is opened as a URL; otherwise
     * the pension calculator opens, which requires context to be a BaseActivity or the cast throws
     * ClassCastException.
     */
    private void bindTitle(final Context context, TextView tvTitle, TextView tvTitleRight, final KeyValue value) {
        tvTitle.setText(value.key);
        tvTitleRight.setText(value.unit);
        if (TextUtils.isEmpty(value.unit)) {
            tvTitleRight.setVisibility(View.GONE);
        } else {
            tvTitleRight.setVisibility(View.VISIBLE);
            tvTitleRight.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if(!TextUtils.isEmpty(value.value)){
                        ContextUtil.openUrl(context,value.value);
                    }else {
                        ContextUtil.openPensionCalculate((BaseActivity) context,0L,false,true);
                    }
                }
            });
        }
    }


    /**
     * Shows the item's key as the link text; each tap logs a click event and opens the item's
     * value as a URL.
     */
    private void bindClickableItem(Context context, TextView tvH5, final KeyValue plan_h5) {
        tvH5.setText(plan_h5.key);
        tvH5.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                TrackingUtil.onEvent(context, "Click", context.getString(R.string.invest_plan_desc));
                ContextUtil.openUrl(context, plan_h5.value);
            }
        });
    }


    /**
     * Each amount becomes an equal-width cell. The value is shown with its color tags applied in
     * the red color, and the key is shown as the cell's description.
     */
    private void addAmountItems(final Context context, LinearLayout layout, List<KeyValue> planItems) {
        if (planItems == null || planItems.isEmpty()) {
            layout.setVisibility(View.GONE);
            return;
        }
        layout.setVisibility(View.VISIBLE);
        // Clears cells from an earlier bind so rebinding does not append duplicates.
        layout.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        for (int i = 0, size = planItems.size(); i < size; i++) {
            View view = layoutInflater.inflate(R.layout.view_pension_amount, layout, false);
            TextView tvAmount = view.findViewById(R.id.tv_pension_amount);
            TextView tvAmountDescription = view.findViewById(R.id.tv_pension_amount_des);
            tvAmount.setText(StringFormatUtil.applyColorTags(planItems.get(i).value, Util.getColorSafe(context, R.color.g_red)));
            tvAmountDescription.setText(planItems.get(i).key);

            // Zero width with weight 1 makes the cells split the row evenly.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            view.setLayoutParams(params);
            layout.addView(view);

            // A 1-pixel divider goes only between neighbouring cells, never after the last, so n
            // amounts give 2n-1 children; three amounts give five. The divider's height comes from
            // margin_25 and it is centred vertically.
            if (i < (size - 1)) {
                View verticalView = new View(context);
                int height = context.getResources().getDimensionPixelOffset(R.dimen.margin_25);
                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(1, height);
                linearLayoutParams.gravity = Gravity.CENTER_VERTICAL;
                verticalView.setLayoutParams(linearLayoutParams);
                verticalView.setBackgroundColor(Util.getColorSafe(context, R.color.v_divider));
                layout.addView(verticalView);
            }
        }


    }
}
