/*
 * Stand-in for the maker's relocated copy of RxJava 3 (com.braledex.rxjava3), which cannot be had:
 * back-pressure arithmetic, handed on to RxJava 3's own helper.
 */
package com.braledex.rxjava3.intern.util;

/** Arithmetic on requested amounts. */
public final class BackpressureHelper {
    private BackpressureHelper() {
    }

    /** Adds two requested amounts, capped at Long.MAX_VALUE. */
    public static long addCap(long a, long b) {
        return io.reactivex.rxjava3.internal.util.BackpressureHelper.addCap(a, b);
    }
}
