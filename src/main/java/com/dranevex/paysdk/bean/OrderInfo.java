/*
 * Plain Parcelable holder of 32 order strings. writeToParcel writes them in declaration order, and
 * the parcel constructor reads them back in that same order. Nothing is checked or converted here,
 * and any field left unset travels as null.
 */
package com.dranevex.paysdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The order the host app hands to PaySdk.pay. It travels between the cashier pages as the
 * "order_info" extra.
 */
public final class OrderInfo implements Parcelable {
	/**
	 * Android finds a Parcelable's public static CREATOR field by name to rebuild instances; the
	 * creator class is referenced here as a raw type.
	 */
	public static final Parcelable.Creator CREATOR = new OrderInfoCreator();
	public String channelId;
	public String merchId;
	public String userId;
	public String txnTp;
	public String paymentTp;
	public String bizId;
	public String bizTp;
	public String identType;
	public String ccy;
	public String bankId;
	public String notifyUrl;
	public String cardTp;
	public String acqId;
	public String loanProtocol;
	public String investProtocol;
	public String productInfo;
	public String productNum;
	public String description;
	public String remark;
	public String amount;
	public String sign;
	public String cardBankId;
	public String cardBankName;
	public String cardNo;
	public String authCode;
	public String serialNo;
	public String customerName;
	public String identNo;
	public String phoneNo;
	public String productName;
	public String orderNo;
	public String orderTime;

	/**
	 * Leaves every field null; the caller fills in the fields it needs.
	 */
	public OrderInfo() {
	}

	/**
	 * Must read exactly as many fields, and in the same order, as writeToParcel writes; a single
	 * mismatch shifts every later field into the wrong member.
	 */
	OrderInfo(Parcel in) {
		channelId = in.readString();
		merchId = in.readString();
		userId = in.readString();
		txnTp = in.readString();
		paymentTp = in.readString();
		bizId = in.readString();
		bizTp = in.readString();
		identType = in.readString();
		ccy = in.readString();
		bankId = in.readString();
		notifyUrl = in.readString();
		cardTp = in.readString();
		acqId = in.readString();
		loanProtocol = in.readString();
		investProtocol = in.readString();
		productInfo = in.readString();
		productNum = in.readString();
		description = in.readString();
		remark = in.readString();
		amount = in.readString();
		sign = in.readString();
		cardBankId = in.readString();
		cardBankName = in.readString();
		cardNo = in.readString();
		authCode = in.readString();
		serialNo = in.readString();
		customerName = in.readString();
		identNo = in.readString();
		phoneNo = in.readString();
		productName = in.readString();
		orderNo = in.readString();
		orderTime = in.readString();
	}

	/**
	 * 0 means the parcel carries no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Adding a field means adding one write here and one read in the parcel constructor, at the
	 * same position.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(channelId);
		dest.writeString(merchId);
		dest.writeString(userId);
		dest.writeString(txnTp);
		dest.writeString(paymentTp);
		dest.writeString(bizId);
		dest.writeString(bizTp);
		dest.writeString(identType);
		dest.writeString(ccy);
		dest.writeString(bankId);
		dest.writeString(notifyUrl);
		dest.writeString(cardTp);
		dest.writeString(acqId);
		dest.writeString(loanProtocol);
		dest.writeString(investProtocol);
		dest.writeString(productInfo);
		dest.writeString(productNum);
		dest.writeString(description);
		dest.writeString(remark);
		dest.writeString(amount);
		dest.writeString(sign);
		dest.writeString(cardBankId);
		dest.writeString(cardBankName);
		dest.writeString(cardNo);
		dest.writeString(authCode);
		dest.writeString(serialNo);
		dest.writeString(customerName);
		dest.writeString(identNo);
		dest.writeString(phoneNo);
		dest.writeString(productName);
		dest.writeString(orderNo);
		dest.writeString(orderTime);
	}
}
