/*
 * Shows a vertical list of reinvestment options passed in as JSON and returns the one the user
 * taps. onCreate parses the "type" extra into ReinvestType objects and reads the current choice
 * from "select_position", finishing at once when either is unusable. initTypeViews then inflates
 * one row per option into a LinearLayout inside the injected container and marks the row whose
 * type_id matches. A tap moves the check mark, logs a tracking event and hands the tapped type_id
 * back through setResult with RESULT_OK before finishing.
 */
package com.dranevex.zhiwang.activity.asset.continvest;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.ReinvestType;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

@Layout(R.layout.common_activity)
public class ContInvestTypeListActivity extends BaseActivity {

    @InjectView(R.id.fl_fragment_container)
    private FrameLayout container;
    /**
     * Holds a type_id, not a list index: it is compared with ReinvestType.type_id, and -1 means no
     * choice, which makes onCreate finish.
     */
    private long selectPosition = -1;
    private ReinvestType[] reinvestTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reinvestTypes = GsonUtil.fromJson(getIntent().getStringExtra("type"), ReinvestType[].class);
        selectPosition = getIntent().getLongExtra("select_position", -1);
        // An empty or unparseable list, or a negative id, leaves nothing to pick, so the screen
        // closes without setting a result.
        if (reinvestTypes == null || reinvestTypes.length < 1 || selectPosition < 0) {
            finish();
            return;
        }

        initTypeViews();

    }

    private void initTypeViews() {
        LinearLayout contentView = new LinearLayout(this);
        contentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        contentView.setOrientation(LinearLayout.VERTICAL);
        container.addView(contentView);

        LayoutInflater mLiInflater = LayoutInflater.from(this);
        View v;
        TextView tvTypeName;
        TextView tvAmount;
        View ivSelect;

        for (ReinvestType reinvestType : reinvestTypes) {
            v = mLiInflater.inflate(R.layout.layout_cont_invest_type, contentView, false);
            tvTypeName = (TextView) v.findViewById(R.id.tv_type_name);
            tvTypeName.setText(reinvestType.type_name);
            tvAmount = (TextView) v.findViewById(R.id.tv_amount);
            // The amount goes through DecimalUtil.formatCents and gets the yuan unit appended.
            tvAmount.setText(StringUtil.concatNonEmpty(DecimalUtil.formatCents(reinvestType.amount), " 元"));
            ivSelect = v.findViewById(R.id.iv_select);
            ivSelect.setVisibility(selectPosition == reinvestType.type_id ? View.VISIBLE : View.INVISIBLE);

            // The row carries its own ReinvestType as tag, so the click handler and
            // updateSelection can read which option a row stands for.
            v.setTag(reinvestType);
            v.setOnClickListener(view -> {
                ReinvestType tappedType = (ReinvestType) view.getTag();
                if (tappedType == null) {
                    return;
                }
                // Moves the check mark to the tapped row; the result sent back below carries the
                // same type_id under the "select_position" key that onCreate reads.
                updateSelection(contentView, tappedType.type_id);
                TrackingUtil.onEvent(ContInvestTypeListActivity.this, "Click", tappedType.type_name);
                Intent intent = new Intent();
                intent.putExtra("select_position", tappedType.type_id);
                setResult(RESULT_OK, intent);
                finish();
            });
            contentView.addView(v);
        }
    }

    /**
     * Walks every child of parent and shows iv_select only on rows whose tagged type_id equals
     * selectedPosition. Children without a ReinvestType tag are skipped, and any exception during
     * the walk is printed rather than thrown.
     */
    private void updateSelection(ViewGroup parent, long selectedPosition) {
        try {
            ReinvestType reinvestType;
            for (int i = 0; i < parent.getChildCount(); i++) {
                reinvestType = (ReinvestType) parent.getChildAt(i).getTag();
                if (reinvestType != null) {
                    parent.getChildAt(i).findViewById(R.id.iv_select)
                            .setVisibility(reinvestType.type_id == selectedPosition ? View.VISIBLE : View.INVISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
