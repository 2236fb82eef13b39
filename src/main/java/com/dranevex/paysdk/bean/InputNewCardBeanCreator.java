/*
 * Parcelable creator that rebuilds an InputNewCardBean through its Parcel constructor and makes
 * typed arrays for it.
 */
package com.dranevex.paysdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

final class InputNewCardBeanCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel source) {
		return new InputNewCardBean(source);
	}

	@Override
	public Object[] newArray(int size) {
		return new InputNewCardBean[size];
	}

}
