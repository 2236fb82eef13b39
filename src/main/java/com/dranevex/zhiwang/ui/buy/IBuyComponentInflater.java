/*
 * Declares an empty generic interface; implementers gain no methods from it.
 */
package com.dranevex.zhiwang.ui.buy;

public interface IBuyComponentInflater<T> {

}
