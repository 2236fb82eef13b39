/*
 * Shows a pending portfolio plan result and sends the user on to a trade record or the asset area,
 * driven by the "pay_result" PayResult. showResultTips shows or hides the product name and result
 * tip views, depending on which parts of portfolio_plan_result.tip are present. The record button
 * and goToAssets share one fallback order: portfolio_plan_result.asset_item first, then the
 * "asset" entry in actions, then the asset tab. They differ in how they use the value found: the
 * button parses it as a numeric id for openTradeRecord, while goToAssets opens it as a URL.
 */
package com.dranevex.zhiwang.activity.result;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PayResult;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

@Layout(value = R.layout.activity_portfolio_plan_pending)
public class PortfolioPlanPendingActivity extends BaseResultActivity {
    @InjectView(value = R.id.tv_product_name)
    private TextView productNameView;
    @InjectView(value = R.id.linear_result_tip)
    private LinearLayout resultTipLayout;
    @InjectView(value = R.id.btn_goto_record)
    private Button gotoRecordButton;
    @InjectView(value = R.id.tv_result_tip)
    private TextView resultTipView;
    /**
     * Stays null when the extra is missing; every method here checks it before reading its fields.
     */
    private PayResult payResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        payResult = (PayResult) getIntent().getSerializableExtra("pay_result");
        setupViews();
    }

    private void setupViews() {
        showResultTips();
        showAccessory(findViewById(android.R.id.content), payResult);
        showCampPopup(payResult);
        gotoRecordButton.setOnClickListener(v -> {
            // This is the fallback path: without asset_item, an "asset" action supplies the record
            // id, and otherwise the asset tab opens. Tracking only happens on the asset_item path
            // below.
            if (payResult == null || payResult.portfolio_plan_result == null || payResult.portfolio_plan_result.asset_item == null) {
                if (!(payResult == null || payResult.actions == null)) {
                    // A null result from the lookup drops through to goToAssetTab.
                    KeyValue asset = KeyValueUtil.findById(payResult.actions, "asset");
                    if (asset != null) {
                        openTradeRecord(StringUtil.parseLongOrZero(asset.value));
                        return;
                    }
                }
                goToAssetTab();
                return;
            }
            TrackingUtil.trackClick(this, gotoRecordButton.getText().toString());
            openTradeRecord(StringUtil.parseLongOrZero(payResult.portfolio_plan_result.asset_item.value));
        });
    }

    /**
     * When payResult or portfolio_plan_result is null, only the product name is hidden and the tip
     * row keeps its layout visibility. Example: a tip whose key is set but whose value is empty
     * shows the name and hides the tip row, while a null tip hides both.
     */
    private void showResultTips() {
        if (payResult == null || payResult.portfolio_plan_result == null) {
            productNameView.setVisibility(View.GONE);
            return;
        }
        KeyValue tip = payResult.portfolio_plan_result.tip;
        // The name is visible by default on this path; the branches below hide it again when the
        // tip or its key is missing.
        productNameView.setVisibility(View.VISIBLE);
        if (tip != null) {
            if (!TextUtils.isEmpty(tip.key)) {
                productNameView.setText(tip.key);
            } else {
                productNameView.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(tip.value)) {
                resultTipLayout.setVisibility(View.VISIBLE);
                resultTipView.setText(tip.value);
            } else {
                resultTipLayout.setVisibility(View.GONE);
            }
            return;
        }
        productNameView.setVisibility(View.GONE);
        resultTipLayout.setVisibility(View.GONE);
    }

    /**
     * Opens a URL taken from the result, checking in the same order as the record button, and
     * falls back to goToAssetTab in every other case, including a null payResult.
     */
    @Override
    protected void goToAssets() {
        if (payResult == null) {
            goToAssetTab();
        } else if (payResult.portfolio_plan_result != null && payResult.portfolio_plan_result.asset_item != null) {
            // Here the asset_item value is opened as a URL, whereas the record button parses the
            // same field as a numeric id.
            ContextUtil.openUrl(this, payResult.portfolio_plan_result.asset_item.value);
        } else if (payResult.actions != null) {
            KeyValue asset = KeyValueUtil.findById(payResult.actions, "asset");
            if (asset != null) {
                ContextUtil.openUrl(this, asset.value);
            } else {
                goToAssetTab();
            }
        } else {
            goToAssetTab();
        }
    }
}
