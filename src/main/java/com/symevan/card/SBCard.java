/*
 * Holds the fields read from a social security card as public strings; toString prints each one on
 * its own line for display or logging. Fields not set by a reader stay null and print as null.
 */
package com.symevan.card;

/**
 * 社保卡 读卡
 */
public class SBCard {
    public String cardHolder;// 姓名
    public String sex;
    public String nation;// 民族
    public String birth;// 出生日期
    public String idNo;// 证件号
    public String cardExp;// 有效日期
    public String cardBirth;// 卡面打印的出生日期
    public String cardNo;

    @Override
    public String toString() {
        return "SBCard{" +
                "\nIDNo='" + idNo + '\'' +
                "\ncardNo='" + cardNo + '\'' +
                "\ncardHolder='" + cardHolder + '\'' +
                "\nsex='" + sex + '\'' +
                "\nnation='" + nation + '\'' +
                "\nbirth='" + birth + '\'' +
                "\ncardBirth='" + cardBirth + '\'' +
                "\ncardExp='" + cardExp + '\'' +
                "\n" +
                '}';
    }
}
