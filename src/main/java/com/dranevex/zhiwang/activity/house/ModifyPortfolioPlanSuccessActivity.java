/*
 * Success screen after a portfolio plan change: it shows the tip text passed in the intent and
 * relabels the finish button to view details. The button, the toolbar home item and the back key
 * all lead to PortfolioAssetDetailActivity instead of simply closing this screen.
 */
package com.dranevex.zhiwang.activity.house;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.asset.PortfolioAssetDetailActivity;
import com.dranevex.zhiwang.util.TrackingUtil;

/**
 * 资产组合详情修改计划成功
 */
@Layout(R.layout.activity_modify_reserved_phone_success)
public class ModifyPortfolioPlanSuccessActivity extends BaseActivity {

    public static Intent createIntent(Context context, String result) {
        Intent intent = new Intent(context, ModifyPortfolioPlanSuccessActivity.class);
        intent.putExtra("tip", result);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSuccessViews();
    }

    /**
     * The tip comes from the extra set by createIntent, and the button label set here replaces
     * whatever the layout holds.
     */
    private void initSuccessViews() {
        ((TextView) findViewById(R.id.tip_modify_successfully)).
                setText(getIntent().getStringExtra("tip"));
        Button finish = (Button) findViewById(R.id.finish);
        finish.setText("查看详情");
        finish.setOnClickListener(v -> {
            // Tracks the click with the button's current label.
            TrackingUtil.trackClick(this, ((Button) v).getText().toString());
            openAssetDetail();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            openAssetDetail();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the default finish does not run and the asset
        // detail screen opens instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            openAssetDetail();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing detail activity in the task and removes the
     * activities above it, including this one. This method never calls finish itself.
     */
    private void openAssetDetail() {
        Intent intent = new Intent(this, PortfolioAssetDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
