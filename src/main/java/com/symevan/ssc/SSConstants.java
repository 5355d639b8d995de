package com.symevan.ssc;

/** What SSCard.ssReadProcess() reports: done, or the step that failed. */
public final class SSConstants {

    public static final int STATUS_OK = 0;
    public static final int SSC_MF_ERR = 1;
    public static final int SSC_DDF_ERR = 2;
    public static final int SSC_EF05_ERR = 3;
    public static final int SSC_EF05_RECORD = 4;
    public static final int SSC_EF06_ERR = 5;
    public static final int SSC_EF06_RECORD = 6;
}
