/*
 * Serializable detail of one fund flow record, held as arrays of detail and step key-value pairs.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

/**
 * 资金流水的详情信息
 */

public class BalanceRecordDetailBean implements Serializable {

    public KeyValue[] detail;
    public KeyValue[] steps;
}
