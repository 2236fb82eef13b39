/*
 * Builds display text for bank payment limits and chooses bank cards for payment flows from the
 * current user's successfully used cards and a pair of card arrays. An optional balance entry is
 * added as a synthetic first card. The two finder methods match cards by user_bank_account_id and
 * return the first card that passes, or null.
 */
package com.dranevex.zhiwang.util;

import android.text.TextUtils;

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.bean.Bank;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.User;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class BankUtil {

    private BankUtil() {
    }

    /**
     * Defaults to true, including for a null bank or a null card_tip. It is false only when the
     * tip value is empty or equals "0", ignoring case.
     */
    public static boolean isCardTipShown(Bank bank) {
        boolean shown = true;
        if (bank != null && bank.card_tip != null) {
            if (TextUtils.isEmpty(bank.card_tip.value) || "0".equalsIgnoreCase(bank.card_tip.value)) {
                shown = false;
            }
        }
        return shown;
    }

    public static String dailyLimitText(Bank bank) {
        if (bank == null || bank.max_amount_per_day <= 0) {
            return "";
        }
        String daily = "日限额";
        daily += formatAmount(bank.max_amount_per_day);
        return daily;
    }

    /**
     * Integer division truncates. 50000 gives "500", 150000 gives "1千" and 2500000 gives "2万".
     */
    private static String formatAmount(long amount) {
        if (amount < 100000) {
            return String.valueOf(amount / 100);
        } else if (amount < 1000000) {
            return (amount / 100000) + "千";
        } else {
            return (amount / 1000000) + "万";
        }
    }

    public static String singleLimitText(Bank bank) {
        if (bank == null || bank.max_amount_per_pay <= 0) {
            return "";
        }
        String single = "单笔限额";
        single += formatAmount(bank.max_amount_per_pay);
        return single;
    }

    /**
     * Returns null when no user is signed in. Without a balance it returns the user's own array
     * reference. With a balance it returns a new array: a card named after balance.value with a
     * fixed account id sits at index 0, and the user's cards follow, so two saved cards give
     * length 3.
     */
    public static BankCard[] getPayableBankCards(KeyValue balance) {
        BankCard[] bankCards = null;
        User user = QxfApplication.getCurrentUser();
        if (null != user) {
            if (null != balance) {
                if (null == user.success_pay_bank_cards) {
                    bankCards = new BankCard[1];
                } else {
                    bankCards = new BankCard[1 + user.success_pay_bank_cards.length];
                }
                BankCard bankCard = new BankCard();
                bankCard.bank_name = balance.value;
                bankCard.is_available = true;
                bankCard.user_bank_account_id = -12665678;
                bankCards[0] = bankCard;
                if (null != user.success_pay_bank_cards) {
                    System.arraycopy(user.success_pay_bank_cards, 0, bankCards, 1, user.success_pay_bank_cards.length);
                }
            } else {
                bankCards = user.success_pay_bank_cards;
            }
        }
        return bankCards;
    }

    /**
     * Returns the first card in bankCards whose account id is not among boundCards, or null if
     * every card is bound or bankCards is null.
     */
    public static BankCard findUnusedCard(BankCard[] boundCards, BankCard[] bankCards) {
        Map<Long, BankCard> map = new HashMap<>();
        if (null != boundCards) {
            for (BankCard card : boundCards) {
                map.put(card.user_bank_account_id, card);
            }
        }
        BankCard card = null;
        if (null != bankCards) {
            for (BankCard cd : bankCards) {
                if (!map.containsKey(cd.user_bank_account_id)) {
                    card = cd;
                    break;
                }
            }
        }
        return card;
    }

    /**
     * Returns the first card in bankCards with trusteeship open whose id is not among the bound
     * cards that also have trusteeship open. Bound cards without trusteeship do not exclude their
     * id.
     */
    public static BankCard findTrusteeshipCard(BankCard[] boundCards, BankCard[] bankCards) {
        Set<Long> set = new HashSet<>();
        if (null != boundCards) {
            for (BankCard card : boundCards) {
                if (card.has_open_trusteeship) {
                    set.add(card.user_bank_account_id);
                }
            }
        }
        BankCard card = null;
        if (null != bankCards) {
            for (BankCard cd : bankCards) {
                if (!set.contains(cd.user_bank_account_id) && cd.has_open_trusteeship) {
                    card = cd;
                    break;
                }
            }
        }
        return card;
    }
}
