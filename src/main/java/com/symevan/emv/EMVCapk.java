/*
 * Holds one certification authority public key as text fields with plain accessors.
 * EMVHandler.addCapk picks an instance by key ID and RID and hands it to the kernel.
 */
package com.symevan.emv;

/** A certification authority public key for offline data authentication, hex text. */
public class EMVCapk {

    /**
     * Matched case-insensitively as a prefix of the card's value for tag 0x9F06.
     */
    private String rid;
    /**
     * Compared with the card's key index after EMVHandler casts it to a signed byte, so an index
     * of "92" matches a stored 0x92 as -110 on both sides.
     */
    private byte keyID;
    private String modul;
    private String exponent;
    private String expDate;
    private String checkSum;

    public String getRID() {
        return rid;
    }

    public void setRID(String rid) {
        this.rid = rid;
    }

    public byte getKeyID() {
        return keyID;
    }

    public void setKeyID(byte keyID) {
        this.keyID = keyID;
    }

    public String getModul() {
        return modul;
    }

    public void setModul(String modul) {
        this.modul = modul;
    }

    public String getExponent() {
        return exponent;
    }

    public void setExponent(String exponent) {
        this.exponent = exponent;
    }

    public String getExpDate() {
        return expDate;
    }

    public void setExpDate(String expDate) {
        this.expDate = expDate;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }
}
