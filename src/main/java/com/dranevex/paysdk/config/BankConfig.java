package com.dranevex.paysdk.config;

/**
 * The banks the cashier knows, and the logo (an image in assets) of each. BANK_CODES[i] has the
 * logo LOGO_NAMES[i].
 */
public final class BankConfig {
	public static final String[] BANK_CODES = { "ICBC", "ABC", "BOC", "CCB", "BOCOM", "CMB", "CITIC",
			"CIB", "CGB", "CMBC", "CEB", "PSBC", "SPDB", "HXB", "PAB" };
	public static final String[] LOGO_NAMES = { "bank_icbc.png", "bank_abc.png", "bank_boc.png",
			"bank_ccb.png", "bank_bocom.png", "bank_cmb.png", "bank_citic.png", "bank_cib.png",
			"bank_cgb.png", "bank_cmbc.png", "bank_ceb.png", "bank_psbc.png", "bank_spdb.png",
			"bank_hxb.png", "bank_pab.png" };

	private static int indexOf(String bankId) {
		for (int i = 0; i < BANK_CODES.length; i++) {
			if (BANK_CODES[i].equals(bankId)) {
				return i;
			}
		}
		return -1;
	}

	public static boolean isValidBankId(String bankId) {
		return indexOf(bankId) != -1;
	}

	/** The logo's asset name, or null for an unknown bank. */
	public static String getBankLogo(String bankId) {
		int i = indexOf(bankId);
		return i == -1 ? null : LOGO_NAMES[i];
	}
}
