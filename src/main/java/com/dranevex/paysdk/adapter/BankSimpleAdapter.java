/*
 * Binds bank entries to BankItemView rows showing the bank name and logo, with the row's arrow
 * view shown or hidden on every row by the showCheck flag fixed at construction. setBanks replaces
 * the list and notifies a redraw. getView creates a row and its BankSimpleViewHolder only when no
 * view is recycled, then rebinds name, logo and arrow visibility each time.
 */
package com.dranevex.paysdk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dranevex.paysdk.bean.BankListBean;
import com.dranevex.paysdk.config.BankConfig;
import com.dranevex.paysdk.ui.BankItemView;
import com.dranevex.paysdk.util.DrawableFactory;

import java.util.ArrayList;

public final class BankSimpleAdapter extends BaseAdapter {
	private Context context;
	private ArrayList banks;
	private boolean showCheck;
	
	public BankSimpleAdapter(Context context, boolean showCheck) {
		this.context = context;
		this.showCheck = showCheck;
	}
	
	public BankListBean.BankDataBean getBank(int position) {
		return (BankListBean.BankDataBean) banks.get(position);
	}
	
	public void setBanks(ArrayList banks) {
		this.banks = banks;
		notifyDataSetChanged();
	}
	
	public int getCount() {
		return banks==null? 0 : banks.size();
	}

	public Object getItem(int position) {
		return getBank(position);
	}

	public long getItemId(int position) {
		return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			BankItemView bankItemView = new BankItemView(context);
			BankSimpleViewHolder holder = new BankSimpleViewHolder();
			holder.nameText = bankItemView.getTitleView();
			holder.iconImage = bankItemView.getLogoView();
			holder.checkImage = bankItemView.getArrowView();
			convertView = bankItemView;
			convertView.setTag(holder);
		}
		
		BankSimpleViewHolder holder = (BankSimpleViewHolder) convertView.getTag();
		holder.nameText.setText(((BankListBean.BankDataBean)banks.get(position)).bankName);
		int bankLogoIndex = -1;
		String bankCode = ((BankListBean.BankDataBean)banks.get(position)).bankId;
		// Finds the bankId's index in BANK_CODES, and that index picks the entry in LOGO_NAMES: a
		// match at index 2 loads LOGO_NAMES[2], and no match leaves -1.
		for (int i=0, nCodes=BankConfig.BANK_CODES.length; i<nCodes; i++) {
			if (bankCode.equals(BankConfig.BANK_CODES[i])) {
				bankLogoIndex = i;
				break;
			}
		}
		// A null bitmap clears any logo left on a recycled row.
		Bitmap bankLogo = bankLogoIndex==-1 ? null : DrawableFactory.loadBitmap(context, BankConfig.LOGO_NAMES[bankLogoIndex]);
		holder.iconImage.setImageBitmap(bankLogo);

		if (showCheck)
			holder.checkImage.setVisibility(View.VISIBLE);
		else
			holder.checkImage.setVisibility(View.GONE);
		return convertView;
	}
	
}
