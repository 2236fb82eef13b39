/*
 * Serializable pension option: an id, retire age entries, attempt and service entries, PortionBean
 * shares, and key-value arrays for difference, monthly return, total need, social security,
 * details and infos.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class PensionProgram implements Serializable {
    public long   program_id;//方案id
    public KeyValue[] retire_age;
    public KeyValue attempt;
    public KeyValue   service;
    public PortionBean[] portion;

    public KeyValue[] difference;
    public KeyValue[] monthly_return;
    public KeyValue[] total_need;
    public KeyValue[] social_security;

    public KeyValue[] details;
    public KeyValue[] infos;
}
