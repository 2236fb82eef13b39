/*
 * Returns the tapped test card to the caller. It reads the card at the clicked position from the
 * page's adapter, puts it under "card_info", sets result code 90001 and finishes the page.
 */
package com.dranevex.paysdk.addcard;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * 选择器选择监听
 */
final class CardSelectListener implements AdapterView.OnItemClickListener {
	final TestCardListProxy payPage;

	CardSelectListener(TestCardListProxy payBankSelect) {
		payPage = payBankSelect;
	}

	@Override
	public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
		Intent intent = new Intent();
		intent.putExtra("card_info", payPage.cardAdapter.getCard(i));
		payPage.setResultWithIntent(90001, intent);
		payPage.finishActivity();
	}
}
