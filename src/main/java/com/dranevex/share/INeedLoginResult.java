/*
 * Gets and sets a flag for whether a login result is needed.
 */
package com.dranevex.share;

public interface INeedLoginResult {

	public abstract void setNeedLoginResult(boolean needLoginResult);

	public abstract boolean isNeedLoginResult();
}
