package com.symevan.ssc;

/** The social-security card's APDUs, as Settings takes them: space-separated hex. */
public final class SSCommands {

    /** SELECT the master file 3F00. */
    public static String getAppMF() {
        return "00 a4 00 00 02 3f 00";
    }

    /** SELECT the social-security directory DDF1. */
    public static String getAppDDF() {
        return "00 a4 00 00 02 dd f1";
    }

    /** SELECT an elementary file by its id, such as "EF05". */
    public static String getAppEF(String fileId) {
        String id = fileId.toLowerCase();
        return "00 a4 00 00 02 " + id.substring(0, 2) + " " + id.substring(2, 4);
    }

    /** READ RECORD of every record of the selected file, from record 1 on. */
    public static String readAllRecord() {
        return "00 b2 01 05 00";
    }
}
