/*
 * Holds the configuration of one EMV application as a plain mutable bean. Each private field is
 * read and written only through its own getter and setter, with no validation, conversion or
 * cross-field checks. Until set, string fields are null and numeric fields are zero.
 */
package com.symevan.emv;

/** One EMV application (AID) with its terminal risk parameters, hex text unless a byte or an amount. */
public class EMVApp {

    private String appName;
    private String aid;
    /**
     * Java bytes are signed, so a stored 0xFF reads back as -1. Callers treating these flags or
     * percentages as unsigned must mask with 0xFF.
     */
    private byte selFlag;
    private byte priority;
    private byte targetPer;
    private byte maxTargetPer;
    private byte floorLimitCheck;
    /**
     * The amount is stored exactly as given. No unit, scale or sign is enforced, so a negative
     * value is kept.
     */
    private int floorLimit;
    private int threshold;
    /**
     * These text fields are never checked for length or for being valid hex.
     */
    private String tacDenial;
    private String tacOnline;
    private String tacDefault;
    private String acquierId;
    private String ddol;
    private String tdol;
    private String version;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAID() {
        return aid;
    }

    /**
     * Stores the value as passed, including null. Callers comparing AIDs must agree on letter case
     * themselves.
     */
    public void setAID(String aid) {
        this.aid = aid;
    }

    public byte getSelFlag() {
        return selFlag;
    }

    public void setSelFlag(byte selFlag) {
        this.selFlag = selFlag;
    }

    public byte getPriority() {
        return priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public byte getTargetPer() {
        return targetPer;
    }

    public void setTargetPer(byte targetPer) {
        this.targetPer = targetPer;
    }

    public byte getMaxTargetPer() {
        return maxTargetPer;
    }

    public void setMaxTargetPer(byte maxTargetPer) {
        this.maxTargetPer = maxTargetPer;
    }

    public byte getFloorLimitCheck() {
        return floorLimitCheck;
    }

    public void setFloorLimitCheck(byte floorLimitCheck) {
        this.floorLimitCheck = floorLimitCheck;
    }

    public int getFloorLimit() {
        return floorLimit;
    }

    public void setFloorLimit(int floorLimit) {
        this.floorLimit = floorLimit;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public String getTACDenial() {
        return tacDenial;
    }

    public void setTACDenial(String tacDenial) {
        this.tacDenial = tacDenial;
    }

    public String getTACOnline() {
        return tacOnline;
    }

    public void setTACOnline(String tacOnline) {
        this.tacOnline = tacOnline;
    }

    public String getTACDefault() {
        return tacDefault;
    }

    public void setTACDefault(String tacDefault) {
        this.tacDefault = tacDefault;
    }

    public String getAcquierId() {
        return acquierId;
    }

    /**
     * The name keeps its spelling, so any reflective or serialized access must use "acquierId".
     */
    public void setAcquierId(String acquierId) {
        this.acquierId = acquierId;
    }

    public String getDDOL() {
        return ddol;
    }

    public void setDDOL(String ddol) {
        this.ddol = ddol;
    }

    public String getTDOL() {
        return tdol;
    }

    public void setTDOL(String tdol) {
        this.tdol = tdol;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Setting any field leaves the others untouched, so a caller editing an application in place
     * must update related values together.
     */
    public void setVersion(String version) {
        this.version = version;
    }
}
