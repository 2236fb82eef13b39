/*
 * Serializable rate data for one bank id: original and premium rates, a fare type description and
 * a tip.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class BankRateBean implements Serializable {
    public String fare_type_desc;
    public int bank_id;
    public double original_rate;
    public double premium_rate;
    public String tip;
}
