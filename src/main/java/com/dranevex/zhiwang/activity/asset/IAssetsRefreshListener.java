/*
 * Declares an empty interface with no methods, so implementing it requires nothing.
 */
package com.dranevex.zhiwang.activity.asset;

public interface IAssetsRefreshListener {
}
