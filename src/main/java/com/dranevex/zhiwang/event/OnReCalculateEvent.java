/*
 * Event holding one public string, recalculateSource, null until a creator sets it.
 */
package com.dranevex.zhiwang.event;

public class OnReCalculateEvent {
    public String recalculateSource;
}
