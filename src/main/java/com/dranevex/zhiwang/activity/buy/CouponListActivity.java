/*
 * Shows the coupon list inside a CouponFragment and handles the menu action that leaves without a
 * coupon. That action finishes with RESULT_OK and a "selected_coupon" extra that is present but
 * null, so a caller that checks for the key clears its chosen coupon.
 */
package com.dranevex.zhiwang.activity.buy;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;

import java.io.Serializable;

@Layout(R.layout.activity_coupon_list)
public class CouponListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showCouponFragment();
    }

    private void showCouponFragment() {
        // The "available" flag is the fragment's only argument and must be set before the fragment
        // is attached.
        Bundle bundle = new Bundle();
        bundle.putBoolean("available", true);
        CouponFragment couponFragment = new CouponFragment();
        couponFragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction().replace(R.id.fl_coupon_container, couponFragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_coupon, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i != R.id.mn_no_use) {
            return super.onOptionsItemSelected(item);
        } else {

            Intent intent = new Intent();
            // The explicit null still creates the key, which callers test with containsKey to tell
            // "no coupon" apart from no answer.
            intent.putExtra("selected_coupon", (Serializable) null);
            setResult(RESULT_OK, intent);
            finish();

            return true;
        }
    }

}
