package com.symevan;

/** The BLE reader's failure replies, as BLE hands them on: unspaced hex. */
public final class BleResponseCodes {

    public static final String ERROR_RESPONSE = "ff3f000000000000";
    public static final String INVALID_RESPONSE = "333f000000000000";
    public static final String BUSY_RESPONSE = "323f000000000000";
}
