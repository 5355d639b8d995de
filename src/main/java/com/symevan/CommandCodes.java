package com.symevan;

/**
 * The SPP reader's unsolicited card notifications and its failure replies, as the SPP reader
 * hands them on: unspaced hex.
 */
public final class CommandCodes {

    public static final String CARD_INSERTED = "363f";
    public static final String CARD_REMOVED = "373f";
    /** A card already in the slot when the reader looks. */
    public static final String CARD_PRESENT = "383f";

    public static final String RESPONSE_FAIL = "ff3f000000000000";
    public static final String RESPONSE_ERROR = "333f000000000000";
    public static final String RESPONSE_INVALID = "323f000000000000";
}
