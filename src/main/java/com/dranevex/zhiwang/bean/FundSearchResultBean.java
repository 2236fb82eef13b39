/*
 * Serializable fund search result: the keyword and the matched products as key-value pairs.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;
import java.util.List;

public class FundSearchResultBean implements Serializable {
    public String keyword;
    public List<KeyValue> products;

}
