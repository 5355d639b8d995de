package com.symevan;

/** Shared values: the POS model names and the unspaced command prefixes the Z91M NFC path matches. */
public class Constants {

    public static final String POS_Z90 = "Z90";
    public static final String POS_Z91 = "Z91";
    public static final String POS_Z91M = "Z91M";
    public static final String POS_PHONE = "PHONE";

    /** The POS printer's power-up command; a reply of fa means the printer did not come up. */
    public static final String POS_PRINT = "0206";

    /** IC commands without the length byte: reset, APDU (plain in, plain out), power off. */
    public static final String IC_RESET = "0700";
    public static final String IC_APDU_TW = "0703";
    public static final String IC_CLOSE = "0701";

    /** M1 (MIFARE Classic) opcodes: request, authenticate, read block, write block. */
    public static final String M1_REQUEST = "0400";
    public static final String M1_AUTH = "0401";
    public static final String M1_READ_BLOCK = "0402";
    public static final String M1_WRITE_BLOCK = "0403";

    /**
     * The reader shake-hand command: its length byte and opcode, followed by the kernel's eight
     * shake-hand bytes.
     */
    public static final String SYS_SHAKE = "0a 09 01 ";
}
