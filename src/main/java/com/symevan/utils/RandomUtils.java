package com.symevan.utils;

import java.security.SecureRandom;

public class RandomUtils {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** nHex random hex digits. */
    public static String generateHexString(int nHex) {
        byte[] bytes = new byte[(nHex + 1) / 2];
        RANDOM.nextBytes(bytes);
        return StringUtils.convertBytesToHex(bytes).substring(0, nHex);
    }
}
