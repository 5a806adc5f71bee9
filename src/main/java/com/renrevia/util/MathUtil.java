package com.renrevia.util;

public abstract class MathUtil {

    /**
     * Compute the logartithm of a value for some arbitrary base. For example to compute the base 2 log
     * of 8, MathUtil.log(2, 8) would return 3 since 2^3 = 8.
     */
    public static final double log(int base, double value) {
        // The change of base rule: log base b of v equals ln v over ln b.
        return Math.log(value) / Math.log(base);
    }
}
