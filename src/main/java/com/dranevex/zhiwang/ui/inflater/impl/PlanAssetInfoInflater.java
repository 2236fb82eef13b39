/*
 * Renders an asset record's plan_asset_info array as a vertical stack of plan cards, one per
 * entry, rebuilt from scratch on every update. Each card reads keyed entries from the plan's infos
 * array. The name entry drives the title and its action link; amount with total_need, and each
 * detail entry, become info rows; percent drives a progress bar. Each asset of the plan becomes a
 * nested card whose buy tip sends taps to the host Callback for selling or a change-card check, or
 * shows a sell tip dialog.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.pension.CoverActivity;
import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PlanAssetInfo;
import com.dranevex.zhiwang.ui.CustomProgressBar;
import com.dranevex.zhiwang.ui.inflater.PortfolioAssetInflater;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.List;

public class PlanAssetInfoInflater extends PortfolioAssetInflater {

    /**
     * Holder filled per asset card by bindAssetCard and passed to Callback.onSellAsset; planName
     * comes from the plan's name entry and stays null when that entry is missing.
     */
    public static class ReturnInfo {
        public String name;
        public String buyTip;
        public String purchaseType;
        public String buyType;
        public String p2pProductId;
        public String planName;
    }

    /**
     * Host hooks for the card actions: onModifyPlan serves the modify_plan title link,
     * showChangeCardDialogIfNeeded stops a fund buy-tip tap when it returns true, and onSellAsset
     * handles a sellable asset.
     */
    public interface Callback {
        void onModifyPlan(Context assetItemView, AssetItemRecord record);

        boolean showChangeCardDialogIfNeeded();

        void onSellAsset(Context itemView, ReturnInfo info, AssetItemRecord record);
    }

    /**
     * May be null; each call site checks it, so without a callback the taps that depend on it do
     * nothing more.
     */
    private Callback callback;

    @Override
    protected View createView(Context context, ViewGroup parent, AssetItemRecord record) {
        LinearLayout container = new LinearLayout(context);
        container.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        container.setOrientation(LinearLayout.VERTICAL);
        return container;
    }

    @Override
    protected void updateView(AssetItemRecord record) {
        ViewGroup container = (ViewGroup) getItemView();
        // Clearing first keeps repeated updates from stacking duplicate cards; the loop needs a
        // non-null plan_asset_info, the same condition shouldShow checks.
        container.removeAllViews();
        for (PlanAssetInfo info : record.plan_asset_info) {
            View v = createPlanInfoView(container.getContext(), info, container, record);
            container.addView(v);
        }
    }

    @Override
    protected boolean shouldShow(AssetItemRecord record) {
        return record != null
                && record.plan_asset_info != null
                && record.plan_asset_info.length != 0;
    }

    private View createPlanInfoView(final Context context, PlanAssetInfo info,
            ViewGroup parent, final AssetItemRecord record) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.view_pension_plan_asset_info, parent, false);
        // The name entry is looked up before the null check on infos and reused below as each
        // asset's planName.
        KeyValue name = KeyValueUtil.findById(info.infos, "name");

        if (info.infos != null) {
            TextView title = (TextView) itemView.findViewById(R.id.title);
            TextView titleValue = (TextView) itemView.findViewById(R.id.title_value);
            TextView titleExtra = (TextView) itemView.findViewById(R.id.title_extra);
            if (name != null) {
                title.setText(name.key);
                // With extra show_history_investment, the value goes into the separate title_value
                // view, the icon text becomes the link label, and a tap opens the URL held in
                // unit; otherwise title_value is hidden and the value itself becomes the link
                // label.
                if ("show_history_investment".equalsIgnoreCase(name.extra)) {
                    titleValue.setVisibility(View.VISIBLE);
                    titleValue.setText(StringFormatUtil.applyColorTags(name.value, Util.getColorSafe(context, R.color.color_2798fd)));
                    titleExtra.setText(StringFormatUtil.applyColorTags(name.icon, Util.getColorSafe(context, R.color.color_2798fd)));
                    titleExtra.setOnClickListener(v -> {
                        TrackingUtil.trackClick(context, titleExtra.getText().toString());
                        ContextUtil.openUrl(context, name.unit);
                    });
                } else {
                    titleValue.setVisibility(View.GONE);
                    titleExtra.setText(StringFormatUtil.applyColorTags(name.value, Util.getColorSafe(context, R.color.color_2798fd)));
                }
                // The branch above sets a listener only for show_history_investment, so a
                // modify_plan extra gets this listener alone.
                if ("modify_plan".equalsIgnoreCase(name.extra)) {
                    titleExtra.setOnClickListener(v -> {
                        TrackingUtil.trackClick(context, titleExtra.getText().toString());
                        if (callback != null) {
                            callback.onModifyPlan(context, record);
                        }
                    });
                }
            }
            LinearLayout llInfoContainer = (LinearLayout) itemView.findViewById(R.id.ll_info_container);
            KeyValue amount = KeyValueUtil.findById(info.infos, "amount");
            if (amount != null) {
                String key = amount.key;
                String value = amount.value;
                String key2 = "";
                String value2 = "";
                // total_need is optional. When present, its key, joined with a slash, goes into
                // the row's second text slot and its value into the description slot, so a
                // non-empty total_need value adds the info icon that opens CoverActivity.
                KeyValue total_need = KeyValueUtil.findById(info.infos, "total_need");
                if (total_need != null) {
                    key2 = StringUtil.concatNonEmpty("/", total_need.key);
                    value2 = total_need.value;
                }
                llInfoContainer.addView(createInfoItemView(context, (ViewGroup) itemView, key, value, key2, value2));
            }
            KeyValue percent = KeyValueUtil.findById(info.infos, "percent");
            CustomProgressBar progress = (CustomProgressBar) itemView.findViewById(R.id.progress);
            if (percent != null) {
                progress.setVisibility(View.VISIBLE);
                // The key holds the percentage, parsed as a float and truncated, so "37.8" sets
                // progress to 37 and text that cannot be parsed sets 0; the label joins key and
                // extra, for example "37.8" and "%".
                progress.setProgress((int) StringUtil.parseFloatOrZero(percent.key));
                progress.setProgressText(StringUtil.concatNonEmpty(percent.key, percent.extra));
            } else {
                progress.setVisibility(View.GONE);
            }

            // Each entry whose id matches detail, ignoring case, adds one row, with extra as the
            // second value and unit as the description.
            List<KeyValue> details = KeyValueUtil.filterByIdIgnoreCase(info.infos, "detail");
            if (details != null && details.size() != 0) {
                for (KeyValue detail : details) {
                    llInfoContainer.addView(createInfoItemView(context, (ViewGroup) itemView, detail.key, detail.value, detail.extra, detail.unit));
                }
            }

        }

        LinearLayout llAssets = (LinearLayout) itemView.findViewById(R.id.ll_assets_container);

        if (info.assets != null && info.assets.length != 0) {
            for (final PlanAssetInfo.Asset asset : info.assets) {
                View v = LayoutInflater.from(context).inflate(R.layout.view_pension_asset_card, llAssets, false);

                // Below Lollipop, the card's first child gets a stroked white rectangle background
                // drawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    ((ViewGroup) v).getChildAt(0).setBackgroundResource(R.drawable.rectangle_solid_white_stroke_grey);
                }

                // A fresh ReturnInfo per asset keeps each card's sell callback tied to its own
                // asset.
                ReturnInfo rinfo = new ReturnInfo();
                if(name != null) {
                    rinfo.planName = name.key;
                }
                bindAssetCard(context, asset, v, rinfo, record);
                llAssets.addView(v);
            }
        }
        return itemView;
    }

    /**
     * Builds one label row. value and value2 are colour-tagged in red, and a non-empty description
     * adds a square info icon after value2; tapping it opens a CoverActivity built from key and
     * description.
     */
    private View createInfoItemView(final Context context, ViewGroup parent, String key,
            String value, final String value2, String description) {
        //创建一个视图
        View itemView = LayoutInflater.from(context).inflate(R.layout.view_pension_info_item, parent, false);
        //初始化三个值
        TextView tvKey = (TextView) itemView.findViewById(R.id.key);
        TextView tvValue = (TextView) itemView.findViewById(R.id.value1);
        TextView tvValue2 = (TextView) itemView.findViewById(R.id.value2);

        tvKey.setText(key);
        tvValue.setText(StringFormatUtil.applyColorTags(value, Util.getColorSafe(context, R.color.g_red)));
        tvValue2.setText(StringFormatUtil.applyColorTags(value2, Util.getColorSafe(context, R.color.g_red)));

        if (TextUtils.isEmpty(description) == false) {
            Drawable icon = Util.getDrawableCompat(context, R.drawable.icon_description_grey);
            //设置drawable的bounds
            icon.setBounds(0, 0, (int) tvValue2.getTextSize(), (int) tvValue2.getTextSize());
            // setCompoundDrawables uses the drawable's existing bounds, so the square, as tall as
            // value2's text size, must be set first.
            tvValue2.setCompoundDrawables(null, null, icon, null);
            tvValue2.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.margin_10));

            tvValue2.setOnClickListener(v -> {
                TrackingUtil.trackClick(context, StringUtil.concatNonEmpty(key, "说明"));
                context.startActivity(CoverActivity.createIntent(context, key, description));
            });
        }
        return itemView;
    }

    private void bindAssetCard(final Context context, final PlanAssetInfo.Asset asset, View itemView,
            final ReturnInfo returnInfo, final AssetItemRecord record) {
        // A Show event naming the asset and its buy tip is logged each time a card is bound.
        TrackingUtil.onEvent(context, "Show", StringUtil.concatNonEmpty(asset.name, "-", asset.buy_tip));
        returnInfo.name = asset.name;
        returnInfo.buyTip = asset.buy_tip;
        returnInfo.purchaseType = asset.purchase_type;
        returnInfo.buyType = asset.buy_type;
        returnInfo.p2pProductId = asset.p2p_product_id;

        TextView buyTip = (TextView) itemView.findViewById(R.id.buy_tip);
        TextView title = (TextView) itemView.findViewById(R.id.title);
        LinearLayout llItems = (LinearLayout) itemView.findViewById(R.id.ll_items);

        if (TextUtils.isEmpty(asset.buy_tip) == false) {
            buyTip.setVisibility(View.VISIBLE);
            // can_sell 0 disables the tip, so taps are not delivered; 1 calls onSellAsset; 2 shows
            // sell_tip in a confirm dialog; any other non-zero value leaves the tip enabled, but a
            // tap reaches only the fund check.
            buyTip.setEnabled(asset.can_sell == 0 ? false : true);
            buyTip.setText(asset.buy_tip);
            buyTip.setOnClickListener(v -> {
                // For fund assets, a true result from showChangeCardDialogIfNeeded ends the tap
                // before any sell handling.
                if (TextUtils.equals(returnInfo.buyType, "fund")
                        && callback != null
                        && callback.showChangeCardDialogIfNeeded()) {
                    return;
                }
                if (asset.can_sell == 1) {
                    if (callback != null) {
                        callback.onSellAsset(context, returnInfo, record);
                    }
                } else if (asset.can_sell == 2) {
                    TrackingUtil.trackClick(context, StringUtil.concatNonEmpty(asset.name, "-", asset.buy_tip));
                    DialogUtil.buildMessageDialogRes(context, asset.sell_tip, R.string.bt_confirm, null);
                }
            });
        } else {
            // INVISIBLE, unlike GONE, keeps the tip's space in the layout.
            buyTip.setVisibility(View.INVISIBLE);
        }

        title.setText(asset.name);

        if (asset.tips == null || asset.tips.length == 0) return;

        for (KeyValue kv : asset.tips) {
            View v = LayoutInflater.from(context).inflate(R.layout.view_pension_info_card_item, llItems, false);
            ((TextView) v.findViewById(R.id.key)).setText(kv.key);
            //根据kv中的value来设置颜色
            ((TextView) v.findViewById(R.id.value)).setText(StringFormatUtil.applyColorTags(kv.value, Util.getColorSafe(context, R.color.color_e81532)));
            llItems.addView(v);
        }
    }

    /**
     * Listeners read this field at tap time, so a callback set after binding still applies.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
