/*
 * True for null, empty or whitespace-only strings, as String.isBlank decides.
 */
package com.velvirel.common.util;

public class StringUtils {

    public static boolean isBlank(String str) {
        return str == null || str.isBlank();
    }
}
