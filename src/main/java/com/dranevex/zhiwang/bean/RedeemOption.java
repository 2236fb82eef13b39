/*
 * Pairs one redemption choice with the tip entries shown for it.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class RedeemOption implements Serializable {
    public KeyValue redeem_type;//赎回选项
    public KeyValue[] redeem_tips;//赎回提示文案
}
