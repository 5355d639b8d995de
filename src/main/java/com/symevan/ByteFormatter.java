/*
 * Turns a byte array into hex text by delegating to StringUtils.convertBytesToHex.
 */
package com.symevan;

import com.symevan.utils.StringUtils;

public class ByteFormatter {

    public static String format(byte[] bytes) {
        return StringUtils.convertBytesToHex(bytes);
    }
}
