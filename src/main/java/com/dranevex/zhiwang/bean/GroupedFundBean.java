/*
 * Serializable grouped fund table: a type, a data date, product rows, nested lists of tip strings,
 * a name tip and the default index for the second column.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;
import java.util.List;

public class GroupedFundBean implements Serializable {
    public String type;
    public String date;//最新数据日期
    public List<GroupedFundProfitBean>  products;
    public List<List<String>>       detail_tips;
    public String   name_tip;
    public int col2_default_index;
}
