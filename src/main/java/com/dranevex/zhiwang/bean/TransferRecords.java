/*
 * Top of the transfer history: a tip plus items, each holding a time and statuses.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;
import java.util.List;

public class TransferRecords implements Serializable{
    public KeyValue tip;
    public List<TransferRecordItem> records;
}
