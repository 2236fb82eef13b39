package com.dranevex.zhiwang.util;

/**
 * Declares no methods, so implementing it adds no obligations.
 */
public interface ISaveNewGetAll {
}
