/*
 * Serializable pension plan page with the shared FirstSetInfo block, pay dates, info lines, a
 * protocol entity and the disclaimer text; unlike HousePlan it has no intro.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class PensionPlan implements Serializable {
    public FirstSetInfo     first_set_info;
    public KeyValue[]       pay_date;
    public KeyValue[]       infos;
    public ProtocolEntity protocol_entity;
    public String           disclaimer;//免责声明
}
