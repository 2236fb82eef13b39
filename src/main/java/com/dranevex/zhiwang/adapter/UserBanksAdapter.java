/*
 * Backs a ListView of a user's bank cards. setCards copies a card array into an internal list and
 * asks for a redraw. getView inflates item_bank only when there is no recycled row and caches its
 * child views in a Holder tag, then bindView fills the row from the card at that position. Each
 * row shows the bank name with a masked number, optional daily and per-payment limit lines, a
 * state icon and a tip line. The state icon is a forward arrow on every row or a check mark on
 * selectedPosition alone, as set by the constructor flag; setSelectedPosition moves the mark and
 * redraws.
 */
package com.dranevex.zhiwang.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.util.BankUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserBanksAdapter extends BaseAdapter implements SingleChoice {

    /**
     * When true, the state icon is first set to the forward arrow for every row, and
     * selectedPosition plays no part in binding.
     */
    private boolean showForwardArrow = false; // 只显示跳转箭头，不显示选择标志
    private Context context;
    private List<BankCard> cards = new ArrayList<BankCard>();
    /**
     * Index of the row that gets the check mark. It starts at 0, so the first card is marked until
     * setSelectedPosition changes it; it is not range-checked, so an index outside the list marks
     * no row.
     */
    private int selectedPosition = 0;

    public UserBanksAdapter (Context context, BankCard[] cards, boolean showArrow) {
        this.context = context;
        this.showForwardArrow = showArrow;
        setCards(cards);
    }

    @Override
    public int getCount () {
        return cards.size();
    }

    @Override
    public Object getItem (int position) {
        return getCard(position);
    }

    /**
     * Returns null instead of throwing for an index outside 0..size-1; getItem, getItemId and
     * bindView all go through this check.
     */
    public BankCard getCard (int position) {
        if (position < 0 || position >= cards.size()) {
            return null;
        }
        return cards.get(position);
    }

    @Override
    public long getItemId (int position) {
        // The id is the card's bank_id, so two cards of the same bank give equal ids; an
        // out-of-range position gives -1.
        BankCard card = getCard(position);
        return card != null ? card.bank_id : -1;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        // Only a freshly inflated row builds a Holder. Recycled rows keep the Holder stored here
        // as their tag, so bindView must reset every view state it changes.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_bank, parent, false);

            Holder holder = new Holder();
            holder.bankDesc = (TextView) convertView.findViewById(R.id.tv_bank_desc);
            holder.limitDesc = (TextView) convertView.findViewById(R.id.tv_bank_limit);
            holder.limitPerPayDesc = (TextView) convertView.findViewById(R.id.tv_bank_limit_per_pay);
            holder.stateIcon = (ImageView) convertView.findViewById(R.id.img_bank_card_state);
            holder.cardDesc = (TextView) convertView.findViewById(R.id.tv_bank_card_desc);
            // Keeps the layout's own text colors so an available card can restore them on a row
            // that was last drawn grey for an unavailable card.
            holder.cardDescColor = holder.cardDesc.getTextColors();
            holder.trusteeshipIcon = (ImageView) convertView.findViewById(R.id.img_gf_bind);
            convertView.setTag(holder);
        }

        bindView(convertView, position);

        return convertView;
    }

    private void bindView (View convertView, int position) {
        Holder holder = (Holder) convertView.getTag();
        BankCard card = getCard(position);
        if (card == null) {
            return;
        }

        // Joins the bank name with the suffix from formatMaskNumber, e.g. "(尾号1234)".
        holder.bankDesc.setText(StringUtil.concatNonEmpty(new CharSequence[]{card.bank_name, card.formatMaskNumber()}));

        if (card.bank != null) {
            String bankPayMaxLimit = BankUtil.dailyLimitText(card.bank);
            // A limit line is hidden when BankUtil returns empty text, so no blank line is left in
            // the row.
            if (TextUtils.isEmpty(bankPayMaxLimit)) {
                holder.limitDesc.setVisibility(View.GONE);
            } else {
                holder.limitDesc.setText(bankPayMaxLimit);
                holder.limitDesc.setVisibility(View.VISIBLE);
            }

            String bankPerPayLimit = BankUtil.singleLimitText(card.bank);
            if (TextUtils.isEmpty(bankPerPayLimit)) {
                holder.limitPerPayDesc.setVisibility(View.GONE);
            } else {
                holder.limitPerPayDesc.setText(bankPerPayLimit);
                holder.limitPerPayDesc.setVisibility(View.VISIBLE);
            }
        } else {
            // Without bank info both limit lines are cleared and hidden, so a recycled row does
            // not keep the previous card's limits.
            holder.limitDesc.setText("");
            holder.limitDesc.setVisibility(View.GONE);

            holder.limitPerPayDesc.setText("");
            holder.limitPerPayDesc.setVisibility(View.GONE);
        }

        holder.stateIcon.setVisibility(View.VISIBLE); // 默认显示，防止复用时沿用之前的隐藏状态
        if (showForwardArrow) {
            holder.stateIcon.setImageResource(R.drawable.forward);
        } else {
            // In selection mode only the selected row gets the check icon. The others use
            // INVISIBLE rather than GONE, so the icon keeps its layout space.
            if (position == selectedPosition) {
                holder.stateIcon.setImageResource(R.drawable.icon_select);
            } else {
                holder.stateIcon.setVisibility(View.INVISIBLE);
            }
        }

        holder.cardDesc.setVisibility(View.VISIBLE);
        // Unavailable cards set all four text colors to light grey and hide the trusteeship icon.
        // The available branch sets all four colors back because the row may be recycled from a
        // grey one.
        if (!card.is_available) {
            // 暂不可用卡
            holder.bankDesc.setTextColor(Util.getColorSafe(context, R.color.c_light_grey));
            holder.limitDesc.setTextColor(Util.getColorSafe(context, R.color.c_light_grey));
            holder.limitPerPayDesc.setTextColor(Util.getColorSafe(context, R.color.c_light_grey));
            holder.cardDesc.setTextColor(Util.getColorSafe(context, R.color.c_light_grey));

            // 灰字
            holder.cardDesc.setText(card.unavailable_tip);
            holder.trusteeshipIcon.setVisibility(View.GONE);
        } else {
            // 暂可用银行
            holder.bankDesc.setTextColor(Util.getColorSafe(context, R.color.a_black));
            holder.limitDesc.setTextColor(Util.getColorSafe(context, R.color.b_grey));
            holder.limitPerPayDesc.setTextColor(Util.getColorSafe(context, R.color.b_grey));
            holder.cardDesc.setTextColor(holder.cardDescColor);
            holder.cardDesc.setText(card.trusteeship_tip);

            // With trusteeship open, the icon is shown and loaded from its URL. When the URL is
            // empty the bitmap is cleared, so an old image from a recycled row is not shown.
            if (card.has_open_trusteeship) {
                holder.trusteeshipIcon.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(card.trusteeship_icon)) {
                    Util.loadImage(holder.trusteeshipIcon, card.trusteeship_icon);
                } else {
                    holder.trusteeshipIcon.setImageBitmap(null);
                }

            } else {
                holder.trusteeshipIcon.setVisibility(View.GONE);
                // This overrides the icon chosen above: an available card without open trusteeship
                // but with a tip shows the forward arrow, even in selection mode and even on the
                // selected row.
                if (!TextUtils.isEmpty(card.trusteeship_tip)) {
                    // 托管提示文案不为空，显示箭头提示可点击跳转
                    holder.stateIcon.setImageResource(R.drawable.forward);
                    holder.stateIcon.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * A null array keeps the current list and skips the redraw, while an empty array clears it.
     * The array's elements are copied into the adapter's own list, so later slot changes in the
     * array are not seen.
     */
    public void setCards (BankCard[] cards) {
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
     * The index is not checked. The redraw rebinds every visible row, which removes the old check
     * mark.
     */
    public void setSelectedPosition (int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    /**
     * Per-row cache of child views, stored as the row's tag so findViewById runs once for each
     * inflated row.
     */
    private class Holder {
        TextView bankDesc;
        TextView limitDesc;
        TextView limitPerPayDesc;
        ImageView stateIcon;
        TextView cardDesc;
        ColorStateList cardDescColor;
        ImageView trusteeshipIcon; // 托管图标
    }
}
