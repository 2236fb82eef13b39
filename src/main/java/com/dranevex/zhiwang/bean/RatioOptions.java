/*
 * Holds a titled set of ratio choices, each with an amount string, an integer ratio and KeyValue
 * groups, plus an amount template.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class RatioOptions implements Serializable{
    public String title;
    public String amount_template;
    public Ratio[] ratios;

    public static class Ratio implements Serializable{
        public String amount;
        public int ratio;
        public KeyValue[] groups;
    }
}
