/*
 * A user's bound bank card. Display strings default to empty, bank holds the bank's limits, and
 * the flags say whether the card is usable and whether trusteeship is open. UserBanksAdapter reads
 * these fields to draw each card row.
 */
package com.dranevex.zhiwang.bean;

import android.text.TextUtils;

import java.io.Serializable;

public class BankCard implements Serializable {


    public String bank_name = "";
    public String bank_card_mask_number = "";
    public String tip = "";

    public Bank bank;

    public long bank_id; // 绑定某个产品的时候填充的使用
    public String bank_logo;

    public long user_bank_account_id; // 帐号id，购买使用

    public String upgrade_tip = ""; // 银行卡升级提示

    public boolean has_open_fund_acco = false;
    public String select_branch_bank_tip = "";

    public BranchBankInfo branch_bank;

    public String reserve_phone = ""; // 分支银行预留手机号，用户可以修改

    public boolean has_open_trusteeship; // 是否已经开通杭银托管

    public boolean is_available = false; // 是否可用:针对银行是否可用
    public String unavailable_tip = ""; // 针对银行不可用时吐给用户的提示语

    public String card_tip = "";

    public String card_help_tip = ""; // 选择银行卡列表顶部按钮提示文案

    public boolean is_bound_to_asset = false; // 绑卡后申购, 是否需要显示杭银托管

    public String trusteeship_icon = ""; // 杭银托管图标
    public String trusteeship_tip = ""; // 杭银托管提示语 (未开通和没有绑卡的时候提示去开通)


    /**
     * Shows only the last four characters. For example, "62221234" gives "(尾号1234)", a value of
     * four or fewer characters is used whole, and null or empty yields "".
     */
    public String formatMaskNumber() {
        if (TextUtils.isEmpty(bank_card_mask_number))
            return "";
        return bank_card_mask_number.length() <= 4 ? "(尾号" + bank_card_mask_number + ")" : "(尾号" + bank_card_mask_number.substring(bank_card_mask_number.length()-4) + ")";
    }

}
