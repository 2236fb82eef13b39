/*
 * Bottom-anchored dialog listing payable bank cards, with an "add card" footer. load takes the
 * cards BankUtil returns for a limit and highlights the given row. It pads the footer so a short
 * list still fills a fixed height, and records the selected card. Tapping an available card asks
 * the listener's filterBankCard: on true the row is highlighted, onCardSelected fires and the
 * dialog closes; on false onBankCardChanged fires and it stays open. The footer's add text calls
 * onBankCardsLoaded and closes.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.adapter.BankCardListAdapter;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.listener.BankCardListener;
import com.dranevex.zhiwang.util.BankUtil;

public class SelectPayModeDialog extends Dialog implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    private BankCardListAdapter adapter;
    private TextView titleView;
    /**
     * Kept as a field so adjustFooterHeight can resize it on every load.
     */
    private final View footerView;
    private OnPayModeSelectListener listener;

    /**
     * Updated by load and by an accepted item click.
     */
    private BankCard selectedCard;

    public SelectPayModeDialog(Context context) {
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

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_select_pay_mode, null);
        footerView = LayoutInflater.from(context).inflate(R.layout.footer_bank_card_list, null);

        titleView = view.findViewById(R.id.tv_pay_mode_title);
        ListView listCards = view.findViewById(R.id.list_bank_cards);
        TextView tvAddCard = footerView.findViewById(R.id.tv_add_bank_card);

        setContentView(view);

        // Footer is added before setAdapter, which older ListView versions require.
        listCards.addFooterView(footerView);
        // Starts with no cards; load supplies them.
        adapter = new BankCardListAdapter(context, null);
        listCards.setAdapter(adapter);
        listCards.setOnItemClickListener(this);
        tvAddCard.setOnClickListener(this);
    }

    public void show(KeyValue tipLimit, int selectedPosition, OnPayModeSelectListener listener) {
        this.listener = listener;

        load(tipLimit, selectedPosition);
    }

    public void load(KeyValue tipLimit, int selectedPosition) {
        // Cards must be set before adjustFooterHeight, which reads the adapter's count.
        adapter.setCards(BankUtil.getPayableBankCards(tipLimit));
        adapter.setSelectedPosition(selectedPosition);
        adjustFooterHeight();

        adapter.notifyDataSetChanged();
        selectedCard = adapter.getCard(selectedPosition);
    }

    /**
     * Example, if the three dimensions resolve to 72, 64 and 477 px: 3 cards give 216 + 64 = 280 <
     * 477, so the footer gets 477 - 216 = 261. With 6 cards, 432 + 64 = 496 ≥ 477, so the footer
     * wraps its content.
     */
    private void adjustFooterHeight() {
        int cardNum = adapter.getCount();
        int itemHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.dp_72);
        int headHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.dp_64);
        int listHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.dp_477);
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) footerView.getLayoutParams();
        // A footer inflated with a null parent has no layout params, so the first call creates
        // them.
        if (params == null) {
            params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
            footerView.setLayoutParams(params);
        }
        if (cardNum * itemHeight + headHeight < listHeight) {
            params.height = listHeight - cardNum * itemHeight;
        } else {
            params.height = AbsListView.LayoutParams.WRAP_CONTENT;
        }
        // Without a new layout pass the changed height would not show.
        footerView.requestLayout();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BankCard card = adapter.getCard(position);
        // Unavailable cards, and positions the adapter has no card for, are ignored.
        if (card == null || !card.is_available) {
            return;
        }

        // With no listener, taps on cards change nothing.
        if (listener != null) {
            if (listener.filterBankCard(card)) {
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();

                selectedCard = card;
                listener.onCardSelected(selectedCard);
                dismiss();
            } else {
                // On this branch the highlight and selectedCard are left as they were, and the
                // dialog stays open.
                listener.onBankCardChanged(card);
            }
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);

        // The custom layout shows the title in titleView, so it is mirrored here as well.
        titleView.setText(title);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        switch (viewId) {

        case R.id.tv_add_bank_card:
            notifyAddCard();
            break;

        default:
            break;

        }
    }

    /**
     * Dismisses even when no listener is set.
     */
    private void notifyAddCard() {
        if (listener != null) {
            listener.onBankCardsLoaded();
        }

        dismiss();
    }

    public interface OnPayModeSelectListener extends BankCardListener {
        void onCardSelected(BankCard card);
    }
}
