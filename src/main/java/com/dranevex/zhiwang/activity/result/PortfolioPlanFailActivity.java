/*
 * Shows a failed portfolio plan result from the "pay_result" PayResult. The product name and
 * failure text come from portfolio_plan_result.tip. Each view is overwritten only when its text is
 * non-empty, so otherwise the layout defaults remain. The record button opens the trade record
 * whose id is parsed from asset_item.value.
 */
package com.dranevex.zhiwang.activity.result;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PayResult;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

@Layout(value = R.layout.activity_portfolio_plan_fail)
public class PortfolioPlanFailActivity extends BaseResultActivity {
    @InjectView(value = R.id.btn_goto_record)
    private Button gotoRecordButton;
    private PayResult payResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        payResult = (PayResult) getIntent().getSerializableExtra("pay_result");
        setupViews();
    }

    private void setupViews() {
        TextView productNameView = findViewById(R.id.tv_product_name);
        TextView resultView = findViewById(R.id.tv_buy_fail);
        // A null at any link of payResult, portfolio_plan_result or tip skips both text updates.
        if (!(payResult == null || payResult.portfolio_plan_result == null || payResult.portfolio_plan_result.tip == null)) {
            KeyValue tip = payResult.portfolio_plan_result.tip;
            if (!TextUtils.isEmpty(tip.key)) {
                productNameView.setText(tip.key);
            }
            if (!TextUtils.isEmpty(tip.value)) {
                resultView.setText(tip.value);
            }
        }
        // When payResult, portfolio_plan_result or asset_item is null, a tap does nothing at all,
        // not even tracking.
        gotoRecordButton.setOnClickListener(v -> {
            if (payResult != null && payResult.portfolio_plan_result != null && payResult.portfolio_plan_result.asset_item != null) {
                if (payResult != null && payResult.portfolio_plan_result != null && payResult.portfolio_plan_result.asset_item != null) {
                    TrackingUtil.trackClick(this, gotoRecordButton.getText().toString());
                    // The asset item's value string is parsed into the long id that
                    // openTradeRecord takes.
                    openTradeRecord(StringUtil.parseLongOrZero(payResult.portfolio_plan_result.asset_item.value));
                } else {
                    goToAssetTab();
                }
            }
        });
    }
}
