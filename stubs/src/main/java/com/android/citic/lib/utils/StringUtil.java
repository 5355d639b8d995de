package com.android.citic.lib.utils;

import java.math.BigDecimal;

/** Stand-in for the payment utility library's StringUtil (not this SDK): the calls made of it. */
public class StringUtil {

    /** An amount in cents (digits, e.g. "000000012345") as yuan with two decimals: "123.45". */
    public static String TwoWei(String cents) {
        return new BigDecimal(cents).movePointLeft(2).setScale(2).toPlainString();
    }
}
