/*
 * Lays out the key-value details of a serialized plan bean as a vertical stack of item rows, with
 * titles and contents at the same font size but in different colors.
 */
package com.dranevex.zhiwang.activity.asset.fund;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.AssetPlanDetailBean;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.ItemView;

@Layout(R.layout.activity_auto_invest_detail_list)
public class AutoInvestDetailListActivity extends BaseActivity {
    @InjectView(R.id.linear_details)
    private LinearLayout detailsLayout;

    public static Intent createIntent(Context context, AssetPlanDetailBean bean) {
        Intent intent = new Intent(context, AutoInvestDetailListActivity.class);
        intent.putExtra("data", bean);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing bean or an empty details array returns early and leaves the layout as
        // inflated.
        AssetPlanDetailBean bean = (AssetPlanDetailBean) getIntent().getSerializableExtra("data");
        if (bean == null || bean.details == null || bean.details.length == 0) {
            return;
        }

        detailsLayout.removeAllViews();
        for (int i = 0; i < bean.details.length; i++) {
            KeyValue kv = bean.details[i];
            ItemView itemView = new ItemView(this);
            // Dividers go on every row but the last; with three details, rows 0 and 1 get one.
            itemView.setDividerVisible(i < (bean.details.length - 1));

            // The style is changed before setItemData so it applies to the new row. Its sizes are
            // pixel offsets, and its colors are resource ids, not color values.
            ItemView.Style style = itemView.getStyle();
            style.titleTextSize = getResources().getDimensionPixelOffset(R.dimen.font_15);
            style.titleTextColor = R.color.color_999999;
            style.contentTextSize = getResources().getDimensionPixelOffset(R.dimen.font_15);
            style.contentTextColor = R.color.color_363636;
            itemView.setItemData(kv.key, kv.value, null, null);
            detailsLayout.addView(itemView);
        }
    }
}
