/*
 * Parcelable creator for the nested PayResult.PayResultData type, building it from a Parcel and
 * making typed arrays of it.
 */
package com.dranevex.paysdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

final class PayResultDataCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel source) {
		return new PayResult.PayResultData(source);
	}

	@Override
	public Object[] newArray(int size) {
		return new PayResult.PayResultData[size];
	}

}
