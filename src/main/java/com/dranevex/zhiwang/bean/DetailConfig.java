/*
 * Serializable due date range with description texts, all starting as empty strings, plus the
 * annual rate layers.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class DetailConfig implements Serializable {
    public String first_due_date = "";
    public String last_due_date = "";
    public String due_date_desc = "";
    public String selected_due_date_desc = "";
    public AnnualRateLayers[] annual_rate_layers;
}
