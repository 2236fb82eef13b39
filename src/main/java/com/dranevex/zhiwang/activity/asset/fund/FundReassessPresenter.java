/*
 * Loads the reassessment data for FundReassessActivity, either from the "fund_reassess" intent
 * extra or from the products endpoint, and keeps it in reassess for later lookups. start maps the
 * info entries onto the view's slots by id and pushes them in a fixed order, buttons before
 * product groups. submitAnswers posts the user's choice; a reply with product groups opens a fresh
 * reassessment screen, otherwise the result screen, and the current screen is finished either way.
 */
package com.dranevex.zhiwang.activity.asset.fund;

import android.content.Intent;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.FundReassess;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.contracts.FundReassessContract;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FundReassessPresenter implements FundReassessContract.Presenter {

    private BaseActivity activity;
    private FundReassessContract.View view;
    private FundReassess reassess;

    public FundReassessPresenter(BaseActivity activity, FundReassessContract.View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void start() {
        KeyValue assetInfo = null;
        KeyValue riskLevelValue = null;
        KeyValue assessResultValue = null;
        KeyValue totalAssetsValue = null;
        KeyValue stopButtonValue = null;
        KeyValue continueButtonValue = null;
        KeyValue reassessButtonValue = null;
        KeyValue reuseButtonValue = null;

        // With no data the reload panel is shown and nothing else is updated.
        if (reassess == null) {
            view.setReloadPanelVisible(true);
            return;
        } else {
            if (reassess.infos != null) {
                for (KeyValue info : reassess.infos) {
                    // Ids are compared ignoring case; if an id repeats, the last entry wins, and
                    // entries with unknown ids are ignored.
                    if ("title".equalsIgnoreCase(info.id)) {
                        assetInfo = info;
                    } else if ("info".equalsIgnoreCase(info.id)) {
                        assessResultValue = info;
                    } else if ("faq".equalsIgnoreCase(info.id)) {
                        riskLevelValue = info;
                    } else if ("warn".equalsIgnoreCase(info.id)) {
                        totalAssetsValue = info;
                    } else if ("stop_button".equalsIgnoreCase(info.id)) {
                        stopButtonValue = info;
                    } else if ("continue_button".equalsIgnoreCase(info.id)) {
                        continueButtonValue = info;
                    } else if ("reassess_button".equalsIgnoreCase(info.id)) {
                        reassessButtonValue = info;
                    } else if ("reuse_button".equalsIgnoreCase(info.id)) {
                        reuseButtonValue = info;
                    }
                }
            }
        }
        view.setReloadPanelVisible(false);
        view.showAssetInfo(assetInfo);
        view.showRiskLevel(riskLevelValue);
        view.showAssessResult(assessResultValue);
        view.showReassessDetails(stopButtonValue, continueButtonValue, reassessButtonValue, reuseButtonValue);
        view.showProductGroups(reassess.product_groups);
        view.showTotalAssets(totalAssetsValue);
    }

    @Override
    public void loadData() {
        // Intent data takes priority and skips the network request; a replacement screen started
        // by handleSubmitResponse arrives this way.
        reassess = (FundReassess) activity.getIntent().getSerializableExtra("fund_reassess");
        if (reassess != null) {
            start();
            return;
        }
        User user = QxfApplication.getCurrentUser();
        // With no current user nothing is requested and the view is left as it is.
        if (user != null) {
            Map<String, String> params = new HashMap<>();
            params.put("user_id", StringUtil.longToString(user.user_id));
            CommonHttper.requestWithParams(URLConfig.fundReassessProductsUrl, params, new CommonQxfResponseListener(activity, DialogUtil.showProgressDialog(activity)) {
                @Override
                public void onDataReceived(JSONObject data) {
                    reassess = GsonUtil.getGson().fromJson(data.toString(), FundReassess.class);
                    start();
                }

                @Override
                public void onBusinessError(JSONObject response) {
                    super.onBusinessError(response);
                    // Both failure paths show the reload panel so the user can call loadData
                    // again.
                    view.setReloadPanelVisible(true);
                }

                @Override
                public void onVolleyError(VolleyError error) {
                    super.onVolleyError(error);
                    view.setReloadPanelVisible(true);
                }
            });
        }
    }

    @Override
    public void refreshData() {
        if (reassess == null) {
            // 数据可能还未请求回来
            return;
        }
        KeyValue riskPageKv = KeyValueUtil.findById(reassess.infos, "faq");
        if (riskPageKv != null) {
            ContextUtil.openUrl(activity, riskPageKv.extra);
        }
    }

    @Override
    public void submitAnswers(String identity, String password, String actionType) {
        Map<String, String> params = new HashMap<>();
        params.put("identity", identity);
        // The password is null for continue and reuse, and then the trade_password parameter is
        // left out.
        if (password != null) {
            params.put("trade_password", password);
        }
        params.put("action_type", actionType);
        // Only success is handled here; errors are left to CommonQxfResponseListener.
        CommonHttper.requestWithParams(URLConfig.fundReassessActionUrl, params, new CommonQxfResponseListener(activity, DialogUtil.showPayProgressDialog(activity)) {
            @Override
            public void onDataReceived(JSONObject data) {
                handleSubmitResponse(data);
            }
        });
    }

    private void handleSubmitResponse(JSONObject data) {
        if (data.has("product_groups")) {
            // Has Product Groups, Switch to FundReassessActivity
            reassess = GsonUtil.getGson().fromJson(data.toString(), FundReassess.class);
            Intent intent = new Intent(activity, FundReassessActivity.class);
            intent.putExtra("fund_reassess", reassess);
            activity.startActivity(intent);
            activity.finish();
        } else {
            // View Submit Result
            KeyValue result = GsonUtil.getGson().fromJson(data.optString("info"), KeyValue.class);
            Intent intent = FundReassessResultActivity.createIntent(activity, result);
            ContextUtil.startIntentSafely(activity, intent);
            activity.finish();
        }
    }

    @Override
    public void startReassess() {
        if (reassess == null) {
            // 数据可能还未请求回来
            return;
        }
        KeyValue reassessPageKv = KeyValueUtil.findById(reassess.infos, "reassess_button");
        if (reassessPageKv != null) {
            ContextUtil.openUrl(activity, reassessPageKv.value);
            activity.finish();
        }
    }

}
