/*
 * Read-only view of a minimum, maximum and average, each a double.
 */
package com.dranevex.tracking;

public interface Stats {
	public double getMin();

	public double getMax();

	public double getAverage();
}
