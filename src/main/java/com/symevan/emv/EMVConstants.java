package com.symevan.emv;

/**
 * Status codes of the EMV kernel: STATUS_OK, errors below zero, cardholder verification requests
 * above zero; the AC type an action analysis decides; the host outcomes an app reports in
 * EMVResponse; and the application selection flag.
 */
public final class EMVConstants {

    public static final int STATUS_OK = 0;

    public static final int EMV_USER_CANCEL = -1;
    public static final int EMV_TIME_OUT = -2;
    public static final int EMV_RSP_ERR = -3;
    public static final int ICC_RSP_6985 = -4;
    public static final int EMV_RESELECT_APP = -5;
    public static final int EMV_DENIAL = -6;
    public static final int EMV_NOT_ACCEPT = -7;
    public static final int EMV_SIG_ERR = -8;
    public static final int EMV_READER_DISCONN = -9;

    public static final int EMV_CVM_ONLINE_PIN = 1;
    public static final int EMV_CVM_OFF_PLAIN_PIN = 2;
    public static final int EMV_CVM_OFF_ENCRYPT_PIN = 3;

    /** A transaction certificate: the card approves offline. */
    public static final int EMV_AC_TC = 0x40;

    public static final int ONLINE_APPROVE = 0;
    public static final int ONLINE_FAILED = 1;
    public static final int ONLINE_DENIAL = 2;

    /** The AID may match the start of the card's application name. */
    public static final byte PART_MATCH = 0x00;
}
