package com.zenrivio.csp.internal.base.device;

import java.util.Random;

public class RandomUtils {

    /**
     * Produces an integer from the range [min, max], both inclusive.
     * */
    public static long randomInRange(int min, int max) {
        Random rand = new Random();
        // Longs keep max - min + 1 from overflowing. Integer.MIN_VALUE to Integer.MAX_VALUE spans
        // 2^32. nextDouble() is below 1, so max is never exceeded.
        long longMin = (long) min, longMax = (long) max;
        return longMin + ((long)((longMax - longMin + 1) * rand.nextDouble()));
    }
}
