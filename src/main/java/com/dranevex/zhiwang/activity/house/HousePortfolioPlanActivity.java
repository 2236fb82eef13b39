/*
 * Shows an existing house portfolio plan's intro as a header and a product list, with an optional
 * bottom button that opens SetHousePlanActivity for the same plan. createIntent packs the
 * portfolio id, plan and product id, and onCreate reads them back. When the plan or its intro is
 * missing, onCreate stops right after super.onCreate and leaves the layout unbound. Otherwise the
 * title, both sections and the button are all driven by plan.intro, with labels looked up by id in
 * its infos.
 */
package com.dranevex.zhiwang.activity.house;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.buy.SetHousePlanActivity;
import com.dranevex.zhiwang.bean.HousePlan;
import com.dranevex.zhiwang.bean.HousePlanIntro;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.ui.inflater.impl.HousePortfolioHeadInflater;
import com.dranevex.zhiwang.ui.inflater.impl.HousePortfolioProductsInflater;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

import java.util.ArrayList;
import java.util.List;

@Layout(R.layout.activity_housing_portfolio_plan)
public class HousePortfolioPlanActivity extends BaseActivity {

    public static Intent createIntent(Context context, long portfolioHouseId,
                                      HousePlan housePlan,
                                      long productId) {
        Intent intent = new Intent(context, HousePortfolioPlanActivity.class);
        intent.putExtra("portfolio_house_id", portfolioHouseId);
        intent.putExtra("data", housePlan);
        intent.putExtra("product_id", productId);
        return intent;
    }

    @InjectView(R.id.btn_bottom)
    private Button bottomButton;
    @InjectView(R.id.linear_content_container)
    private LinearLayout contentContainer;

    private HousePlan plan;
    /**
     * Typed on HousePlanIntro because each inflater is given plan.intro, not the whole plan.
     */
    private List<DataViewInflater<HousePlanIntro>> inflaters = new
            ArrayList<DataViewInflater<HousePlanIntro>>();
    /**
     * 0 when the extra is absent; passed through unchanged to SetHousePlanActivity.
     */
    private long portfolioHouseId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        portfolioHouseId = getIntent().getLongExtra("portfolio_house_id", 0);
        plan = (HousePlan) getIntent().getSerializableExtra("data");
        // Checked before every step below, since each one dereferences plan.intro.
        if (plan == null || plan.intro == null) {
            return;
        }

        applyTitle();
        buildInflaters();
        renderInflaters();
        bindBottomButton();
    }

    private void applyTitle() {
        KeyValue keyValue = KeyValueUtil.findById(plan.intro.infos, "title");
        // Without a "title" entry the screen keeps its default title.
        if (keyValue != null) {
            setTitle(keyValue.key);
        }
    }

    private void buildInflaters() {
        // Cleared so that a repeated build does not add the two sections twice.
        inflaters.clear();

        {
            HousePortfolioHeadInflater inflater = new HousePortfolioHeadInflater();
            inflaters.add(inflater);
        }

        {
            HousePortfolioProductsInflater inflater = new HousePortfolioProductsInflater();
            inflaters.add(inflater);
        }
    }

    private void renderInflaters() {
        contentContainer.removeAllViews();

        for (DataViewInflater<HousePlanIntro> inflater : inflaters) {
            View itemView = inflater.inflateView(this, contentContainer, plan.intro);
            // A null view leaves that section out.
            if (itemView != null) {
                contentContainer.addView(itemView);
            }
        }
    }

    private void bindBottomButton() {
        final KeyValue keyValue = KeyValueUtil.findById(plan.intro.infos, "button");
        // The "button" entry's key becomes the label and its value is not read here; without the
        // entry the button is hidden.
        if (keyValue != null) {
            bottomButton.setVisibility(View.VISIBLE);
            bottomButton.setText(keyValue.key);
            bottomButton.setOnClickListener((view) -> {
                // product_id is read from the intent again at click time and defaults to 0.
                Intent intent = SetHousePlanActivity.createIntent(this, portfolioHouseId, plan, getIntent().getLongExtra("product_id", 0));
                startActivity(intent);
                // Tracked after starting the next screen, using the label set above.
                TrackingUtil.trackClick(this, bottomButton.getText().toString());
            });
        } else {
            bottomButton.setVisibility(View.GONE);
        }
    }
}
