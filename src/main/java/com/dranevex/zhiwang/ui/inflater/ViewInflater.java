/*
 * Declares an interface parameterized by T with no members.
 */
package com.dranevex.zhiwang.ui.inflater;

public interface ViewInflater<T> {
}
