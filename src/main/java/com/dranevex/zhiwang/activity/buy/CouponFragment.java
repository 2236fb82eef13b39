/*
 * Shows one tab of coupons taken from the host BaseActivity, either the suitable or the unsuitable
 * ones depending on the "available" argument, grouped by coupon_type in an expandable list. All
 * groups are expanded, and group clicks are consumed so they cannot collapse. A coupon passed in
 * the host's intent is marked as selected, and tapping a coupon sends it back as "selected_coupon"
 * with RESULT_OK and finishes the host.
 */
package com.dranevex.zhiwang.activity.buy;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.BaseFragment;
import com.dranevex.zhiwang.adapter.CouponAdapter;
import com.dranevex.zhiwang.bean.Coupon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@Layout(R.layout.fragment_coupon)
public class CouponFragment extends BaseFragment implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {
    @InjectView(R.id.elv_coupon_list)
    ExpandableListView couponList;
    /**
     * A TreeMap, so groups are ordered by ascending coupon_type.
     */
    private Map<Integer, List<Coupon>> couponsByType;
    private CouponAdapter adapter;

    /**
     * Chooses between suitable_coupons and unsuitable_coupons; it must be read before
     * groupCouponsByType runs.
     */
    private boolean available;
    private BaseActivity activity;

    @Override
    public void initView() {
        // The host is cast to BaseActivity because its coupons field and setResult are used.
        activity = (BaseActivity) getActivity();
        setupList();
    }

    private void setupList() {
        available = getArguments().getBoolean("available");
        groupCouponsByType();

        adapter = new CouponAdapter(activity, couponsByType, available);
        // A coupon the host was started with is shown as already selected.
        Bundle extras = activity.getIntent().getExtras();
        if (extras.containsKey("selected_coupon")) {
            Coupon coupon = (Coupon) extras.getSerializable("selected_coupon");
            adapter.setSelectedCoupon(coupon);
        }

        // The empty view is added beside the list so it is shown when there are no groups.
        View emptyView = View.inflate(activity, R.layout.view_coupon_list_empty, null);
        ((ViewGroup) couponList.getParent()).addView(emptyView);
        couponList.setEmptyView(emptyView);
        couponList.setAdapter(adapter);
        couponList.setGroupIndicator(null);
        couponList.setOnGroupClickListener(this);
        couponList.setOnChildClickListener(this);
        // Every group starts expanded, and onGroupClick keeps them that way.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            couponList.expandGroup(i);
        }

        if (available) {
            couponList.setOnChildClickListener(this);
        }
    }

    private void groupCouponsByType() {
        couponsByType = new TreeMap<>();
        // Without coupon data from the host activity this tab stays empty.
        if (activity.coupons == null) {
            return;
        }

        Coupon[] coupons;
        if (available) {
            coupons = activity.coupons.suitable_coupons;
        } else {
            coupons = activity.coupons.unsuitable_coupons;
        }

        if (coupons == null) {
            return;
        }

        // Null entries are skipped, and coupons keep their array order within each type.
        for (Coupon coupon : coupons) {
            if(coupon == null){
                continue;
            }
            List<Coupon> sameTypeCoupons = couponsByType.get(coupon.coupon_type);
            if (sameTypeCoupons == null) {
                sameTypeCoupons = new ArrayList<>();
                couponsByType.put(coupon.coupon_type, sameTypeCoupons);
            }
            sameTypeCoupons.add(coupon);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The tapped coupon is marked, returned to the host's caller, and the host closes.
        Coupon coupon = (Coupon) adapter.getChild(groupPosition, childPosition);
        adapter.setSelectedCoupon(coupon);

        Intent data = new Intent();
        data.putExtra("selected_coupon", coupon);
        activity.setResult(BaseActivity.RESULT_OK, data);
        activity.finish();

        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning true consumes the click, so a group is never collapsed.
        return true;
    }
}
