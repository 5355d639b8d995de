package com.symevan;

/**
 * Keys of the map every Settings.ktc* call returns: the error code ("000000" done, "100001" bad
 * parameter, "999999" the reader failed), its message, and the reply data without spaces.
 */
public final class KtcResultKeys {

    public static final String ERROR_CODE = "ERROR_CODE";
    public static final String ERROR_MSG = "ERROR_MSG";
    public static final String RESULT_DATA = "RESULT_DATA";
}
