/*
 * Serializable holder of key-value info lines and a list of ProductGroup entries.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;
import java.util.List;

public class FundReassess implements Serializable {
    public KeyValue[] infos;
    public List<ProductGroup> product_groups;

}
