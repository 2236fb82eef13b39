/*
 * Holds a transfer's current and target status entries, its protocol entity and its tip entries.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class TransferInfo implements Serializable {
    public KeyValue[] current_status;
    public KeyValue[] target_status;
    public ProtocolEntity protocol_entity;
    public KeyValue[] tips;
}
