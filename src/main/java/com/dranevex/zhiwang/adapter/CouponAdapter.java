/*
 * Feeds an expandable list where each group is one entry of a map from an integer key to a list of
 * coupons, shown as a header row plus one row per coupon. Every position lookup walks the map's
 * key set in its iteration order, so group order and group ids follow whatever order the supplied
 * map iterates in. Header and row views are inflated once, their holders are cached in the view
 * tag, and they are rebound on reuse. The selectable flag, fixed at construction, sets row
 * selectability and text colours. setSelectedCoupon marks one coupon and triggers a rebind.
 */
package com.dranevex.zhiwang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Coupon;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * 选择优惠卷页面优惠卷列表(可用,不可用)的适配器
 */
public class CouponAdapter extends BaseExpandableListAdapter {

    private Context context;
    private Coupon selectedCoupon; // 当前选中的优惠卷
    /**
     * Applies to every row at once: it drives isChildSelectable, the black or grey text colour and
     * the 可用 suffix on group headers.
     */
    private boolean selectable;
    /**
     * The integer key is what getGroupId reports as the group id. Each list must be non-empty,
     * because getGroupView reads the type name from its first coupon.
     */
    private Map<Integer, List<Coupon>> groupedCoupons;

    public CouponAdapter(Context context, Map<Integer, List<Coupon>> couponCategories, boolean selectable) {
        this.context = context;
        // Keeps the caller's map reference rather than a copy, so changes made to it later show up
        // after the next notify.
        this.groupedCoupons = couponCategories;
        this.selectable = selectable;
    }

    @Override
    public int getGroupCount() {
        return groupedCoupons.keySet().size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int groupPositionInternal = groupPosition;
        // Counts groupPosition down once per key until it reaches zero. For example, position 2
        // skips the first two keys and returns the size of the third key's list. A position equal
        // to or past the key count runs out of keys and falls through to the exception.
        for (Integer groupType : groupedCoupons.keySet()) {
            if (groupPositionInternal > 0) {
                groupPositionInternal -= 1;
            } else {
                return groupedCoupons.get(groupType).size();
            }
        }
        throw new NoSuchElementException();
    }

    @Override
    public Object getGroup(int groupPosition) {
        int groupPositionInternal = groupPosition;
        // Same key walk as getChildrenCount, but it returns the group's whole coupon list.
        for (Integer groupType : groupedCoupons.keySet()) {
            if (groupPositionInternal > 0) {
                groupPositionInternal -= 1;
            } else {
                return groupedCoupons.get(groupType);
            }
        }
        throw new NoSuchElementException();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        int groupPositionInternal = groupPosition;
        for (Integer groupType : groupedCoupons.keySet()) {
            if (groupPositionInternal > 0) {
                groupPositionInternal -= 1;
            } else {
                // childPosition indexes the group's list directly, so an out-of-range value fails
                // inside List.get.
                return groupedCoupons.get(groupType).get(childPosition);
            }
        }
        throw new NoSuchElementException();
    }

    @Override
    public long getGroupId(int groupPosition) {
        int groupPositionInternal = groupPosition;
        for (int groupType : groupedCoupons.keySet()) {
            if (groupPositionInternal > 0) {
                groupPositionInternal -= 1;
            } else {
                // The map key itself becomes the group id.
                return groupType;
            }
        }
        throw new NoSuchElementException();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are coupon ids; hasStableIds reports them as not stable.
        return ((Coupon) getChild(groupPosition, childPosition)).coupon_id;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent. The holder goes into the tag so that reused views skip
            // the findViewById lookups.
            convertView = LayoutInflater.from(context).inflate(R.layout.coupon_list_group_view, null);
            GroupViewHolder holder = new GroupViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_group_title);
            holder.leftDivider = convertView.findViewById(R.id.v_divider_left);
            holder.rightDivider = convertView.findViewById(R.id.v_divider_right);
            convertView.setTag(holder);
        }
        GroupViewHolder holder = (GroupViewHolder) convertView.getTag();
        // Runs on every bind, for new and reused headers alike.
        holder.leftDivider.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        holder.rightDivider.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        List<Coupon> coupons = (List<Coupon>) getGroup(groupPosition);
        // For example, three coupons whose type name is X give "3张X可用" when selectable and "3张X"
        // otherwise.
        holder.titleView.setText(coupons.size() + "张" + coupons.get(0).coupon_type_name
                + (selectable ? "可用" : ""));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_discount_coupon, null);
            ViewHolder holder = new ViewHolder();
            holder.selectImage = (ImageView) convertView.findViewById(R.id.iv_select);
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_coupon_title);
            holder.subTitleView = (TextView) convertView.findViewById(R.id.tv_coupon_sub_title);
            holder.descriptionView = (TextView) convertView.findViewById(R.id.tv_coupon_description);
            convertView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        bindChild(holder, groupPosition, childPosition);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return selectable;
    }

    private void bindChild(ViewHolder holder, int groupPosition, int childPosition) {
        Coupon coupon = (Coupon) getChild(groupPosition, childPosition);
        // Both id and type must match, so a coupon sharing an id with the selection but of another
        // type stays unmarked.
        if (selectedCoupon != null
                && coupon.coupon_id == selectedCoupon.coupon_id
                && coupon.coupon_type == selectedCoupon.coupon_type) {
            holder.selectImage.setImageResource(R.drawable.icon_coupon_select_state);
        } else {
            holder.selectImage.setImageResource(R.drawable.icon_coupon_default_state);
        }

        holder.titleView.setText(coupon.display_name);
        holder.subTitleView.setText(coupon.description);
        holder.descriptionView.setText(coupon.tip);
        // Unselectable lists render all three texts grey instead of black.
        if (selectable) {
            holder.titleView.setTextColor(context.getResources().getColor(R.color.a_black));
            holder.subTitleView.setTextColor(context.getResources().getColor(R.color.a_black));
            holder.descriptionView.setTextColor(context.getResources().getColor(R.color.a_black));
        } else {
            holder.titleView.setTextColor(context.getResources().getColor(R.color.c_light_grey));
            holder.subTitleView.setTextColor(context.getResources().getColor(R.color.c_light_grey));
            holder.descriptionView.setTextColor(context.getResources().getColor(R.color.c_light_grey));
        }
    }

    public void setSelectedCoupon(Coupon selectedCoupon) {
        this.selectedCoupon = selectedCoupon;
        // Rebinds the rows so the old selection's marker is redrawn in its default state; passing
        // null leaves every row unmarked.
        notifyDataSetChanged();
    }

    class GroupViewHolder {
        private TextView titleView;
        private View leftDivider;
        private View rightDivider;
    }

    class ViewHolder {
        private ImageView selectImage;
        private TextView titleView;
        private TextView subTitleView;
        private TextView descriptionView;
    }

}
