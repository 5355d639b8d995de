package com.symevan.fingerprint;

/** Takes the replies of a FingerprintWriter batch. */
public interface FingerprintHandler {

    boolean isShowLog();

    /** One reply: the command byte it answers and the reply as hex. */
    void onCallBackData(byte command, String responseHex);
}
