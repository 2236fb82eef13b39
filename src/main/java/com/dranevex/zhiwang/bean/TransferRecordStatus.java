/*
 * Wraps one transfer status as an array of key-value record entries.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class TransferRecordStatus implements Serializable {
    public KeyValue[] record;
}
