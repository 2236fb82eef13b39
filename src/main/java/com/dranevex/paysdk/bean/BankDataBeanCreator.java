package com.dranevex.paysdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator for BankListBean.BankDataBean. The field read order lives in that class's
 * Parcel constructor.
 */
final class BankDataBeanCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel source) {
		return new BankListBean.BankDataBean(source);
	}

	@Override
	public Object[] newArray(int size) {
		return new BankListBean.BankDataBean[size];
	}

}
