/*
 * Bottom-anchored, full-width dialog that lets the user pick one coupon or none from a grouped,
 * always-expanded list. load clears and refills couponsByType in place by coupon_type; this is the
 * map handed to CouponAdapter at construction. It then passes the current choice to the adapter
 * and expands every group. Both a child tap and the "no coupon" text go through
 * finishWithSelection. That method reports the coupon, or null, to the listener stored by show and
 * then dismisses. Group header taps are consumed.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.adapter.CouponAdapter;
import com.dranevex.zhiwang.bean.Coupon;
import com.dranevex.zhiwang.bean.Coupons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectCouponDialog extends Dialog implements View.OnClickListener,
        ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {
    private final ExpandableListView couponList;
    private CouponAdapter adapter;
    /**
     * Only cleared and refilled by the shown code, never reassigned, so the instance given to the
     * adapter in the constructor stays the one load fills.
     */
    private Map<Integer, List<Coupon>> couponsByType = new HashMap<>();

    /**
     * Set only by show; if only load has been called it stays null, and a selection then just
     * dismisses.
     */
    private OnCouponSelectListener listener;

    public SelectCouponDialog(Context context) {
        super(context, R.style.ThemeDialogCustom);

        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.shareDialogStyle);
            window.getDecorView().setPadding(0, 0, 0, 0);

            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }

        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_select_coupon, null);
        couponList = layout.findViewById(R.id.elv_coupon_list);
        TextView tvTitle = layout.findViewById(R.id.tv_coupon_title);
        TextView tvCancel = layout.findViewById(R.id.tv_select_no_coupon);
        tvTitle.setText(R.string.coupon);
        tvCancel.setText(R.string.select_no_coupon);

        adapter = new CouponAdapter(context, couponsByType, true);
        couponList.setEmptyView(View.inflate(context, R.layout.view_coupon_list_empty, null));
        couponList.setAdapter(adapter);
        // A null indicator hides the default expand/collapse arrow on group headers.
        couponList.setGroupIndicator(null);
        couponList.setOnGroupClickListener(this);
        couponList.setOnChildClickListener(this);
        couponList.setAdapter(adapter);

        setContentView(layout);

        tvCancel.setOnClickListener(this);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
            long id) {
        // The cast relies on the adapter's children being Coupon objects taken from the grouped
        // map.
        Coupon coupon = (Coupon) adapter.getChild(groupPosition, childPosition);
        finishWithSelection(coupon);
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning true consumes the click, so tapping a header never collapses a group that
        // expandAllGroups opened.
        return true;
    }

    public void show(Coupon selectedCoupon, Coupons allCoupons, OnCouponSelectListener listener) {
        this.listener = listener;
        load(selectedCoupon, allCoupons);
    }

    /**
     * Order matters: the map must be refilled before markSelected notifies the adapter, or the
     * list would redraw with stale groups.
     */
    public void load(Coupon selectedCoupon, Coupons allCoupons) {
        couponsByType.clear();
        groupCoupons(allCoupons);
        markSelected(selectedCoupon);
        expandAllGroups();
    }

    private void groupCoupons(Coupons allCoupons) {
        // A null container or null list leaves the map empty, so the list falls back to the empty
        // view set in the constructor.
        if (allCoupons == null || allCoupons.suitable_coupons == null) {
            return;
        }

        for (Coupon coupon : allCoupons.suitable_coupons) {
            if (coupon == null) {
                continue;
            }
            // Example: input types 1, 2, 1 for coupons a, b, c give {1: [a, c], 2: [b]}, with
            // input order kept inside each group.
            List<Coupon> couponsOfGroup = couponsByType.get(coupon.coupon_type);
            if (couponsOfGroup == null) {
                couponsOfGroup = new ArrayList<>();
                couponsByType.put(coupon.coupon_type, couponsOfGroup);
            }
            couponsOfGroup.add(coupon);
        }
    }

    /**
     * Public so the highlighted coupon can change without regrouping. Notifying redraws rows with
     * the new choice, and re-expanding keeps every group open after the refresh.
     */
    public void markSelected(Coupon selectedCoupon) {
        adapter.setSelectedCoupon(selectedCoupon);
        adapter.notifyDataSetChanged();
        expandAllGroups();
    }

    private void expandAllGroups() {
        // With no groups the loop does nothing.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            couponList.expandGroup(i);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        switch (viewId) {

        case R.id.tv_select_no_coupon:
            // Null means the user chose to use no coupon.
            finishWithSelection(null);
            break;

        default:
            break;

        }

    }

    /**
     * The listener runs before dismiss, and dismiss happens even when no listener is set.
     */
    private void finishWithSelection(Coupon coupon) {
        if (listener != null) {
            listener.onCouponSelected(coupon);
        }
        dismiss();
    }

    public interface OnCouponSelectListener {
        void onCouponSelected(Coupon coupon);
    }
}
