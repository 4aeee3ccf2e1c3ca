/*
 * Static helpers that wrap a value into a half-open range and give the Mercator y for a latitude
 * in radians.
 */
package com.beltara.hoood.util;

public class MathUtils {

    MathUtils() {}

    public static double wrap(double n, double min, double max) {
        // Example: wrap(190, -180, 180) computes mod(370, 360) = 10, then 10 - 180 = -170.
        return (n >= min && n < max) ? n : (mod(n - min, max - min) + min);
    }

    private static double mod(double x, double m) {
        return ((x % m) + m) % m;
    }

    public static double mercator(double lat) {
        return Math.log(Math.tan(lat * 0.5 + Math.PI / 4));
    }
}
