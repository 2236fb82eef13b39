package com.dranevex.paysdk.bean;

import java.util.ArrayList;

public final class BankListBean {
	public String responseCode;
	public String responseMessage;
	/**
	 * Elements are BankListBean$BankDataBean, since both bank adapters cast each entry to that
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
}
