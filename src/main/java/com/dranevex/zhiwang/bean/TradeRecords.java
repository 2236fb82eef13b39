/*
 * Holds trade records as key-value entries plus one tip entry.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class TradeRecords implements Serializable {
    public KeyValue[] records;
    public KeyValue tip;
}
