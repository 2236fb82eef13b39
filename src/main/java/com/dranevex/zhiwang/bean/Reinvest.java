/*
 * Describes one continuous-investment arrangement: its ReinvestType, amount, dates, target
 * product, coupon, step entries and cancel alert text.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class Reinvest implements Serializable {
  public long cont_invest_id;
  public ReinvestType cont_invest_type;
  public String payback_day;
  public long amount;
  public String lock_date;
  public String annual_rate_str;
  public String name;
  public long product_id;
  public String cont_rule_tip;
  public Coupon coupon;
  public KeyValue[] steps;
  public String due_date;
  public MsgAlert cancel_alert; // 终止连投Alert文案
}
