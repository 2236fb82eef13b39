/*
 * Moves a payment outcome through Android Parcels: a code and a message plus a nested detail
 * object, with each level writing its fields in a fixed order that its Parcel constructor reads
 * back in the same order.
 */
package com.dranevex.paysdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The result of a payment, as parsed from the cashier's reply. It is shown by the result page and
 * handed to the registered PayCallback.
 */
public final class PayResult implements Parcelable {
	public static final Parcelable.Creator CREATOR = new PayResultCreator();
	public String responseCode;
	public String responseMessage;
	public PayResultData data;

	public PayResult() {
	}

	/**
	 * Reads must follow writeToParcel's order exactly, or field values are silently swapped; the
	 * class loader lets readParcelable locate the nested type.
	 */
	PayResult(Parcel in) {
		responseCode = in.readString();
		responseMessage = in.readString();
		data = in.readParcelable(PayResultData.class.getClassLoader());
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(responseCode);
		dest.writeString(responseMessage);
		// A null data is written as null and read back as null.
		dest.writeParcelable(data, flags);
	}

	public String toString() {
		return "PayResult{respCode='" + responseCode + "', respMsg='" + responseMessage + "', data=" + data + "}";
	}

	public static final class PayResultData implements Parcelable {
		public static final Parcelable.Creator CREATOR = new PayResultDataCreator();
		public String tradeNo;
		public String amount;
		public String completeTime;
		public String merchId;
		public String paymentTp;
		public String reqId;
		public String state;
		public String extraInfo;

		public PayResultData() {
		}

		/**
		 * Adding a field means adding it at the same position here and in writeToParcel.
		 */
		PayResultData(Parcel in) {
			tradeNo = in.readString();
			amount = in.readString();
			completeTime = in.readString();
			merchId = in.readString();
			paymentTp = in.readString();
			reqId = in.readString();
			state = in.readString();
			extraInfo = in.readString();
		}

		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(tradeNo);
			dest.writeString(amount);
			dest.writeString(completeTime);
			dest.writeString(merchId);
			dest.writeString(paymentTp);
			dest.writeString(reqId);
			dest.writeString(state);
			dest.writeString(extraInfo);
		}

		public String toString() {
			// Only three of the eight fields are printed, so logs omit merchId, reqId,
			// completeTime and the rest.
			return "PayResultData{tradeNo='" + tradeNo + "', amount='" + amount + "', state='" + state + "'}";
		}
	}
}
