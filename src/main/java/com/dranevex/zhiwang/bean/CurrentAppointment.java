/*
 * Serializable current appointment: cancel info, the appointed products and tip pairs.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class CurrentAppointment implements Serializable {
    public KeyValue cancel_info;
    public Product[] products;
    public KeyValue[] tips;
}
