/*
 * Hosts the SuiXB asset screen. It sets the shared asset layout and back icon, reuses the fragment
 * already in the container or adds a new one, then binds a fresh SuiXBPresenter to it.
 */
package com.dranevex.zhiwang.activity.asset.suixinbao;

import android.os.Bundle;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.util.ContextUtil;

/**
 * 随心宝 Activity
 */

public class SuiXBAssetActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_asset_activity);
        setupToolbarIconVisible(R.drawable.icon_fund_back, true);

        SuiXBFragment fragment = (SuiXBFragment) getSupportFragmentManager().findFragmentById(R.id.fl_fragment_container);
        if (fragment == null) {
            fragment = new SuiXBFragment();
            ContextUtil.replaceFragment(getSupportFragmentManager(), fragment, R.id.fl_fragment_container);
        }

        // This must run after setContentView, because the presenter's constructor looks up the
        // toolbar menu view in this layout.
        new SuiXBPresenter(fragment, this);
    }

}
