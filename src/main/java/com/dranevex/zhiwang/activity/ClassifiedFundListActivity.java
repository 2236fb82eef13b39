/*
 * Shows fund categories as tabs over a view pager, one list fragment per category. onCreate reads
 * the page type from the intent and attaches the adapter and tab listener. It then requests the
 * category list from one of two URLs chosen by that page type. The response fills keyValues, which
 * the adapter reads for page count, titles and fragment arguments, and then the tabs are rebuilt
 * from the pager. Tab changes send page start and end tracking events named by the tab title, and
 * onStop closes tracking for the tab last selected.
 */
package com.dranevex.zhiwang.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.fragment.ClassifiedFundListFragment;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ClassifiedFundListActivity extends BaseActivity {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ClassifiedFundListAdapter pagerAdapter;

    private List<KeyValue> keyValues = new ArrayList<>(); // 交给 Adapter
    /**
     * Index of the tab last reported as selected, or -1 before any selection; onStop reads it to
     * look up that tab's title.
     */
    private int selectedTab = -1;
    /** "fund" or "auto_invest": which list the tabs and their pages load. */
    private String pageType;

    /**
     * The page type is stored under the "page_type" extra that onCreate reads back. Any value
     * other than "auto_invest" (case ignored) loads the fund list.
     */
    public static Intent createIntent(Context context, String pageType) {
        Intent intent = new Intent(context, ClassifiedFundListActivity.class);
        intent.putExtra("page_type", pageType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_list);
        pageType = getIntent().getStringExtra("page_type");
        // The views must be bound before setupTabListener uses them, and the adapter must exist
        // before loadFundTypes, whose callback notifies it.
        initViews();
        setupTabListener();
        loadFundTypes();
    }

    private void initViews() {
        tabLayout = (TabLayout) findViewById(R.id.fund_list_tab_layout);
        viewPager = (ViewPager) findViewById(R.id.fund_list_view_pager);

    }


    private void setupTabListener() {
        pagerAdapter = new ClassifiedFundListAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Extending ViewPagerOnTabSelectedListener and calling super keeps tab taps switching
        // pages; the overrides only add tracking around that.
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                // Stored so onStop can end tracking for the tab still on screen when the activity
                // stops.
                selectedTab = tab.getPosition();
                TrackingUtil.trackPageStart(ClassifiedFundListActivity.this,
                        tab.getText().toString());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
                if (tab != null) {
                    TrackingUtil.trackPageEnd(ClassifiedFundListActivity.this,
                            tab.getText().toString());
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while selectedTab is -1, so stopping before any tab was selected sends no end
        // event.
        if (selectedTab > -1) {
            TrackingUtil.trackPageEnd(ClassifiedFundListActivity.this,
                    tabLayout.getTabAt(selectedTab).getText().toString());
        }
    }

    private void loadFundTypes() {
        // "AUTO_INVEST" selects productAutoInvestListUrl, while null or "fund" selects
        // productFundListUrl. A progress dialog is handed to the listener along with the request.
        ProductHttper.requestWithParams("auto_invest".equalsIgnoreCase(pageType) ? URLConfig.productAutoInvestListUrl : URLConfig.productFundListUrl, null, new CommonQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            public void onSuccess(JSONObject jsonObj) {
                // type_list holds the categories as a JSON string. A missing key yields "", for
                // which Gson returns null, and the current tabs are then left unchanged.
                List<KeyValue> categories = new Gson().fromJson(
                        jsonObj.optString("type_list", ""),
                        new TypeToken<List<KeyValue>>() {
                        }.getType());
                if (categories != null) {
                    keyValues.clear();
                    keyValues.addAll(categories);

                    // Five categories fit as fixed tabs; six or more switch to scrollable tabs.
                    if (keyValues.size() <= 5) {
                        tabLayout.setTabMode(TabLayout.MODE_FIXED);
                    } else {
                        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                    }
                    // The adapter is notified before setupWithViewPager so that the tabs are
                    // rebuilt from the new count and page titles.
                    pagerAdapter.notifyDataSetChanged();
                    tabLayout.setupWithViewPager(viewPager);
                }
            }
        });
    }

    /**
     * Pager adapter backed directly by keyValues: page count, tab titles and each page's category
     * key all come from that shared list.
     */
    private class ClassifiedFundListAdapter extends FragmentPagerAdapter {
        public ClassifiedFundListAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return keyValues.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return keyValues.get(position).value;
        }

        public ClassifiedFundListFragment getFragment(int position) {
            // Builds a new fragment from the page type and the category key. FragmentPagerAdapter
            // calls getItem only when it holds no fragment for that position.
            return ClassifiedFundListFragment.newInstance(pageType, keyValues.get(position).key);
        }

        @Override
        public Fragment getItem(int position) {
            return getFragment(position);
        }
    }
}
