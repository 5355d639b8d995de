/*
 * A null or zero-length string is empty; whitespace still counts as content.
 */
package com.symevan.utils;

public class EmptyUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
