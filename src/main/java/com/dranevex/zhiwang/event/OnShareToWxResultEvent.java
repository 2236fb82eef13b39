package com.dranevex.zhiwang.event;

/**
 * Marker event with no fields; its type alone is the signal.
 */
public class OnShareToWxResultEvent {
}
