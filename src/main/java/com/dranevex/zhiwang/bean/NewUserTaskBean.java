/*
 * Serializable task card with a title, key-value steps, a tip entry and a button entry.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class NewUserTaskBean implements Serializable {

    public String title;
    public KeyValue[] steps;
    public KeyValue tip;
    public KeyValue button;
}
