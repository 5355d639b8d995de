package com.symevan.emv;

/** A revoked issuer public key certificate: the CA key index, its RID and the certificate serial number. */
public class EMVRevoc {

    private byte ucIndex;
    private String ucrid;
    private String ucCertSn;

    public byte getUCIndex() {
        return ucIndex;
    }

    public void setUCIndex(byte ucIndex) {
        this.ucIndex = ucIndex;
    }

    public String getUCRID() {
        return ucrid;
    }

    public void setUCRID(String ucrid) {
        this.ucrid = ucrid;
    }

    public String getUCCertSn() {
        return ucCertSn;
    }

    public void setUCCertSn(String ucCertSn) {
        this.ucCertSn = ucCertSn;
    }
}
