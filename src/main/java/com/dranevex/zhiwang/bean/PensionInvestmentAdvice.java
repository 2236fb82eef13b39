/*
 * Serializable advice block with header entries and two advice arrays, hold and config, each with
 * its own title string.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class PensionInvestmentAdvice implements Serializable {

    public KeyValue[] header;

    public KeyValue[] hold_advice;

    public KeyValue[] config_advice;

    public String hold_advice_title;

    public String config_advice_title;

}
