package com.dranevex.zhiwang.bean;

import java.io.Serializable;

/**
 * The logged-in user, as the server sends it under "user" (login, /user, buy and recharge
 * answers). Stored encrypted by SharedPrefsUtil.saveUser and passed between screens as the
 * "user" extra.
 */
public class User implements Serializable {
    public long user_id;
    public String mobile_phone = "";
    public String name = "";
    public long updated_at;

    public boolean is_new_user;
    public boolean has_trade_password;
    public boolean need_trade_password;
    public boolean need_realname_verify;
    public boolean has_realname_verify;
    public boolean has_open_trusteeship;
    public boolean has_risk_test;
    public boolean is_balance_account;

    // 养老/购房计划的默认值
    public String seniority;
    public String location;
    public String age;
    public String income;

    public BankCard[] success_pay_bank_cards;
    public KeyValue[] bonus_info;
    public KeyValue[] trusteeship_info;
    public KeyValue[] account_insurance;
    public KeyValue customer_service;
    public AccountEntry[] account_entries;
    public VipInfo vip_level_info;
    public MsgAlert ubaAlert;

    public boolean isBalanceAccountUsed() {
        return is_balance_account;
    }

    /** 我的账户页的入口 */
    public static class AccountEntry implements Serializable {
        public String title = "";
        public String url;
    }

    public static class VipInfo implements Serializable {
        public KeyValue vip_level;
        public KeyValue vip_wealth;
        public KeyValue[] vip_tags;
        public KeyValue[] sale_tips;
    }
}
