/*
 * Serializable appointment data: rate and amount pairs, a duration choice, tip pairs and a
 * protocol entity.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class AppointmentInfo implements Serializable {
    public KeyValue rate;
    public KeyValue amount;
    public Duration duration;
    public KeyValue[] tips;
    public ProtocolEntity protocol_entity;

    /**
     * Duration choices as key-value options, with a tip and the id of the default option.
     */
    public static class Duration implements Serializable {
        public KeyValue[] options;
        public String tip;
        public String default_id;
    }

}
