/*
 * Binds a list of bank cards to rows that show the bank name, card tail, logo and a check mark on
 * the selected row, optionally followed by one extra row for adding a card. Callers supply the
 * list through setBanks and move the selection through setSelectedPosition, and both notify the
 * list to redraw. getView builds one of two row types and caches the bank row's child views in a
 * BankViewHolder tag. It then rebinds every bank-row field on each call, so recycled rows carry no
 * stale state.
 */
package com.dranevex.paysdk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.paysdk.bean.BankListBean;
import com.dranevex.paysdk.config.BankConfig;
import com.dranevex.paysdk.ui.AddBankCardView;
import com.dranevex.paysdk.ui.BankCardItemView;
import com.dranevex.paysdk.util.DrawableFactory;

import java.util.ArrayList;

public final class BankListAdapter extends BaseAdapter {
	private final int TYPE_BANK = 0;
	private final int TYPE_ADD = 1;
	
	private Context context;
	/**
	 * Elements are cast to BankListBean.BankDataBean; null until setBanks is called, which
	 * getCount treats as an empty list.
	 */
	private ArrayList banks;
	private boolean showAddItem = false;
	/**
	 * Starts at 0, so the first bank row shows its check mark until another position is set.
	 */
	private int selectedPosition = 0;
	
	public BankListAdapter(Context context, boolean showAdd) {
		this.context = context;
		this.showAddItem = showAdd;
	}
	
	/**
	 * Linear search for the index shared by BANK_CODES and LOGO_NAMES; returns -1 when no code
	 * matches.
	 */
	private static int indexOfBankCode(String bankCode) {
		int nCodes = BankConfig.BANK_CODES.length;
		for (int i=0; i<nCodes; i++) {
			if (bankCode.equals(BankConfig.BANK_CODES[i])) {
				return i;
			}
		}
		return -1;
	}
	
	public int getSelectedPosition() {
		return selectedPosition;
	}
	
	public BankListBean.BankDataBean getBank(int position) {
		return (BankListBean.BankDataBean) banks.get(position);
	}
	
	public void setBanks(ArrayList banks) {
		this.banks = banks;
		notifyDataSetChanged();
	}
	
	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
		notifyDataSetChanged();
	}
	
	/**
	 * With the add row on, 3 banks give 4 rows and position 3 is the add row; null banks give only
	 * that row.
	 */
	public int getCount() {
		if (showAddItem)
			return banks==null? 1 : banks.size()+1;
		else
			return banks==null? 0 : banks.size();
	}

	public Object getItem(int position) {
		return getBank(position);
	}

	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * The position right after the last bank, or any position when banks is null, is the add row.
	 */
	public int getItemViewType(int position) {
		if (banks==null || banks.size()==position)
			return TYPE_ADD;
		else
			return TYPE_BANK;
	}
	
	public int getViewTypeCount() {
		return 2;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		if (convertView == null) {
			BankViewHolder holder = new BankViewHolder();
			switch (type) {
			case TYPE_BANK:
				BankCardItemView cardItemView = new BankCardItemView(context);
				// child views carry the fixed ids assigned by BankCardItemView
				holder.nameText = (TextView) cardItemView.findViewById(538251316);
				holder.tailText = (TextView) cardItemView.findViewById(538251317);
				holder.iconImage = (ImageView) cardItemView.findViewById(538251315);
				holder.checkImage = (ImageView) cardItemView.findViewById(538251318);
				convertView = cardItemView;
				break;
			case TYPE_ADD:
				AddBankCardView addCardView = new AddBankCardView(context);
				convertView = addCardView;
				break;
			}
			convertView.setTag(holder);
		}
		
		BankViewHolder holder = (BankViewHolder) convertView.getTag();
		switch (type) {
		case TYPE_BANK:
			holder.nameText.setText(((BankListBean.BankDataBean)banks.get(position)).bankName);
			holder.tailText.setText("尾号" + ((BankListBean.BankDataBean)banks.get(position)).cardNoTail);
			int bankLogoIndex = indexOfBankCode(((BankListBean.BankDataBean)banks.get(position)).bankId);
			// An unknown bankId yields a null bitmap, which clears any logo left on a recycled
			// row.
			Bitmap bankLogo = bankLogoIndex==-1 ? null : DrawableFactory.loadBitmap(context, BankConfig.LOGO_NAMES[bankLogoIndex]);
			holder.iconImage.setImageBitmap(bankLogo);
			if (selectedPosition != position)
				holder.checkImage.setVisibility(View.GONE);
			else
				holder.checkImage.setVisibility(View.VISIBLE);
			break;
		case TYPE_ADD:
			break;
		}
		
		return convertView;
	}
	
}
