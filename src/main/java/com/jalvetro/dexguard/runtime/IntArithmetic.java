package com.jalvetro.dexguard.runtime;

public final class IntArithmetic {

    /**
     * Divides the given value by the divisor.
     */
    public static int divide(int value, int divisor) {
        return value / divisor;
    }

    /**
     * Returns the remainder of the given value divided by the divisor.
     */
    public static int remainder(int value, int divisor) {
        return value % divisor;
    }

    /**
     * Returns the index before the given one, wrapped around the given limit.
     **/
    public static int wrapIndex(int index, int limit) {
        return (index + limit - 1) % limit;
    }

    public static int multiplyAdd(int a, int add, int b) {
        return (a * b) + add;
    }
}
