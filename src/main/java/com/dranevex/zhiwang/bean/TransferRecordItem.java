/*
 * One timestamped group of transfer records: a time string and its status list.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;
import java.util.List;

public class TransferRecordItem implements Serializable {
    public String time;
    public List<TransferRecordStatus> status;
}
