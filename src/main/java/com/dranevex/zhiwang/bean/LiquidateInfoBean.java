/*
 * Serializable pair of a remaining integer amount and an is_all_in flag.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class LiquidateInfoBean implements Serializable {
    public int left_amount;
    public boolean is_all_in;
}
