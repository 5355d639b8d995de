/*
 * Holds the fields that RSA and SM2 certification authority keys have in common, fixed at
 * construction and exposed only through getters. The three byte arrays are kept and returned as
 * the same references the caller passed, so changing one outside the object changes this key's
 * data.
 */
package com.fentavel;

/** A certification authority public key: the fields that RSA and SM2 keys share. */
public class AuthorityCapk {
    /** 0 RSA, 1 SM2. */
    private byte capkType;
    private byte[] rid;
    private byte keyIndex;
    private byte[] expiryDate;
    private byte hashAlg;
    private byte pkAlg;
    private byte[] checkSum;

    public AuthorityCapk(byte capkType, byte[] rid, byte keyIndex, byte[] expiryDate,
                         byte hashAlg, byte pkAlg, byte[] checkSum) {
        this.capkType = capkType;
        this.rid = rid;
        this.keyIndex = keyIndex;
        this.expiryDate = expiryDate;
        this.hashAlg = hashAlg;
        this.pkAlg = pkAlg;
        this.checkSum = checkSum;
    }

    public byte getCapkType() {
        return capkType;
    }

    public byte[] getRid() {
        return rid;
    }

    public byte getKeyIndex() {
        return keyIndex;
    }

    public byte[] getExpiryDate() {
        return expiryDate;
    }

    public byte getHashAlg() {
        return hashAlg;
    }

    public byte getPkAlg() {
        return pkAlg;
    }

    public byte[] getCheckSum() {
        return checkSum;
    }
}
