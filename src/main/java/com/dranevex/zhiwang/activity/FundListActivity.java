/*
 * Shows fund categories as tabs over a view pager. onCreate finds the views, attaches the
 * GroupFundAdapter and the tracking tab listener, then requests the type list. The response
 * handler fills fundTypes in place, and the adapter reads that same list to build pages.
 * selectedTab is written by the tab listener and read in onStop to end tracking for the page still
 * open.
 */
package com.dranevex.zhiwang.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

import java.util.ArrayList;
import java.util.List;

public class FundListActivity extends BaseActivity {


    ViewPager viewPager;

    TabLayout tabLayout;
    FundListActivity$GroupFundAdapter adapter;
    int selectedTab;


    /**
     * Cleared and refilled rather than reassigned, because the adapter reads this exact list
     * object.
     */
    List<KeyValue> fundTypes = new ArrayList<>();

    private void initViews() {
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
    }

    private void setupViewPager() {
        adapter = new FundListActivity$GroupFundAdapter(FundListActivity.this, f());
        viewPager.setAdapter(adapter);
        tabLayout.setOnTabSelectedListener(new FundListActivity$1(this, viewPager));
    }

    private void loadFundTypes() {
        ProductHttper.requestFundList("list", new FundListActivity$2(this, this, DialogUtil.createLoadingDialog(this)));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_fund);

        initViews();
        // Must run after initViews, since it uses viewPager and tabLayout.
        setupViewPager();

        loadFundTypes();


    }

    @Override
    protected void onStop() {
        super.onStop();
        // The null check covers stopping before any tabs exist, for example while the type list is
        // still loading.
        if (tabLayout.a(selectedTab) != null) {
            TrackingUtil.onPageEnd(this, tabLayout.a(selectedTab).d().toString());
        }
    }
}
