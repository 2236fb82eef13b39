/*
 * Event wrapping one BankCard, given in the constructor and kept public.
 */
package com.dranevex.zhiwang.event;

import com.dranevex.zhiwang.bean.BankCard;

public class RefreshBankCardEvent {

    public BankCard bankCard;

    public RefreshBankCardEvent(BankCard bankCard) {
        this.bankCard = bankCard;
    }


}
