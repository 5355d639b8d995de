package com.symevan.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MessageDigestUtils {

    /** 3DES (ECB, no padding) decryption of hex data under a 16-byte key used as K1K2K1; returns hex. */
    public static String decodeTripleDES(String hexData, String hexKey) {
        try {
            byte[] key = StringUtils.convertHexToBytes(hexKey);
            byte[] k = new byte[24];
            System.arraycopy(key, 0, k, 0, 16);
            System.arraycopy(key, 0, k, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
            return StringUtils.convertBytesToHex(cipher.doFinal(StringUtils.convertHexToBytes(hexData)));
        } catch (Exception e) {
            throw new IllegalArgumentException("3DES decryption failed", e);
        }
    }
}
