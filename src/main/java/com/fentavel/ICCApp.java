/*
 * Holds one application's configuration record as a mutable bean: two labels, the AID with its
 * length and match strategy, data object lists, three action-code arrays, percentages, flags and
 * several amount limits. A single constructor takes every value in a fixed positional order, and
 * each field then has a plain getter and setter. No method reads one field to compute another.
 * Array arguments and return values are the very arrays held in the fields, never copies, so a
 * caller that edits an array it passed in or read out changes this object too. Nothing is
 * validated or checked against any other field.
 */
package com.fentavel;

public class ICCApp {

    /**
     * 0 and 1 are the only match strategy constants, yet matchStrategy is a plain byte that the
     * constructor and setMatchStrategy store unchecked, so any other byte is kept as given.
     */
    public static final byte WHOLE_MATCH_STRATEGY=0;
    public static final byte PARTIAL_MATCH_STRATEGY=1;
    /**
     * Application Label
     */
    private String label;

    /**
     * Application Preferred Name
     */
    private String preferLabel;

    private byte[] aid;

    private byte aidLen;

    private byte matchStrategy;

    private byte forceConfirm;

    private byte[] version;

    /**
     * priority, like every byte field here, is a signed Java byte: a value written as 0xFF reads
     * back as -1, so use (priority & 0xFF) wherever the unsigned value 255 is wanted.
     */
    private byte priority;


    /**
     * defaultDDOL and defaultTDOL are independent arrays; an empty or null array is stored as
     * given and nothing here substitutes a default for it.
     */
    private byte[] defaultDDOL;

    private byte[] defaultTDOL;


    /**
     * Values up to 127 survive as stored; e.g. 50 reads back as 50, while (byte) 200 reads back as
     * -56.
     */
    private byte maxTargetPercentage;

    private byte rdTransSelection;

    private byte targetPercentage;

    /**
     * threshold and the long limits below are stored without scaling or unit conversion, so they
     * carry whatever unit the caller used; a long holds any amount up to 2^63 - 1.
     */
    private long threshold;

    private byte velocityChecking;

    /**
     * The three action-code arrays are unrelated fields whose lengths are never checked, so they
     * can differ from one another or be null.
     */
    private byte[] defaultTAC;

    private byte[] onlineTAC;

    private byte[] denialTAC;


    /**
     * floorLimit and CLOfflineFloorLimit are separate values; setting one leaves the other
     * unchanged.
     */
    private long floorLimit;

    private byte onlinePin;

    private long ECTransLimit;

    private long CLOfflineFloorLimit;

    private long CLTransLimit;


    private long CLCvmLimit;

    private byte issuerCodeTableIndex;

    /**
     *
     * @param label
     *          Application Label
     * @param preferLabel
     *           Application Preferred Name
     * @param aid
     *         AID
     * @param aidLen
     *          AID Length
     * @param matchStrategy
     *          FullMatch or Partial Match
     * @param forceConfirm
     *              force select
     * @param version
     *         Version
     * @param priority
     *              priority
     * @param defaultDDOL
     *              Terminal Default DDOL
     * @param defaultTDOL
     *              Terminal Default TDOL
     * @param maxTargetPercentage
     *              Max Target Percentage
     * @param rdTransSelection
     *              According to routing selection
     * @param targetPercentage
     *              Target Percentage
     * @param threshold
     *               Threshold Value
     * @param velocityChecking
     *              Velocity Checking
     * @param defaultTAC
     *              Default Action Code
     * @param onlineTAC
     *             Online Action Code
     * @param denialTAC
     *              Denial Action Code
     * @param floorLimit
     *             Floor Limit
     * @param onlinePin
     *              Online PIN supported
     * @param ECTransLimit
     *             Electronic cash Trans Limit
     * @param CLOfflineFloorLimit
     *             Offline Floor Limit
     * @param CLTransLimit
     *              Trans Limit
     * @param CLCvmLimit
     *               Cvm Limit
     * @param issuerCodeTableIndex
     *               Issuer Code Table Index
     */
    public ICCApp(String label, String preferLabel, byte[] aid, byte aidLen, byte matchStrategy, byte forceConfirm,
                  byte[] version, byte priority, byte[] defaultDDOL, byte[] defaultTDOL,
                  byte maxTargetPercentage, byte rdTransSelection, byte targetPercentage, long threshold,
                  byte velocityChecking, byte[] defaultTAC, byte[] onlineTAC, byte[] denialTAC,
                  long floorLimit, byte onlinePin, long ECTransLimit, long CLOfflineFloorLimit,
                  long CLTransLimit, long CLCvmLimit, byte issuerCodeTableIndex) {
        // Each argument goes straight into its field with no validation; because many neighbouring
        // parameters share type byte or long, two arguments swapped at a call site still compile
        // and end up in the wrong fields.
        this.label = label;
        this.preferLabel = preferLabel;
        this.aid = aid;
        this.aidLen = aidLen;
        this.matchStrategy = matchStrategy;
        this.forceConfirm = forceConfirm;
        this.version = version;
        this.priority = priority;
        this.defaultDDOL = defaultDDOL;
        this.defaultTDOL = defaultTDOL;
        this.maxTargetPercentage = maxTargetPercentage;
        this.rdTransSelection = rdTransSelection;
        this.targetPercentage = targetPercentage;
        this.threshold = threshold;
        this.velocityChecking = velocityChecking;
        this.defaultTAC = defaultTAC;
        this.onlineTAC = onlineTAC;
        this.denialTAC = denialTAC;
        this.floorLimit = floorLimit;
        this.onlinePin = onlinePin;
        this.ECTransLimit = ECTransLimit;
        this.CLOfflineFloorLimit = CLOfflineFloorLimit;
        this.CLTransLimit = CLTransLimit;
        this.CLCvmLimit = CLCvmLimit;
        this.issuerCodeTableIndex = issuerCodeTableIndex;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPreferLabel() {
        return preferLabel;
    }

    public void setPreferLabel(String preferLabel) {
        this.preferLabel = preferLabel;
    }

    public byte[] getAid() {
        return aid;
    }

    /**
     * Does not update aidLen; e.g. replacing a 7-byte AID with a 5-byte one leaves getAidLen() at
     * 7 until setAidLen is called as well.
     */
    public void setAid(byte[] aid) {
        this.aid = aid;
    }

    public byte getAidLen() {
        return aidLen;
    }

    public void setAidLen(byte aidLen) {
        this.aidLen = aidLen;
    }

    public byte getMatchStrategy() {
        return matchStrategy;
    }

    public void setMatchStrategy(byte matchStrategy) {
        this.matchStrategy = matchStrategy;
    }

    public byte getForceConfirm() {
        return forceConfirm;
    }

    public void setForceConfirm(byte forceConfirm) {
        this.forceConfirm = forceConfirm;
    }

    public byte[] getVersion() {
        return version;
    }

    public void setVersion(byte[] version) {
        this.version = version;
    }

    public byte getPriority() {
        return priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public byte[] getDefaultDDOL() {
        return defaultDDOL;
    }

    public void setDefaultDDOL(byte[] defaultDDOL) {
        this.defaultDDOL = defaultDDOL;
    }

    public byte[] getDefaultTDOL() {
        return defaultTDOL;
    }

    public void setDefaultTDOL(byte[] defaultTDOL) {
        this.defaultTDOL = defaultTDOL;
    }

    public byte getMaxTargetPercentage() {
        return maxTargetPercentage;
    }

    /**
     * Not clamped against targetPercentage, and targetPercentage is not clamped against it, so a
     * target above the maximum is stored as given.
     */
    public void setMaxTargetPercentage(byte maxTargetPercentage) {
        this.maxTargetPercentage = maxTargetPercentage;
    }

    public byte getRdTransSelection() {
        return rdTransSelection;
    }

    public void setRdTransSelection(byte rdTransSelection) {
        this.rdTransSelection = rdTransSelection;
    }

    public byte getTargetPercentage() {
        return targetPercentage;
    }

    public void setTargetPercentage(byte targetPercentage) {
        this.targetPercentage = targetPercentage;
    }

    public long getThreshold() {
        return threshold;
    }

    public void setThreshold(long threshold) {
        this.threshold = threshold;
    }

    public byte getVelocityChecking() {
        return velocityChecking;
    }

    public void setVelocityChecking(byte velocityChecking) {
        this.velocityChecking = velocityChecking;
    }

    public byte[] getDefaultTAC() {
        return defaultTAC;
    }

    public void setDefaultTAC(byte[] defaultTAC) {
        this.defaultTAC = defaultTAC;
    }

    public byte[] getOnlineTAC() {
        return onlineTAC;
    }

    public void setOnlineTAC(byte[] onlineTAC) {
        this.onlineTAC = onlineTAC;
    }

    public byte[] getDenialTAC() {
        return denialTAC;
    }

    public void setDenialTAC(byte[] denialTAC) {
        this.denialTAC = denialTAC;
    }

    public long getFloorLimit() {
        return floorLimit;
    }

    public void setFloorLimit(long floorLimit) {
        this.floorLimit = floorLimit;
    }

    /**
     * Returns the raw stored byte; no boolean meaning is derived here, so callers decide which
     * values mean enabled.
     */
    public byte getOnlinePin() {
        return onlinePin;
    }

    public void setOnlinePin(byte onlinePin) {
        this.onlinePin = onlinePin;
    }

    public long getECTransLimit() {
        return ECTransLimit;
    }

    public void setECTransLimit(long ECTransLimit) {
        this.ECTransLimit = ECTransLimit;
    }

    public long getCLOfflineFloorLimit() {
        return CLOfflineFloorLimit;
    }

    public void setCLOfflineFloorLimit(long CLOfflineFloorLimit) {
        this.CLOfflineFloorLimit = CLOfflineFloorLimit;
    }

    public long getCLTransLimit() {
        return CLTransLimit;
    }

    public void setCLTransLimit(long CLTransLimit) {
        this.CLTransLimit = CLTransLimit;
    }

    public long getCLCvmLimit() {
        return CLCvmLimit;
    }

    public void setCLCvmLimit(long CLCvmLimit) {
        this.CLCvmLimit = CLCvmLimit;
    }

    /**
     * An index stored above 127 comes back negative, so mask it with 0xFF before using it as an
     * array position; e.g. 200 is returned as -56.
     */
    public byte getIssuerCodeTableIndex() {
        return issuerCodeTableIndex;
    }

    public void setIssuerCodeTableIndex(byte issuerCodeTableIndex) {
        this.issuerCodeTableIndex = issuerCodeTableIndex;
    }
}
