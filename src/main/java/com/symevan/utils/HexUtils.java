/*
 * Hex-to-bytes entry point that passes the text unchanged to StringUtils.convertHexToBytes.
 */
package com.symevan.utils;

public class HexUtils {

    public static byte[] hexToBytes(String hex) {
        return StringUtils.convertHexToBytes(hex);
    }
}
