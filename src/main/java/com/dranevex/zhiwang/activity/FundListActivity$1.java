/*
 * Each tab ca passed to a is recorded in the activity by its c() index and starts page tracking
 * under its d() text; b ends tracking under the same text. Each selected tab is therefore timed as
 * its own page, and selectedTab always names the last tab passed to a.
 */
package com.dranevex.zhiwang.activity;

import android.support.design.widget.ca;
import android.support.design.widget.cd;
import android.support.v4.view.ViewPager;

import com.dranevex.zhiwang.util.TrackingUtil;

class FundListActivity$1 extends cd {

    final FundListActivity activity;

    FundListActivity$1(FundListActivity activity, ViewPager pager) {
        super(pager);
        this.activity = activity;
    }

    @Override
    public void a(ca tab) {
        super.a(tab);
        activity.selectedTab = tab.c();
        TrackingUtil.onPageStart(activity, tab.d().toString());
    }

    @Override
    public void b(ca tab) {
        super.b(tab);
        TrackingUtil.onPageEnd(activity, tab.d().toString());
    }
}
