/*
 * Shows the outcome of a pension asset redemption, using the PensionRedeemResult and
 * AssetItemRecord extras that createIntent packs; it finishes at once if the result is missing.
 * The "info" step fills the texts, and the "continue_liquidate" and "back_to_normal_asset" actions
 * decide which buttons appear. Continuing liquidation first runs checkTrusteeshipStatus with
 * request code 9109, and onActivityResult repeats that check when the same code returns. The
 * check's callback, liquidateAsset, requests the liquidation and opens LiquidateActivity with the
 * response. The back key is swallowed, so the close text in the toolbar is the way out, and it
 * reports RESULT_OK.
 */
package com.dranevex.zhiwang.activity.pension;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.asset.LiquidateActivity;
import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PensionRedeemResult;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.LiquidateHttper;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@Layout(R.layout.activity_pension_redeem_result)
public class PensionRedeemResultActivity extends BaseActivity implements View.OnClickListener{

    @InjectView(R.id.tv_buy_success)
    private TextView buySuccessText;

    @InjectView(R.id.tv_toolbar_menu)
    private TextView toolbarMenuText;

    @InjectView(R.id.tv_product_info)
    private TextView productInfoText;

    @InjectView(R.id.tv_payback_hint)
    private TextView paybackHintText;

    @InjectView(R.id.btn_continue_liquidate)
    private Button continueLiquidateButton;

    @InjectView(R.id.btn_back_to_normal_asset)
    private Button backToNormalAssetButton;

    @InjectView(R.id.iv_icon)
    private ImageView iconView;

    private PensionRedeemResult redeemResult;
    private AssetItemRecord assetRecord;

    /**
     * These extra keys must match the ones read in onCreate.
     */
    public static Intent createIntent(Context context, PensionRedeemResult pensionRedeemResult, AssetItemRecord assetDetailRecord) {
        Intent intent = new Intent(context, PensionRedeemResultActivity.class);
        intent.putExtra("redeem_result", pensionRedeemResult);
        intent.putExtra("asset_detail",  assetDetailRecord);
        return intent;
    }

    @Override
    public String getPageTitle() {
        return "资产退出成功";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbarFull(0, true, false, false);
        applyToolbarColors(R.color.app_color_primary_dark, R.color.white, R.color.color_363636, true);

        redeemResult = (PensionRedeemResult) getIntent().getSerializableExtra("redeem_result");
        if (redeemResult == null) {
            finish();
            return;
        }
        // May be null. The request then omits asset_id, and liquidateAsset does nothing.
        assetRecord = (AssetItemRecord) getIntent().getSerializableExtra("asset_detail");
        toolbarMenuText.setTextColor(Util.getColorSafe(this, R.color.color_999999));
        toolbarMenuText.setText(R.string.string_close);

        paybackHintText.setTextColor(Util.getColorSafe(this, R.color.color_999999));

        // The info key is the headline and its value is the product line. Its extra becomes the
        // payback hint after StringFormatUtil.applyColorTags with the g_red color.
        KeyValue info = KeyValueUtil.findById(redeemResult.steps, "info");
        buySuccessText.setText(info.key);
        productInfoText.setText(info.value);
        paybackHintText.setText(StringFormatUtil.applyColorTags(info.extra, Util.getColorSafe(this, R.color.g_red)));

        // Each button is shown only when its action id is present, with that action's value as the
        // label.
        KeyValue buttonLiquidate = KeyValueUtil.findById(redeemResult.actions, "continue_liquidate");
        KeyValue buttonNormalAsset = KeyValueUtil.findById(redeemResult.actions, "back_to_normal_asset");
        if (buttonLiquidate == null){
            continueLiquidateButton.setVisibility(View.GONE);
        } else{
            continueLiquidateButton.setVisibility(View.VISIBLE);
            continueLiquidateButton.setText(buttonLiquidate.value);
        }
        if (buttonNormalAsset == null){
            backToNormalAssetButton.setVisibility(View.GONE);
        }else{
            backToNormalAssetButton.setVisibility(View.VISIBLE);
            backToNormalAssetButton.setText(buttonNormalAsset.value);
        }

        toolbarMenuText.setOnClickListener(this);
        backToNormalAssetButton.setOnClickListener(this);
        continueLiquidateButton.setOnClickListener(this);
        Util.loadGif(iconView, "file:///android_asset/icon_success.gif");
    }

    @Override
    public void onClick(View v) {

        // The activity is the single click listener for all three views, so clicks are routed by
        // view id.
        switch (v.getId()){
            case R.id.btn_back_to_normal_asset:
                TrackingUtil.trackClick(this, "前往网贷服务");
                openNormalAssets();
                break;
            case R.id.btn_continue_liquidate:
                TrackingUtil.trackClick(this, getString(R.string.continue_liquidate));
                checkTrusteeshipAndLiquidate();
                break;
            case R.id.tv_toolbar_menu:
                TrackingUtil.trackClick(this, getString(R.string.string_close));
                // Close reports RESULT_OK to the caller before finishing.
                setResult(RESULT_OK);
                finish();
                break;
            default:
                break;
        }

    }

    private void openNormalAssets(){
        ContextUtil.openAssetCategoryWithTab(this, "normal", null, null, true);
    }

    private void checkTrusteeshipAndLiquidate(){
        // asset_id is sent only when a record was passed in; "from" is always "liquidate".
        Map<String, String> params = new HashMap<>();
        if (assetRecord != null) {
            params.put("asset_id", StringUtil.longToString(assetRecord.asset_id));
        }
        params.put("from", "liquidate");
        // 9109 is the same request code that onActivityResult matches. The lambda runs
        // liquidateAsset once the check lets it through.
        checkTrusteeshipStatus(params, 9109, () -> liquidateAsset());
    }


    private void liquidateAsset(){
        // Requires the asset_detail extra; nothing is requested without it.
        if (assetRecord == null) {
            return;
        }
        // The listener gets a progress dialog. On success, the asset id and title go to
        // LiquidateActivity together with liquidate_start_info, which optString turns into an
        // empty string when it is absent.
        LiquidateHttper.requestLiquidate(assetRecord.asset_id, new CommonQxfResponseListener(this, DialogUtil.showProgressDialog(this)){
            @Override
            public void onDataReceived(JSONObject jData) {
                Intent intent = new Intent(PensionRedeemResultActivity.this, LiquidateActivity.class);
                intent.putExtra("asset_id", assetRecord.asset_id);
                intent.putExtra("asset_title", assetRecord.asset_title);
                intent.putExtra("liquidate_display_info", jData.optString("liquidate_start_info"));
                startActivity(intent);
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the default finish never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For 9109 the whole check reruns whatever the resultCode. All other request codes go to
        // the base class.
        if (requestCode == 9109) {
            checkTrusteeshipAndLiquidate();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
