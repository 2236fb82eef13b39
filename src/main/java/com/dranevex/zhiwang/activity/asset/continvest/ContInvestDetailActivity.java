/*
 * Shows the current continued-investment setting and an optional recommended upgrade, both read
 * from a detail bean passed in the intent. onCreate reads the extras and hands the bean to
 * renderDetail. renderDetail fills the two sections and builds one tip row per KeyValue through
 * addTipView. The toolbar menu opens the continued-investment page for the same asset. The upgrade
 * text saves parameters taken from the recommended product's button and starts the flow inherited
 * from BaseContInvestActivity. Both clicks also send a tracking event that carries the asset title
 * when it is known.
 */
package com.dranevex.zhiwang.activity.asset.continvest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.AssetItemSimpleInfo;
import com.dranevex.zhiwang.bean.ContInvestDetailBean;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.HashMap;
import java.util.Map;

@Layout(R.layout.activity_cont_invest_detail)
public class ContInvestDetailActivity extends BaseContInvestActivity implements View.OnClickListener {

    @InjectView(R.id.linear_current_cont_invest)
    private LinearLayout currentContInvestLayout;
    @InjectView(R.id.tv_toolbar_menu)
    private TextView toolbarMenuText;
    @InjectView(R.id.tv_current_title)
    private TextView currentTitleText;
    @InjectView(R.id.linear_current_tips)
    private LinearLayout currentTipsLayout;
    @InjectView(R.id.tv_recommend_title)
    private TextView recommendTitleText;
    @InjectView(R.id.linear_cont_invest_recommend)
    private LinearLayout recommendLayout;
    @InjectView(R.id.linear_recommend_tips)
    private LinearLayout recommendTipsLayout;
    @InjectView(R.id.tv_upgrade)
    private TextView upgradeText;

    private long assetId;
    private AssetItemSimpleInfo assetInfo;
    private ContInvestDetailBean detailBean;

    /**
     * The extra keys here must match those read in onCreate. Only the detail bean is required
     * there.
     */
    public static Intent createIntent(Context context, long assetId, AssetItemSimpleInfo assetInfo, ContInvestDetailBean detailBean) {
        Intent intent = new Intent(context, ContInvestDetailActivity.class);
        intent.putExtra("asset_id", assetId);
        intent.putExtra("financing_record", assetInfo);
        intent.putExtra("cont_invest_detail_bean", detailBean);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbarFull(R.drawable.icon_back_black, true, true, false);
        applyToolbarColors(R.color.app_color_primary_dark, R.color.white, R.color.color_363636, false);
        toolbarMenuText.setText(getString(R.string.string_manage));
        toolbarMenuText.setTextColor(Util.getColorSafe(this, R.color.color_363636));

        Intent intent = getIntent();
        // The asset id falls back to 0 when absent, and the asset record may be null. Both are
        // only passed on to the menu action and tracking.
        assetId = intent.getLongExtra("asset_id", 0);
        assetInfo = (AssetItemSimpleInfo) intent.getSerializableExtra("financing_record");
        detailBean = (ContInvestDetailBean) intent.getSerializableExtra("cont_invest_detail_bean");
        // Without the bean the screen closes before rendering or wiring the menu click.
        if (detailBean == null) {
            finish();
            return;
        }

        renderDetail(detailBean);
        toolbarMenuText.setOnClickListener(this);
    }

    /**
     * Each section is hidden when its part of the bean is null, so a bean with neither part shows
     * only the toolbar.
     */
    private void renderDetail(ContInvestDetailBean bean) {
        if (bean == null) {
            currentContInvestLayout.setVisibility(View.GONE);
            recommendLayout.setVisibility(View.GONE);
            return;
        }

        // Current cont invest setting
        if (bean.current_cont_invest == null) {
            currentContInvestLayout.setVisibility(View.GONE);
        } else {
            currentContInvestLayout.setVisibility(View.VISIBLE);
            currentTitleText.setText(bean.current_cont_invest.title);
            // Clearing before adding makes a repeated render replace the tip rows instead of
            // appending duplicates.
            currentTipsLayout.removeAllViews();
            if (bean.current_cont_invest.tips != null) {
                for (int i = 0; i < bean.current_cont_invest.tips.length; ++i) {
                    addTipView(currentTipsLayout, bean.current_cont_invest.tips[i], i == 0);
                }
            }
        }

        // Recommended products
        if (bean.recommend_product == null) {
            recommendLayout.setVisibility(View.GONE);
        } else {
            recommendLayout.setVisibility(View.VISIBLE);
            recommendTitleText.setText(bean.recommend_product.title);
            recommendTipsLayout.removeAllViews();
            if (bean.recommend_product.tips != null) {
                // The background depends on the tip count: two or more tips use
                // bg_reinvest_upgrade, and exactly one uses shape_bg_cont_invest_detail. With a
                // null tips array the background from the layout is left as it is.
                if (bean.recommend_product.tips.length >= 2) {
                    ViewCompat.setBackground(recommendLayout, ContextCompat.getDrawable(this, R.drawable.bg_reinvest_upgrade));
                } else {
                    ViewCompat.setBackground(recommendLayout, ContextCompat.getDrawable(this, R.drawable.shape_bg_cont_invest_detail));
                }
                for (int i = 0; i < bean.recommend_product.tips.length; ++i) {
                    addTipView(recommendTipsLayout, bean.recommend_product.tips[i], i == 0);
                }
            }
            // The upgrade text is clickable only when a button exists, matching submitUpgrade,
            // which returns early without one.
            if (bean.recommend_product.button != null) {
                upgradeText.setVisibility(View.VISIBLE);
                upgradeText.setText(bean.recommend_product.button.title);
                upgradeText.setOnClickListener(this);
            } else {
                upgradeText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null container or tip is skipped silently, so null entries in a tips array leave no gap
     * row.
     */
    private void addTipView(LinearLayout container, KeyValue info, boolean isFirst) {
        if (container == null || info == null) {
            return;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.layout_cont_invest_tip, container, false);
        TextView keyText = (TextView) view.findViewById(R.id.tv_tip_key);
        TextView valueText = (TextView) view.findViewById(R.id.tv_tip_value);
        // These params replace the ones from inflation: full width with 20-unit side margins. The
        // first row gets no top margin so the list starts flush, and each later row is spaced 25
        // units from the one above.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = params.rightMargin = getResources().getDimensionPixelOffset(R.dimen.margin_20);
        if (isFirst) {
            params.topMargin = 0;
        } else {
            params.topMargin = getResources().getDimensionPixelOffset(R.dimen.margin_25);
        }
        view.setLayoutParams(params);
        keyText.setText(info.key);
        valueText.setText(info.value);
        container.addView(view);
    }

    @Override
    public void onClick(View v) {
        // The action runs first, then the tracking event is sent. Its label is the clicked view's
        // current text, so it follows whatever title the server supplied.
        switch (v.getId()) {
            case R.id.tv_toolbar_menu:
                openContInvestPage();
                TrackingUtil.onEvent(this, "Click",
                        toolbarMenuText.getText().toString(),
                        trackingParams());
                break;
            case R.id.tv_upgrade:
                submitUpgrade();
                TrackingUtil.onEvent(this, "Click",
                        upgradeText.getText().toString(),
                        trackingParams());
        }
    }

    /**
     * Returns an empty map when the asset record is missing, otherwise one entry with the asset
     * title.
     */
    private Map<String, String> trackingParams() {
        Map<String, String> map = new HashMap<>();
        if (assetInfo != null) {
            map.put("asset_title", assetInfo.asset_title);
        }
        return map;
    }

    private void openContInvestPage() {
        // The asset id and record come straight from the intent and may be 0 or null here.
        ContextUtil.openContInvest(this, assetId, assetInfo);
    }

    /**
     * Unlike the pick-date screen, every value comes from the server-provided button. The reinvest
     * type and payback day are passed as null and the last flag is fixed at 1.
     */
    private void submitUpgrade() {
        if (detailBean == null || detailBean.recommend_product == null
                || detailBean.recommend_product.button == null) {
            return;
        }
        ContInvestDetailBean.ContInvestButton button = detailBean.recommend_product.button;
        saveContInvestParams(
                button.asset_id,
                button.product_id,
                button.amount,
                null,
                button.cont_invest_id,
                null,
                button.coupon_id,
                button.coupon_type,
                1);
        // Parameters are saved first so the inherited flow starts with this button's values.
        startContInvest();
    }

    @Override
    protected void confirmGiveUp() {
        finish();
    }

    @Override
    protected void onCancelSucceeded() {

    }
}
