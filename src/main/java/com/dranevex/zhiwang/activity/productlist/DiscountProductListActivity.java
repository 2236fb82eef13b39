/*
 * Shows a discount product list for the first of the categories passed in as JSON. createIntent
 * stores the JSON under "category" and a string under "discount". onCreate decodes the categories
 * with GsonUtil and, only when the container has no fragment yet, creates one for the first
 * category with the discount string.
 */
package com.dranevex.zhiwang.activity.productlist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.ProductCategory;
import com.dranevex.zhiwang.fragment.DiscountProductListFragment;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.GsonUtil;

public class DiscountProductListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mvp_common);

        String categoryjson = getIntent().getStringExtra("category");
        ProductCategory[] categoryarray = GsonUtil.fromJson(categoryjson, ProductCategory[].class);
        // Looking up the container first keeps a fragment already restored by the fragment manager
        // instead of adding a second one.
        DiscountProductListFragment fragment = (DiscountProductListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment == null) {
            // If decoding yields null or an empty array, no fragment is added and the container
            // stays empty.
            if (categoryarray != null && categoryarray.length > 0) {
                fragment = DiscountProductListFragment.newInstance(categoryarray[0], getIntent().getStringExtra("discount"));
                ContextUtil.replaceFragment(getSupportFragmentManager(), fragment, R.id.fragment_container);
            }
        }
    }

    /**
     * @param jsonString 产品类型集合的json串
     */
    public static Intent createIntent(Context context, String jsonString, String category) {
        // These extra keys must match those read in onCreate; the category parameter is stored
        // under "discount".
        Intent intent = new Intent(context, DiscountProductListActivity.class);
        intent.putExtra("category", jsonString);
        intent.putExtra("discount", category);
        return intent;
    }
}
