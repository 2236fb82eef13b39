/*
 * Builds and refreshes the new-user task card. The card has an action button that either opens
 * login or buys a product by id, and a horizontal row of gift steps whose icons and arrows follow
 * each step's extra value. One root view is inflated on the first inflateView call and then
 * reused, so inflateView and updateBean both refill the same view. updateBean does nothing until
 * inflateView has run. Icons filled into the steps stay in giftIcons, so startAnimations and
 * stopAnimations can start or stop any GIF drawables among them.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.NewUserTaskBean;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

/**
 * 新手任务视图
 */

public class NewUserTaskInflater implements DataViewInflater<NewUserTaskBean> {

    /**
     * Created lazily by the first inflateView call and returned by every later call.
     */
    private View rootView;
    /**
     * Holds the gift icons indexed by step position, growing past three when needed, so
     * startAnimations and stopAnimations can reach them after filling.
     */
    private ImageView[] giftIcons = new ImageView[3];

    @Override
    public View inflateView(Context context, ViewGroup parentView, NewUserTaskBean inflaterBean) {
        // Later calls reuse this instance whatever parentView is passed. Adding it to a second
        // parent while it is still attached throws IllegalStateException.
        if (rootView == null) {
            rootView = LayoutInflater.from(context).inflate(R.layout.inflater_new_user_task2, parentView, false);
        }
        // 隐藏
        if (inflaterBean == null) {
            rootView.setVisibility(View.GONE);
        } else {
            rootView.setVisibility(View.VISIBLE);
            fillView(rootView, inflaterBean);
        }

        return rootView;
    }


    public void updateBean(NewUserTaskBean newUserTaskBean) {
        if (rootView == null) {
            return;
        }

        if (newUserTaskBean == null) {
            rootView.setVisibility(View.GONE);
            return;
        }

        // Unlike inflateView, which only checks the bean for null, this also hides the card when
        // steps or title is null.
        if (newUserTaskBean.steps == null || newUserTaskBean.title == null) {
            rootView.setVisibility(View.GONE);
        } else {
            rootView.setVisibility(View.VISIBLE);
            fillView(rootView, newUserTaskBean);
        }
    }

    private void fillView(View parentView, NewUserTaskBean newUserTaskBean) {
        if (parentView == null) {
            return;
        }
        // 更新button
        if (newUserTaskBean.button != null) {
            parentView.findViewById(R.id.bt_buy).setVisibility(View.VISIBLE);
            ((Button) parentView.findViewById(R.id.bt_buy)).setText(newUserTaskBean.button.key);
            parentView.findViewById(R.id.bt_buy).setOnClickListener(v -> {
                TrackingUtil.trackClick(parentView.getContext(), ((Button) parentView.findViewById(R.id.bt_buy)).getText().toString());
                // Logged-out users are sent to login. Otherwise the context is cast to
                // BaseActivity, so the card must sit in one, and button.value is read as the
                // product id through StringUtil.parseLongOrZero.
                if (!QxfApplication.isLogin()) {
                    parentView.getContext().startActivity(BaseActivity.createLoginIntent(parentView.getContext()));
                } else {
                    ((BaseActivity) parentView.getContext()).buyProductById(StringUtil.parseLongOrZero(newUserTaskBean.button.value), false);
                }
            });
        } else {
            parentView.findViewById(R.id.bt_buy).setVisibility(View.GONE);
        }
        // 更新任务进度
        if (newUserTaskBean.steps != null) {
            ((ViewGroup) parentView.findViewById(R.id.ll_steps)).removeAllViews();
            // Old step rows are always removed first. Steps are drawn only when there are at least
            // two, so a single step or an empty array leaves the row empty.
            if (newUserTaskBean.steps.length > 1) {
                addSteps(parentView.getContext(), (LinearLayout) parentView.findViewById(R.id.ll_steps), newUserTaskBean.steps);
            } else {
                int length = newUserTaskBean.steps.length;
            }

        }
    }

    private void addSteps(Context context, LinearLayout ll_steps, KeyValue[] steps) {
        // The array only grows. Slots beyond the current steps, or at null steps, keep icons from
        // an earlier fill.
        if (steps.length > giftIcons.length) {
            giftIcons = new ImageView[steps.length];
        }
        for (int i = 0; i < steps.length; i++) {
            KeyValue item = steps[i];
            // A null step adds no row, and its giftIcons slot is left as it was.
            if (item != null) {
                View view = LayoutInflater.from(context).inflate(R.layout.horizontal_step_unit2, ll_steps, false);
                giftIcons[i] = view.findViewById(R.id.iv_gift_icon);
                ImageView dottedArrow = view.findViewById(R.id.iv_icon_step_status);
                TextView bottomDesc = (TextView) view.findViewById(R.id.tv_bottom_desc);
                bottomDesc.setText(item.key);
                // 根据步骤状态更新icon
                if ("0".equalsIgnoreCase(item.extra)) {
                    bottomDesc.setTextColor(Util.getColorSafe(context, R.color.color_bbbbbb));
                    giftIcons[i].setImageDrawable(Util.getDrawableCompat(context, R.drawable.icon_gift_not_get));
                    dottedArrow.setImageDrawable(Util.getDrawableCompat(context, R.drawable.icon_arrow_uncomplete));
                } else if ("1".equalsIgnoreCase(item.extra)) {
                    bottomDesc.setTextColor(Util.getColorSafe(context, R.color.color_bbbbbb));
                    giftIcons[i].setImageDrawable(Util.getDrawableCompat(context, R.drawable.icon_gift_got));
                    dottedArrow.setImageDrawable(Util.getDrawableCompat(context, R.drawable.icon_arrow_completed));
                } else {
                    bottomDesc.setTextColor(Util.getColorSafe(context, R.color.brown_bright));
                    Util.loadGif(giftIcons[i], "file:///android_asset/icon_gift_to_get.gif");
                    dottedArrow.setImageDrawable(Util.getDrawableCompat(context, R.drawable.icon_arrow_completed));
                }
                // The first step hides its leading arrow and both placeholders. Each later step
                // gets zero width and weight 1, so the later steps share the remaining width
                // equally.
                if (i == 0) {
                    view.findViewById(R.id.placeholder_1).setVisibility(View.GONE);
                    view.findViewById(R.id.placeholder_2).setVisibility(View.GONE);
                    dottedArrow.setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.ll_item_container).setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                }
                ll_steps.addView(view);
            }
        }
    }


    /**
     * Only icons whose drawable is a GifDrawable are started. Empty slots and other drawables are
     * skipped.
     */
    public void startAnimations() {
        for (ImageView icon : giftIcons) {
            if (icon != null && icon.getDrawable() instanceof GifDrawable) {
                ((GifDrawable) icon.getDrawable()).start();
            }
        }
    }

    /**
     * Stops the same GIF drawables that startAnimations starts, skipping empty slots and other
     * drawables.
     */
    public void stopAnimations() {
        for (ImageView icon : giftIcons) {
            if (icon != null && icon.getDrawable() instanceof GifDrawable) {
                ((GifDrawable) icon.getDrawable()).stop();
            }
        }
    }

}
