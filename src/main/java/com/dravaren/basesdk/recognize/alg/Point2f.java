package com.dravaren.basesdk.recognize.alg;

/**
 * A point with float coordinates (also parsed by gson from {"x":..,"y":..}).
 */
public class Point2f {
    public float x;
    public float y;

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
