/*
 * Serializable house plan page with an intro, a shared FirstSetInfo block, pay date entries, a
 * protocol entity and the disclaimer text.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class HousePlan implements Serializable {
    public HousePlanIntro   intro;
    public FirstSetInfo     first_set_info;
    public KeyValue[]       pay_date;
    public ProtocolEntity protocol_entity;
    public String           disclaimer;//免责声明
}
