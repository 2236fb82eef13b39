package com.dranevex.paysdk.util;

/**
 * Checks a resident ID number: 15 digits (old form), or 17 digits and a check character (0-9 or
 * X) that matches the weighted sum of the first 17 digits (GB 11643).
 */
public final class IdValidator {
	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final String CHECK_CHARS = "10X98765432";

	public static boolean isValidIdNumber(String id) {
		if (id == null) {
			return false;
		}
		if (id.length() == 15) {
			return id.matches("[0-9]{15}");
		}
		if (id.length() != 18 || !id.matches("[0-9]{17}[0-9Xx]")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (id.charAt(i) - '0') * WEIGHTS[i];
		}
		return CHECK_CHARS.charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
	}
}
