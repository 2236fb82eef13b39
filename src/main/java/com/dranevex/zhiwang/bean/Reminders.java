/*
 * Extends KeyValue with two string arrays, descs and values, for reminder content.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

/**
 * 提醒信息
 */
public class Reminders  extends KeyValue implements Serializable{

    public String[] descs;
    public String[] values;

}
