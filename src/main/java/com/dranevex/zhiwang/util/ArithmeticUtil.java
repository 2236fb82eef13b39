package com.dranevex.zhiwang.util;

import java.math.BigDecimal;

public class ArithmeticUtil {
    // Rounding mode 4 is BigDecimal.ROUND_HALF_UP.
    public static float round(float f, int i) {
        if (i < 0) {
            throw new IllegalArgumentException("The scale must be a positive integer or zero");
        }
        return new BigDecimal(f).divide(new BigDecimal("1"), i, 4).floatValue();
    }

    public static float addAndRound(float f1, float f2, int scale) {
        return new BigDecimal(f1).add(new BigDecimal(f2)).setScale(scale, 4).floatValue();
    }

    public static float multiply(float v1, float v2) {
        return multiplyScaled(v1, v2, 1);
    }

    public static float multiplyScaled(float v1, float v2, int i) {
        return round(new BigDecimal(v1).multiply(new BigDecimal(v2)).floatValue(), i);
    }

    public static float divideScaled(float v1, float v2, int i) {
        if (i < 0) {
            throw new IllegalArgumentException("The scale must be a positive integer or zero");
        }
        return new BigDecimal(v1).divide(new BigDecimal(v2), i, 4).floatValue();
    }

    public static int remainderInCents(float f1, float f2) {
        return Math.round(100.0f * f1) % Math.round(100.0f * f2);
    }
}
