/*
 * Lists bank cards in a ListView, each with a radio button that marks a single selected row.
 * setCards copies the given array into an internal list, and selectedPosition decides which row is
 * checked when rows are bound. getView inflates a row with a Holder tag when there is no view to
 * reuse, and bindView fills the logo, the name with the masked number, the limits, the radio and
 * the trusteeship flag. setSelectedPosition does not refresh the list, so the caller must trigger
 * a redraw.
 */
package com.dranevex.zhiwang.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.util.BankUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BankCardListAdapter extends BaseAdapter {

    private Context context;
    private List<BankCard> cards = new ArrayList<>();
    /**
     * Defaults to 0, so the first card shows as checked until it is changed; the value is not
     * checked against the list size.
     */
    private int selectedPosition = 0;

    public BankCardListAdapter(Context context, BankCard[] cards) {
        this.context = context;
        setCards(cards);
    }

    @Override
    public int getCount() {
        return this.cards.size();
    }

    @Override
    public Object getItem(int position) {
        return getCard(position);
    }

    /**
     * Out-of-range positions return null instead of throwing, which getItemId and bindView rely
     * on.
     */
    public BankCard getCard(int position) {
        if (position >= 0 && position < this.cards.size()) {
            return this.cards.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        BankCard card = getCard(position);
        // -1 stands for a position with no card.
        return card != null ? card.bank_id : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The Holder is created only together with a new row, and bindView reads it back from the
        // tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_bank_card, parent, false);
            Holder holder = new Holder();
            holder.bankNameText = (TextView) convertView.findViewById(R.id.tv_bank_desc);
            holder.limitText = (TextView) convertView.findViewById(R.id.tv_bank_card_limit);
            holder.trusteeshipFlag = (TextView) convertView.findViewById(R.id.tv_trusteeship_flag);
            holder.logoView = (ImageView) convertView.findViewById(R.id.iv_card_icon);
            holder.stateRadio = (RadioButton) convertView.findViewById(R.id.rb_item_state);
            convertView.setTag(holder);
        }

        bindView(convertView, position);

        return convertView;
    }

    private void bindView(View row, int position) {
        Holder holder = (Holder) row.getTag();
        BankCard card = getCard(position);
        // A missing card leaves the row as it was last bound.
        if (card == null) {
            return;
        }

        // -12665678 is the account id of the virtual account
        if (card.user_bank_account_id == -12665678L) {
            holder.logoView.setVisibility(View.VISIBLE);
            holder.logoView.setImageResource(R.drawable.ic_virtual_account_logo);

        } else if (card.bank == null || TextUtils.isEmpty(card.bank.logo_img_url)) {
            // INVISIBLE rather than GONE keeps the logo's space in the layout.
            holder.logoView.setVisibility(View.INVISIBLE);
        } else {
            holder.logoView.setVisibility(View.VISIBLE);
            Util.loadImage(holder.logoView, card.bank.logo_img_url);
        }

        holder.bankNameText.setText(StringUtil.concatNonEmpty(card.bank_name, card.formatMaskNumber()));
        if (card.bank == null) {
            holder.limitText.setVisibility(View.GONE);
        } else {
            holder.limitText.setVisibility(View.VISIBLE);
            String everyDayText = BankUtil.dailyLimitText(card.bank);
            String singleLimitText = BankUtil.singleLimitText(card.bank);
            // When one limit text is empty, the two parts are joined without the full-width comma,
            // so the comma appears only between two real parts, for example "single，daily".
            if (TextUtils.isEmpty(singleLimitText) || TextUtils.isEmpty(everyDayText)) {
                holder.limitText.setText(StringUtil.concatNonEmpty(singleLimitText, everyDayText));
            } else {
                holder.limitText.setText(StringUtil.concatNonEmpty(singleLimitText, "，", everyDayText));
            }
        }

        // The radio cannot be clicked directly, so its state comes only from selectedPosition.
        holder.stateRadio.setClickable(false);

        if (position == selectedPosition) {
            holder.stateRadio.setChecked(true);
        } else {
            holder.stateRadio.setChecked(false);
        }

        // An unavailable card gets grey text and no radio button.
        if (!card.is_available) {
            holder.bankNameText.setTextColor(Util.getColorSafe(context, R.color.color_aaaaaa));
            holder.stateRadio.setVisibility(View.GONE);
        } else {
            holder.bankNameText.setTextColor(Util.getColorSafe(context, R.color.color_363636));
            holder.stateRadio.setVisibility(View.VISIBLE);

            // The virtual account shows no trusteeship flag; other cards show one of two strings
            // depending on has_open_trusteeship.
            if (card.user_bank_account_id == -12665678L) {
                holder.trusteeshipFlag.setVisibility(View.GONE);
            } else {
                holder.trusteeshipFlag.setVisibility(View.VISIBLE);

                if (card.has_open_trusteeship) {
                    holder.trusteeshipFlag.setText(R.string.trusteeship_flag);
                } else {
                    holder.trusteeshipFlag.setText(R.string.not_trusteeship_flag);
                }
            }

        }

    }

    private class Holder {
        ImageView logoView;
        TextView bankNameText;
        TextView limitText;
        TextView trusteeshipFlag;
        RadioButton stateRadio;
    }

    public void setCards(BankCard[] cards) {
        // A null array is ignored and keeps the current list without a refresh, while an empty
        // array clears it.
        if (cards == null) {
            return;
        }

        this.cards.clear();

        if (cards.length > 0) {
            this.cards.addAll(Arrays.asList(cards));
        }
        notifyDataSetChanged();
    }

    /**
     * Does not notify, so radio states change only when rows are bound again.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

}
