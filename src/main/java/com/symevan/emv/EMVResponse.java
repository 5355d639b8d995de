package com.symevan.emv;

/**
 * The host's answer to an online transaction: its outcome (EMVConstants.ONLINE_*), the
 * authorisation response code (4 hex digits), the issuer authentication data and the issuer
 * scripts.
 */
public class EMVResponse {

    private int status;
    private String arc;
    private String iad;
    private String script;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getARC() {
        return arc;
    }

    public void setARC(String arc) {
        this.arc = arc;
    }

    public String getIAD() {
        return iad;
    }

    public void setIAD(String iad) {
        this.iad = iad;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }
}
