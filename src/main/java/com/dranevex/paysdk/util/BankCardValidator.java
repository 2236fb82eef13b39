/*
 * Checks bank card numbers by length, by requiring only digits and by the Luhn checksum. It also
 * offers a regex search over a name string.
 */
package com.dranevex.paysdk.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BankCardValidator {
	/**
	 * Accepts only 16 to 19 characters; null input throws NullPointerException.
	 */
	public static boolean isValidBankCard(String cardNo) {
		boolean result = false;
		if (cardNo.length() < 16 || cardNo.length() > 19)
			return result;
		// With matches(), this pattern requires every character to be an ASCII digit.
		Pattern p = Pattern.compile("[0-9]*");
		Matcher m = p.matcher(cardNo);
		if (!m.matches())
			return result;
		// 取出最后一位（与luhm进行比较）
		int checkNum = Integer.parseInt(cardNo.substring(cardNo.length() - 1,
				cardNo.length()));
		// 除最后一位外的其余各位
		String first16Str = cardNo.substring(0, cardNo.length() - 1);
		// 其余各位的倒序表示
		char[] first16Reversed = new char[first16Str.length()];
		// 倒序存放卡号
		char[] cardNumArray = first16Str.toCharArray();
		for (int i = 0; i < cardNumArray.length; i++) {
			first16Reversed[cardNumArray.length - 1 - i] = cardNumArray[i];
		}
		// 奇数位*2的积 <9
		int[] multipliedBy2LessThan9 = new int[first16Reversed.length];
		int[] multipliedBy2LargerThan9 = new int[first16Reversed.length];
		int[] normalSingleLessThan9 = new int[first16Reversed.length];
		for (int i = 0; i < first16Reversed.length; i++) {
			// Indexes 0, 2, 4 and so on are the digit next to the check digit and every second one
			// after it, which Luhn doubles.
			if ((i + 1) % 2 == 1) {
				// 奇数位*2
				if ((first16Reversed[i] - 48) * 2 < 9) {
					multipliedBy2LessThan9[i] = (first16Reversed[i] - 48) * 2;
				} else {
					multipliedBy2LargerThan9[i] = (first16Reversed[i] - 48) * 2;
				}
			} else {
				// 偶数位
				normalSingleLessThan9[i] = first16Reversed[i] - 48;
			}

		}

		int[] multipliedBy2LargerThan9_single = new int[first16Reversed.length];
		int[] multipliedBy2LargerThan9_tens = new int[first16Reversed.length];
		for (int i = 0; i < multipliedBy2LargerThan9.length; i++) {
			multipliedBy2LargerThan9_single[i] = multipliedBy2LargerThan9[i] % 10;
			multipliedBy2LargerThan9_tens[i] = multipliedBy2LargerThan9[i] / 10;
		}

		int sumEvenSingleDigit = 0;
		for (int s : multipliedBy2LessThan9)
			sumEvenSingleDigit = s + sumEvenSingleDigit;

		int sumOddSingleDigit = 0;
		for (int s : normalSingleLessThan9)
			sumOddSingleDigit = s + sumOddSingleDigit;

		int sumOddTensDigit = 0;
		int sumOddSingleDigit2 = 0;
		for (int i = 0; i < multipliedBy2LargerThan9_single.length; i++) {
			sumOddTensDigit += multipliedBy2LargerThan9_tens[i];
			sumOddSingleDigit2 += multipliedBy2LargerThan9_single[i];
		}

		int correctNum = sumOddSingleDigit2 + sumOddTensDigit
				+ sumEvenSingleDigit + sumOddSingleDigit;

		// The check digit must equal (10 - sum mod 10) mod 10: a sum of 67 needs 3, and a sum of
		// 70 needs 0.
		if (checkNum == (10 - (correctNum % 10 == 0 ? 10 : correctNum % 10))) {
			result = true;
		}
		return result;
	}

	/**
	 * find() succeeds if any substring matches; the whole string need not match.
	 */
	public static boolean findMatch(String realName) {
		Pattern p = Pattern.compile("");
		Matcher m = p.matcher(realName);
		return m.find();
	}

}
