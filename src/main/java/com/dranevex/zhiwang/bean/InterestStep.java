/*
 * Serializable rate step that pairs an amount with its unit interest and an annual rate display
 * string.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class InterestStep implements Serializable {
    public double amount ;
    public double unit_interest ;
    public String annual_rate_str;
}
