/*
 * Event holding an alert timestamp and count, both zero until assigned.
 */
package com.dranevex.zhiwang.event;

public class RefreshAlertEvent {

    public long alertTimestamp = 0;
    public int alertCount = 0;

}
