/*
 * Serializable display data: an intro URL, info rows, minimum and maximum rates held as long,
 * three double parameters, a protocol entity and a nested titled list of share rows.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class LiquidateDisplayInfo implements Serializable{
    public String liquidate_intro_url;

    public KeyValue[] info;

    /** 最小预期年化利率 */
    public long min_rate;

    /** 预期年化利率上限 */
    public long max_rate;

    public double param_a;
    public double param_b;
    public double param_c;

    public ProtocolEntity protocol_entity;

    /**
     * Nested type held in hjs_info; its title starts as an empty string, while liquidate_share
     * starts as null.
     */
    public static class HJSInfo implements Serializable {
        public String title = "";
        public KeyValue[] liquidate_share;
    }
    public HJSInfo hjs_info;
}
