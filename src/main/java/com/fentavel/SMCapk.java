/*
 * Extends AuthorityCapk with userId, an int ENTL and the arrays cordX and cordY, passing type code
 * 1 and the other arguments up to the superclass unchanged. The four fields are package-private,
 * so other classes in com.fentavel can read or change them directly, bypassing the setters. Arrays
 * are kept by reference, not copied.
 */
package com.fentavel;

public class SMCapk extends AuthorityCapk{

    byte[] userId;
    int ENTL;
    byte[] cordX;
    byte[] cordY;


    public SMCapk(byte[] rid, byte keyIndex, byte[] expiryData, byte hash, byte sm, byte[] checkSum,
                  byte[] userId, int ENTL, byte[] cordX, byte[] cordY){
        // CAPK type 1: SM
        super((byte)1, rid, keyIndex, expiryData, hash, sm, checkSum);
        this.userId = userId;
        this.ENTL = ENTL;
        this.cordX = cordX;
        this.cordY = cordY;
    }

    public byte[] getUserId() {
        return userId;
    }

    public void setUserId(byte[] userId) {
        this.userId = userId;
    }

    public int getENTL() {
        return ENTL;
    }

    public void setENTL(int ENTL) {
        this.ENTL = ENTL;
    }

    public byte[] getCordX() {
        return cordX;
    }

    public void setCordX(byte[] cordX) {
        this.cordX = cordX;
    }

    public byte[] getCordY() {
        return cordY;
    }

    public void setCordY(byte[] cordY) {
        this.cordY = cordY;
    }
}
