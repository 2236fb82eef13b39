package com.dranevex.zhiwang.event;

import com.dranevex.zhiwang.bean.BankCard;

public class RefreshBankCardEvent {

    public BankCard bankCard;

    /**
     * The argument named cardId is a whole BankCard, stored as is.
     */
    public RefreshBankCardEvent(BankCard cardId) {
        this.bankCard = cardId;
    }


}
