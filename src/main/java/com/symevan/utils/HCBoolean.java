package com.symevan.utils;

import java.util.Collection;

public class HCBoolean {

    /** True for null, an empty string or an empty collection. */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        return value instanceof Collection && ((Collection<?>) value).isEmpty();
    }
}
