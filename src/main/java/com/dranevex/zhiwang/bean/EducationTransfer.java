/*
 * Serializable holder of an asset id with two key-value arrays, one for transfer details and one
 * for transfer tips.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class EducationTransfer implements Serializable {
    public long asset_id;
    public KeyValue[] transfer_details;
    public KeyValue[] transfer_tips;
}
