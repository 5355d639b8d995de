/*
 * Status codes as plain integers: zero is success, and each failure has its own value from -1 to
 * -11, so a caller can first test for a negative result and then match the reason.
 */
package com.symevan.usb;

/** What UsbHandler.connect() reports: 0 when the reader is open, a negative reason otherwise. */
public final class USBConstants {

    public static final int USB_STATUS_OK = 0;
    public static final int USB_STATUS_ERR = -1;
    /**
     * This value is negative too, so a caller that only checks for a negative result treats an
     * existing connection as not OK.
     */
    public static final int USB_HAS_CONNECTED = -2;
    public static final int USB_GET_SERVICE_FAIL = -3;
    public static final int USB_NO_USB_DEVICE = -4;
    public static final int USB_NOT_FIND_DEVICE = -5;
    public static final int USB_DEVICE_DISCONN = -6;
    public static final int USB_DEVICE_OPENERR = -7;
    public static final int USB_NO_PERMISSION = -8;
    public static final int USB_OPEN_INTERERR = -9;
    public static final int USB_POINT_NULL = -10;
    public static final int USB_NO_ENDPOINT = -11;
}
