package com.dranevex.paysdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class BankListBean {
	public String responseCode;
	public String responseMessage;
	/**
	 * Elements are BankListBean.BankDataBean, since both bank adapters cast each entry to that
	 * type.
	 */
	public ArrayList banks;
	
	public String toString() {
		return "BankListBean{"
				+ "respMsg='" + responseMessage + '\''
				+ ", respCode='" + responseCode + '\''
				+ ", banks=" + banks
				+ '}';
	}

	/**
	 * One bank, or one bound card (then with authCode, the card number's last four digits and
	 * the phone number).
	 */
	public static final class BankDataBean implements Parcelable {
		public static final Parcelable.Creator CREATOR = new BankDataBeanCreator();
		public String bankId;
		public String bankName;
		public String authCode;
		public String cardNoTail;
		public String phoneNo;

		public BankDataBean() {
		}

		public BankDataBean(String bankId, String bankName) {
			this.bankId = bankId;
			this.bankName = bankName;
		}

		public BankDataBean(String bankId, String bankName, String authCode, String cardNoTail, String phoneNo) {
			this(bankId, bankName);
			this.authCode = authCode;
			this.cardNoTail = cardNoTail;
			this.phoneNo = phoneNo;
		}

		BankDataBean(Parcel in) {
			this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
		}

		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(bankId);
			dest.writeString(bankName);
			dest.writeString(authCode);
			dest.writeString(cardNoTail);
			dest.writeString(phoneNo);
		}
	}
}
