/*
 * Loads the user's payback asset groups and shows one group type at a time in a
 * PaybackAssetsFragment. Each fragment gets the chosen type and the whole group array in its
 * arguments. transitListener swaps in a new fragment when another type is selected. After
 * recreation, the existing fragment supplies the array again and no request is made.
 */
package com.dranevex.zhiwang.activity.asset;

import android.os.Bundle;

import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.PaybackAssetsInfo;
import com.dranevex.zhiwang.fragment.PaybackAssetsFragment;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.util.DialogUtil;
import com.google.gson.Gson;

import org.json.JSONObject;

@Layout(value = R.layout.activity_payback_assets)
public class PaybackAssetsActivity extends BaseActivity {

    private PaybackAssetsInfo[] assetGroups;

    private OnFragmentTransitListener transitListener = new OnFragmentTransitListener() {
        @Override
        public void onAssetTypeSelected(String assetType) {
            PaybackAssetsFragment fragment = new PaybackAssetsFragment();
            Bundle args = new Bundle();
            args.putString("payback_asset_type", assetType);
            // The full array goes with every fragment so that it can be recovered from the
            // arguments after recreation.
            args.putSerializable("payback_assets", assetGroups);
            fragment.setArguments(args);
            fragment.setOnFragmentTransitListener(transitListener);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fl_fragment_container, fragment)
                    .commit();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            PaybackAssetsFragment restored = (PaybackAssetsFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.fl_fragment_container);
            if (restored != null) {
                assetGroups = (PaybackAssetsInfo[]) restored.getArguments().getSerializable("payback_assets");
                // The listener lives only in memory, so a fragment rebuilt by the fragment manager
                // must be given it again. Returning here skips the network request.
                restored.setOnFragmentTransitListener(transitListener);
                return;
            }
        }

        AssetHttper.requestAssetStatus(new CommonQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            public void onDataReceived(JSONObject rawData) {
                String jsonStr = rawData.optString("payback_asset_groups");
                assetGroups = new Gson().fromJson(jsonStr, PaybackAssetsInfo[].class);
                // With no groups there is nothing to show, so the activity closes.
                if (assetGroups == null || assetGroups.length == 0) {
                    finish();
                    return;
                }
                PaybackAssetsFragment fragment = new PaybackAssetsFragment();
                Bundle args = new Bundle();
                // The first group's type is shown first.
                args.putString("payback_asset_type", assetGroups[0].group_type);
                args.putSerializable("payback_assets", assetGroups);
                fragment.setArguments(args);
                fragment.setOnFragmentTransitListener(transitListener);
                // commitAllowingStateLoss lets the add go through even when the response arrives
                // after the activity has saved its state, where commit would throw.
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.fl_fragment_container, fragment)
                        .commitAllowingStateLoss();
            }
        });

    }

    @Override
    public String getPageTitle() {
        return getString(R.string.has_payback);
    }

    /**
     * Handed to each fragment so that it can ask the activity to switch to another asset type.
     */
    public interface OnFragmentTransitListener {
        void onAssetTypeSelected(String assetType);
    }
}
