package com.dranevex.zhiwang.event;

/**
 * 停止自动投资事件
 */
public class OnStopAutoInvestEvent {
}
