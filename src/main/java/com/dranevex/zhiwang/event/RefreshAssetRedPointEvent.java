/*
 * Event holding a string-to-string map of states, null until assigned.
 */
package com.dranevex.zhiwang.event;

import java.util.Map;

public class RefreshAssetRedPointEvent {
    public Map<String,String> redPointStates;
}
