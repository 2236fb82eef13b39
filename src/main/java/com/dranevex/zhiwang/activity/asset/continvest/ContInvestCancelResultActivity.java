/*
 * Shows the result screen after a continued-investment setting is cancelled, built from the asset
 * record passed through createIntent. Its only exit is the button that returns to the asset tab,
 * because the back key is swallowed.
 */
package com.dranevex.zhiwang.activity.asset.continvest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.AssetItemSimpleInfo;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.Util;

@Layout(R.layout.activity_portfolio_cont_invest_cancel_result)
public class ContInvestCancelResultActivity extends BaseActivity {

    @InjectView(R.id.tv_buy_success)
    private TextView buySuccessText;

    @InjectView(R.id.tv_product_info)
    private TextView productInfoText;

    @InjectView(R.id.btn_show_assets)
    private Button showAssetsButton;

    @InjectView(R.id.iv_icon)
    private ImageView iconView;

    /**
     * "financing_record" is the key onCreate reads back. An intent built without it makes onCreate
     * send the user to the asset tab and close at once.
     */
    public static Intent createIntent(Context context, AssetItemSimpleInfo assetInfo) {
        Intent intent = new Intent(context, ContInvestCancelResultActivity.class);
        intent.putExtra("financing_record", assetInfo);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbarFull(0, true, false, false);
        applyToolbarColors(R.color.app_color_primary_dark, R.color.white, R.color.color_363636, true);
        Intent intent = getIntent();
        AssetItemSimpleInfo assetInfo = (AssetItemSimpleInfo) intent.getSerializableExtra("financing_record");
        // Without the record there is nothing to show. The user is sent to the asset tab and the
        // screen closes before any view is filled.
        if (assetInfo == null) {
            // Should not go here
            goToAssetTab();
            finish();
            return;
        }

        buySuccessText.setText("取消续投成功");

        // product item info
        String productInfo = assetInfo.asset_title + "[" + DecimalUtil.formatCents(assetInfo.cont_invest.amount) + "]元";
        // The cents amount is formatted and wrapped in square brackets after the title. The whole
        // string then goes to applyColorTags with the red color, so the bracket markers are part
        // of what that call receives.
        productInfoText.setText(StringFormatUtil.applyColorTags(productInfo, Util.getColorSafe(this, R.color.g_red)));

        // Assets button
        showAssetsButton.setText(R.string.complete);
        // The same action as the missing-record case: leave for the asset tab instead of returning
        // to the previous screen.
        showAssetsButton.setOnClickListener(v -> goToAssetTab());

        // Success icon
        Util.loadGif(iconView,"file:///android_asset/icon_success.gif");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Disable back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back key, so this screen cannot be popped back onto the
            // flow that led here. All other keys get the default handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
