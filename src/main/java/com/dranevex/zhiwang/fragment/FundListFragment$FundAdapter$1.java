/*
 * Row click handler: opens the product detail for the bound fund by parsing its product_id as a
 * long, then logs a click named after the fund. A null or non-numeric product_id throws
 * NumberFormatException, which shows an error toast and skips the tracking.
 */
package com.dranevex.zhiwang.fragment;

import android.view.View;

import com.dranevex.zhiwang.bean.GroupedFundProfitBean;
import com.dranevex.zhiwang.ui.Toast;
import com.dranevex.zhiwang.util.TrackingUtil;

class FundListFragment$FundAdapter$1 implements View.OnClickListener {
    final FundListFragment$FundAdapter adapter;
    final GroupedFundProfitBean bean;
    FundListFragment$FundAdapter$1(FundListFragment$FundAdapter adapter, GroupedFundProfitBean bean) {
        this.adapter = adapter;
        this.bean = bean;
    }

    @Override
    public void onClick(View view) {
        try {
            adapter.activity.openProductDetail(Long.parseLong(bean.product_id));
            // tracking
            TrackingUtil.onEvent(adapter.activity, "Button", "Click", bean.name + "-基金产品简介", null);
        } catch (NumberFormatException e) {
            Toast.makeText(adapter.activity, "产品id解析错误", 0).show();
        }
    }
}
