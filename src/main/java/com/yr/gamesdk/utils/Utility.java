/*
 * isNullOrEmpty counts "  " as non-empty. isDouble accepts anything Double.parseDouble does, such
 * as "1e3" or "NaN", and returns false for null.
 */
package com.yr.gamesdk.utils;

public class Utility {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isDouble(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
