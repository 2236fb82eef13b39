/*
 * Lists the user's auto-invest plans for one fund product and offers to create a new one.
 * loadPlans posts the product and user ids, stores the tip, the new-plan entry and the plan list
 * in fields, and then showPlans uses those fields to switch between the empty view and the list
 * and to show or hide the create button. A stop event posted by the plan detail screen only sets
 * needsRefresh, and the next onResume reloads the list. Item clicks open the plan by its plan_id,
 * and the tip's value is opened as a URL when its label is clicked.
 */
package com.dranevex.zhiwang.activity.asset.fund;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.adapter.FundAutoInvestListAdapter;
import com.dranevex.zhiwang.bean.FundAutoInvestBean;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.event.OnStopAutoInvestEvent;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.ui.Toast;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

@Layout(value = R.layout.activity_fund_auto_invest_list)
public class FundAutoInvestListActivity extends BaseActivity implements View.OnClickListener {

    @InjectView(value = R.id.view_empty_plan)
    View emptyPlanView;
    @InjectView(value = R.id.rv_auto_invest_list)
    ListView autoInvestListView;
    @InjectView(value = R.id.tv_what_is_auto_invest)
    TextView whatIsAutoInvestView;
    @InjectView(value = R.id.tv_create_auto_invest_plan)
    TextView createPlanView;

    /**
     * Read from the "product_id" extra and 0 when absent; sent with every list request and passed
     * on to the plan screen and to checkAndBuyProduct.
     */
    private long productId;
    private FundAutoInvestListAdapter adapter;
    private KeyValue tip;
    private KeyValue newAutoInvest;
    private final String newAutoInvestKey = "new_auto_invest";
    private final String tipKey = "tip";
    private final String plansKey = "plans";
    /**
     * One list instance shared with the adapter: loadPlans clears and refills it in place, so the
     * adapter built once in showPlans sees new data through notifyDataSetChanged.
     */
    private List<FundAutoInvestBean> plans = new ArrayList<>();
    /**
     * Set by the stop event while another screen may be on top; onResume consumes it, giving one
     * reload per return.
     */
    private boolean needsRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays registered until onDestroy, so stop events arrive even while the detail screen is
        // in front, which is why the handler only sets a flag.
        EventBus.getDefault().register(this);
        whatIsAutoInvestView.setOnClickListener(this);
        createPlanView.setOnClickListener(this);

        productId = getIntent().getLongExtra("product_id", 0);

        loadPlans();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needsRefresh) {
            // Cleared before reloading so later resumes do nothing until another stop event
            // arrives.
            needsRefresh = false;
            loadPlans();
        }
    }

    private void loadPlans() {
        final User user = QxfApplication.getCurrentUser();
        Map<String, String> params = new HashMap<>();
        params.put("product_id", String.valueOf(productId));
        params.put("user_id", user.user_id + "");
        ProductHttper.requestWithParams(URLConfig.fundAutoInvestListUrl, params, new BaseQxfResponseListener(this, DialogUtil.showProgressDialog(FundAutoInvestListActivity.this)) {
            @Override
            public void onSuccessResponse(JSONObject response) {
                super.onSuccessResponse(response);
                // optInt gives 0 when return_code is missing, so such a response is handled as
                // success.
                int returnCode = response.optInt("return_code");
                if (returnCode == 0) {
                    // A missing key yields an empty string, which Gson parses to null; showPlans
                    // null-checks tip and newAutoInvest, and a null list is handled just below.
                    tip = GsonUtil.getGson().fromJson(response.optString(tipKey), KeyValue.class);
                    newAutoInvest = GsonUtil.getGson().fromJson(response.optString(newAutoInvestKey), KeyValue.class);
                    List<FundAutoInvestBean> fundAutoInvestBeans = GsonUtil.getGson().fromJson(response.optString(plansKey), new TypeToken<ArrayList<FundAutoInvestBean>>() {}
                            .getType());
                    // Cleared even when the new list is null or empty, so a stopped plan drops out
                    // and the empty view appears.
                    plans.clear();
                    if (fundAutoInvestBeans != null && fundAutoInvestBeans.size() > 0) {
                        plans.addAll(fundAutoInvestBeans);
                    }
                    showPlans();
                } else {
                    // On a non-zero code the fields and views keep their previous state; the
                    // message is shown only when non-empty.
                    String errorMsg = response.optString("return_message");
                    if (!TextUtils.isEmpty(errorMsg)) {
                        Toast.makeText(FundAutoInvestListActivity.this, errorMsg, android.widget.Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    private void showPlans() {
        // Only the presence of a non-empty value is checked here; the create click does not read
        // newAutoInvest.
        if (newAutoInvest != null && !TextUtils.isEmpty(newAutoInvest.value)) {
            createPlanView.setVisibility(View.VISIBLE);
        } else {
            createPlanView.setVisibility(View.GONE);
        }

        if (plans != null && !plans.isEmpty()) {
            emptyPlanView.setVisibility(View.GONE);

            // The adapter and its click listener are built on the first non-empty result only; the
            // listener indexes plans by position, so it stays valid as the shared list is
            // refilled.
            if (adapter == null) {
                adapter = new FundAutoInvestListAdapter(FundAutoInvestListActivity.this, plans);
                adapter.setItemClickListener(new FundAutoInvestListAdapter.OnItemClickListener() {

                    @Override
                    public void onItemClick(View view, int position, long id) {
                        ContextUtil.openFundAutoInvestPlan(FundAutoInvestListActivity.this, productId, plans.get(position).plan_id);
                    }
                });

                autoInvestListView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        } else {
            emptyPlanView.setVisibility(View.VISIBLE);
            // An adapter from an earlier non-empty load is notified so it drops the old rows now
            // that plans is empty.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // tip.key is the label text; tip.value is the URL opened in onClick.
            if (tip != null && !TextUtils.isEmpty(tip.key)) {
                whatIsAutoInvestView.setText(tip.key);
            }
        }
    }

    @Subscribe
    public void onEvent(OnStopAutoInvestEvent event) {
        Toast.makeText(this, getString(R.string.cancel_fund_auto_invest_success), android.widget.Toast.LENGTH_SHORT).show();
        needsRefresh = true;
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_create_auto_invest_plan:
                // The same call the detail screen's restart action makes; its modify action passes
                // the plan id instead of 0.
                checkAndBuyProduct(productId, 0);
                break;
            case R.id.tv_what_is_auto_invest:
                // Nothing opens until a tip with a non-empty value has been loaded.
                if (tip != null && !TextUtils.isEmpty(tip.value)) {
                    ContextUtil.openUrl(this, tip.value);
                }
                break;
            default:
                break;
        }
    }

}
