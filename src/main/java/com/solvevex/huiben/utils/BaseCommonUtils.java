package com.solvevex.huiben.utils;

import java.util.Random;

public class BaseCommonUtils {
    private static final Random RANDOM = new Random();

    /** A random index in [0, n); 0 when n is not positive. */
    public static int makeRandom(int n) {
        return n > 0 ? RANDOM.nextInt(n) : 0;
    }
}
