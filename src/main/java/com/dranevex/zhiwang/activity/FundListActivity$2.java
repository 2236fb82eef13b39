/*
 * Handles the fund type response: parses the type_list string into KeyValue entries, replaces the
 * activity's fundTypes with them, chooses fixed or scrollable tabs, then calls c() on the adapter
 * and links the tabs to the view pager. The activity and a loading dialog are handed to the
 * superclass.
 */
package com.dranevex.zhiwang.activity;

import android.app.Dialog;
import android.support.design.widget.TabLayout;

import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.google.gson.Gson;

import java.util.List;

import org.json.JSONObject;

class FundListActivity$2 extends CommonQxfResponseListener {

    final FundListActivity activity;

    FundListActivity$2(FundListActivity activity, BaseActivity baseActivity, Dialog dialog) {
        super(baseActivity, dialog);
        this.activity = activity;
    }

    @Override
    public void onSuccess(JSONObject response) {
        List<KeyValue> src = new Gson().fromJson(response.optString("type_list", ""), new FundListActivity$2$1(this).getType());
        // If parsing yields null, the existing tabs and pager are left unchanged.
        if (src != null) {
            activity.fundTypes.clear();
            activity.fundTypes.addAll(src);


            // Up to five types share the width as fixed tabs; six or more scroll.
            if (activity.fundTypes.size() <= 5) {
                activity.tabLayout.setTabMode(TabLayout.MODE_FIXED);
            } else {
                activity.tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            }
            activity.adapter.c();
            activity.tabLayout.setupWithViewPager(activity.viewPager);
        }
    }
}
