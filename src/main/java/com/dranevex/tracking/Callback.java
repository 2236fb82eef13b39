/*
 * Single-method callback that is handed one String value.
 */
package com.dranevex.tracking;

public interface Callback {
	void accept(String o);
}
