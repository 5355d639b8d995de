/*
 * Reads a social security smart card through the Settings object and exposes its fields as
 * strings. ssReadProcess must run first: it selects MF, DDF and then EF05 and EF06 in turn, reads
 * all records of each, and parses them into one shared TLV list. Every getter looks a tag up in
 * that list, so it returns null until a read has stored that tag. Some getters turn the hex value
 * into text or a label before returning it.
 */
package com.symevan.ssc;

import android.util.Log;

import com.symevan.Settings;
import com.symevan.tlv.Tlv;
import com.symevan.tlv.TlvUtils;
import com.symevan.utils.StringUtils;
import com.ivsign.android.IDCReader.IDUtil;

import java.util.ArrayList;
import java.util.List;

public class SSCard {
    private static String TAG = "SSCard";
    private Settings _settings;
    /**
     * TLV objects of both files in read order, EF05's first; only ssReadProcess clears it and adds
     * to it.
     */
    private List<Tlv> datas = new ArrayList();

    public SSCard(Settings settings) {
        _settings = settings;
    }

    //复位智能卡
    public String ssReset() {
        return _settings.icReset();
    }

    //获取发行识别码
    public String getIdentificationCode() {
        return getTLVDataByTag("01");
    }

    //获取卡类别
    public String getCategory() {
        return getTLVDataByTag("02");
    }

    //获取规范版本号
    public String getSpecVer() {
        String ret = StringUtils.covertHexToASCII(getTLVDataByTag("03"));
        return ret;
    }

    //获取初始化码
    public String getInitCode() {
        return getTLVDataByTag("04");
    }

    //获取发卡日期
    public String getIssueDate() {
        return getTLVDataByTag("05");
    }

    //获取有效期截止日
    public String getExpDate() {
        return getTLVDataByTag("06");
    }

    //获取卡号
    public String getCardNo() {
        String ret = StringUtils.covertHexToASCII(getTLVDataByTag("07"));
        return ret;
    }

    //获取社会保障号
    public String getSSNo() {
        String ret = StringUtils.covertHexToASCII(getTLVDataByTag("08"));
        return ret;
    }

    //获取持卡人姓名
    public String getUserName() {
        String ret = StringUtils.hexToStringGBK(getTLVDataByTag("09"));
        return ret;
    }

    //获取持卡人性别
    public String getUserSex() {
        // A null value, when the tag was not read, is returned unchanged; "31" and "32" map to the
        // two labels and any other value maps to 其它.
        String ret = getTLVDataByTag("0a");
        if (ret != null) {
            if (ret.equals("31")) {
                ret = "男";
            } else if (ret.equals("32")) {
                ret = "女";
            } else {
                ret = "其它";
            }
        }

        return ret;
    }

    //获取持卡人民族
    public String getUserNation() {
        String code = getTLVDataByTag("0b");
        // The value is parsed as hexadecimal, so "0a" becomes 10 before IDUtil.decodeNation maps
        // it; a value that is not hex throws NumberFormatException.
        return code == null ? null : IDUtil.decodeNation(Integer.parseInt(code, 16));
    }

    //获取出生地址
    public String getUserBirthAddress() {
        return getTLVDataByTag("0c");
    }

    //获取出生日期
    public String getUserBirthDay() {
        return getTLVDataByTag("0d");
    }


    //读取卡内所有资料
    public int ssReadProcess() {
        // Each EF must be selected (MF, then DDF, then EF) before readAllRecord. Only the first
        // failing step's code is returned. EF05 data stays stored when EF06 fails.
        String response = null;
        // a new read forgets the card read before
        datas.clear();

        //MF
        response = _settings.getDataWithAPDU(SSCommands.getAppMF());
        if (!checkRes(response)) {
            return SSConstants.SSC_MF_ERR;
        }

        //DDF
        response = _settings.getDataWithAPDU(SSCommands.getAppDDF());
        if (!checkRes(response)) {
            return SSConstants.SSC_DDF_ERR;
        }

        //EF05
        response = _settings.getDataWithAPDU(SSCommands.getAppEF("EF05"));
        if (!checkRes(response)) {
            return SSConstants.SSC_EF05_ERR;
        }
        response = _settings.getDataWithAPDU(SSCommands.readAllRecord());
        if (!checkRes(response)) {
            return SSConstants.SSC_EF05_RECORD;
        }
        // Drops the four hex characters of the two leading bytes; setTLVData then drops the
        // trailing status word, so "0012" + "0103AABBCC" + "9000" leaves "0103AABBCC", one object
        // with tag 01, length 3 and value AABBCC.
        if (!setTLVData(response.substring(4))) {//跳过前2字节
            return SSConstants.SSC_EF05_RECORD;
        }

        //EF06
        response = _settings.getDataWithAPDU(SSCommands.getAppEF("EF06"));
        if (!checkRes(response)) {
            return SSConstants.SSC_EF06_ERR;
        }
        response = _settings.getDataWithAPDU(SSCommands.readAllRecord());
        if (!checkRes(response)) {
            return SSConstants.SSC_EF06_RECORD;
        }
        if (!setTLVData(response.substring(4))) {//跳过前2字节
            return SSConstants.SSC_EF06_RECORD;
        }

        return SSConstants.STATUS_OK;
    }

    /**
     * A response passes only when it begins with the byte 00 and ends with the status word 9000,
     * so "6A82" and null both fail.
     */
    private boolean checkRes(String response) {
        if (response != null) {
            if (response.startsWith("00") && response.endsWith("9000")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Scans in order and returns the first match, so a tag present in both EF05 and EF06 yields
     * the EF05 value. The comparison is case-sensitive, so the tag must match the case of the
     * response hex.
     */
    public String getTLVDataByTag(String tag) {
        for (Tlv tlv : datas) {
            if (tlv.getTag().equals(tag)) {
                return tlv.getValue();
            }
        }

        return null;
    }

    /**
     * @return false when the record does not parse; nothing from it is added then, because the
     * list is only returned after a full parse
     */
    private boolean setTLVData(String data) {
        try {
            // Cuts off the last four hex characters, the 9000 status word that checkRes required;
            // data shorter than four characters throws and is caught below.
            List<Tlv> list = TlvUtils.builderTlvList(data.substring(0, data.length() - 4));
            for (Tlv tlv : list) {
                this.datas.add(tlv);
            }
            return true;
        } catch (Exception ex) {
            Log.d(TAG, "record does not parse", ex);
            return false;
        }
    }
}
