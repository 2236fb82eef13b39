/*
 * Parcelable creator that rebuilds an OrderInfo from a Parcel and makes typed OrderInfo arrays.
 */
package com.dranevex.paysdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

final class OrderInfoCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel source) {
		return new OrderInfo(source);
	}

	@Override
	public Object[] newArray(int size) {
		return new OrderInfo[size];
	}

}
