/*
 * Lists entered cards, one OrderTextRowsView row per InputNewCardBean, showing bank name, holder
 * name, card number and ID number. setCards replaces the list and notifies a redraw. getView
 * builds a row and its CardViewHolder only when nothing is recycled, then sets all four texts on
 * every call so reused rows never keep old values.
 */
package com.dranevex.paysdk.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dranevex.paysdk.bean.InputNewCardBean;
import com.dranevex.paysdk.ui.OrderTextRowsView;

import java.util.ArrayList;

public final class InputNewCardAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Elements are cast to InputNewCardBean; null until setCards is called, which getCount treats
	 * as zero rows.
	 */
	private ArrayList cards;
	
	public InputNewCardAdapter(Context context) {
		this.context = context;
	}
	
	public InputNewCardBean getCard(int position) {
		return (InputNewCardBean) cards.get(position);
	}
	
	public void setCards(ArrayList cards) {
		this.cards = cards;
		notifyDataSetChanged();
	}
	
	public int getCount() {
		return cards==null? 0 : cards.size();
	}
	
	public Object getItem(int position) {
		return getCard(position);
	}

	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			OrderTextRowsView rowsView = new OrderTextRowsView(context);
			CardViewHolder holder = new CardViewHolder();
			// Text slots 1 to 4 carry bank name, holder name, card number and ID number. Slot 0 is not bound here.
			holder.typeText = rowsView.getTextAt(1);
			holder.nameText = rowsView.getTextAt(2);
			holder.numberText = rowsView.getTextAt(3);
			holder.hintText = rowsView.getTextAt(4);
			convertView = rowsView;
			convertView.setTag(holder);
		}
		
		CardViewHolder holder = (CardViewHolder) convertView.getTag();
		holder.nameText.setText(((InputNewCardBean)cards.get(position)).customerName);
		holder.numberText.setText(((InputNewCardBean)cards.get(position)).cardNo);
		holder.typeText.setText(((InputNewCardBean)cards.get(position)).bankName);
		holder.hintText.setText(((InputNewCardBean)cards.get(position)).identNo);
		return convertView;
	}
	
}
