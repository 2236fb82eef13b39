/*
 * Serializable row for one scheduled interest payment; all four fields are strings that start
 * empty.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class MonthInterest implements Serializable {
	public String serial_str = "";
	public String due_date = "";
	public String expect_amount = "";

	public String tip="";
}
