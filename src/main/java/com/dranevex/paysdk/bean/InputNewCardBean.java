/*
 * Parcelable holder for the six strings of a new card. The parcel constructor reads them in the
 * same order writeToParcel writes them, so any field added or moved must change in both places at
 * the same position.
 */
package com.dranevex.paysdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The card details typed on the add-card page (or a test card from the test card list).
 */
public final class InputNewCardBean implements Parcelable {
	public static final Parcelable.Creator CREATOR = new InputNewCardBeanCreator();
	public String cardNo;
	public String customerName;
	public String identNo;
	public String phoneNo;
	public String smsCode;
	public String bankName;

	public InputNewCardBean() {
	}

	/**
	 * A null string written by writeString comes back as null here.
	 */
	InputNewCardBean(Parcel in) {
		cardNo = in.readString();
		customerName = in.readString();
		identNo = in.readString();
		phoneNo = in.readString();
		smsCode = in.readString();
		bankName = in.readString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(cardNo);
		dest.writeString(customerName);
		dest.writeString(identNo);
		dest.writeString(phoneNo);
		dest.writeString(smsCode);
		dest.writeString(bankName);
	}
}
