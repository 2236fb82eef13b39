/*
 * Serializable record pairing an integer ceiling amount with a list of BankRateBean entries.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;
import java.util.List;

public class LayerFareBean implements Serializable {
	public int ceiling_amount;
	public List<BankRateBean> bank_rates;
}
