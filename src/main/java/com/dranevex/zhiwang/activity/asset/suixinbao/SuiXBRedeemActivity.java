/*
 * Hosts the redeem screen. It reuses or adds the redeem fragment in the common container, then
 * builds the fragment's presenter from the redeem_tips JSON passed in by
 * SuiXBPresenter.onRedeemClick.
 */
package com.dranevex.zhiwang.activity.asset.suixinbao;

import android.os.Bundle;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.util.ContextUtil;

/**
 * 随心宝 赎回 Activity
 */

public class SuiXBRedeemActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_activity);

        SuiXBRedeemFragment fragment = (SuiXBRedeemFragment) getSupportFragmentManager().findFragmentById(R.id.fl_fragment_container);
        if (fragment == null) {
            fragment = new SuiXBRedeemFragment();
            ContextUtil.replaceFragment(getSupportFragmentManager(), fragment, R.id.fl_fragment_container);
        }

        // A missing extra gives null, which Gson turns into no items, so start draws nothing.
        new SuiXBRedeemPresenter(SuiXBRedeemActivity.this,fragment,getIntent().getStringExtra("redeem_tips"));

    }
}
