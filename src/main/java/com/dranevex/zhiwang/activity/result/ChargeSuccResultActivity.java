/*
 * Shows a top-up success page from a JSON array of KeyValue entries passed as the "success_info"
 * extra. onCreate sets the layout and finds the views by hand. setupViews then parses the JSON and
 * fills each part by entry id, and finally an asset GIF is loaded into the icon. Clicks go through
 * one onClick by view id, and the set-password flow reports back through onActivityResult with
 * request code 7000.
 */
package com.dranevex.zhiwang.activity.result;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.tradepwd.SetTradePasswordAuthActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

/**
 * 充值成功结果页面
 */
public class ChargeSuccResultActivity extends BaseResultActivity implements View.OnClickListener {

    private ImageView successIcon;
    private TextView amountText;
    private TextView setTradePwdText;
    private TextView promotionText;
    private Button balanceButton;
    private Button purchaseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_succ_result);
        findViews();
        setupViews();
        // Loaded after findViews, since successIcon is null until then.
        Util.loadDrawable(successIcon, "file:///android_asset/icon_success.gif");
    }

    private void findViews() {
        successIcon = (ImageView)findViewById(R.id.iv_charge_success);
        amountText = (TextView)findViewById(R.id.charge_succ_result_text);
        setTradePwdText = (TextView)findViewById(R.id.charge_succ_result_set_trade_pwd);
        promotionText = (TextView)findViewById(R.id.charge_succ_result_promotion);
        balanceButton = (Button)findViewById(R.id.charge_succ_action_balance);
        purchaseButton = (Button)findViewById(R.id.charge_succ_action_purchase);
    }

    private void setupViews() {
        // Listeners are attached before parsing, so every target takes clicks even when its entry
        // is missing; the promotion click still does nothing without a tagged entry.
        setTradePwdText.setOnClickListener(this);
        balanceButton.setOnClickListener(this);
        purchaseButton.setOnClickListener(this);
        promotionText.setOnClickListener(this);

        String successInfo = getIntent().getStringExtra("success_info");
        // When parsing yields null, both tip views become INVISIBLE, and the amount text and
        // button labels keep their layout values.
        KeyValue[] keyValues = GsonUtil.fromJson(successInfo, KeyValue[].class);
        if (keyValues != null) {
            KeyValue keyValue = KeyValueUtil.findById(keyValues, "amount");
            if (keyValue != null) {
                // The amount and password tips both go through applyColorTags with red as the
                // colour.
                amountText.setText(StringFormatUtil.applyColorTags(keyValue.value, Util.getColorSafe(this, R.color.g_red)));
            }
            keyValue = KeyValueUtil.findById(keyValues, "set_password_tip");
            if (keyValue != null) {
                setTradePwdText.setVisibility(View.VISIBLE);
                setTradePwdText.setText(StringFormatUtil.applyColorTags(keyValue.value, Util.getColorSafe(this, R.color.g_red)));
            } else {
                setTradePwdText.setVisibility(View.INVISIBLE);
            }
            keyValue = KeyValueUtil.findById(keyValues, "activity_tip");
            if (keyValue != null) {
                promotionText.setVisibility(View.VISIBLE);
                promotionText.setText(keyValue.value);
                // The entry is kept as the view's tag so onClick can read its extra URL. Clearing
                // the tag when the entry is absent makes that click do nothing.
                promotionText.setTag(keyValue);
            } else {
                promotionText.setVisibility(View.INVISIBLE);
                promotionText.setText(null);
                promotionText.setTag(null);
            }
            keyValue = KeyValueUtil.findById(keyValues, "check");
            if (keyValue != null) {
                balanceButton.setText(keyValue.value);
            }
            keyValue = KeyValueUtil.findById(keyValues, "buy");
            if (keyValue != null) {
                purchaseButton.setText(keyValue.value);
            }
        } else {
            setTradePwdText.setVisibility(View.INVISIBLE);
            promotionText.setVisibility(View.INVISIBLE);
        }

        TrackingUtil.onEvent(this, "Click", "余额账户-" + getPageTitle());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.charge_succ_result_set_trade_pwd:
                Intent intent = new Intent(this, SetTradePasswordAuthActivity.class);
                putCommonExtras(intent);
                // Request code 7000 must match the check in onActivityResult.
                startActivityForResult(intent, 7000);
                break;

            case R.id.charge_succ_action_balance:
                ContextUtil.goToBalanceAccount(this);
                // The balance path finishes this screen after starting the next one; the purchase
                // path leaves it on the stack.
                finish();
                break;

            case R.id.charge_succ_action_purchase:
                ContextUtil.goToTabOne(this);
                break;

            case R.id.charge_succ_result_promotion:
                KeyValue keyValue = (KeyValue) promotionText.getTag();
                if (keyValue != null && !TextUtils.isEmpty(keyValue.extra)) {
                    ContextUtil.openUrl(this, keyValue.extra);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for 7000 replaces the amount line with the password-set tip and
        // hides the prompt; every other result goes to the superclass.
        if (requestCode == 7000 && resultCode == RESULT_OK) {
            amountText.setText(R.string.charge_set_trade_pwd_succ_tip);
            setTradePwdText.setVisibility(View.INVISIBLE);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
