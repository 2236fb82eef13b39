/*
 * Shows the outcome of a liquidation using a title extra and a KeyValue under "liquidate_result".
 * The KeyValue's key, value and extra go to the headline, product info and payback hint views. The
 * value text first passes through StringFormatUtil.applyColorTags with the red colour. All setup
 * happens inline in onCreate, and no PayResult or accessory helper is involved.
 */
package com.dranevex.zhiwang.activity.result;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

@Layout(value = R.layout.activity_liquidate_result)
public class LiquidateResultActivity extends BaseResultActivity {
    @InjectView(value = R.id.bt_buy)
    private Button buyButton;
    @InjectView(value = R.id.iv_icon)
    private ImageView iconView;
    @InjectView(value = R.id.tv_buy_success)
    TextView buySuccessView;
    @InjectView(value = R.id.tv_product_info)
    TextView productInfoView;
    @InjectView(value = R.id.tv_payback_hint)
    TextView paybackHintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbarWithBack(false);
        // A missing title extra passes null to setTitle.
        setTitle(getIntent().getStringExtra("activity_title"));
        KeyValue keyValue = (KeyValue) getIntent().getSerializableExtra("liquidate_result");
        // Without the KeyValue the three text views keep their layout text, but the button and the
        // success GIF are still set up.
        if (keyValue != null) {
            buySuccessView.setText(keyValue.key);
            // getColorSafe resolves the red colour from this context's resources, and that value
            // is what applyColorTags applies to the tagged parts.
            productInfoView.setText(StringFormatUtil.applyColorTags(keyValue.value, Util.getColorSafe(this, R.color.g_red)));
            paybackHintView.setText(keyValue.extra);
        }
        buyButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // This keeps the same order as the other result screens: move to the product tab
                // first, then log the click.
                LiquidateResultActivity.this.goToProductTab();
                TrackingUtil.trackClick(LiquidateResultActivity.this, LiquidateResultActivity.this.getString(R.string.continue_buy));
            }
        });
        Util.loadGif(iconView, "file:///android_asset/icon_success.gif");
    }
}
