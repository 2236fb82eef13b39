/*
 * Empty marker interface with no members; implementers inherit no methods.
 */
package com.dranevex.zhiwang.ui.inflater;

public interface PortfolioRedeem {
}
