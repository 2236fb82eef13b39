/*
 * Builds and refreshes a product-detail section with one tappable choice per deposit plan, a grid
 * of key/value rows for the selected plan, and that plan's picture. createView inflates the
 * layout, stores its widgets in a ViewHolder set as the root's tag, and calls bindView. bindView
 * rebuilds one equally weighted choice per plan. Selecting a choice restyles all choices and swaps
 * the shared attrs array that the grid adapter reads. It also fetches the plan image into the
 * graphic, and copies the sell tag and plan id onto an optional external Button given through
 * setSelectedButton.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.DepositPerMonthBean;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.http.BaseImageListener;
import com.dranevex.zhiwang.ui.AutoHeightGridView;
import com.dranevex.zhiwang.util.BitmapResizeUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.Util;

public class ZQBDepositPlanInflater extends AbsInflater {

    /**
     * Rows of the currently selected plan, written only by updateChoiceStyle and read by
     * AttrsAdapter; null until a plan is selected, which makes the grid show zero rows.
     */
    private KeyValue[] attrs;
    /**
     * May be null, in which case selecting a plan only changes this section; once set, each later
     * selection overwrites its text and tag.
     */
    private Button selectedButton;

    @Override
    public View createView(Product product, Context context) {
        // Returns null instead of an empty view when there is nothing to show, so callers must
        // handle a null result.
        if (product == null || product.zanqianbao == null || product.zanqianbao.plans == null || product.zanqianbao.plans.length == 0) {
            return null;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.zanqianbao_earnings_layout, null);
        view.setLayoutParams(createVerticalMarginParams(context));

        ViewHolder holder = new ViewHolder();
        holder.gridView = (AutoHeightGridView) view.findViewById(R.id.product_detail_grid_view);
        holder.adapter = new AttrsAdapter(context);
        holder.gridView.setAdapter(holder.adapter);
        holder.dueChoiceParent = (LinearLayout) view.findViewById(R.id.zanqianbao_due_choice_parent);
        holder.graphic = (ImageView) view.findViewById(R.id.zanqianbao_earnings_graphic);
        // bindView reads this tag back and casts it, so it expects a view built by this method.
        view.setTag(holder);

        bindView(view, product, context);
        return view;
    }

    @Override
    protected void bindView(View view, Product product, Context context) {
        if (view == null) {
            return;
        }

        // Hiding the section rather than dropping it lets a reused view disappear when the product
        // has no plans.
        if (product == null || product.zanqianbao == null || product.zanqianbao.plans == null || product.zanqianbao.plans.length == 0) {
            view.setVisibility(View.GONE);
            return;
        }

        view.setVisibility(View.VISIBLE);

        ViewHolder holder = (ViewHolder) view.getTag();
        DepositPerMonthBean zaqianbao = product.zanqianbao;
        DepositPerMonthBean.DepositPlan[] plans = product.zanqianbao.plans;
        // add due choice
        holder.dueChoiceParent.removeAllViews();
        // Choices are cleared just before this loop so a rebind does not append a second set;
        // children follow the order of the plans array.
        for (int index = 0; index < plans.length; index++) {
            View planView = createPlanView(zaqianbao, plans[index], holder, context);
            holder.dueChoiceParent.addView(planView);
        }
    }

    private View createPlanView(DepositPerMonthBean zaqianbao, final DepositPerMonthBean.DepositPlan plan, final ViewHolder holder, final Context context) {
        View container = LayoutInflater.from(context).inflate(R.layout.zanqianbao_due_choice_layout, null);
        final TextView choice = (TextView) container.findViewById(R.id.zanqianbao_due_choice);
        choice.setText(plan.prod_intro_choose_tag);
        // View IDs serve only as distinct tag keys here, carrying picture URL, sell tag and plan
        // id; updateChoiceStyle reads each back with the same key.
        choice.setTag(R.id.zanqianbao_due_choice_parent, plan.prod_intro_pic);
        choice.setTag(R.id.zanqianbao_earnings_graphic, plan.sell_tag);
        choice.setTag(R.id.zanqianbao_due_choice, plan.plan_id);
        // initial selected
        if (zaqianbao.selected_plan_id == plan.plan_id) {
            // Only a plan whose id equals selected_plan_id starts highlighted; if none match,
            // nothing is highlighted and attrs keeps whatever an earlier selection left there.
            updateChoiceStyle(choice, true, holder.graphic, plan.intro_tips, holder, context);
        }

        choice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // iterator every button
                for (int index = 0; index < holder.dueChoiceParent.getChildCount(); index++) {
                    // Every choice, the clicked one included, is reset to the unselected style
                    // first; the intro_tips passed in this loop go unused because the unselected
                    // branch ignores attrs.
                    View child = holder.dueChoiceParent.getChildAt(index);
                    TextView button = (TextView) child.findViewById(R.id.zanqianbao_due_choice);
                    updateChoiceStyle(button, false, holder.graphic, plan.intro_tips, holder, context);
                }
                // Runs on every click, so tapping the already selected plan reloads its rows and
                // fetches its image again.
                updateChoiceStyle((TextView) view, true, holder.graphic, plan.intro_tips, holder, context);
                return;
            }

        });
        // Zero width with weight 1 splits the row evenly, e.g. three plans each take a third of
        // the width.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;
        container.setLayoutParams(layoutParams);
        container.requestLayout();
        return container;
    }

    /**
     * The attrs parameter shadows the field; the selected branch copies it into the field before
     * telling the grid to reload.
     */
    private void updateChoiceStyle(TextView button, boolean selected, final ImageView graphic, KeyValue[] attrs, ViewHolder holder, Context context) {
        if (selected) {
            this.attrs = attrs;
            holder.adapter.notifyDataSetChanged();
            button.setTextColor(Util.getColorSafe(context, R.color.white));
            button.setBackgroundResource(R.drawable.history_btn_pressed);
            String sellTag = (String) button.getTag(R.id.zanqianbao_earnings_graphic);
            // Text becomes the selected plan's sell tag and the tag becomes its plan id, both read
            // from the choice's own tags.
            if (selectedButton != null) {
                selectedButton.setText(sellTag);
                selectedButton.setTag(button.getTag(R.id.zanqianbao_due_choice));
            }
            final String url = (String) button.getTag(R.id.zanqianbao_due_choice_parent);
            // The bitmap arrives through the listener; on failure nothing changes and the graphic
            // keeps its previous image.
            Util.fetchImage(url, new BaseImageListener() {
                @Override
                protected void onImageLoaded(Bitmap bitmap) {
                    ViewGroup.LayoutParams params = graphic.getLayoutParams();
                    int widthMargin = 0;
                    if (params instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams vglayoutParams = (ViewGroup.MarginLayoutParams) params;
                        // Horizontal margins are summed, e.g. 16 px left and 16 px right give 32,
                        // passed as the width delta for resizing.
                        widthMargin = vglayoutParams.leftMargin + vglayoutParams.rightMargin;
                    }
                    Bitmap merged = BitmapResizeUtil.resizeByWidthDelta(graphic.getContext(), bitmap, widthMargin);
                    graphic.setImageBitmap(merged);
                }

                @Override
                protected void onImageFailed() {

                }
            });


        } else {
            // Unselected styling only changes colour and background; it does not touch attrs or
            // the graphic.
            button.setTextColor(Util.getColorSafe(context, R.color.c_light_grey));
            button.setBackgroundResource(R.drawable.history_btn_normal);
        }
    }

    /**
     * Widget references for the whole section, kept as the root view's tag.
     */
    class ViewHolder {
        LinearLayout dueChoiceParent;
        ImageView graphic;
        AutoHeightGridView gridView;
        AttrsAdapter adapter;
    }

    /**
     * Reads the outer attrs field directly rather than a copy, so it must be notified whenever
     * attrs is reassigned.
     */
    private class AttrsAdapter extends BaseAdapter {
        private Context context;

        AttrsAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return attrs != null ? attrs.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return getAttr(position);
        }

        public KeyValue getAttr(int position) {
            return attrs != null ? attrs[position] : null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return attrs != null ? position : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View retView;
            ViewHolder holder;
            // Rows are inflated once and recycled; the inner ViewHolder avoids repeated
            // findViewById calls.
            if (convertView == null) {
                holder = new ViewHolder();
                retView = LayoutInflater.from(context).inflate(R.layout.layout_key_value, null);
                holder.titleText = (TextView) retView.findViewById(R.id.tv_title_hint);
                holder.contentText = (TextView) retView.findViewById(R.id.tv_content_hint);
                holder.reminderIcon = (ImageView) retView.findViewById(R.id.iv_reminder_label);
                retView.setTag(holder);
            } else {
                retView = convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            final KeyValue keyValue = getAttr(position);
            holder.titleText.setText(keyValue.key);
            holder.contentText.setText(keyValue.value);

            // attention: convertView reuse / extra
            if (!TextUtils.isEmpty(keyValue.extra)) {
                holder.reminderIcon.setVisibility(View.VISIBLE);
                holder.reminderIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogUtil.buildMessageDialogRes(context, keyValue.extra, R.string.get_it, null);
                    }
                });
            } else {
                // The else branch resets both visibility and listener, so a recycled row that
                // earlier had extra text neither shows the icon nor opens the old dialog.
                holder.reminderIcon.setVisibility(View.GONE);
                holder.reminderIcon.setOnClickListener(null);
            }
            return retView;
        }

        /**
         * Shadows the outer ViewHolder inside this adapter; getView's holder variable refers to
         * this row holder.
         */
        private class ViewHolder {
            TextView titleText;
            TextView contentText;
            ImageView reminderIcon;
        }
    }

    /**
     * Must be called before a selection happens for that selection to reach the button; the
     * initial selection in bindView uses the value set at that moment.
     */
    void setSelectedButton (Button selectedButton) {
        this.selectedButton = selectedButton;
    }
}
