/*
 * Backs a flat coupon list: count and item lookups treat a null coupon list as empty, and getView
 * inflates item_coupon_list rows, reusing convertView when one is given.
 */
package com.dranevex.zhiwang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Coupon;

import java.util.List;

/**
 * 优惠卷列表的适配器
 */
public class CouponListAdapter extends BaseAdapter {

	private Context context;
	private List<Coupon> coupons;

	@Override
	public int getCount() {
		// A null list reports zero rows, so the list view never asks getItem for a position.
		return coupons != null ? coupons.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return coupons != null ? coupons.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Row ids are simply positions.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_coupon_list, parent, false);
		}

		return convertView;
	}

	private static class ViewHolder {
	}

}
