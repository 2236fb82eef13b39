/*
 * Bottom-aligned, full-width dialog that lists payable bank cards with an add-card footer. The
 * caller calls selectCard or setSelectedIndex, which reloads the cards from
 * BankUtil.getPayableBankCards(null), highlights the given index and sizes the footer to fill the
 * space left by the rows. When an available card is tapped, the listener's filterBankCard decides
 * what happens. An accepted card becomes selected, is reported through onBankCardSelected and
 * closes the dialog; a rejected card goes to onBankCardChanged and the dialog stays open. The
 * footer's add-card text notifies the listener through onBankCardsLoaded and dismisses.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.adapter.BankCardListAdapter;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.listener.BankCardListener;
import com.dranevex.zhiwang.util.BankUtil;

/**
 * 选择银行卡弹窗
 */
public class SelectBankCardDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {
	private TextView titleView;
	private final View footerView;
	private BankCardListAdapter adapter;
	/**
	 * Written in setSelectedIndex and on each accepted tap.
	 */
	private BankCard selectedCard;
	private OnBankCardSelectListener selectListener;

	public SelectBankCardDialog(Context context) {
		super(context, R.style.ThemeDialogCustom);
		// The window is anchored to the bottom at full width with no decor padding, and uses the
		// shareDialogStyle enter and exit animations.
		Window window = getWindow();
		if (window != null) {
			window.setGravity(Gravity.BOTTOM);
			window.setWindowAnimations(R.style.shareDialogStyle);
			window.getDecorView().setPadding(0, 0, 0, 0);
			WindowManager.LayoutParams attributes = window.getAttributes();
			attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
			attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setAttributes(attributes);
		}

		View layout = LayoutInflater.from(context).inflate(R.layout.dialog_select_pay_mode, null);
		footerView = LayoutInflater.from(context).inflate(R.layout.footer_bank_card_list, null);
		titleView = (TextView) layout.findViewById(R.id.tv_pay_mode_title);
		titleView.setText(R.string.choose_bank_card);
		ListView listView = (ListView) layout.findViewById(R.id.list_bank_cards);
		TextView addCardText = (TextView) footerView.findViewById(R.id.tv_add_bank_card);
		setContentView(layout);
		// The footer is added before setAdapter, as older ListView versions require.
		listView.addFooterView(footerView);

		// The adapter starts with no cards; setSelectedIndex fills it.
		adapter = new BankCardListAdapter(context, null);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		addCardText.setOnClickListener(this);
	}

	/**
	 * The listener is stored before the list loads, so it is in place before any tap.
	 */
	public void selectCard(int index, OnBankCardSelectListener listener) {
		selectListener = listener;
		setSelectedIndex(index);
	}

	/**
	 * Order: highlight, reload the cards, size the footer, then refresh. selectedCard is read
	 * after the reload, so it comes from the new list.
	 */
	public void setSelectedIndex(int index) {
		adapter.setSelectedPosition(index);
		adapter.setCards(BankUtil.getPayableBankCards(null));
		adjustFooterHeight();
		adapter.notifyDataSetChanged();
		selectedCard = adapter.getCard(index);
	}

	/**
	 * 页脚填满列表剩余的高度，剩余空间不足时按内容自适应
	 */
	private void adjustFooterHeight() {
		// If the dimensions resolve to 72, 64 and 477 px, then 3 cards give 64 + 216 = 280 < 477,
		// so the footer height is 477 − 216 = 261. With 6 cards, 64 + 432 = 496, so the footer
		// falls back to wrapping its content.
		int cardCount = adapter.getCount();
		int cardHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.dp_72);
		int addCardHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.dp_64);
		int dialogHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.dp_477);

		AbsListView.LayoutParams params = (AbsListView.LayoutParams) footerView.getLayoutParams();
		// A view inflated with a null parent has no layout params, so they are created here before
		// the height is set.
		if (params == null) {
			params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			footerView.setLayoutParams(params);
		}
		if (addCardHeight + cardHeight * cardCount < dialogHeight) {
			params.height = dialogHeight - cardHeight * cardCount;
		} else {
			// WindowManager.LayoutParams.WRAP_CONTENT has the same value as the ViewGroup
			// constant, so it acts as wrap content here.
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		}
		footerView.requestLayout();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final BankCard card = adapter.getCard(position);
		// Null or unavailable cards ignore the tap. Without a listener, taps also do nothing.
		if (card == null || !card.is_available) {
			return;
		}
		if (selectListener != null) {
			if (selectListener.filterBankCard(card)) {
				adapter.setSelectedPosition(position);
				adapter.notifyDataSetChanged();
				selectedCard = card;

				if (selectListener != null) {
					selectListener.onBankCardSelected(selectedCard);
				}
				dismiss();
			} else {
				selectListener.onBankCardChanged(card);
			}
		}
	}

	/**
	 * The superclass call sets the window title, and the layout's own title view is updated as
	 * well.
	 */
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		titleView.setText(title);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_add_bank_card) {
			onAddCardClick();
		}
	}

	private void onAddCardClick() {
		if (selectListener != null) {
			selectListener.onBankCardsLoaded();
		}
		dismiss();
	}

	/**
	 * Extends BankCardListener, which supplies filterBankCard, onBankCardChanged and
	 * onBankCardsLoaded used above.
	 */
	public interface OnBankCardSelectListener extends BankCardListener {
		void onBankCardSelected(BankCard card);
	}

}
