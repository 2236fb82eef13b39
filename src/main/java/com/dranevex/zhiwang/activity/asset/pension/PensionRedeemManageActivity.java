/*
 * Shows a pension plan's redeemable parts as a column of tappable rows built from a
 * PensionRedeemManagementBean carried in the intent. createIntent packs the bean under
 * "redeem_management", and onCreate reads it back, sets the toolbar title and adds one row per
 * KeyValue. Each row shows the item's key and value. A tap records a tracking click, then either
 * opens the p2p asset list or hands the item's extra to ContextUtil.openUrl.
 */
package com.dranevex.zhiwang.activity.asset.pension;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PensionRedeemManagementBean;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

/**
 * Redeem management of a pension plan: one row per redeemable part. The "p2p" part opens the
 * list of the plan's p2p assets; any other row opens its link.
 */
@Layout(R.layout.activity_pension_redeem_manage)
public class PensionRedeemManageActivity extends BaseActivity {

    @InjectView(R.id.ll_redeem)
    private LinearLayout redeemContainer;

    public static Intent createIntent(Context context, long assetId, long portfolioPensionId, PensionRedeemManagementBean bean) {
        Intent intent = new Intent(context, PensionRedeemManageActivity.class);
        intent.putExtra("asset_id", assetId);
        intent.putExtra("portfolio_pension_id", portfolioPensionId);
        intent.putExtra("redeem_management", bean);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbarWithBack(true);
        // A missing bean leaves the screen with only its toolbar and the layout's empty container.
        PensionRedeemManagementBean bean = (PensionRedeemManagementBean) getIntent().getSerializableExtra("redeem_management");
        if (bean == null) {
            return;
        }
        if (!TextUtils.isEmpty(bean.page_title)) {
            setTitle(bean.page_title);
        }
        // Clearing first means the container holds only the bean's rows, one per list entry in
        // list order.
        redeemContainer.removeAllViews();
        if (bean.asset_redeem_list != null) {
            for (KeyValue item : bean.asset_redeem_list) {
                redeemContainer.addView(createItemView(item));
            }
        }
    }

    private View createItemView(final KeyValue item) {
        // Inflating against the container with attach false gives the row the container's layout
        // params; onCreate's addView does the attaching.
        View view = LayoutInflater.from(this).inflate(R.layout.item_redeem_entrance, redeemContainer, false);
        ((TextView) view.findViewById(R.id.item_key)).setText(item.key);
        ((TextView) view.findViewById(R.id.item_value)).setText(item.value);
        view.setOnClickListener(v -> {
            // The click is tracked under the row's key before either branch runs.
            TrackingUtil.trackClick(this, item.key);
            // TextUtils.equals accepts null, so a row with no id takes the URL branch.
            if (TextUtils.equals("p2p", item.id)) {
                startActivity(new Intent(this, PensionP2pListActivity.class));
            } else {
                ContextUtil.openUrl(this, item.extra);
            }
        });
        return view;
    }
}
