/*
 * Serializable fund topic: a title, info item pairs and a list of products.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;
import java.util.List;

public class FundTopicBean implements Serializable {
    public String title;
    public KeyValue[] info_items;
    public List<Product> products;
}
