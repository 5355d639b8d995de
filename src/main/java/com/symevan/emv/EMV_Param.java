package com.symevan.emv;

/** The terminal data the EMV kernel starts with, as EMVParam.getEmvParam() fills it. */
public class EMV_Param {
    public String merchName;
    public String merchCateCode;
    public String merchId;
    public String termId;
    public byte terminalType;
    public String capability;
    public String exCapability;
    public byte transCurrExp;
    public String countryCode;
    public String transCurrCode;
    public byte transType;
    public String termIFDSn;
}
