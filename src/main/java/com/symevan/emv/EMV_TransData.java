package com.symevan.emv;

/** The transaction the EMV kernel runs: amounts, date (YYMMDD) and time (hhmmss). */
public class EMV_TransData {
    public int authAmnt;
    public int otherAmnt;
    public String transDate;
    public String transTime;
}
