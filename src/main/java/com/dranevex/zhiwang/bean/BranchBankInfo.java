/*
 * Serializable branch bank record with province, city, bank code, branch name and branch number;
 * every field starts as an empty string, not null.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

/**
 * 支行信息
 */
public class BranchBankInfo implements Serializable {

    public String branch_bank_id = ""; // 分支银行ID
    public String province = "";       // 省
    public String city = "";           // 市
    public String bank_serial = "";    // 银行代号
    public String branch_name = "";    // 支行名
    public String branch_no = "";      // 支行代号

}
