/*
 * Serializable payback target: a bank account id, the amount held as long, the bank name and a
 * masked card number.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class PaybackInfo implements Serializable {
	/**用户银行账户的id*/
	public int user_bank_account_id;
	/**回款金额*/
	public long payback_amount;
	/**银行名称*/
	public String bank_name;
	/**银行卡的掩码*/
    public String bank_card_mask_number;
}
