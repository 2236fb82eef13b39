/*
 * Handles one category's data response: parses the data string into a GroupedFundBean stored on
 * the fragment. It calls bindData only when the tip rows and the product list have the shape
 * bindData indexes into.
 */
package com.dranevex.zhiwang.fragment;

import android.app.Dialog;

import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.GroupedFundBean;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.google.gson.Gson;

import org.json.JSONObject;

class FundListFragment$1 extends CommonQxfResponseListener {

    final FundListFragment fragment;

    FundListFragment$1(FundListFragment fragment, BaseActivity activity, Dialog dialog) {
        super(activity, dialog);
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(JSONObject response) {
        // 先解析头部
        fragment.fundBean = new Gson().fromJson(response.optString("data",
                ""),
                GroupedFundBean.class);
        // The guard needs at least two tip rows, a non-null first row with at least one entry, and
        // a non-null product list. fundBean stays assigned even when the guard fails.
        if (fragment.fundBean != null && fragment.fundBean.detail_tips != null && fragment.fundBean.products != null
                && fragment.fundBean.detail_tips.size() >= 2 && fragment.fundBean.detail_tips.get(0) != null
                && fragment.fundBean.detail_tips.get(0).size() >= 1) {
            fragment.bindData(fragment.fundBean);
        }
    }
}
