/*
 * Holds the settings of one EMV transaction in mutable fields and hands them to the kernel as two
 * separate objects. getEmvParam copies the merchant and terminal fields into an EMV_Param, and
 * getTransData copies the amounts, date and time into an EMV_TransData. Both copy the values the
 * fields hold when they are called, so every setter has to run first; a later change does not
 * reach an object already built. The application, CA key and revocation lists start empty and only
 * grow through the add methods or through the lists the getters return.
 */
package com.symevan.emv;

import java.util.ArrayList;
import java.util.List;

/**
 * What an EMV transaction runs with: the IC slot, the terminal and merchant data (hex text), the
 * amounts, date and time, and the applications, CA keys and revocations the terminal knows.
 */
public class EMVParam {

    /**
     * Left at 0 until setSlot is called, since nothing here sets a default.
     */
    private byte slot;
    private boolean readOnly;
    private String merchName;
    private String merchCateCode;
    private String merchId;
    private String termId;
    private byte terminalType;
    private String capability;
    private String exCapability;
    private byte transCurrExp;
    private String countryCode;
    private String transCurrCode;
    private byte transType;
    private String termIFDSn;
    /**
     * Both amounts are plain ints that default to 0, so an unset amount reaches the kernel as zero
     * rather than failing.
     */
    private int authAmnt;
    private int otherAmnt;
    private String transDate;
    private String transTime;
    /**
     * These three lists are final and created here, so their getters never return null. The add
     * methods append in call order and check neither null nor duplicates.
     */
    private final List<EMVApp> apps = new ArrayList<EMVApp>();
    private final List<EMVCapk> capks = new ArrayList<EMVCapk>();
    private final List<EMVRevoc> revocs = new ArrayList<EMVRevoc>();

    public byte getSlot() {
        return slot;
    }

    public void setSlot(byte slot) {
        this.slot = slot;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getMerchName() {
        return merchName;
    }

    public void setMerchName(String merchName) {
        this.merchName = merchName;
    }

    public String getMerchCateCode() {
        return merchCateCode;
    }

    public void setMerchCateCode(String merchCateCode) {
        this.merchCateCode = merchCateCode;
    }

    public String getMerchId() {
        return merchId;
    }

    public void setMerchId(String merchId) {
        this.merchId = merchId;
    }

    public String getTermId() {
        return termId;
    }

    public void setTermId(String termId) {
        this.termId = termId;
    }

    public byte getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(byte terminalType) {
        this.terminalType = terminalType;
    }

    public String getCapability() {
        return capability;
    }

    public void setCapability(String capability) {
        this.capability = capability;
    }

    public String getExCapability() {
        return exCapability;
    }

    public void setExCapability(String exCapability) {
        this.exCapability = exCapability;
    }

    public byte getTransCurrExp() {
        return transCurrExp;
    }

    public void setTransCurrExp(byte transCurrExp) {
        this.transCurrExp = transCurrExp;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getTransCurrCode() {
        return transCurrCode;
    }

    public void setTransCurrCode(String transCurrCode) {
        this.transCurrCode = transCurrCode;
    }

    public byte getTransType() {
        return transType;
    }

    public void setTransType(byte transType) {
        this.transType = transType;
    }

    public String getTermIFDSn() {
        return termIFDSn;
    }

    public void setTermIFDSn(String termIFDSn) {
        this.termIFDSn = termIFDSn;
    }

    public int getAuthAmnt() {
        return authAmnt;
    }

    public void setAuthAmnt(int authAmnt) {
        this.authAmnt = authAmnt;
    }

    public int getOtherAmnt() {
        return otherAmnt;
    }

    public void setOtherAmnt(int otherAmnt) {
        this.otherAmnt = otherAmnt;
    }

    public String getTransDate() {
        return transDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getTransTime() {
        return transTime;
    }

    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    /**
     * A second add of the same application keeps both entries, because ArrayList.add does not look
     * for existing ones.
     */
    public void addApp(EMVApp app) {
        apps.add(app);
    }

    /**
     * Returns the live list, not a copy, so a caller that adds to or clears it changes what this
     * object holds.
     */
    public List<EMVApp> getApps() {
        return apps;
    }

    public void addCapk(EMVCapk capk) {
        capks.add(capk);
    }

    public List<EMVCapk> getCapks() {
        return capks;
    }

    public void addRevoc(EMVRevoc revoc) {
        revocs.add(revoc);
    }

    public List<EMVRevoc> getRevocs() {
        return revocs;
    }

    /** The terminal data for the kernel. */
    public EMV_Param getEmvParam() {
        // Builds a new EMV_Param on each call and copies references, so any string field never set
        // arrives as null.
        EMV_Param p = new EMV_Param();
        p.merchName = merchName;
        p.merchCateCode = merchCateCode;
        p.merchId = merchId;
        p.termId = termId;
        p.terminalType = terminalType;
        p.capability = capability;
        p.exCapability = exCapability;
        p.transCurrExp = transCurrExp;
        p.countryCode = countryCode;
        p.transCurrCode = transCurrCode;
        p.transType = transType;
        p.termIFDSn = termIFDSn;
        return p;
    }

    /** The amounts, date and time for the kernel. */
    public EMV_TransData getTransData() {
        // Builds a new EMV_TransData on each call. For example, if only setAuthAmnt(100) was
        // called, the result has authAmnt 100, otherAmnt 0 and null date and time.
        EMV_TransData t = new EMV_TransData();
        t.authAmnt = authAmnt;
        t.otherAmnt = otherAmnt;
        t.transDate = transDate;
        t.transTime = transTime;
        return t;
    }
}
