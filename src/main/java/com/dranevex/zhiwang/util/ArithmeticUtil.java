/*
 * Float arithmetic rounded half-up to a given number of decimal places through BigDecimal, plus a
 * remainder computed in whole cents.
 */
package com.dranevex.zhiwang.util;

import java.math.BigDecimal;

public class ArithmeticUtil {
    public static float round(float f, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException("The scale must be a positive integer or zero");
        }
        // new BigDecimal(float) takes the float's exact binary value. For example, 2.675f is
        // really about 2.67499995, so rounding to scale 2 gives 2.67. Dividing by 1 at this scale
        // is a half-up rescale.
        return new BigDecimal(f).divide(new BigDecimal("1"), scale, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    public static float addAndRound(float f1, float f2, int scale) {
        return new BigDecimal(f1).add(new BigDecimal(f2)).setScale(scale, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    public static float multiply(float v1, float v2) {
        // Fixed at one decimal place: 1.5 × 1.5 = 2.25 rounds half-up to 2.3.
        return multiplyScaled(v1, v2, 1);
    }

    public static float multiplyScaled(float v1, float v2, int scale) {
        return round(new BigDecimal(v1).multiply(new BigDecimal(v2)).floatValue(), scale);
    }

    public static float divideScaled(float v1, float v2, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException("The scale must be a positive integer or zero");
        }
        return new BigDecimal(v1).divide(new BigDecimal(v2), scale, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    public static int remainderInCents(float f1, float f2) {
        // Both values become whole cents before the modulo: (10.05, 0.1) gives 1005 % 10 = 5. An
        // f2 that rounds to 0 cents throws ArithmeticException.
        return Math.round(100.0f * f1) % Math.round(100.0f * f2);
    }
}
