/*
 * Shows a success screen for an initial capital redemption, driven by a KeyValue passed under
 * "p2p_result". It extends BaseActivity directly rather than BaseResultActivity. The four KeyValue
 * fields serve as display slots: id becomes the title, key and value fill two text views, and
 * extra labels the finish button. The activity is its own click listener, and only the finish
 * button reacts, leading on to the asset category screen.
 */
package com.dranevex.zhiwang.activity.result;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

@Layout(value = R.layout.activity_initial_capital_redeem_success)
public class InitialCapitalRedeemSuccessActivity extends BaseActivity implements View.OnClickListener {
    @InjectView(value = R.id.iv_redeem_success)
    private ImageView successIcon;
    private KeyValue keyValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setupViews, which reads the keyValue field this call fills
        // from the "p2p_result" extra.
        readExtras();
        setupViews();
        // The GIF loads even when keyValue is null, because the early return in setupViews does
        // not stop onCreate.
        Util.loadGif(successIcon, "file:///android_asset/icon_success.gif");
    }

    /**
     * The extra key must stay equal to the one readExtras reads, or the screen gets a null
     * KeyValue.
     */
    public static Intent newIntent(Context context, KeyValue keyValue) {
        Intent intent = new Intent(context, InitialCapitalRedeemSuccessActivity.class);
        intent.putExtra("p2p_result", keyValue);
        return intent;
    }

    private void readExtras() {
        keyValue = (KeyValue) getIntent().getSerializableExtra("p2p_result");
    }

    private void setupViews() {
        // Without a KeyValue the texts keep their layout values and the finish button gets no
        // listener, so tapping it does nothing.
        if (keyValue == null) {
            return;
        }
        setTitle(keyValue.id);
        ((TextView) findViewById(R.id.key)).setText(keyValue.key);
        ((TextView) findViewById(R.id.tip)).setText(keyValue.value);
        ((Button) findViewById(R.id.finish)).setText(keyValue.extra);
        findViewById(R.id.finish).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.finish) {
            // The tracked label is a fixed string, not the button text set from keyValue.extra, so
            // the two can differ.
            TrackingUtil.trackClick(this, "查看我的资产");
            ContextUtil.openAssetCategoryWithTab(this, "normal", null, null, true);
        }
    }
}
