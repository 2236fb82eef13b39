/*
 * Declares an interface with no members; implementing it requires no methods.
 */
package com.dranevex.zhiwang.adapter;

public interface ILoadMoreAdapter {

}
