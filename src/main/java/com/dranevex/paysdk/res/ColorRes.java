package com.dranevex.paysdk.res;

/**
 * The colours of the cashier pages (ARGB).
 */
public final class ColorRes {
	public static final int colorTextPrimary = 0xFF333333;
	public static final int colorTextSecondary = 0xFF888888;
	public static final int colorInputText = 0xFF333333;
	public static final int colorHint = 0xFFBBBBBB;
	public static final int TEXT_NORMAL = 0xFF333333;
	public static final int TEXT_LOCKED = 0xFF999999;
	public static final int TEXT_ERROR = 0xFFE64340;
	public static final int reasonText = 0xFFFA9600;
	public static final int link = 0xFF1E88E5;
	/** Blue: title bar buttons and the send-code button text. */
	public static final int colorAccent = 0xFF1E88E5;
	public static final int codeButton = 0xFF1E88E5;
	/** White: title bar, order info, input rows, and the text on the blue pay buttons. */
	public static final int colorBackground = 0xFFFFFFFF;
	public static final int accent = 0xFFFFFFFF;
	/** Light grey page background. */
	public static final int background = 0xFFF2F2F2;
	public static final int colorDivider = 0xFFDDDDDD;
	public static final int colorDividerLight = 0xFFEEEEEE;
	public static final int primaryColor = 0xFF1E88E5;
	public static final int primaryPressedColor = 0xFF1565C0;
	public static final int primaryDisabledColor = 0xFFB0CFEF;
	public static final int secondaryColor = 0xFFFFFFFF;
	public static final int secondaryPressedColor = 0xFFEEEEEE;
	public static final int strokeColor = 0xFF1E88E5;
	/** List rows: normal and pressed. */
	public static final int baseColor = 0xFFFFFFFF;
	public static final int altColor = 0xFFE5E5E5;
}
