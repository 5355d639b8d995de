/*
 * Holds one result string exactly as it was passed in, plus three spaced four-byte hex constants
 * that differ only in their last byte.
 */
package com.symevan.ble;

public class PinPadEvent {
    public static String PIN_TYPE_PLAIN = "03 03 00 00";
    public static String PIN_TYPE_3DES = "03 03 00 01";
    public static String PIN_TYPE_DUKPT = "03 03 00 03";

    private String _value;

    public PinPadEvent(String result) {
        _value = result;
    }

    public String getValue() {
        return _value;
    }
}
