/*
 * A callback interface with one method that takes and returns nothing; the code that calls it
 * decides when it fires.
 */
package com.dranevex.zhiwang.adapter;

public interface IOnLastItemVisibleListener {
    void onLastItemVisible();
}
