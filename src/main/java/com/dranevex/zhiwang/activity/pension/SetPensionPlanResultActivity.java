/*
 * Shows the outcome of setting a pension plan. createIntent packs the SetPensionPlanResult with
 * product, portfolio and asset ids, and readExtras unpacks them, with the ids defaulting to 0.
 * setupViews then binds the action buttons and adds the step view built by ResultStepUtil. The
 * buttons come from a one-button or two-button layout chosen by the action count; each is bound by
 * child index, tracked on click and routed by action id. The back key is swallowed, so the toolbar
 * home item is the way out.
 */
package com.dranevex.zhiwang.activity.pension;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.SetPensionPlanResult;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.ResultStepUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

@Layout(R.layout.activity_set_pension_plan_result)
public class SetPensionPlanResultActivity extends BaseActivity {
    @InjectView(R.id.linear_steps_container)
    private LinearLayout stepsContainer;
    @InjectView(R.id.ll_btn)
    private LinearLayout buttonContainer;

    private SetPensionPlanResult planResult;
    private long productId;
    private long portfolioPensionId;
    private long assetId;

    public static Intent createIntent(Context context, SetPensionPlanResult pensionPlanResult,  long productId, long portfolioId, long assetId) {
        Intent intent = new Intent(context, SetPensionPlanResultActivity.class);
        intent.putExtra("set_pension_plan_result", pensionPlanResult);
        intent.putExtra("product_id", productId);
        intent.putExtra("portfolio_pension_id", portfolioId);
        intent.putExtra("asset_id", assetId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // readExtras must run before setupViews, which reads planResult and the ids.
        readExtras();
        setupViews();
    }

    private void readExtras() {
        Intent intent = getIntent();
        planResult = (SetPensionPlanResult) intent.getSerializableExtra("set_pension_plan_result");
        productId = intent.getLongExtra("product_id", 0);
        portfolioPensionId = intent.getLongExtra("portfolio_pension_id", 0);
        assetId = intent.getLongExtra("asset_id", 0);
    }

    private void setupViews(){
        // Without a result nothing is bound, and the button row keeps its visibility from the
        // layout.
        if (planResult == null){
            return;
        }
        bindActions();
        // Actions are bound even when steps is null; only the step view is skipped.
        if (planResult.steps == null) {
            return;
        }
        View view = ResultStepUtil.buildResultView(this, planResult.steps);
        if (view != null) {
            stepsContainer.addView(view);
        }
    }

    private void bindActions(){
        if (planResult.actions == null || planResult.actions.length == 0){
            buttonContainer.setVisibility(View.GONE);
            return;
        }
        buttonContainer.setVisibility(View.VISIBLE);
        View buttonView = null;
        // One action selects the single-button layout, and two or more select the two-button
        // layout. Binding by index expects the inflated root's children to be Buttons in action
        // order.
        if (planResult.actions.length == 1){
            buttonView = LayoutInflater.from(this).inflate(R.layout.pension_plan_result_single_button, buttonContainer, false);
        } else {
            buttonView = LayoutInflater.from(this).inflate(R.layout.pension_plan_result_two_button, buttonContainer, false);
        }
        for (int i = 0; i < planResult.actions.length; i++) {
            Button button = (Button) ((ViewGroup)buttonView).getChildAt(i);
            bindActionButton(planResult.actions[i], button);
        }
        buttonContainer.addView(buttonView);
    }

    private void bindActionButton(final KeyValue action, Button button) {
        button.setText(action.key);
        button.setOnClickListener(view -> {
            TrackingUtil.trackClick(SetPensionPlanResultActivity.this, action.key);
            // "asset" opens action.value as a URL. "buy_product" calls buyPortfolioPension with
            // the ids from the intent and action.extra. Any other id is only tracked.
            if (TextUtils.equals(action.id, "asset")) {
                ContextUtil.openUrl(SetPensionPlanResultActivity.this, action.value);
            } else if (TextUtils.equals(action.id, "buy_product")) {
                SetPensionPlanResultActivity.this.buyPortfolioPension(productId, portfolioPensionId, assetId, action.extra);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            // Consuming the back key keeps the user on this page until they pick an action or the
            // home item.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // Home opens the asset detail from the first action's value, or the asset tab when
            // there is no action.
            case android.R.id.home:
                openAssetDetail();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Returning true marks the home item as handled, so the base class never sees it.
        return true;
    }

    private void openAssetDetail(){
        if (planResult == null || planResult.actions == null || planResult.actions.length == 0) {
            goToAssetTab();
            return;
        }
        // The first action's value is used whatever that action's id is.
        ContextUtil.openAssetDetailFrom(this, planResult.actions[0].value, null);
    }
}
