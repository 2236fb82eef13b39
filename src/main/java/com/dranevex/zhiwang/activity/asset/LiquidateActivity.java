/*
 * Runs a liquidation flow of up to three fragments in one container. The first step is added on
 * launch, and a liquidate step or an explanation step is swapped in on request. Fragments ask to
 * move on through one shared transit listener, which onAttachFragment also hands to fragments
 * attached by the system. Every step gets the same argument bundle holding the display info, asset
 * id and title. Up navigation pops the back stack and finishes only when there is nothing left to
 * pop.
 */
package com.dranevex.zhiwang.activity.asset;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.LiquidateDisplayInfo;
import com.dranevex.zhiwang.fragment.LiquidateExplainFragment;
import com.dranevex.zhiwang.fragment.LiquidateFragment;
import com.dranevex.zhiwang.fragment.LiquidateImmedFragment;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

@Layout(R.layout.activity_liquidate)
public class LiquidateActivity extends BaseActivity {

    /**
     * The targets a fragment can ask for through the transit listener.
     */
    public enum FragmentTransitionFlag {
        GOTO_EXPLAIN_FRAGMENT, GOTO_LIQUIDATE_FRAGMENT
    }

    public interface OnFragmentTransitListener {
        public void transit(FragmentTransitionFlag flag);
    }

    private LiquidateImmedFragment immedFragment;
    private LiquidateFragment liquidateFragment;
    private LiquidateExplainFragment explainFragment;

    private Bundle fragmentArgs;
    private LiquidateDisplayInfo displayInfo;
    private String assetTitle;
    private long assetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The display info is parsed from a JSON extra; the asset id defaults to 0.
        displayInfo = GsonUtil.fromJson(getIntent().getStringExtra("liquidate_display_info"), LiquidateDisplayInfo.class);
        assetId = getIntent().getLongExtra("asset_id", 0);
        assetTitle = getIntent().getStringExtra("asset_title");

        String title = getString(R.string.liquidate);
        // When the info carries an hjs_info block, its title replaces the asset title extra and
        // the page uses the other title string.
        if (displayInfo != null && displayInfo.hjs_info != null) {
            assetTitle = displayInfo.hjs_info.title;
            title = getString(R.string.hjs_liquidate);
        }
        setTitle(title);

        // Runs only on a fresh start; after recreation the fragment manager restores the
        // fragments, and adding again would stack a second first step.
        if (savedInstanceState == null) {
            showImmedFragment();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Only the first step and the explanation step take the listener here; the liquidate step
        // is given none.
        if (fragment instanceof LiquidateImmedFragment) {
            ((LiquidateImmedFragment) fragment).setOnFragmentTransitListener(transitListener);
        } else if (fragment instanceof LiquidateExplainFragment) {
            ((LiquidateExplainFragment) fragment).setTransitListener(transitListener);
        }
    }

    // Shows the first fragment of the liquidation flow.
    private void showImmedFragment() {
        if (immedFragment == null) {
            immedFragment = new LiquidateImmedFragment();
        }
        immedFragment.setOnFragmentTransitListener(transitListener);
        immedFragment.setArguments(getFragmentArgs());
        // The first step is added without the back stack, so popping from a later step returns
        // here and popping here fails, which lets Up finish the activity.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, immedFragment).commit();
    }

    // Arguments shared by all liquidation fragments, built once.
    private Bundle getFragmentArgs() {
        // Built on first use and then reused, so later changes to displayInfo, assetId or
        // assetTitle do not reach it.
        if(fragmentArgs == null) {
            fragmentArgs = new Bundle();
            fragmentArgs.putSerializable("liquidate_display_info", displayInfo);
            fragmentArgs.putLong("asset_id", assetId);
            fragmentArgs.putString("asset_title", assetTitle);
        }
        return fragmentArgs;
    }

    private OnFragmentTransitListener transitListener = new OnFragmentTransitListener() {
        @Override
        public void transit(FragmentTransitionFlag flag) {
            if (flag == FragmentTransitionFlag.GOTO_LIQUIDATE_FRAGMENT) {
                if (liquidateFragment == null) {
                    liquidateFragment = new LiquidateFragment();
                }
                // One fragment instance is kept per step, and the shared arguments reach it
                // through setArguments.
                liquidateFragment.setArguments(getFragmentArgs());

                // Pending transactions run first so the initial add has completed before it is
                // replaced.
                getSupportFragmentManager().executePendingTransactions();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, liquidateFragment);
                // Each later step goes on the back stack so Back or Up returns to the step before
                // it.
                transaction.addToBackStack(null);
                transaction.commit();
            } else if (flag == FragmentTransitionFlag.GOTO_EXPLAIN_FRAGMENT) {
                if (explainFragment == null) {
                    explainFragment = new LiquidateExplainFragment();
                }
                explainFragment.setArguments(getFragmentArgs());
                // The explanation fragment gets the listener directly, and again in
                // onAttachFragment.
                explainFragment.setTransitListener(transitListener);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, explainFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            TrackingUtil.onEvent(this, "Click", "返回");
            // popBackStackImmediate returns false when the stack is empty, which means the first
            // step is showing, so the activity closes.
            if (!getSupportFragmentManager().popBackStackImmediate()) {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
