package com.android.citic.lib.utils;

/** Stand-in for the payment utility library's ISOUtil (not this SDK): the calls made of it. */
public class ISOUtil {

    /** Left-pads with zeros to the length; longer text is left as it is. */
    public static String zeropad(String text, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = text.length(); i < length; i++) {
            sb.append('0');
        }
        return sb.append(text).toString();
    }

    /** Upper-case hex of the bytes. */
    public static String hexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
