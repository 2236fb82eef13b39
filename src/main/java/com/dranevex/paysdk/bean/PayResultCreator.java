/*
 * Parcelable creator that rebuilds a PayResult from a Parcel and makes typed PayResult arrays.
 */
package com.dranevex.paysdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

final class PayResultCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel source) {
		return new PayResult(source);
	}

	@Override
	public Object[] newArray(int size) {
		return new PayResult[size];
	}

}
