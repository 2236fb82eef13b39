/*
 * Turns the activity's shared fundTypes list into pages: b reports the list size, c returns an
 * entry's value as the title, and a builds the page through getFragment from the entry's key.
 */
package com.dranevex.zhiwang.activity;

import android.support.v4.app.ag;
import android.support.v4.app.ar;
import android.support.v4.app.w;

import com.dranevex.zhiwang.fragment.FundListFragment;

class FundListActivity$GroupFundAdapter extends ar {
    final FundListActivity activity;

    public FundListActivity$GroupFundAdapter(FundListActivity activity, ag fm) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public w a(int position) {
        return getFragment(position);
    }

    @Override
    public int b() {
        return activity.fundTypes.size();
    }

    @Override
    public CharSequence c(int position) {
        return activity.fundTypes.get(position).value;
    }

    /**
     * A new fragment is created on every call and receives only the key string.
     */
    public FundListFragment getFragment(int position) {
        return FundListFragment.newInstance(activity.fundTypes.get(position).key);
    }
}
