/*
 * Shows the screen for changing a payback account by hosting a fragment and binding it to a
 * presenter. The presenter is built from intent extras: the accounts and tips as JSON arrays of
 * key/value pairs, and the asset id as text.
 */
package com.dranevex.zhiwang.activity.asset;

import android.content.Intent;
import android.os.Bundle;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.util.ContextUtil;
import com.google.gson.Gson;

public class ModifyPaybackAccountActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mvp_common);

		ModifyPaybackAccountFragment fragment = (ModifyPaybackAccountFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_container);
		// A fragment restored by the manager is reused so recreation does not add a second one,
		// while a new presenter is built on every onCreate.
		if (fragment == null) {
			fragment = new ModifyPaybackAccountFragment();
			ContextUtil.replaceFragment(getSupportFragmentManager(), fragment, R.id.fragment_container);
		}

		Intent intent = getIntent();
		KeyValue[] accounts = new Gson().fromJson(intent.getStringExtra("accounts"), KeyValue[].class);
		KeyValue[] tips = new Gson().fromJson(intent.getStringExtra("tips"), KeyValue[].class);
		// A missing asset id extra is passed on as "0".
		new ModifyPaybackAccountPresenter(this, fragment, String.valueOf(intent.getLongExtra("asset_id", 0)),
				accounts, tips);
	}

}
