/*
 * Converts money between yuan values and long cents and formats amounts to two decimals. Parsing
 * failures in the cents helpers give "0" or 0 rather than throwing. Formatting shares static
 * DecimalFormat instances.
 */
package com.dranevex.zhiwang.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class DecimalUtil {

    private static DecimalFormat wideDecimalFormat = new DecimalFormat("######0.00");
    private static DecimalFormat decimalFormat = new DecimalFormat("0.00");

    /**
     * Values within 0.001 of zero print "0.00", so -0.0001 never shows as "-0.00".
     */
    public static String formatAmount(double amount) {
        if (Math.abs(amount) < 0.001) {
            return "0.00";
        }
        return decimalFormat.format(amount);
    }

    /**
     * Example: "12.345" times 100 is 1234.5, and longValue truncates it to "1234". Null or
     * unparsable input gives "0".
     */
    public static String toCentsString(String str) {
        try {
            return String.valueOf(new BigDecimal(str).multiply(new BigDecimal(100)).longValue());
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    public static long parseCents(String str) {
        try {
            return new BigDecimal(str).multiply(new BigDecimal(100)).longValue();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String formatCents(long cents) {
        try {
            // Dividing by 100 always terminates, so this divide never throws. Example: 1234
            // becomes "12.34".
            BigDecimal d = new BigDecimal(cents).divide(new BigDecimal(100));
            return decimalFormat.format(d.doubleValue());
        } catch (Exception e) {
            e.printStackTrace();
            return "0.00";
        }
    }

    public static String toWholeYuan(String str) {    // 分
        // Rounds toward negative infinity: "1999" gives "19" and "-150" gives "-2". Bad input
        // throws, because nothing here catches it.
        return new BigDecimal(str).divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR).setScale(0, BigDecimal.ROUND_FLOOR) + "";
    }

    public static String toWholeYuan(long cents) {    // 分
        return new BigDecimal(cents).divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR).setScale(0, BigDecimal.ROUND_FLOOR) + "";
    }


    public static BigDecimal toBigDecimal(double value) {
        BigDecimal result;
        try {
            // The exact binary value is kept, so 0.1 becomes 0.1000000000000000055…. NaN or
            // infinity throws NumberFormatException and maps to 0.
            result = new BigDecimal(value);
        } catch (NumberFormatException e) {
            result = new BigDecimal(0);
        }
        return result;
    }

    public static BigDecimal multiply(BigDecimal b1, BigDecimal b2) {
        return b1.multiply(b2);
    }

    public static BigDecimal safeDivide(BigDecimal b1, BigDecimal b2) {
        BigDecimal result;
        try {
            // A divide with no MathContext throws on a zero divisor or a non-terminating result
            // such as 1/3. Both cases return 0.
            result = b1.divide(b2);
        } catch (ArithmeticException e) {
            result = new BigDecimal(0);
        }
        return result;
    }



}
