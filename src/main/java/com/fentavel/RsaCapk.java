/*
 * Extends AuthorityCapk with two byte arrays, modules and exponent, passing type code 0 and the
 * remaining constructor arguments to the superclass unchanged. Both arrays are stored and returned
 * by reference, without copying.
 */
package com.fentavel;

public class RsaCapk extends AuthorityCapk{
    private byte[] modules;

    private byte[] exponent;

    public RsaCapk(byte[] rid, byte keyIndex, byte[] expiryData, byte hash,
                   byte rsa, byte[] checkSum, byte[] modules, byte[] exponent){
        // CAPK type 0: RSA
        super((byte)0, rid, keyIndex, expiryData, hash, rsa, checkSum);
        this.modules = modules;
        this.exponent = exponent;
    }

    public byte[] getModules() {
        return modules;
    }

    public void setModules(byte[] modules) {
        this.modules = modules;
    }

    public byte[] getExponent() {
        return exponent;
    }

    public void setExponent(byte[] exponent) {
        this.exponent = exponent;
    }
}
