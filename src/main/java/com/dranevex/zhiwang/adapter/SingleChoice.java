/*
 * Declares a member-less interface; implementing it adds only the type, no methods.
 */
package com.dranevex.zhiwang.adapter;

public interface SingleChoice {
}
