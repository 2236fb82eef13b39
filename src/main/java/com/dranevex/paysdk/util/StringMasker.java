/*
 * Masks phone numbers, names and card numbers for display by replacing chosen characters with
 * asterisks, and builds the SMS-sent notice shown to the user. formatByType fills an id into a
 * format picked by type.
 */
package com.dranevex.paysdk.util;

public final class StringMasker {
	/**
	 * Only 11-character input is masked, at indexes 3 to 6: 12345678901 appears as 123****8901 in
	 * the notice. Any other length gets a notice without the number.
	 */
	public static String maskPhone(String phone) {
		char[] phoneCharArr = phone.toCharArray();
		int phoneCharArrLen = phoneCharArr.length;
		String result = null;
		if (phoneCharArrLen == 11) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < phoneCharArrLen; i++) {
				if (i >= 3 && i < 7)
					sb.append("*");
				else
					sb.append(phoneCharArr[i]);
			}
			result = String.format("短信验证已发送至%s,请查收!", sb.toString());
		} else {
			result = "短信验证已发送至您的手机,请查收!";
		}
		return result;
	}

	/**
	 * Types other than 0 and 1 return an empty string.
	 */
	public static String formatByType(String id, int type) {
		String result = "";
		switch (type) {
		case 0:
			result = String.format("", id);
			break;
		case 1:
			result = String.format("", id);
			break;

		}
		return result;
	}

	/**
	 * Replaces only index 0: abc becomes *bc, and empty input returns empty.
	 */
	public static String maskFirstChar(String trueName) {
		char[] nameCharArr = trueName.toCharArray();
		int nameCharArrLen = nameCharArr.length;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < nameCharArrLen; i++) {
			if (i == 0)
				sb.append("*");
			else
				sb.append(nameCharArr[i]);
		}
		return sb.toString();
	}

	/**
	 * Keeps the first and last characters: abcd becomes a**d, and inputs of one or two characters
	 * come back unchanged.
	 */
	public static String maskMiddle(String name) {
		char[] nameCharArr = name.toCharArray();
		int nameCharArrLen = nameCharArr.length;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < nameCharArrLen; i++) {
			if (i > 0 && i < nameCharArrLen - 1)
				sb.append("*");
			else
				sb.append(nameCharArr[i]);
		}
		return sb.toString();
	}

	/**
	 * Keeps the first three and last four characters: 16 digits become 3 digits, 9 asterisks and 4
	 * digits, and 7 or fewer characters are unchanged.
	 */
	public static String maskBankCard(String cardNo) {
		char[] cardNoCharArr = cardNo.toCharArray();
		int cardNoCharArrLen = cardNoCharArr.length;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cardNoCharArrLen; i++) {
			if (i > 2 && i < cardNoCharArrLen - 4)
				sb.append("*");
			else
				sb.append(cardNoCharArr[i]);
		}
		return sb.toString();
	}
}
