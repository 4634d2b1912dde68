/*
 * Stand-in for org.emdev.utils.MathUtils (EBookDroid's emdev utilities, no artifact anywhere):
 * keeps a value inside a range.
 */
package org.emdev.utils;

public class MathUtils {

    /** value, raised to min or lowered to max when it lies outside them. */
    public static int adjust(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }
}
