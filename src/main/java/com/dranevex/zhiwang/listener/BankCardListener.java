/*
 * Callbacks for a changed bank card, finished card loading, and a per-card filter decision.
 */
package com.dranevex.zhiwang.listener;

import com.dranevex.zhiwang.bean.BankCard;

public interface BankCardListener {
    void onBankCardChanged(BankCard bankCard);
    void onBankCardsLoaded();
    boolean filterBankCard(BankCard bankCard);
}
