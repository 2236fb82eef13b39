/*
 * Returns action and step entries after a pension plan is set.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class SetPensionPlanResult implements Serializable {
    @Deprecated
    public KeyValue next_step;
    public KeyValue[] actions;
    public KeyValue[] steps;
}
