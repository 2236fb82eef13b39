/*
 * Callback reporting a chosen address as area and city ids.
 */
package com.dranevex.zhiwang.adapter;

public interface OnAddressSelectedListener {
    public void onAddressSelected(int areaId, int cityId);
}
