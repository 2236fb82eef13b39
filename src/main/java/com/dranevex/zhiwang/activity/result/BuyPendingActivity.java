/*
 * Shows a pending purchase result from the "pay_result" extra. The OK button returns to the asset
 * tab, and the base class binds accessory views and the campaign popup against the root content
 * view.
 */
package com.dranevex.zhiwang.activity.result;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.PayResult;
import com.dranevex.zhiwang.util.TrackingUtil;

/**
 * 购买处理中的结果页
 *
 */
@Layout(R.layout.activity_buy_pending)
public class BuyPendingActivity extends BaseResultActivity implements View.OnClickListener {

    @InjectView(R.id.bt_ok) Button okButton;

    private PayResult payResult = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        payResult = (PayResult) getIntent().getSerializableExtra("pay_result");
        bindViews();
    }

    private void bindViews() {
        okButton.setOnClickListener(this);

        //底部banner
        View contentView = findViewById(android.R.id.content);
        // A null payResult is passed on as is; showAccessory and showCampPopup both return early
        // for it.
        showAccessory(contentView, payResult);
        showCampPopup(payResult);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_ok:
                // Navigation runs before the click is tracked with the button's text.
                goToAssetTab();
                TrackingUtil.onEvent(this, "Button", "Click", okButton.getText().toString());
                break;
        }
    }
}
