/*
 * Event holding one public int, autoInvestType, assigned directly by creators.
 */
package com.dranevex.zhiwang.event;

public class OnModifyAutoInvestEvent {
    public int autoInvestType;
}
